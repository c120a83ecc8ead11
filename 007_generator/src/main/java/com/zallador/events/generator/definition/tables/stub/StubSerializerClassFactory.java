/*
 * Builds, for the stub profile, a lookup table that pairs each supported combination of rule type
 * and settings type with the JSON settings serializer used for it, and answers getSerializer
 * queries from that table. The constructor fills the table once through define, which stores each
 * serializer under the single field key SER of the private enum, and getSerializer reads that same
 * key back and casts the value. Callers normally get the shared instance through create, which
 * builds it lazily on the first call. The table holds only the pairs registered in the
 * constructor, so for example STRING has no RANDOM serializer here.
 */
package com.zallador.events.generator.definition.tables.stub;

import com.zallador.events.generator.configuration.serializer.json.data.NullValueSerializer;
import com.zallador.events.generator.configuration.serializer.json.data.StringSerializer;
import com.zallador.events.generator.configuration.serializer.json.settings.ComplexMapSettingsSerializer;
import com.zallador.events.generator.configuration.serializer.json.settings.EventCreationTimeSettingsSerializer;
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
import com.zallador.events.generator.configuration.serializer.json.stub.FixedAnyStubSettingsSerializer;
import com.zallador.events.generator.definition.Definition;
import com.zallador.events.generator.definition.RuleType;
import com.zallador.events.generator.definition.SettingsSerializer;
import com.zallador.events.generator.definition.SettingsType;
import com.zallador.events.generator.definition.tables.SerializerClassFactory;

/* Class containing all data for stub profile.*/
public final class StubSerializerClassFactory implements SerializerClassFactory {

  /* CONSTANTS AND TYPES */

  /* Rules and settings data enums declaration */
  private enum FD {
    /**
     * This is the only field key in the table; every entry is stored and read under it, so define
     * calls and getSerializer must use the same constant.
     */
    SER
  }

  /* STATIC CLASS VARIABLES */
  private static StubSerializerClassFactory serializerClassFactory;

  /* Element (rule data)*/
  private Definition<RuleType, SettingsType, FD, Object> ruleData;

  /* CONSTRUCTORS */

  /* Method managing singleton design pattern. */
  public static synchronized StubSerializerClassFactory create() {
    // Because the method is synchronized on the class, two threads calling it at once cannot both
    // see null and build two instances.
    if (serializerClassFactory == null) {
      serializerClassFactory = new StubSerializerClassFactory();
    }
    return serializerClassFactory;
  }

