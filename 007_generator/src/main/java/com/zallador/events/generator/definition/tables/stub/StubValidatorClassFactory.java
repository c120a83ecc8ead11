/*
 * Builds, for the stub profile, a table that pairs each supported combination of rule type and
 * settings type with the validator that checks settings of that kind, and returns it through
 * getValidator. The table and the define helper are static, and the only constructor is private,
 * so the table is filled by the single instance that create builds on its first call. Each entry
 * is stored under the lone VALID field key, which getValidator reads back without a cast because
 * the table's value type is Validator. Several rule types share validators; for example, BOOLEAN
 * and TIME reuse the number validators for FIXED and LIST.
 */
package com.zallador.events.generator.definition.tables.stub;

import com.zallador.events.generator.configuration.model.validation.NoChecksValidator;
import com.zallador.events.generator.configuration.model.validation.Validator;
import com.zallador.events.generator.configuration.model.validation.validators.ComplexMapValidator;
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
import com.zallador.events.generator.configuration.model.validation.validators.stub.FixedAnyStubValidator;
import com.zallador.events.generator.configuration.model.validation.validators.stub.FixedBytesValidator;
import com.zallador.events.generator.configuration.model.validation.validators.stub.FixedNumberValidator;
import com.zallador.events.generator.configuration.model.validation.validators.stub.IncrementTimeValidator;
import com.zallador.events.generator.configuration.model.validation.validators.stub.ListBytesValidator;
import com.zallador.events.generator.configuration.model.validation.validators.stub.ListNumberValidator;
import com.zallador.events.generator.configuration.model.validation.validators.stub.RandomBytesValidator;
import com.zallador.events.generator.definition.Definition;
import com.zallador.events.generator.definition.RuleType;
import com.zallador.events.generator.definition.SettingsType;
import com.zallador.events.generator.definition.tables.ValidatorClassFactory;

/* Class containing all data for stub profile.*/
public final class StubValidatorClassFactory implements ValidatorClassFactory {

  /**
   * This is the only field key in this table; define calls and getValidator must both use VALID.
   */
  private enum FD {
    VALID
  }

  /**
   * Created when the class loads and empty until the constructor's define calls fill it; because
   * it is static, every caller reads the same entries.
   */
  private static Definition<RuleType, SettingsType, FD, Validator> ruleData = new Definition<>();

  /**
   * Stays null until the first create call, then holds the one instance.
   */
  private static StubValidatorClassFactory stubValidatorClassFactory;

  /**
   * Synchronized on the class, so concurrent first calls build the instance, and therefore fill
   * the table, only once.
   */
  public static synchronized StubValidatorClassFactory create() {
    if (stubValidatorClassFactory == null) {
      stubValidatorClassFactory = new StubValidatorClassFactory();
    }
    return stubValidatorClassFactory;
  }

