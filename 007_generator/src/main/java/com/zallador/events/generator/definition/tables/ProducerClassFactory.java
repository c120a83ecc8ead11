/*
 * Maps each supported pair of RuleType and SettingsType to a producer class, and creates a fresh
 * producer object for a pair on request. The validator table is filled by a constructor, but this
 * static Definition is filled entirely in the static initializer, so it is ready as soon as the
 * class is initialised. It stores Class objects rather than instances. getProducer reads the class
 * under the FD.PROD key and instantiates it by reflection, while the two getData overloads return
 * the stored entry directly, looked up by enum value or by name.
 */
package com.zallador.events.generator.definition.tables;

import com.zallador.events.generator.EventsGeneratorRuntimeException;
import com.zallador.events.generator.definition.Definition;
import com.zallador.events.generator.definition.RuleType;
import com.zallador.events.generator.definition.SettingsType;
import com.zallador.events.generator.runtime.producer.ComplexMapProducer;
import com.zallador.events.generator.runtime.producer.EventCreationTimeProducer;
import com.zallador.events.generator.runtime.producer.FixedAnyProducer;
import com.zallador.events.generator.runtime.producer.FixedEventProducer;
import com.zallador.events.generator.runtime.producer.FixedProducer;
import com.zallador.events.generator.runtime.producer.IncrementProducer;
import com.zallador.events.generator.runtime.producer.ListAnyProducer;
import com.zallador.events.generator.runtime.producer.ListProducer;
import com.zallador.events.generator.runtime.producer.RandomBytesProducer;
import com.zallador.events.generator.runtime.producer.RandomProducer;
import com.zallador.events.generator.runtime.producer.SimpleArrayProducer;
import com.zallador.events.generator.runtime.producer.SimpleMapProducer;
import com.zallador.events.generator.runtime.producer.TrendProducer;
import com.zallador.events.generator.runtime.producer.ValueProducer;
import com.zallador.events.generator.runtime.producer.VariationProducer;
import com.zallador.events.generator.runtime.producer.VariationRateProducer;

public final class ProducerClassFactory {

    /**
     * Private so the class is used only through its static members.
     */
    private ProducerClassFactory() {
    }

    /**
     * Key with a single value for the third table dimension; PROD marks the slot that holds the
     * producer class.
     */
    private enum FD {
        PROD
    }

    private static Definition<RuleType, SettingsType, FD, Object> ruleData;

