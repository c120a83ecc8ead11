/*
 * Holds the rows of the event generator table as one name triple per event type: type, rule and
 * rate name. The constructor turns the loaded configurations into rows, dropping those without a
 * type name. It shares one rule and one rate deserializer with every row, so rows can list the
 * rule and rate files in the project. Edits change only the names: getEventTypeConfigurations
 * wraps them back into stub settings, and isChanged compares the rows with the configurations they
 * were built from. Rows added later are rebuilt from their names so they carry the shared
 * deserializers.
 */
package com.zallador.events.generator.ui.editor.event.generator;

import com.zallador.events.generator.configuration.model.EventTypeConfiguration;
import com.zallador.events.generator.configuration.model.Settings;
import com.zallador.events.generator.configuration.model.datarule.stubs.FixedEventRuleSettingsStub;
import com.zallador.events.generator.configuration.model.datarule.stubs.ReferenceSettingsStub;
import com.zallador.events.generator.configuration.model.settings.FixedEventSettings;
import com.zallador.events.generator.configuration.serializer.json.stub.EventRatesConfigurationStubDeserializer;
import com.zallador.events.generator.configuration.serializer.json.stub.RulesConfigurationStubDeserializer;
import com.zallador.events.generator.definition.RuleType;
import com.zallador.events.generator.messages.Messages;
import com.zallador.events.generator.ui.helper.EventTypesHelper;
import com.zallador.events.generator.ui.util.ResourceUtil;
import com.zallador.events.generator.ui.util.log.Logger;
import com.zallador.events.generator.ui.util.log.LoggerFactory;
import com.zallador.events.type.EventType;
import com.zallador.events.type.EventTypeDescriptor;
import com.zallador.events.type.EventTypeProvider;
import com.zallador.events.type.TypeFactory;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;

public class Model {

    protected static final Logger logger = LoggerFactory.getInstance();

    /**
     * Table rows in display order. getData returns this list itself, so callers work on the model
     * directly.
     */
    private List<EventTypeNamesDefinition> model;
    private RulesConfigurationStubDeserializer rulesConfigurationStubDeserializer;
    private EventRatesConfigurationStubDeserializer eventRatesConfigurationStubDeserializer;

    /**
     * Used by isChanged only for its size; each row keeps its own original configuration for the
     * name comparison.
     */
    private List<EventTypeConfiguration> origEventTypeConfigurations;

    /**
     * A row's three names plus, for rows built from a configuration, the settings objects and the
     * configuration it came from. Equality and hash use only the three names.
     */
    public static final class EventTypeNamesDefinition {

        /**
         * Markers stored when a configuration has no rule or rate settings; the list builders
         * never append the current name when it equals these.
         */
        public static final String NO_RULE_DEFINED = "";
        public static final String NO_RATE_DEFINED = "";
        public static final String CLEAR_RULE = "";
        public static final String CLEAR_RATE = "";
        /**
         * Marker items appended to the combo lists; the editing supports compare the chosen item
         * with them by equals to start creating a rule or rate.
         */
        public static final String CREATE_NEW_RULE = Messages.getMessage("DEVDEGM1122");
        public static final String CREATE_NEW_RATE = Messages.getMessage("DEVDEGM1123");

        private String eventTypeName;
        private FixedEventSettings eventRule;
        private Settings eventRateRule;
        private String eventRuleName;
        private String eventRateName;

        private RulesConfigurationStubDeserializer rulesConfigurationStubDeserializer;
        private EventRatesConfigurationStubDeserializer eventRatesConfigurationStubDeserializer;
        private EventTypeConfiguration origEventTypeConfiguration;

        /**
         * Used by Model; keeps the configuration so isChanged can compare against it later.
         */
        public EventTypeNamesDefinition(EventTypeConfiguration eventTypeConfiguration,
                RulesConfigurationStubDeserializer rulesConfigurationStubDeserializer,
                EventRatesConfigurationStubDeserializer eventRatesConfigurationStubDeserializer) {
            this(eventTypeConfiguration);
            this.origEventTypeConfiguration = eventTypeConfiguration;
            this.rulesConfigurationStubDeserializer = rulesConfigurationStubDeserializer;
            this.eventRatesConfigurationStubDeserializer = eventRatesConfigurationStubDeserializer;
        }

