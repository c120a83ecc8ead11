/*
 * Holds the one table that picks a settings serializer for each pairing of rule type and settings
 * type. The private constructor fills the table once through define, storing each serializer under
 * the FD.SER key of a Definition entry. getSerializer reads it back and returns null for any
 * pairing that was never defined. The value serializers handed to each settings serializer decide
 * how the values inside those settings are written as JSON.
 */
package com.zallador.events.generator.definition.tables;

import com.zallador.events.generator.configuration.serializer.json.data.BooleanSerializer;
import com.zallador.events.generator.configuration.serializer.json.data.BytesSerializer;
import com.zallador.events.generator.configuration.serializer.json.data.DateSerializer;
import com.zallador.events.generator.configuration.serializer.json.data.DoubleSerializer;
import com.zallador.events.generator.configuration.serializer.json.data.DurationSerializer;
import com.zallador.events.generator.configuration.serializer.json.data.FloatSerializer;
import com.zallador.events.generator.configuration.serializer.json.data.IntegerSerializer;
import com.zallador.events.generator.configuration.serializer.json.data.LongSerializer;
import com.zallador.events.generator.configuration.serializer.json.data.NullValueSerializer;
import com.zallador.events.generator.configuration.serializer.json.data.StringSerializer;
import com.zallador.events.generator.configuration.serializer.json.settings.ComplexMapSettingsSerializer;
import com.zallador.events.generator.configuration.serializer.json.settings.EventCreationTimeSettingsSerializer;
import com.zallador.events.generator.configuration.serializer.json.settings.FixedAnySettingsSerializer;
import com.zallador.events.generator.configuration.serializer.json.settings.FixedEventSettingsSerializer;
import com.zallador.events.generator.configuration.serializer.json.settings.FixedSettingsSerializer;
import com.zallador.events.generator.configuration.serializer.json.settings.IncrementSettingsSerializer;
import com.zallador.events.generator.configuration.serializer.json.settings.ListAnySettingsSerializer;
import com.zallador.events.generator.configuration.serializer.json.settings.ListSettingsSerializer;
import com.zallador.events.generator.configuration.serializer.json.settings.RandomBooleanSettingsSerializer;
import com.zallador.events.generator.configuration.serializer.json.settings.RandomBytesSettingsSerializer;
import com.zallador.events.generator.configuration.serializer.json.settings.RandomSettingsSerializer;
import com.zallador.events.generator.configuration.serializer.json.settings.SimpleArraySettingsSerializer;
import com.zallador.events.generator.configuration.serializer.json.settings.SimpleMapSettingsSerializer;
import com.zallador.events.generator.configuration.serializer.json.settings.TrendSettingsSerializer;
import com.zallador.events.generator.configuration.serializer.json.settings.VariationSettingsSerializer;
import com.zallador.events.generator.definition.Definition;
import com.zallador.events.generator.definition.RuleType;
import com.zallador.events.generator.definition.SettingsSerializer;
import com.zallador.events.generator.definition.SettingsType;

public final class ModelSerializerClassFactory implements SerializerClassFactory {
    /**
     * Shared instance, created lazily and guarded by the synchronized create method.
     */
    private static ModelSerializerClassFactory serializerClassFactory;

    /**
     * Synchronization means concurrent first callers all receive one instance, and the table is
     * built only once.
     */
    public static synchronized ModelSerializerClassFactory create() {
        if (serializerClassFactory == null)
            serializerClassFactory = new ModelSerializerClassFactory();
        return serializerClassFactory;
    }

    //@formatter:off
    private enum FD { SER }
    //@formatter:on

    private Definition<RuleType, SettingsType, FD, SettingsSerializer> ruleData;

