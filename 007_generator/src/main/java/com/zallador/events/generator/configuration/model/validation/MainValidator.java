package com.zallador.events.generator.configuration.model.validation;

import com.zallador.events.generator.configuration.model.EventTypeConfiguration;
import com.zallador.events.generator.configuration.model.Settings;
import com.zallador.events.generator.definition.RuleType;
import com.zallador.events.generator.definition.SettingsType;
import com.zallador.events.generator.definition.tables.ModelValidatorClassFactory;
import com.zallador.events.generator.definition.tables.ValidatorClassFactory;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

/**
 * {@link Settings} object validation which delegates the validation tasks to
 * the certain {@link Validator}s. Gets the {@link ValidatorClassFactory} instance during construction which returns the
 * {@link Validator} for the given {@link SettingsType} and {@link RuleType}.
 */
public class MainValidator {
	/**
	 * Created once and shared by every instance that uses the no-argument constructor.
	 */
	private static ModelValidatorClassFactory modelValidatorClassFactory = ModelValidatorClassFactory.create();
	private RuleResolver ruleResolver = null;
    private ValidatorClassFactory validatorClassFactory;
	private EventTypeConfigurationsValidator eventTypeConfigurationValidator;
	private DataProvider dataProvider;
	/**
	 * The validation message replacement instance with the default values.
	 */
	public final static ValidationMessageReplacement DEFAULT_REPlACEMENT = new ValidationMessageReplacement() {
		@Override
		public String replace(FieldMarker replaceParameter, RuleType ruleType, SettingsType settingsType) {
			return replaceParameter.getFieldName();
		}
	};

	/**
	 * Default constructor to set the {@link ModelValidatorClassFactory}.
	 */
	public MainValidator() {
		this.validatorClassFactory = modelValidatorClassFactory;
	}

	/**
	 * Protected so subclasses can supply their own factory. The resolver and data provider stay
	 * null.
	 */
	protected MainValidator(ValidatorClassFactory validatorClassFactory) {
		this.validatorClassFactory = validatorClassFactory;
	}

    public MainValidator(ValidatorClassFactory validatorClassFactory, RuleResolver ruleResolver) {
		this(validatorClassFactory);
		this.ruleResolver = ruleResolver;
	}

	public MainValidator(ValidatorClassFactory validatorClassFactory, RuleResolver ruleResolver, DataProvider dataProvider) {
		this(validatorClassFactory, ruleResolver);
		this.dataProvider = dataProvider;
	}

	/**
	 * Validates the {@link Settings} object. {@link #DEFAULT_REPlACEMENT} will be used as the replacement instance of the validation messages.
	 * @param results The specified {@link ValidationResults} object.
	 * @param settings The settings to validate.
	 */
	public void validate(ValidationResults results, Settings settings) {
		validate(results, settings, DEFAULT_REPlACEMENT);
	}

	/**
	 * Validates the {@link Settings} object. {@link #DEFAULT_REPlACEMENT} will be used as the replacement instance of the validation messages, if {@code null} is supplied as an argument.
	 * @param results The specified {@link ValidationResults} object.
	 * @param settings The settings to validate.
	 * @param replacement The {@link ValidationMessageReplacement} instance which replaces the value for message.
	 */
	public void validate(ValidationResults results, Settings settings, ValidationMessageReplacement replacement) {
		// Null falls back to the default replacement instead of failing later in a validator.
		if(replacement == null) {
			replacement = DEFAULT_REPlACEMENT;
		}
		RuleType ruleType = settings.getType();
		SettingsType settingsType = settings.getSettingsType();
		Validator validator = validatorClassFactory.getValidator(ruleType, settingsType);
		// Each call gets a fresh stack, so separate validate calls never share rule names.
		Deque<String> rulesStack = new ArrayDeque<String>();
        RuleResolver.ResolverType resolverType = RuleResolver.ResolverType.RULE;
		// Only RATE settings are resolved as rates. Every other rule type is resolved as a rule.
		if( settings.getType().equals(RuleType.RATE) ) {
            resolverType = RuleResolver.ResolverType.RATE;
        }
		Settings resolvedSettings = validator.resolveRule(results, settings, ruleResolver, resolverType, rulesStack);
		// If resolution yields null, validation stops and doValidate is not called.
		if(resolvedSettings != null) {
			validator.doValidate(results, dataProvider, resolvedSettings, ruleResolver, resolverType, rulesStack, validatorClassFactory, replacement);
		}
	}

	/**
	 * Uses the data provider passed here, not the one given to the constructor.
	 */
	public void validate(ValidationResults results, DataProvider dataProvider,List<EventTypeConfiguration> data, ValidationMessageReplacement replacement){
		// Created on the first call and reused afterwards, using the factory and resolver set at
		// construction.
		if(eventTypeConfigurationValidator==null){
			eventTypeConfigurationValidator = new EventTypeConfigurationsValidator(validatorClassFactory, ruleResolver);
		}
		eventTypeConfigurationValidator.validate(results, dataProvider, data, replacement);
	}
}
