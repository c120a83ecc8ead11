/*
 * Builds a fixed table that maps each supported pair of RuleType and SettingsType to a Validator
 * object, and hands those objects out on request. The table is a static Definition. The static
 * initializer creates it, the private constructor fills it through define, and getValidator reads
 * it with the single FD.VALID key. The constructor is reachable only through create, which keeps
 * one shared instance, so the table is filled once. An instance must come from create before any
 * lookup can be made.
 */
package com.zallador.events.generator.definition.tables;

import com.zallador.events.generator.configuration.model.validation.NoChecksValidator;
import com.zallador.events.generator.configuration.model.validation.Validator;
import com.zallador.events.generator.configuration.model.validation.validators.ComplexMapValidator;
import com.zallador.events.generator.configuration.model.validation.validators.FixedAnyValidator;
import com.zallador.events.generator.configuration.model.validation.validators.FixedEventValidator;
import com.zallador.events.generator.configuration.model.validation.validators.FixedRateValidator;
import com.zallador.events.generator.configuration.model.validation.validators.FixedValidator;
import com.zallador.events.generator.configuration.model.validation.validators.IncrementValidator;
import com.zallador.events.generator.configuration.model.validation.validators.ListAnyValidator;
import com.zallador.events.generator.configuration.model.validation.validators.ListValidator;
import com.zallador.events.generator.configuration.model.validation.validators.RandomValidator;
import com.zallador.events.generator.configuration.model.validation.validators.SimpleArrayValidator;
import com.zallador.events.generator.configuration.model.validation.validators.SimpleMapValidator;
import com.zallador.events.generator.configuration.model.validation.validators.TrendRateValidator;
import com.zallador.events.generator.configuration.model.validation.validators.VariationRateValidator;
import com.zallador.events.generator.configuration.model.validation.validators.VariationValidator;
import com.zallador.events.generator.configuration.model.validation.validators.stub.RandomBytesValidator;
import com.zallador.events.generator.definition.Definition;
import com.zallador.events.generator.definition.RuleType;
import com.zallador.events.generator.definition.SettingsType;

public final class ModelValidatorClassFactory implements ValidatorClassFactory {

    /**
     * Key with a single value for the third dimension of the Definition table; VALID marks the
     * slot that holds the validator for a pair.
     */
    private enum FD {
        VALID
    }

    /**
     * Static and shared by every caller; it holds entries only after the constructor's define
     * calls have run.
     */
    private static Definition<RuleType, SettingsType, FD, Validator> ruleData;
    /**
     * Singleton returned by create; null until the first call.
     */
    private static ModelValidatorClassFactory modelValidatorClassFactory;

    /**
     * Synchronized so that two threads calling create at the same time cannot both see null and
     * build two instances, which would run every define call a second time against the shared
     * table.
     */
    public static synchronized ModelValidatorClassFactory create() {
	if (modelValidatorClassFactory == null) {
	    modelValidatorClassFactory = new ModelValidatorClassFactory();
	}
	return modelValidatorClassFactory;
    }

    static {
        // Class initialisation always happens before the constructor runs, so ruleData is already
        // non-null when define is first called.
        ruleData = new Definition<RuleType, SettingsType, FD, Validator>();  
    }
    