        /**
         * Builds a row from names only, with no original configuration and no deserializers. Such
         * a row counts as changed and cannot list files until deserializers are set, as Model.add
         * does.
         */
        public EventTypeNamesDefinition(String eventTypeName, String eventRuleName, String eventRateName) {
            this.eventTypeName = eventTypeName;
            this.eventRuleName = eventRuleName;
            this.eventRateName = eventRateName;
        }

        /**
         * Reads the three names from the configuration, storing the markers when rule or rate
         * settings are missing. isChanged also uses it to rebuild the original names.
         */
        private EventTypeNamesDefinition(EventTypeConfiguration eventTypeConfiguration) {
            this.eventTypeName = eventTypeConfiguration.getEventTypeName();
            this.eventRule = eventTypeConfiguration.getEventRuleSettings();
            this.eventRateRule = eventTypeConfiguration.getEventRateSettings();

            if (this.eventRule != null) {
                this.eventRuleName = this.eventRule.getName();
            } else {
                this.eventRuleName = NO_RULE_DEFINED;
            }

            if (this.eventRateRule != null) {
                this.eventRateName = this.eventRateRule.getName();
            } else {
                this.eventRateName = NO_RATE_DEFINED;
            }
        }

        public String getEventTypeName() {
            return this.eventTypeName;
        }

        public String getEventRuleName() {
            return this.eventRuleName;
        }

        public String getEventRateName() {
            return this.eventRateName;
        }

        public void setEventRateName(String eventRateName) {
            this.eventRateName = eventRateName;
        }

        public void setEventRuleName(String eventRuleName) {
            this.eventRuleName = eventRuleName;
        }

        public void setEventTypeName(String eventTypeName) {
            this.eventTypeName = eventTypeName;
        }

        /**
         * A row without an original configuration is new and counts as changed. Otherwise the
         * original names are rebuilt and compared by equals, so only the three names matter.
         */
        public boolean isChanged() {
            if (this.origEventTypeConfiguration == null) {
                return true;
            }
            EventTypeNamesDefinition origEventTypeNamesDefinition = new
                    EventTypeNamesDefinition(this.origEventTypeConfiguration);
            return !origEventTypeNamesDefinition.equals(this);
        }

        /**
         * Deserializes each rule file that ResourceUtil.getFiles returns for Rules with the reg
         * extension, keeping the names of EVENT rules whose event type's fully qualified name
         * equals this row's type name. A file that fails to read or parse is logged and skipped.
         * Example: files giving rules A and B for this type, plus a current rule C found in no
         * file, give [A, B, C, clear, create].
         */
        public List<String> getRuleNamesOfSameType(IProject project) {

            List<String> selection = new ArrayList<String>();

            List<IFile> files = ResourceUtil.getFiles( project, "Rules", "reg");

            for (IFile iFile : files) {
                //read the rule data
                File file = iFile.getLocation().toFile();
                try (FileInputStream fis = new FileInputStream(file)) {
                    Settings ruleSettings = this.rulesConfigurationStubDeserializer.fromJson(fis);
                    // The descriptor cast below is done only for EVENT rules.
                    if (ruleSettings.getType().equals(RuleType.EVENT)) {
                        @SuppressWarnings("unchecked")//check is done in the "if"
                        EventTypeDescriptor typeDescriptor = (EventTypeDescriptor)ruleSettings.getTypeDescriptor();
                        EventType eventType = typeDescriptor.getEventType();
                        String fullyQualifiedName = eventType.getFullyQualifiedName();

                        if(fullyQualifiedName.equals(this.eventTypeName)) {
                            selection.add(ruleSettings.getName());
                        }
                    }

                } catch (Exception e) {
                    // Catches any exception so one bad file does not stop the scan.
                    Model.logger.warn(Messages.getMessage("DEVDEGW0085", file.getName()), e);
                }

            }

            //add the current rule, if it is not in the list yet
            String currentEventRuleName = this.getEventRuleName();
            // Appended so the stored name is still offered when no file matches it; skipped for
            // the no-rule marker.
            if (!selection.contains(currentEventRuleName) && !currentEventRuleName.equals(NO_RULE_DEFINED)) {
                selection.add(currentEventRuleName);
            }

            // Clear and create are always the last two entries, so the list is never empty and
            // create is last.
            selection.add(CLEAR_RULE);
            selection.add(CREATE_NEW_RULE);

            return selection;
        }

