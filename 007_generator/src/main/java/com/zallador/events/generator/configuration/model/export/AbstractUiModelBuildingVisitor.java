package com.zallador.events.generator.configuration.model.export;

import com.zallador.events.generator.EventsGeneratorRuntimeException;
import com.zallador.events.generator.configuration.model.EventTypeConfiguration;
import com.zallador.events.generator.configuration.model.RuleOrConstant;
import com.zallador.events.generator.configuration.model.Settings;
import com.zallador.events.generator.configuration.model.xnumber.XNumber;
import com.zallador.events.generator.configuration.model.xnumber.XString;
import com.zallador.events.generator.definition.RuleType;
import com.zallador.events.json.api.impl.DateConverter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shared state and helpers for UiModelBuildingVisitor. All lookups go through currentProvided and
 * rtCurrentReferenced, which the subclass points at the rate pair or the rule pair.
 */
public class AbstractUiModelBuildingVisitor {
    protected UiModelBuildingVisitor visitor;

    protected Map<String, Settings> rates;
    protected Map<String, Settings> rules;

    /**
     * currentProvided holds the source definitions by name, and rtCurrentReferenced holds the
     * already converted settings. They are always switched together.
     */
    protected Map<String, Settings> currentProvided;
    protected Map<String, Settings> rtCurrentReferenced;

    protected Map<String, Settings> rtReferencedRules = new HashMap<>();
    protected Map<String, Settings> rtReferencedRates = new HashMap<>();

    List<EventTypeConfiguration> newEventTypeConfigurations = new ArrayList<>();

    /**
     * Method returns the settings needed for the runtime system. If the current settings object was transferred before
     * then the already transferred settings object will be returned. If the given settings weren't transferred, then the
     * defined rates/rules will be transferred and returned.
     * 
     * @param settings the rule settings that probable contains a reference to another rule settings.
     * @return the settings for the runtime model.
     */
    protected Settings getTransferredNestedSettings(Settings settings) {
        // Converted settings are cached by name. A rule referenced from several places is
        // converted once and the same object is shared.
        Settings referencedSettings = rtCurrentReferenced.get(settings.getName());
        if (referencedSettings == null) {
            referencedSettings = currentProvided.get(settings.getName());

            if (referencedSettings == null) {
                // An identity check is enough to tell rates from rules because currentProvided is
                // only ever assigned the rates or the rules field.
                if (currentProvided == rates) {
                    throw new EventsGeneratorRuntimeException("Rate \"" + settings.getName() + "\" not found ");
                }
                throw new EventsGeneratorRuntimeException("Rule \"" + settings.getName() + "\" not found ");
            }

            // Visiting a definition stores its converted form in rtCurrentReferenced under its
            // name, and the result is read back from there. A definition whose visit stores
            // nothing under that name yields null.
            referencedSettings.accept(visitor);
            referencedSettings = rtCurrentReferenced.get(settings.getName());
        }
        return referencedSettings;
    }