  /**
   * Private, so create is the only path that runs these define calls into the static table.
   */
  private StubValidatorClassFactory() {
    // NUMBERS : INT32
    define(RuleType.INT32, SettingsType.FIXED, FD.VALID, new FixedNumberValidator());
    define(RuleType.INT32, SettingsType.LIST, FD.VALID, new ListNumberValidator());
    define(RuleType.INT32, SettingsType.RANDOM, FD.VALID, new RandomValidator());
    define(RuleType.INT32, SettingsType.INCREMENT, FD.VALID, new IncrementValidator());
    define(RuleType.INT32, SettingsType.VARIATION, FD.VALID, new VariationValidator());
    // NUMBERS : INT64
    define(RuleType.INT64, SettingsType.FIXED, FD.VALID, new FixedNumberValidator());
    define(RuleType.INT64, SettingsType.LIST, FD.VALID, new ListNumberValidator());
    define(RuleType.INT64, SettingsType.RANDOM, FD.VALID, new RandomValidator());
    define(RuleType.INT64, SettingsType.INCREMENT, FD.VALID, new IncrementValidator());
    define(RuleType.INT64, SettingsType.VARIATION, FD.VALID, new VariationValidator());
    // NUMBERS : FLOAT32
    define(RuleType.FLOAT32, SettingsType.FIXED, FD.VALID, new FixedNumberValidator());
    define(RuleType.FLOAT32, SettingsType.LIST, FD.VALID, new ListNumberValidator());
    define(RuleType.FLOAT32, SettingsType.RANDOM, FD.VALID, new RandomValidator());
    define(RuleType.FLOAT32, SettingsType.INCREMENT, FD.VALID, new IncrementValidator());
    define(RuleType.FLOAT32, SettingsType.VARIATION, FD.VALID, new VariationValidator());
    // NUMBERS : FLOAT64
    define(RuleType.FLOAT64, SettingsType.FIXED, FD.VALID, new FixedNumberValidator());
    define(RuleType.FLOAT64, SettingsType.LIST, FD.VALID, new ListNumberValidator());
    define(RuleType.FLOAT64, SettingsType.RANDOM, FD.VALID, new RandomValidator());
    define(RuleType.FLOAT64, SettingsType.INCREMENT, FD.VALID, new IncrementValidator());
    define(RuleType.FLOAT64, SettingsType.VARIATION, FD.VALID, new VariationValidator());
    // OTHERS : STRING
    define(RuleType.STRING, SettingsType.FIXED, FD.VALID, new FixedValidator());
    define(RuleType.STRING, SettingsType.LIST, FD.VALID, new ListValidator());
    // OTHERS : BYTES
    define(RuleType.BYTES, SettingsType.FIXED, FD.VALID, new FixedBytesValidator());
    define(RuleType.BYTES, SettingsType.LIST, FD.VALID, new ListBytesValidator());
    // BYTES uses stub-specific validators for FIXED, LIST and RANDOM instead of the shared ones.
    define(RuleType.BYTES, SettingsType.RANDOM, FD.VALID, new RandomBytesValidator());
    // OTHERS : BOOLEAN
    define(RuleType.BOOLEAN, SettingsType.FIXED, FD.VALID, new FixedNumberValidator());
    define(RuleType.BOOLEAN, SettingsType.LIST, FD.VALID, new ListNumberValidator());
    define(RuleType.BOOLEAN, SettingsType.RANDOM, FD.VALID, new RandomValidator());
    // TIME : TIME
    define(RuleType.TIME, SettingsType.FIXED, FD.VALID, new FixedNumberValidator());
    define(RuleType.TIME, SettingsType.LIST, FD.VALID, new ListNumberValidator());
    // Event-creation time settings are registered with NoChecksValidator, as is UNKNOWN below.
    define(RuleType.TIME, SettingsType.EVCR_TIME, FD.VALID, new NoChecksValidator());
    define(RuleType.TIME, SettingsType.RANDOM, FD.VALID, new RandomValidator());
    // TIME INCREMENT uses a time-specific validator, while TIME VARIATION on the next line uses
    // the same VariationValidator as the numeric types.
    define(RuleType.TIME, SettingsType.INCREMENT, FD.VALID, new IncrementTimeValidator());
    define(RuleType.TIME, SettingsType.VARIATION, FD.VALID, new VariationValidator());
	// RATE : RATE
    define(RuleType.RATE, SettingsType.FIXED, FD.VALID, new FixedRateValidator());
    define(RuleType.RATE, SettingsType.VARIATION, FD.VALID, new VariationRateValidator());
    define(RuleType.RATE, SettingsType.TREND, FD.VALID, new TrendRateValidator());
    // COMPLEX : ARRAY
    define(RuleType.ARRAY, SettingsType.SIMPLE, FD.VALID, new SimpleArrayValidator());
    // COMPLEX : MAP
    define(RuleType.MAP, SettingsType.SIMPLE, FD.VALID, new SimpleMapValidator());
    define(RuleType.MAP, SettingsType.COMPLEX, FD.VALID, new ComplexMapValidator());
    // COMPLEX : ANY
    define(RuleType.ANY, SettingsType.FIXED, FD.VALID, new FixedAnyStubValidator());
    // ANY LIST uses ListAnyValidator, while ANY FIXED uses the stub-specific
    // FixedAnyStubValidator.
    define(RuleType.ANY, SettingsType.LIST, FD.VALID, new ListAnyValidator());
    // COMPLEX : EVENT
    define(RuleType.EVENT, SettingsType.FIXED, FD.VALID, new FixedEventValidator());
    // NULL : UNKNOWN
    define(RuleType.UNKNOWN, SettingsType.FIXED, FD.VALID, new NoChecksValidator());
  }

  /* INTERFACE IMPLEMENTATION */
  @Override
  public Validator getValidator(RuleType ruleType, SettingsType setType) {
    // Returns the validator stored under VALID for the pair. Since this is an instance method and
    // the only constructor fills the table, the table is populated by the time it runs. A pair
    // with no define call, such as STRING with RANDOM, gets whatever Definition.getValue yields
    // for an absent key.
    return ruleData.getValue(ruleType, setType, FD.VALID);
  }

  /* PRIVATE METHODS */


  private static void define(
      RuleType ruleType, SettingsType setType,
      Object... data) {
    // Static so that it writes into the static table; the data reaches put as one array with the
    // field key first and the validator second, for example {FD.VALID, validator}.
    ruleData.put(ruleType, setType, data);
  }
}