    /**
     * Each define call adds one cell; calling define again with the same pair would replace that
     * cell's whole property map.
     */
    private ModelSerializerClassFactory() {
        ruleData = new Definition<>();

        // Every numeric rule type gets FIXED, LIST, RANDOM, INCREMENT and VARIATION, and the rows
        // differ only in the value serializer that matches the type's width.
        define(RuleType.INT32, SettingsType.FIXED, FD.SER, new FixedSettingsSerializer(new IntegerSerializer()));
        define(RuleType.INT32, SettingsType.LIST, FD.SER, new ListSettingsSerializer(new IntegerSerializer()));
        define(RuleType.INT32, SettingsType.RANDOM, FD.SER, new RandomSettingsSerializer(new IntegerSerializer()));
        define(RuleType.INT32, SettingsType.INCREMENT, FD.SER, new IncrementSettingsSerializer(new IntegerSerializer()));
        // VARIATION takes a second serializer, which is DoubleSerializer whatever the value type.
        define(RuleType.INT32, SettingsType.VARIATION, FD.SER, new VariationSettingsSerializer(new IntegerSerializer(), new DoubleSerializer()));

        define(RuleType.INT64, SettingsType.FIXED, FD.SER, new FixedSettingsSerializer(new LongSerializer()));
        define(RuleType.INT64, SettingsType.LIST, FD.SER, new ListSettingsSerializer(new LongSerializer()));
        define(RuleType.INT64, SettingsType.RANDOM, FD.SER, new RandomSettingsSerializer(new LongSerializer()));
        define(RuleType.INT64, SettingsType.INCREMENT, FD.SER, new IncrementSettingsSerializer(new LongSerializer()));
        define(RuleType.INT64, SettingsType.VARIATION, FD.SER, new VariationSettingsSerializer(new LongSerializer(), new DoubleSerializer()));

        define(RuleType.FLOAT32, SettingsType.FIXED, FD.SER, new FixedSettingsSerializer(new FloatSerializer()));
        define(RuleType.FLOAT32, SettingsType.LIST, FD.SER, new ListSettingsSerializer(new FloatSerializer()));
        define(RuleType.FLOAT32, SettingsType.RANDOM, FD.SER, new RandomSettingsSerializer(new FloatSerializer()));
        define(RuleType.FLOAT32, SettingsType.INCREMENT, FD.SER, new IncrementSettingsSerializer(new FloatSerializer()));
        define(RuleType.FLOAT32, SettingsType.VARIATION, FD.SER, new VariationSettingsSerializer(new FloatSerializer(), new DoubleSerializer()));

        define(RuleType.FLOAT64, SettingsType.FIXED, FD.SER, new FixedSettingsSerializer(new DoubleSerializer()));
        define(RuleType.FLOAT64, SettingsType.LIST, FD.SER, new ListSettingsSerializer(new DoubleSerializer()));
        define(RuleType.FLOAT64, SettingsType.RANDOM, FD.SER, new RandomSettingsSerializer(new DoubleSerializer()));
        define(RuleType.FLOAT64, SettingsType.INCREMENT, FD.SER, new IncrementSettingsSerializer(new DoubleSerializer()));
        define(RuleType.FLOAT64, SettingsType.VARIATION, FD.SER, new VariationSettingsSerializer(new DoubleSerializer(), new DoubleSerializer()));

        // STRING supports only FIXED and LIST, so getSerializer(STRING, RANDOM) returns null.
        define(RuleType.STRING, SettingsType.FIXED, FD.SER, new FixedSettingsSerializer(new StringSerializer()));
        define(RuleType.STRING, SettingsType.LIST, FD.SER, new ListSettingsSerializer(new StringSerializer()));

        define(RuleType.BYTES, SettingsType.FIXED, FD.SER, new FixedSettingsSerializer(new BytesSerializer()));
        define(RuleType.BYTES, SettingsType.LIST, FD.SER, new ListSettingsSerializer(new BytesSerializer()));
        // Random bytes use a dedicated serializer built on IntegerSerializer rather than
        // BytesSerializer, unlike the FIXED and LIST rows above.
        define(RuleType.BYTES, SettingsType.RANDOM, FD.SER, new RandomBytesSettingsSerializer(new IntegerSerializer()));

        define(RuleType.BOOLEAN, SettingsType.FIXED, FD.SER, new FixedSettingsSerializer(new BooleanSerializer()));
        define(RuleType.BOOLEAN, SettingsType.LIST, FD.SER, new ListSettingsSerializer(new BooleanSerializer()));
        // The random boolean serializer takes no value serializer argument.
        define(RuleType.BOOLEAN, SettingsType.RANDOM, FD.SER, new RandomBooleanSettingsSerializer());

        // TIME has the widest set, FIXED, LIST, EVCR_TIME, RANDOM, INCREMENT and VARIATION, and
        // all of them are built on DateSerializer except EVCR_TIME.
        define(RuleType.TIME, SettingsType.FIXED, FD.SER, new FixedSettingsSerializer(new DateSerializer()));
        define(RuleType.TIME, SettingsType.LIST, FD.SER, new ListSettingsSerializer(new DateSerializer()));
        define(RuleType.TIME, SettingsType.EVCR_TIME, FD.SER, new EventCreationTimeSettingsSerializer());
        define(RuleType.TIME, SettingsType.RANDOM, FD.SER, new RandomSettingsSerializer(new DateSerializer()));
        // Unlike the numeric rows, TIME increments pass a DurationSerializer as a second
        // serializer beside the date one.
        define(RuleType.TIME, SettingsType.INCREMENT, FD.SER, new IncrementSettingsSerializer(new DateSerializer(), new DurationSerializer()));
        define(RuleType.TIME, SettingsType.VARIATION, FD.SER, new VariationSettingsSerializer(new DateSerializer(), new DoubleSerializer()));

        // RATE values use DoubleSerializer, in line with the float64 descriptor RuleDefinitions
        // gives RATE, and RATE is the only rule type with TREND.
        define(RuleType.RATE, SettingsType.FIXED, FD.SER, new FixedSettingsSerializer(new DoubleSerializer()));
        define(RuleType.RATE, SettingsType.VARIATION, FD.SER, new VariationSettingsSerializer(new DoubleSerializer(), new DoubleSerializer()));
        define(RuleType.RATE, SettingsType.TREND, FD.SER, new TrendSettingsSerializer(new DoubleSerializer(), new DoubleSerializer()));

        // The SIMPLE settings for both ARRAY and MAP are built on IntegerSerializer, and MAP alone
        // also has COMPLEX.
        define(RuleType.ARRAY, SettingsType.SIMPLE, FD.SER, new SimpleArraySettingsSerializer(new IntegerSerializer()));

        define(RuleType.MAP, SettingsType.SIMPLE, FD.SER, new SimpleMapSettingsSerializer(new IntegerSerializer()));
        define(RuleType.MAP, SettingsType.COMPLEX, FD.SER, new ComplexMapSettingsSerializer());

        // ANY and EVENT use their own serializers, which take no value serializer, and EVENT
        // supports only FIXED.
        define(RuleType.ANY, SettingsType.FIXED, FD.SER, new FixedAnySettingsSerializer());
        define(RuleType.ANY, SettingsType.LIST, FD.SER, new ListAnySettingsSerializer());

        define(RuleType.EVENT, SettingsType.FIXED, FD.SER, new FixedEventSettingsSerializer());

        // UNKNOWN resolves only to a FIXED serializer backed by NullValueSerializer.
        define(RuleType.UNKNOWN, SettingsType.FIXED, FD.SER, new FixedSettingsSerializer(new NullValueSerializer()));
    }

    /**
     * The varargs array goes to Definition.put unchanged, so data must alternate key and value;
     * here it is always FD.SER followed by a serializer, which gives a map like {SER=serializer}.
     */
    private void define(RuleType ruleType, SettingsType settingsType, Object... data) {
        ruleData.put(ruleType, settingsType, data);
    }

    @Override
    public SettingsSerializer getSerializer(RuleType ruleType, SettingsType settingsType) {
        // Looks up the pair's property map and then its SER entry; a pair that was never defined,
        // or a null argument, returns null rather than throwing.
        return ruleData.getValue(ruleType, settingsType, FD.SER);
    }

}