    /**
     * Converts the given data into the according target type either a primitive or as XNumber. If the current data is
     * already in the correct datatype it will not be converted.
     * 
     * @param ruleType the target "type" of the data, used to convert into
     * @param data the given data that might need to be converted.
     * 
     * @return the correctly converted data or null if the data is neither a String, an XString nor an XNumber.
     */
    protected Object getTransferredData(RuleType ruleType, Object data) {
        Object newValue = null;
        if (data instanceof String) { // String => to data type String => might be increment values
            String value = (String) data;
            switch (ruleType) {
                case TIME:
                    newValue = DateConverter.toDate(value);
                    break;
                case STRING:
                    newValue = value;
                    break;
                case BOOLEAN:
                    newValue = Boolean.parseBoolean(value);
                    break;
                case BYTES:
                    // hex string, blanks between the bytes are ignored
                    value = value.replaceAll(" ", "");
                    // Two hex digits make one byte. For example, "0A FF" becomes "0AFF" and gives
                    // the bytes 10 and -1.
                    byte[] byteArray = new byte[value.length() / 2];
                    for (int index = 0; index < value.length(); index += 2) {
                        String partNumber = value.substring(index, index + 2);
                        // Values from 128 to 255 wrap to negative bytes through the cast. For
                        // example, "80" gives -128.
                        byteArray[index / 2] = (byte) Integer.parseInt(partNumber, 16);
                    }
                    newValue = byteArray;
                    break;
                case FLOAT32:
                    newValue = Float.parseFloat(value);
                    break;
                case FLOAT64:
                // RATE values are parsed as doubles, the same as FLOAT64.
                case RATE:
                    newValue = Double.parseDouble(value);
                    break;
                case INT32:
                    newValue = Integer.parseInt(value);
                    break;
                case INT64:
                    newValue = Long.parseLong(value);
                    break;
                case UNKNOWN:
                    newValue = value;
                    break;
                default:
                    throw new IllegalArgumentException("Missing handling of rule type " + ruleType);
            }
        }
        else if (data instanceof XString) { // XString => to data type String => might be increment values
            // The XString converts itself according to the target rule type.
            newValue = ((XString) data).getNumericValue(ruleType);
        }
        else if (data instanceof XNumber) {
            // An XNumber already holds a typed value, so it is only unwrapped.
            newValue = ((XNumber) data).getValue();
        }
        // Data of any other class, and null, yields null.
        return newValue;
    }

    /**
     * Visit stub rule definition, especially the name reference rule, inside given settings definition
     * ({@link FixedEventRuleSettingsStub} or {@link ReferenceSettingsStub}). These stub rule definitions
     * only contains a single name element which is used during JSON parsing to register a rule reference.
     * If the referenced settings were not transferred before, the corresponding defined {@link Settings}
     * are visited. If the referenced rate or rule is not found, an
     * {@link EventsGeneratorRuntimeException} will be thrown.
     * 
     * @param settings rule stub settings definition, which are either stub representation of
     *        {@link FixedEventSettings} ({@link FixedEventRuleSettingsStub}) or include a reference
     *        ({@link ReferenceSettingsStub}).
     */
    protected void visitNameReferenceStubSettings(Settings settings) {
        // Unlike getTransferredNestedSettings, nothing is returned. This only makes sure the
        // referenced definition is converted and cached.
        Settings referencedSettings = rtCurrentReferenced.get(settings.getName());
        if (referencedSettings == null) {
            referencedSettings = currentProvided.get(settings.getName());

            if (referencedSettings == null) {
                if (currentProvided == rates) {
                    throw new EventsGeneratorRuntimeException("Rate \"" + settings.getName() + "\" not found ");
                }
                throw new EventsGeneratorRuntimeException("Rule \"" + settings.getName() + "\" not found ");
            }

            referencedSettings.accept(visitor);
        }
    }

    /**
     * This method handles rules inside other rule definitions. It performs the transfer of rules
     * from the given ruleOrConstant object ({@link RuleOrConstant}).
     * 
     * @param ruleOrConstant {@link RuleOrConstant} rule that needs to be transferred
     * @return {@link Settings} transferred rule
     */
    protected Settings handleRuleOrConstant(RuleOrConstant ruleOrConstant) {
        Settings nestedSettings = ruleOrConstant.getSettings();
        Settings newNestedSettings = null;
        // A REFERENCE is resolved by name and converted, so its result is shared with other users
        // of that name. A CONSTANT is taken over as it is, without being visited.
        switch (ruleOrConstant.getRuleDataType()) {
            case REFERENCE:
                newNestedSettings = getTransferredNestedSettings(nestedSettings);
                break;
            case CONSTANT:
                newNestedSettings = nestedSettings;
                break;
            default:
                throw new UnsupportedOperationException("Unsupported rule data type \"" + ruleOrConstant.getRuleDataType()
                        + "\" of rule \"" + nestedSettings.getName() + "\"");
        }
        return newNestedSettings;
    }
}