        /**
         * Same scan as the rule list, over the Event Rate Definitions files with the rad
         * extension. It keeps the name of every RATE settings object regardless of event type and
         * returns an array for the combo.
         */
        public String[] getRateNames(IProject project) {

            List<String> selection = new ArrayList<String>();

            List<IFile> files = ResourceUtil.getFiles( project, "Event Rate Definitions", "rad");

            for (IFile iFile : files) {
                //read the configuration data
                File file = iFile.getLocation().toFile();
                try (FileInputStream fis = new FileInputStream(file)) {
                    Settings rateSettings = this.eventRatesConfigurationStubDeserializer.fromJson(fis);
                    if (rateSettings.getType().equals(RuleType.RATE)) {
                        selection.add(rateSettings.getName());
                    }
                } catch (Exception e) {
                    Model.logger.warn(Messages.getMessage("DEVDEGW0085", file.getName()), e);
                }
            }

            //add the current rate, if it is not in the list yet
            String currentEventRateName = this.getEventRateName();
            if (!selection.contains(currentEventRateName) && !currentEventRateName.equals(NO_RATE_DEFINED)) {
                selection.add(currentEventRateName);
            }

            selection.add(CLEAR_RATE);
            selection.add(CREATE_NEW_RATE);

            return selection.toArray(new String[selection.size()]);
        }

        public void setRulesConfigurationDeserializer(RulesConfigurationStubDeserializer rulesConfigurationStubDeserializer) {
            this.rulesConfigurationStubDeserializer = rulesConfigurationStubDeserializer;
        }

        public void setEventRatesConfigurationDeserializer(EventRatesConfigurationStubDeserializer eventRatesConfigurationStubDeserializer) {
            this.eventRatesConfigurationStubDeserializer = eventRatesConfigurationStubDeserializer;
        }

        @Override
        public String toString() {
            // Formats a row as "type": "rule", "rate" with the names quoted.
            return "\"" + this.eventTypeName + "\": \"" + this.eventRuleName + "\", \"" + this.eventRateName + "\"";
        }

        /**
         * Uses the same three names as equals, counting null as 0, so equal rows hash alike.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((this.eventRateName == null) ? 0 : this.eventRateName.hashCode());
            result = prime * result + ((this.eventRuleName == null) ? 0 : this.eventRuleName.hashCode());
            result = prime * result + ((this.eventTypeName == null) ? 0 : this.eventTypeName.hashCode());
            return result;
        }

        /**
         * Compares the exact class and the three names, treating two nulls as equal; settings
         * objects and the original configuration are ignored.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            EventTypeNamesDefinition other = (EventTypeNamesDefinition) obj;
            if (this.eventRateName == null) {
                if (other.eventRateName != null) {
                    return false;
                }
            } else if (!this.eventRateName.equals(other.eventRateName)) {
                return false;
            }
            if (this.eventRuleName == null) {
                if (other.eventRuleName != null) {
                    return false;
                }
            } else if (!this.eventRuleName.equals(other.eventRuleName)) {
                return false;
            }
            if (this.eventTypeName == null) {
                if (other.eventTypeName != null) {
                    return false;
                }
            } else if (!this.eventTypeName.equals(other.eventTypeName)) {
                return false;
            }
            return true;
        }
    }

    /**
     * Creates one rule and one rate deserializer from the shared type provider and factory, then
     * builds a row per configuration, keeping only those whose type name is neither null nor
     * empty. The full list is kept as the original, so if a configuration is dropped the sizes
     * differ and isChanged reports true.
     */
    public Model(List<EventTypeConfiguration> eventTypeConfigurations, IProject project) {
        EventTypeProvider eventTypeProvider = EventTypesHelper.getEventTypeProvider();
        TypeFactory typeFactory = EventTypesHelper.getTypeFactory();
        this.rulesConfigurationStubDeserializer = new RulesConfigurationStubDeserializer(eventTypeProvider, typeFactory);
        this.eventRatesConfigurationStubDeserializer = new EventRatesConfigurationStubDeserializer(typeFactory);

        this.origEventTypeConfigurations = eventTypeConfigurations;
        this.model = new ArrayList<EventTypeNamesDefinition>();
        for (EventTypeConfiguration etc : eventTypeConfigurations) {
            EventTypeNamesDefinition definition = new EventTypeNamesDefinition(etc, this.rulesConfigurationStubDeserializer, this.eventRatesConfigurationStubDeserializer);
            if (definition.eventTypeName != null && !definition.eventTypeName.isEmpty()) {
                this.model.add(definition);
            }
        }
    }