    static {
        // Registers the same 44 pairs as the validator table. RATE with FIXED reuses the general
        // FixedProducer, and UNKNOWN with FIXED also maps to FixedProducer.
        ruleData = new Definition<RuleType, SettingsType, FD, Object>();

	define(RuleType.INT32, SettingsType.FIXED,       FD.PROD, FixedProducer.class);
	define(RuleType.INT32, SettingsType.LIST,        FD.PROD, ListProducer.class);
        define(RuleType.INT32, SettingsType.RANDOM,      FD.PROD, RandomProducer.class);
        define(RuleType.INT32, SettingsType.INCREMENT,   FD.PROD, IncrementProducer.class);
        define(RuleType.INT32, SettingsType.VARIATION,   FD.PROD, VariationProducer.class);
 
	define(RuleType.INT64, SettingsType.FIXED,       FD.PROD, FixedProducer.class);
	define(RuleType.INT64, SettingsType.LIST,        FD.PROD, ListProducer.class);
        define(RuleType.INT64, SettingsType.RANDOM,      FD.PROD, RandomProducer.class);
        define(RuleType.INT64, SettingsType.INCREMENT,   FD.PROD, IncrementProducer.class);
        define(RuleType.INT64, SettingsType.VARIATION,   FD.PROD, VariationProducer.class);
        
	define(RuleType.FLOAT32, SettingsType.FIXED,     FD.PROD, FixedProducer.class);
	define(RuleType.FLOAT32, SettingsType.LIST,      FD.PROD, ListProducer.class);
        define(RuleType.FLOAT32, SettingsType.RANDOM,    FD.PROD, RandomProducer.class);
        define(RuleType.FLOAT32, SettingsType.INCREMENT, FD.PROD, IncrementProducer.class);
        define(RuleType.FLOAT32, SettingsType.VARIATION, FD.PROD, VariationProducer.class);

	define(RuleType.FLOAT64, SettingsType.FIXED,     FD.PROD, FixedProducer.class);
	define(RuleType.FLOAT64, SettingsType.LIST,      FD.PROD, ListProducer.class);
        define(RuleType.FLOAT64, SettingsType.RANDOM,    FD.PROD, RandomProducer.class);
        define(RuleType.FLOAT64, SettingsType.INCREMENT, FD.PROD, IncrementProducer.class);
        define(RuleType.FLOAT64, SettingsType.VARIATION, FD.PROD, VariationProducer.class);
 
	define(RuleType.STRING, SettingsType.FIXED,      FD.PROD, FixedProducer.class);
	define(RuleType.STRING, SettingsType.LIST,       FD.PROD, ListProducer.class);
 
	define(RuleType.BYTES, SettingsType.FIXED,       FD.PROD, FixedProducer.class);
	define(RuleType.BYTES, SettingsType.LIST,        FD.PROD, ListProducer.class);
	define(RuleType.BYTES, SettingsType.RANDOM,      FD.PROD, RandomBytesProducer.class);

	define(RuleType.BOOLEAN, SettingsType.FIXED,     FD.PROD, FixedProducer.class);
	define(RuleType.BOOLEAN, SettingsType.LIST,      FD.PROD, ListProducer.class);
	define(RuleType.BOOLEAN, SettingsType.RANDOM,    FD.PROD, RandomProducer.class);

	define(RuleType.TIME, SettingsType.FIXED,        FD.PROD, FixedProducer.class);
	define(RuleType.TIME, SettingsType.LIST,         FD.PROD, ListProducer.class);
        // EVCR_TIME is the only setting backed by EventCreationTimeProducer.
        define(RuleType.TIME, SettingsType.EVCR_TIME,    FD.PROD, EventCreationTimeProducer.class);
	define(RuleType.TIME, SettingsType.RANDOM,       FD.PROD, RandomProducer.class);
        define(RuleType.TIME, SettingsType.INCREMENT,    FD.PROD, IncrementProducer.class);
        define(RuleType.TIME, SettingsType.VARIATION,    FD.PROD, VariationProducer.class);

        define(RuleType.RATE, SettingsType.FIXED,        FD.PROD, FixedProducer.class);
        define(RuleType.RATE, SettingsType.VARIATION,    FD.PROD, VariationRateProducer.class);
        // TREND is registered only for RATE.
        define(RuleType.RATE, SettingsType.TREND,        FD.PROD, TrendProducer.class);

	define(RuleType.ARRAY, SettingsType.SIMPLE,      FD.PROD, SimpleArrayProducer.class);

	define(RuleType.MAP, SettingsType.SIMPLE,        FD.PROD, SimpleMapProducer.class);
	define(RuleType.MAP, SettingsType.COMPLEX,       FD.PROD, ComplexMapProducer.class);

	define(RuleType.ANY, SettingsType.FIXED,         FD.PROD, FixedAnyProducer.class);
        define(RuleType.ANY, SettingsType.LIST,          FD.PROD, ListAnyProducer.class);

        define(RuleType.EVENT, SettingsType.FIXED,       FD.PROD, FixedEventProducer.class);
        
        define(RuleType.UNKNOWN, SettingsType.FIXED,     FD.PROD, FixedProducer.class);        
    }

    /**
     * Each call builds a new producer, so callers never share a producer object. The registered
     * class needs a no-argument constructor that can be accessed from here; otherwise
     * InstantiationException or IllegalAccessException is thrown and rewrapped as
     * EventsGeneratorRuntimeException.
     */
    public static ValueProducer getProducer(RuleType ruleType, SettingsType settingsType) {
        // The cast is unchecked because the table stores its values as plain Object.
        @SuppressWarnings("unchecked")
        Class<ValueProducer> producer = (Class<ValueProducer>) getData(ruleType, settingsType, FD.PROD);
        try {
            return producer.newInstance();
        } catch (SecurityException | InstantiationException | IllegalAccessException | IllegalArgumentException ex) {
            throw new EventsGeneratorRuntimeException(ex);
        }
    }

    /**
     * Passes FD.PROD and the class together to Definition.put as one varargs array; only the
     * static initializer calls it.
     */
    private static void define(RuleType ruleType, SettingsType settingsType, Object ... data) {
        ruleData.put(ruleType, settingsType, data);
    }

    /**
     * Resolves both names through RuleType.get and SettingsType.get, then defers to the enum
     * overload, so lookups by name and by enum read the same table.
     */
    public static Object getData(String ruleTypeName, String settingsTypeName, FD factoryData) {
        RuleType ruleType = RuleType.get(ruleTypeName);
        SettingsType settingsType = SettingsType.get(settingsTypeName);
        return getData(ruleType, settingsType, factoryData);
    }

    /**
     * Returns the raw stored entry, which is a Class object for the PROD key, without creating
     * anything; getProducer builds on this.
     */
    public static Object getData(RuleType ruleType, SettingsType settingsType, FD factoryData) {
        return ruleData.getValue(ruleType, settingsType, factoryData);
    }
}