    /**
     * Registers 44 pairs, each with its own newly created validator, so INT32 with FIXED and INT64
     * with FIXED hold separate FixedValidator objects. A pair that is not listed, such as STRING
     * with RANDOM, gets no entry.
     */
    private ModelValidatorClassFactory() {
                
        define(RuleType.INT32, SettingsType.FIXED,     FD.VALID, new FixedValidator());
        define(RuleType.INT32, SettingsType.LIST,      FD.VALID, new ListValidator());
        define(RuleType.INT32, SettingsType.RANDOM,    FD.VALID, new RandomValidator());
        define(RuleType.INT32, SettingsType.INCREMENT, FD.VALID, new IncrementValidator());
        define(RuleType.INT32, SettingsType.VARIATION, FD.VALID, new VariationValidator());
        
        define(RuleType.INT64, SettingsType.FIXED,     FD.VALID, new FixedValidator());
        define(RuleType.INT64, SettingsType.LIST,      FD.VALID, new ListValidator());
        define(RuleType.INT64, SettingsType.RANDOM,    FD.VALID, new RandomValidator());
        define(RuleType.INT64, SettingsType.INCREMENT, FD.VALID, new IncrementValidator());
        define(RuleType.INT64, SettingsType.VARIATION, FD.VALID, new VariationValidator());

        define(RuleType.FLOAT32, SettingsType.FIXED,     FD.VALID, new FixedValidator());
        define(RuleType.FLOAT32, SettingsType.LIST,      FD.VALID, new ListValidator());
        define(RuleType.FLOAT32, SettingsType.RANDOM,    FD.VALID, new RandomValidator());
        define(RuleType.FLOAT32, SettingsType.INCREMENT, FD.VALID, new IncrementValidator());
        define(RuleType.FLOAT32, SettingsType.VARIATION, FD.VALID, new VariationValidator());        
        
        define(RuleType.FLOAT64, SettingsType.FIXED,     FD.VALID, new FixedValidator());
        define(RuleType.FLOAT64, SettingsType.LIST,      FD.VALID, new ListValidator());
        define(RuleType.FLOAT64, SettingsType.RANDOM,    FD.VALID, new RandomValidator());
        define(RuleType.FLOAT64, SettingsType.INCREMENT, FD.VALID, new IncrementValidator());
        define(RuleType.FLOAT64, SettingsType.VARIATION, FD.VALID, new VariationValidator());

        // STRING, BYTES and BOOLEAN accept only a subset of the settings types, and none of them
        // registers INCREMENT or VARIATION.
        define(RuleType.STRING, SettingsType.FIXED,    FD.VALID, new FixedValidator());
        define(RuleType.STRING, SettingsType.LIST,     FD.VALID, new ListValidator());
        
        define(RuleType.BYTES, SettingsType.FIXED,     FD.VALID, new FixedValidator());
	define(RuleType.BYTES, SettingsType.LIST,      FD.VALID, new ListValidator());
        // Random bytes use RandomBytesValidator instead of the RandomValidator shared by the
        // numeric, boolean and time types.
        define(RuleType.BYTES, SettingsType.RANDOM,    FD.VALID, new RandomBytesValidator());
        
        define(RuleType.BOOLEAN, SettingsType.FIXED,    FD.VALID, new FixedValidator());
        define(RuleType.BOOLEAN, SettingsType.LIST,     FD.VALID, new ListValidator());
        define(RuleType.BOOLEAN, SettingsType.RANDOM,   FD.VALID, new RandomValidator());

        define(RuleType.TIME, SettingsType.FIXED,      FD.VALID, new FixedValidator());
        define(RuleType.TIME, SettingsType.LIST,       FD.VALID, new ListValidator());
        // EVCR_TIME is registered with NoChecksValidator, as is UNKNOWN with FIXED further down.
        define(RuleType.TIME, SettingsType.EVCR_TIME,  FD.VALID, new NoChecksValidator());
        define(RuleType.TIME, SettingsType.RANDOM,     FD.VALID, new RandomValidator());
        define(RuleType.TIME, SettingsType.INCREMENT,  FD.VALID, new IncrementValidator());
        define(RuleType.TIME, SettingsType.VARIATION,  FD.VALID, new VariationValidator());

        // RATE uses its own validator classes for FIXED and VARIATION, and it is the only rule
        // type that registers TREND.
        define(RuleType.RATE, SettingsType.FIXED,      FD.VALID, new FixedRateValidator());
        define(RuleType.RATE, SettingsType.VARIATION,  FD.VALID, new VariationRateValidator());
        define(RuleType.RATE, SettingsType.TREND,      FD.VALID, new TrendRateValidator());

	// ARRAY and MAP use the SIMPLE settings type, and MAP also uses COMPLEX; no scalar type
	// registers either of them.
	define(RuleType.ARRAY, SettingsType.SIMPLE,    FD.VALID, new SimpleArrayValidator());
        define(RuleType.MAP, SettingsType.SIMPLE,      FD.VALID, new SimpleMapValidator());
        define(RuleType.MAP, SettingsType.COMPLEX,     FD.VALID, new ComplexMapValidator());

        define(RuleType.ANY, SettingsType.FIXED,       FD.VALID, new FixedAnyValidator());
        define(RuleType.ANY, SettingsType.LIST,        FD.VALID, new ListAnyValidator());

	define(RuleType.EVENT, SettingsType.FIXED,     FD.VALID, new FixedEventValidator());

        define(RuleType.UNKNOWN, SettingsType.FIXED,   FD.VALID, new NoChecksValidator());

    }
        

    /**
     * Only reads the table, and the table holds the instances built in the constructor rather than
     * classes, so no validator is created per call.
     */
    @Override
    public Validator getValidator(RuleType ruleType, SettingsType settingsType) {
        return ruleData.getValue(ruleType, settingsType, FD.VALID);
    }
        
    /**
     * Passes FD.VALID and the validator together to Definition.put as one varargs array; the
     * constructor is the only caller.
     */
    private static void define(RuleType ruleType, SettingsType settingsType, Object... data) {
        ruleData.put(ruleType, settingsType, data);
    }
}