    public List<EventTypeNamesDefinition> getData() {
        return this.model;
    }

    /**
     * Replaces only the list whose size isChanged compares against; the rows' own original
     * configurations stay as they are.
     */
    public void setOriginalModel(List<EventTypeConfiguration> eventTypeConfigurations) {
        this.origEventTypeConfigurations = eventTypeConfigurations;
    }

    /**
     * Appends at the end by delegating to the indexed add.
     */
    public void add(EventTypeNamesDefinition eventTypeDefinition) {
        add(this.model.size(), eventTypeDefinition);

    }

    /**
     * Gives the passed row the shared deserializers and wraps its names in stub settings. It then
     * inserts a new row built from that configuration instead of the passed object, copying over
     * its original configuration. A row made from names only still has none, so it counts as
     * changed.
     */
    public void add(int index, EventTypeNamesDefinition eventTypeDefinition) {
        eventTypeDefinition.setRulesConfigurationDeserializer(this.rulesConfigurationStubDeserializer);
        eventTypeDefinition.setEventRatesConfigurationDeserializer(this.eventRatesConfigurationStubDeserializer);
        EventTypeConfiguration eventTypeConfiguration = new EventTypeConfiguration(eventTypeDefinition.getEventTypeName(), new FixedEventRuleSettingsStub(eventTypeDefinition.getEventRuleName()), new ReferenceSettingsStub(eventTypeDefinition.getEventRateName()));
        EventTypeNamesDefinition newEventTypeNamesDefinition = new EventTypeNamesDefinition(eventTypeConfiguration, this.rulesConfigurationStubDeserializer, this.eventRatesConfigurationStubDeserializer);
        newEventTypeNamesDefinition.origEventTypeConfiguration = eventTypeDefinition.origEventTypeConfiguration;
        this.model.add(index, newEventTypeNamesDefinition);

    }

    /**
     * Matches rows by type name, not by identity or by all three names.
     */
    public void remove(EventTypeNamesDefinition eventTypeDefinition) {

        for (int index=0; index < this.model.size(); index++) {
            EventTypeNamesDefinition entry = this.model.get(index);
            if (entry.getEventTypeName().equals(eventTypeDefinition.getEventTypeName())) {
                this.model.remove(index);
            }
        }

    }

    /**
     * Builds fresh configurations in row order from the current names, wrapping the rule name in a
     * FixedEventRuleSettingsStub and the rate name in a ReferenceSettingsStub.
     */
    public List<EventTypeConfiguration> getEventTypeConfigurations() {

        List<EventTypeConfiguration> eventTypeConfigurations = new ArrayList<EventTypeConfiguration>();

        for (EventTypeNamesDefinition entry : this.model) {

            String eventTypeName = null;
            FixedEventSettings ruleSettings = null;
            Settings rateSettings = null;

            eventTypeName = entry.getEventTypeName();
            ruleSettings = new FixedEventRuleSettingsStub(entry.getEventRuleName());

            rateSettings = new ReferenceSettingsStub(entry.getEventRateName());

            EventTypeConfiguration eventTypeConfiguration = new EventTypeConfiguration (eventTypeName, ruleSettings, rateSettings);
            eventTypeConfigurations.add(eventTypeConfiguration);
        }

        return eventTypeConfigurations;
    }

    /**
     * A different row count means changed without comparing names; for example, two original
     * configurations and three rows give true. Otherwise the first row whose names differ from its
     * original, or that has no original, makes the result true.
     */
    public boolean isChanged() {

        if(this.origEventTypeConfigurations.size() != this.model.size()) {
            return true;
        }

        for (EventTypeNamesDefinition entry : this.model) {
            if (entry.isChanged()) {
                return true;
            }
        }

        return false;
    }
}