  /* Constructor, creating classes.*/
  public StubSerializerClassFactory() {
    // The table must exist before any define call, since define writes straight into it. Each use
    // of the public constructor builds its own separate table, while create hands out the one
    // shared instance.
    ruleData = new Definition<>();
    // NUMBERS : INT32
    define(RuleType.INT32, SettingsType.FIXED, FD.SER, new FixedSettingsSerializer(new StringSerializer()));
    define(RuleType.INT32, SettingsType.LIST, FD.SER, new ListSettingsSerializer(new StringSerializer()));
    define(RuleType.INT32, SettingsType.RANDOM, FD.SER, new RandomSettingsSerializer(new StringSerializer()));
    define(RuleType.INT32, SettingsType.INCREMENT, FD.SER, new IncrementSettingsSerializer(new StringSerializer()));
    // VARIATION serializers are built with two inner value serializers, while FIXED, LIST, RANDOM
    // and INCREMENT for the numeric types take one; every inner serializer here is a
    // StringSerializer.
    define(RuleType.INT32, SettingsType.VARIATION, FD.SER,
        new VariationSettingsSerializer(new StringSerializer(), new StringSerializer()));
    // NUMBERS : INT64
    define(RuleType.INT64, SettingsType.FIXED, FD.SER, new FixedSettingsSerializer(new StringSerializer()));
    define(RuleType.INT64, SettingsType.LIST, FD.SER, new ListSettingsSerializer(new StringSerializer()));
    define(RuleType.INT64, SettingsType.RANDOM, FD.SER, new RandomSettingsSerializer(new StringSerializer()));
    define(RuleType.INT64, SettingsType.INCREMENT, FD.SER, new IncrementSettingsSerializer(new StringSerializer()));
    define(RuleType.INT64, SettingsType.VARIATION, FD.SER,
        new VariationSettingsSerializer(new StringSerializer(), new StringSerializer()));
    // NUMBERS : FLOAT32
    define(RuleType.FLOAT32, SettingsType.FIXED, FD.SER, new FixedSettingsSerializer(new StringSerializer()));
    define(RuleType.FLOAT32, SettingsType.LIST, FD.SER, new ListSettingsSerializer(new StringSerializer()));
    define(RuleType.FLOAT32, SettingsType.RANDOM, FD.SER, new RandomSettingsSerializer(new StringSerializer()));
    define(RuleType.FLOAT32, SettingsType.INCREMENT, FD.SER, new IncrementSettingsSerializer(new StringSerializer()));
    define(RuleType.FLOAT32, SettingsType.VARIATION, FD.SER,
        new VariationSettingsSerializer(new StringSerializer(), new StringSerializer()));
    // NUMBERS : FLOAT64
    define(RuleType.FLOAT64, SettingsType.FIXED, FD.SER, new FixedSettingsSerializer(new StringSerializer()));
    define(RuleType.FLOAT64, SettingsType.LIST, FD.SER, new ListSettingsSerializer(new StringSerializer()));
    define(RuleType.FLOAT64, SettingsType.RANDOM, FD.SER, new RandomSettingsSerializer(new StringSerializer()));
    define(RuleType.FLOAT64, SettingsType.INCREMENT, FD.SER, new IncrementSettingsSerializer(new StringSerializer()));
    define(RuleType.FLOAT64, SettingsType.VARIATION, FD.SER,
        new VariationSettingsSerializer(new StringSerializer(), new StringSerializer()));
    // OTHERS : STRING
    define(RuleType.STRING, SettingsType.FIXED, FD.SER, new FixedSettingsSerializer(new StringSerializer()));
    define(RuleType.STRING, SettingsType.LIST, FD.SER, new ListSettingsSerializer(new StringSerializer()));
    // OTHERS : BYTES
    define(RuleType.BYTES, SettingsType.FIXED, FD.SER, new FixedSettingsSerializer(new StringSerializer()));
    define(RuleType.BYTES, SettingsType.LIST, FD.SER, new ListSettingsSerializer(new StringSerializer()));
    // BYTES RANDOM gets its own RandomBytesSettingsSerializer rather than the generic
    // RandomSettingsSerializer used by the numeric types and TIME.
    define(RuleType.BYTES, SettingsType.RANDOM, FD.SER, new RandomBytesSettingsSerializer(new StringSerializer()));
    // OTHERS : BOOLEAN
    define(RuleType.BOOLEAN, SettingsType.FIXED, FD.SER, new FixedSettingsSerializer(new StringSerializer()));
    define(RuleType.BOOLEAN, SettingsType.LIST, FD.SER, new ListSettingsSerializer(new StringSerializer()));
    // Boolean random settings get a serializer built without any inner value serializer, unlike
    // the other RANDOM entries.
    define(RuleType.BOOLEAN, SettingsType.RANDOM, FD.SER, new RandomBooleanSettingsSerializer());
    // TIME : TIME
    define(RuleType.TIME, SettingsType.FIXED, FD.SER, new FixedSettingsSerializer(new StringSerializer()));
    define(RuleType.TIME, SettingsType.LIST, FD.SER, new ListSettingsSerializer(new StringSerializer()));
    // EVCR_TIME is registered only for TIME, and its serializer takes no inner value serializer.
    define(RuleType.TIME, SettingsType.EVCR_TIME, FD.SER, new EventCreationTimeSettingsSerializer());
    define(RuleType.TIME, SettingsType.RANDOM, FD.SER, new RandomSettingsSerializer(new StringSerializer()));
    // Unlike the numeric INCREMENT entries, the TIME entry passes two StringSerializer instances
    // to IncrementSettingsSerializer.
    define(RuleType.TIME, SettingsType.INCREMENT, FD.SER,
        new IncrementSettingsSerializer(new StringSerializer(), new StringSerializer()));
    define(RuleType.TIME, SettingsType.VARIATION, FD.SER,
        new VariationSettingsSerializer(new StringSerializer(), new StringSerializer()));
	// RATE : RATE
    define(RuleType.RATE, SettingsType.FIXED, FD.SER, new FixedSettingsSerializer(new StringSerializer()));
    define(RuleType.RATE, SettingsType.VARIATION, FD.SER,
        new VariationSettingsSerializer(new StringSerializer(), new StringSerializer()));
    // TREND is registered only for RATE, and RATE has no LIST, RANDOM or INCREMENT entry.
    define(RuleType.RATE, SettingsType.TREND, FD.SER,
        new TrendSettingsSerializer(new StringSerializer(), new StringSerializer()));
    // COMPLEX : ARRAY
    define(RuleType.ARRAY, SettingsType.SIMPLE, FD.SER, new SimpleArraySettingsSerializer(new StringSerializer()));
    // COMPLEX : MAP
    define(RuleType.MAP, SettingsType.SIMPLE, FD.SER, new SimpleMapSettingsSerializer(new StringSerializer()));
    // COMPLEX settings exist only for MAP, and their serializer takes no inner value serializer.
    define(RuleType.MAP, SettingsType.COMPLEX, FD.SER, new ComplexMapSettingsSerializer());
    // COMPLEX : ANY
    define(RuleType.ANY, SettingsType.FIXED, FD.SER, new FixedAnyStubSettingsSerializer());
    // ANY LIST uses a dedicated serializer with no inner value serializer, while ANY FIXED uses
    // the stub-specific FixedAnyStubSettingsSerializer.
    define(RuleType.ANY, SettingsType.LIST, FD.SER, new ListAnySettingsSerializer());
    // COMPLEX : EVENT
    define(RuleType.EVENT, SettingsType.FIXED, FD.SER, new FixedEventSettingsSerializer());
    // NULL : UNKNOWN
    define(RuleType.UNKNOWN, SettingsType.FIXED, FD.SER, new FixedSettingsSerializer(new NullValueSerializer()));
  }

  /* PRIVATE METHODS */
  private void define(
      RuleType ruleType,
      SettingsType setType,
      Object... data) {
    // The varargs reach put as one Object array holding the field key and its value in call order,
    // for example {FD.SER, serializer}; every call in the constructor passes the key first and the
    // serializer second.
    ruleData.put(ruleType, setType, data);
  }

  /* INTERFACE IMPLEMENTATION */
  @Override
  public SettingsSerializer getSerializer(
      RuleType ruleType,
      SettingsType setType) {
    // Looks up the entry stored under SER for the given pair. The cast holds for every pair
    // registered above, since each registered value is a SettingsSerializer. For a pair that was
    // never registered, such as BOOLEAN with INCREMENT, the result is whatever Definition.getValue
    // yields for an absent key.
    return (SettingsSerializer) ruleData.getValue(ruleType, setType, FD.SER);
  }
}
