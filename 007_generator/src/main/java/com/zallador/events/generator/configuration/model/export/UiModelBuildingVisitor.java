/*
 * Rebuilds an event generator configuration into a runtime copy in which string-encoded values
 * such as dates, hex byte strings and numbers become typed Java values. For each event type the
 * rate and then the event rule is visited, after the shared fields currentProvided and
 * rtCurrentReferenced are pointed at the matching source and result maps. Each settings visit
 * converts its values with getTransferredData and stores the copy under its own name. Nested
 * references go through handleRuleOrConstant, which visits a referenced settings object on first
 * use. getRuntimeModel collects the results once visiting is done.
 */
package com.zallador.events.generator.configuration.model.export;

import com.zallador.events.api.impl.InternalTypeDescriptor;
import com.zallador.events.generator.configuration.model.EventGeneratorConfiguration;
import com.zallador.events.generator.configuration.model.EventTypeConfiguration;
import com.zallador.events.generator.configuration.model.Pair;
import com.zallador.events.generator.configuration.model.RuleOrConstant;
import com.zallador.events.generator.configuration.model.Settings;
import com.zallador.events.generator.configuration.model.datarule.stubs.FixedEventRuleSettingsStub;
import com.zallador.events.generator.configuration.model.datarule.stubs.ReferenceSettingsStub;
import com.zallador.events.generator.configuration.model.settings.ComplexMapSettings;
import com.zallador.events.generator.configuration.model.settings.EventCreationTimeSettings;
import com.zallador.events.generator.configuration.model.settings.FixedAnySettings;
import com.zallador.events.generator.configuration.model.settings.FixedEventSettings;
import com.zallador.events.generator.configuration.model.settings.FixedSettings;
import com.zallador.events.generator.configuration.model.settings.IncrementSettings;
import com.zallador.events.generator.configuration.model.settings.ListSettings;
import com.zallador.events.generator.configuration.model.settings.RandomBytesSettings;
import com.zallador.events.generator.configuration.model.settings.RandomSettings;
import com.zallador.events.generator.configuration.model.settings.SimpleArraySettings;
import com.zallador.events.generator.configuration.model.settings.SimpleMapSettings;
import com.zallador.events.generator.configuration.model.settings.TrendSettings;
import com.zallador.events.generator.configuration.model.settings.VariationSettings;
import com.zallador.events.generator.configuration.model.settings.stub.FixedAnyStubSettings;
import com.zallador.events.generator.configuration.model.visitor.ModelVisitor;
import com.zallador.events.generator.configuration.model.xnumber.XInteger;
import com.zallador.events.generator.configuration.model.xnumber.XNumber;
import com.zallador.events.generator.definition.RuleType;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * This class is a {@link ModelVisitor} instance used convert {@link EventGeneratorConfiguration} to
 * be able to work with XML UI configuration instances directly. With GSON some data is encoded as
 * strings (date, byte[]) and therefore those values need to be re-converted.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class UiModelBuildingVisitor extends AbstractUiModelBuildingVisitor implements ModelVisitor {

    /**
     * Creates a visitor for the given rates and rules.
     * 
     * @param rates all the defined rate rules
     * @param rules all the defined other rules
     */
    public UiModelBuildingVisitor(Map<String, Settings> rates, Map<String, Settings> rules) {
        // The source maps are only read here, when a reference or stub name is resolved.
        this.rates = rates;
        this.rules = rules;
        // The superclass helpers call accept(visitor) on referenced settings, so they need this
        // instance to dispatch back into these visit methods.
        this.visitor = this;

    }

    /**
     * Returns the transferred configuration.
     * 
     * @return the transferred configuration that can be used in this runtime
     */
    public EventGeneratorConfiguration getRuntimeModel() {
        // Built from state accumulated by earlier visits, so the rule and rate maps hold only
        // settings reached from some event type, not every source entry; calling this before
        // visiting yields empty collections.
        EventGeneratorConfiguration eventGeneratorConfiguration = new EventGeneratorConfiguration();
        eventGeneratorConfiguration.setEventTypeConfiguration(newEventTypeConfigurations);
        eventGeneratorConfiguration.setRulesConfiguration(rtReferencedRules);
        eventGeneratorConfiguration.setEventRatesConfiguration(rtReferencedRates);
        return eventGeneratorConfiguration;
    }

    @Override
    public void visit(EventGeneratorConfiguration config) {
        // Event types are handled in list order and each appends one entry to
        // newEventTypeConfigurations.
        for (EventTypeConfiguration entries : config.getEventTypeConfigurations()) {
            entries.accept(this);
        }
    }

    @Override
    public void visit(EventTypeConfiguration config) {
        // First rates are done
        Settings eventRateSettings = config.getEventRateSettings();

        // Setup current maps
        currentProvided = rates;
        // The helpers and visit methods read these two fields, so they must point at the rate maps
        // before any rate is visited; otherwise rate names would be resolved against rules.
        rtCurrentReferenced = rtReferencedRates;

        Settings resultEventRateSettings = null;
        // An empty name means no rate, so the new configuration gets null for it.
        if (!eventRateSettings.getName().isEmpty()) {
            eventRateSettings.accept(this);
            // Every visit stores its copy under the settings' own name, so the result is fetched
            // by that name; for a stub this is the real rate it named.
            resultEventRateSettings = rtReferencedRates.get(eventRateSettings.getName());
        }

        // Then rules are done
        Settings fixedEventSettings = config.getEventRuleSettings();

        // Setup current maps
        currentProvided = rules;
        // Switched to the rule maps, so references inside the event rule resolve against rules and
        // land in rtReferencedRules.
        rtCurrentReferenced = rtReferencedRules;

        FixedEventSettings resultEventRuleSettings = null;
        if (!fixedEventSettings.getName().isEmpty()) {
            fixedEventSettings.accept(this);
            // If the event rule is a FixedEventRuleSettingsStub, its visit looks up and visits the
            // named rule, whose FixedEventSettings copy is then found here under the same name;
            // the cast requires a FixedEventSettings there.
            resultEventRuleSettings = (FixedEventSettings) rtReferencedRules.get(fixedEventSettings.getName());
        }

        EventTypeConfiguration newConfig =
                new EventTypeConfiguration(config.getEventTypeName(), resultEventRuleSettings, resultEventRateSettings);

        newEventTypeConfigurations.add(newConfig);
    }

    @Override
    public void visit(FixedSettings<Object> settings) {
        // Value read as string
        String data = (String) settings.getValue();
        // The value is expected to be a String; for example INT32 with "42" gives Integer 42, and
        // BYTES with "0A FF" drops the blank and gives the two bytes 10 and -1.
        Object newValue = getTransferredData(settings.getType(), data);

        // putIfAbsent keeps the first copy stored under a name, unlike the numeric visits below,
        // which overwrite it.
        rtCurrentReferenced.putIfAbsent(settings.getName(),
                new FixedSettings<>(settings.getType(), settings.getName(), newValue));
    }

    @Override
    public void visit(ListSettings<Object> settings) {
        Object[] values = settings.getValue();

        // The element class comes from the XML type descriptor when present, else from converting
        // the first value, and for an empty list from the array's own component type; for example
        // GSON values {"1", "2"} with type INT32 give Integer.class and a new Integer[2] holding 1
        // and 2.
        Class<?> javaType = null;
        if (settings.getTypeDescriptor() != null) { // xml
            javaType = ((InternalTypeDescriptor) settings.getTypeDescriptor()).getJavaType();
        }
        else if (values.length > 0) { // gson and values
            javaType = getTransferredData(settings.getType(), values[0]).getClass();
        }
        else { // gson no values
            javaType = values.getClass().getComponentType();
        }

        // Array.newInstance creates an array of that element class rather than Object[], so the
        // copy's runtime component type matches the converted elements.
        Object[] newArray = (Object[]) Array.newInstance(javaType, values.length);
        for (int index = 0; index < values.length; index++) {
            newArray[index] = getTransferredData(settings.getType(), values[index]);
        }
        rtCurrentReferenced.putIfAbsent(settings.getName(),
                new ListSettings<>(settings.getType(), settings.getName(), newArray));
    }

    @Override
    public void visit(IncrementSettings<XNumber> settings) {
        // Bounds and step are each converted with the rule's own type and rewrapped through
        // XNumber.valueOf; put replaces any copy already stored under the name.
        Object lower = getTransferredData(settings.getType(), settings.getLower());
        Object upper = getTransferredData(settings.getType(), settings.getUpper());
        Object delta = getTransferredData(settings.getType(), settings.getDelta());
        rtCurrentReferenced.put(settings.getName(),
                new IncrementSettings<>(settings.getType(), settings.getName(), XNumber.valueOf(lower),
                        XNumber.valueOf(upper), XNumber.valueOf(delta)));
    }

    @Override
    public void visit(RandomSettings<XNumber> settings) {
        // Same conversion as for increments, with only lower and upper bounds.
        Object lower = getTransferredData(settings.getType(), settings.getLower());
        Object upper = getTransferredData(settings.getType(), settings.getUpper());
        rtCurrentReferenced.put(settings.getName(),
                new RandomSettings<>(settings.getType(), settings.getName(), XNumber.valueOf(lower),
                        XNumber.valueOf(upper)));
    }

    @Override
    public void visit(VariationSettings<XNumber> settings) {
        Object meanValue = getTransferredData(settings.getType(), settings.getMeanValue());
        Object deviation = getTransferredData(settings.getType(), settings.getDeviation());
        rtCurrentReferenced.put(settings.getName(),
                new VariationSettings<>(settings.getType(), settings.getName(), XNumber.valueOf(meanValue),
                        XNumber.valueOf(deviation)));

    }

    @Override
    public void visit(RandomBytesSettings<XNumber> settings) {
        // The length is always converted as INT32, whatever the settings' type, since the copy is
        // built from name and length only.
        Object length = getTransferredData(RuleType.INT32, settings.getLength());
        rtCurrentReferenced.put(settings.getName(),
                new RandomBytesSettings<>(settings.getName(), XNumber.valueOf(length)));
    }

    @Override
    public void visit(TrendSettings<XNumber> settings) {
        Object meanValue = getTransferredData(settings.getType(), settings.getMeanValue());
        Object deviation = getTransferredData(settings.getType(), settings.getDeviation());
        Object trend = getTransferredData(settings.getType(), settings.getTrend());
        rtCurrentReferenced.put(settings.getName(),
                new TrendSettings<>(settings.getType(), settings.getName(), XNumber.valueOf(meanValue),
                        XNumber.valueOf(deviation), XNumber.valueOf(trend)));
    }

    @Override
    public void visit(EventCreationTimeSettings settings) {
        // Only the name is carried over; there is no value to convert.
        rtCurrentReferenced.put(settings.getName(), new EventCreationTimeSettings(settings.getName()));
    }

    @Override
    public void visit(FixedAnyStubSettings settings) {
        // A settings object reached from several references is transferred once: later visits find
        // the copy under its name and do nothing.
        Settings refSettings = rtCurrentReferenced.get(settings 
                .getName());
        if (refSettings == null) {

            RuleOrConstant ruleOrConstant = settings.getRuleOrConstant();
            // A REFERENCE inner rule is resolved and visited on demand through the shared maps,
            // while a CONSTANT one is reused as is.
            Settings newNestedSettings = handleRuleOrConstant(ruleOrConstant);

            refSettings = new FixedAnySettings(settings.getName(),
                    new RuleOrConstant(ruleOrConstant.getRuleDataType(), newNestedSettings));
            rtCurrentReferenced.put(settings.getName(), refSettings);
        }
    }

    @Override
    public void visit(FixedEventRuleSettingsStub settings) {
        // Stubs produce no copy of their own; they only make sure the named rate or rule is
        // transferred, throwing if the name is unknown in the current source map.
        visitNameReferenceStubSettings(settings);
    }

    @Override
    public void visit(ReferenceSettingsStub settings) {
        visitNameReferenceStubSettings(settings);
    }

    @Override
    public void visit(FixedEventSettings settings) {
        Settings refSettings = rtCurrentReferenced.get(settings.getName());

        if (refSettings == null) {
            // LinkedHashMap keeps the fields in the order the source map iterates them.
            Map<String, RuleOrConstant> newFieldRules = new LinkedHashMap<>();
            Map<String, RuleOrConstant> fieldRules = settings.getFieldRules();

            Set<Entry<String, RuleOrConstant>> entrySet = fieldRules.entrySet();

            for (Entry<String, RuleOrConstant> entry : entrySet) {
                RuleOrConstant ruleOrConstant = entry.getValue();
                // Each field's rule is transferred before the event copy is stored, so nested
                // references are resolved depth first.
                Settings newNestedSettings = handleRuleOrConstant(ruleOrConstant);

                newFieldRules.put(entry.getKey(),
                        new RuleOrConstant(ruleOrConstant.getRuleDataType(), newNestedSettings));
            }
            // The type descriptor is passed through unchanged.
            refSettings = new FixedEventSettings(settings.getName(), newFieldRules, settings.getTypeDescriptor());
            rtCurrentReferenced.put(settings.getName(), refSettings);
        }
    }

    @Override
    public void visit(FixedAnySettings settings) {
        Settings refSettings = rtCurrentReferenced.get(settings.getName());
        if (refSettings == null) {

            RuleOrConstant ruleOrConstant = settings.getRuleOrConstant();
            // Same handling as for FixedAnyStubSettings, whose visit also yields a
            // FixedAnySettings copy.
            Settings newNestedSettings = handleRuleOrConstant(ruleOrConstant);

            refSettings = new FixedAnySettings(settings.getName(),
                    new RuleOrConstant(ruleOrConstant.getRuleDataType(), newNestedSettings));
            rtCurrentReferenced.put(settings.getName(), refSettings);
        }

    }

    @Override
    public void visit(SimpleArraySettings settings) {
        Settings refSettings = rtCurrentReferenced.get(settings.getName());
        if (refSettings == null) {

            XNumber[] occurrences = settings.getOccurrences();
            // Each occurrence value is converted as INT32 and rewrapped as XInteger, whatever the
            // element rule's type.
            XNumber[] newOccurrences = new XInteger[occurrences.length];
            for (int index = 0; index < occurrences.length; index++) {
                XNumber occ = occurrences[index];
                newOccurrences[index] = XInteger.valueOf(getTransferredData(RuleType.INT32, occ));
            }

            RuleOrConstant ruleOrConstant = settings.getRuleOrConstant();
            Settings newNestedSettings = handleRuleOrConstant(ruleOrConstant);

            refSettings = new SimpleArraySettings(settings.getName(),
                    new RuleOrConstant(ruleOrConstant.getRuleDataType(), newNestedSettings), newOccurrences,
                    settings.getTypeDescriptor());
            rtCurrentReferenced.put(settings.getName(), refSettings);
        }
    }

    @Override
    public void visit(SimpleMapSettings settings) {

        Settings refSettings = rtCurrentReferenced.get(settings.getName());
        if (refSettings == null) {

            XNumber occurrences = settings.getOccurrences();
            // The single occurrence count is converted as INT32, like the array occurrences.
            XInteger newOccurrences = XInteger.valueOf(getTransferredData(RuleType.INT32, occurrences));

            RuleOrConstant keyRuleOrConstant = settings.getKeyRuleOrConstant();
            Settings newNestedKeySettings = handleRuleOrConstant(keyRuleOrConstant);

            RuleOrConstant valueRuleOrConstant = settings.getValueRuleOrConstant();
            // Key and value rules are transferred separately, key first, so a reference used by
            // both is visited once and then found in rtCurrentReferenced.
            Settings newNestedValueSettings = handleRuleOrConstant(valueRuleOrConstant);

            refSettings = new SimpleMapSettings(settings.getName(),
                    new RuleOrConstant(keyRuleOrConstant.getRuleDataType(), newNestedKeySettings),
                    new RuleOrConstant(valueRuleOrConstant.getRuleDataType(), newNestedValueSettings), newOccurrences,
                    settings.getTypeDescriptor());
            rtCurrentReferenced.put(settings.getName(), refSettings);

        }
    }

    @Override
    public void visit(ComplexMapSettings settings) {
        Settings refSettings = rtCurrentReferenced.get(settings.getName());
        if (refSettings == null) {
            List<Pair<RuleOrConstant, RuleOrConstant>> mapRuleOrConstants = settings.getMapRules();
            List<Pair<RuleOrConstant, RuleOrConstant>> newMapRuleOrConstants = new ArrayList<>();

            // Pairs are copied in list order, each key rule transferred before its value rule.
            for (Pair<RuleOrConstant, RuleOrConstant> entry : mapRuleOrConstants) {

                RuleOrConstant keyRuleOrConstant = entry.getA();
                Settings newNestedKeySettings = handleRuleOrConstant(keyRuleOrConstant);

                RuleOrConstant valueRuleOrConstant = entry.getB();
                Settings newNestedValueSettings = handleRuleOrConstant(valueRuleOrConstant);

                newMapRuleOrConstants.add(new Pair<>(
                        new RuleOrConstant(keyRuleOrConstant.getRuleDataType(), newNestedKeySettings),
                        new RuleOrConstant(valueRuleOrConstant.getRuleDataType(), newNestedValueSettings)));
            }
            // The copy keeps the source's type descriptor and is stored only after all pairs are
            // transferred.
            refSettings = new ComplexMapSettings(settings.getName(), newMapRuleOrConstants, settings.getTypeDescriptor());
            rtCurrentReferenced.put(settings.getName(), refSettings);
        }

    }

}
