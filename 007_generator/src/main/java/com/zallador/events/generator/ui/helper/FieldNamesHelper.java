/*
 * Maps validation field markers to localized field labels so validation messages can name the
 * field a user must correct. Three shared instances exist: the static block fills the rate and
 * rule helpers, while the generator helper receives no entries here. Each instance's replacer
 * answers a marker by looking it up in that instance's own map, so labels differ by context.
 */
package com.zallador.events.generator.ui.helper;

import com.zallador.events.generator.configuration.model.validation.FieldMarker;
import com.zallador.events.generator.configuration.model.validation.ValidationMessageReplacement;
import com.zallador.events.generator.definition.RuleType;
import com.zallador.events.generator.definition.SettingsType;
import com.zallador.events.generator.messages.Messages;

import java.util.HashMap;
import java.util.Map;

/**
 * Not final and publicly constructible, so further helpers can be built and filled through add.
 */
public class FieldNamesHelper {

	public static final FieldNamesHelper RATE_FIELD_NAMES_HELPER = new FieldNamesHelper();

	public static final FieldNamesHelper RULE_FIELD_NAMES_HELPER = new FieldNamesHelper();

    public static final FieldNamesHelper GENERATOR_FIELD_NAMES_HELPER = new FieldNamesHelper();

	/**
	 * Labels are resolved from the message catalog once, at class initialization, so they reflect
	 * the locale active at that moment.
	 */
	public static final String FIXED_RATE_FIELD_NAME= Messages.getMessage("DEVDEGM1033");

	public static final String AVERAGE_FIELD_NAME= Messages.getMessage("DEVDEGM1035");

	public static final String DEVIATION_FIELD_NAME= Messages.getMessage("DEVDEGM1036");

	public static final String START_FIELD_NAME= Messages.getMessage("DEVDEGM1038");

	public static final String TREND_FIELD_NAME= Messages.getMessage("DEVDEGM1039");

	public static final String FIXED_FIELD_NAME= Messages.getMessage("DEVDEGM1101");

	public static final String LIST_FIELD_NAME= Messages.getMessage("DEVDEGM1102");

	public static final String LENGTH_FIELD_NAME= Messages.getMessage("DEVDEGM1116");

    public static final String MAP_OCCURRENCES_NAME= Messages.getMessage("DEVDEGM1153");

	public static final String LOWER_FIELD_NAME= Messages.getMessage("DEVDEGM1110");

	public static final String UPPER_FIELD_NAME= Messages.getMessage("DEVDEGM1111");

	public static final String VARIATION_MEANVALUE_FIELD_NAME= Messages.getMessage("DEVDEGM1112");

	public static final String INCREMENT_DELTA_FIELD_NAME= Messages.getMessage("DEVDEGM1114");

	//parameter message names

	public static final String EVENT_TYPE_NAME = Messages.getMessage("DEVDEGM1124");

	public static final String EVENT_RULE_NAME = Messages.getMessage("DEVDEGM1125");

	public static final String EVENT_RATE_NAME = Messages.getMessage("DEVDEGM1126");

	static {
		// Static initializers run in textual order, so this block must stay below the label
		// constants; moved above them, it would register null labels.
		RATE_FIELD_NAMES_HELPER.add(FieldMarker.FIXED_VALUE, FIXED_RATE_FIELD_NAME);
		RATE_FIELD_NAMES_HELPER.add(FieldMarker.VARIATION_MEAN_VALUE, AVERAGE_FIELD_NAME);
		RATE_FIELD_NAMES_HELPER.add(FieldMarker.VARIATION_DEVIATION, DEVIATION_FIELD_NAME);

		RATE_FIELD_NAMES_HELPER.add(FieldMarker.TREND_MEAN_VALUE, START_FIELD_NAME);
		// The same deviation label serves both variation and trend deviation, so messages for
		// either marker read identically.
		RATE_FIELD_NAMES_HELPER.add(FieldMarker.TREND_DEVIATION, DEVIATION_FIELD_NAME);
		RATE_FIELD_NAMES_HELPER.add(FieldMarker.TREND, TREND_FIELD_NAME);

		// FIXED_VALUE is labelled differently here than in the rate helper, because each helper
		// keeps its own map.
		RULE_FIELD_NAMES_HELPER.add(FieldMarker.FIXED_VALUE, FIXED_FIELD_NAME);
		RULE_FIELD_NAMES_HELPER.add(FieldMarker.LIST_VALUES, LIST_FIELD_NAME);
		RULE_FIELD_NAMES_HELPER.add(FieldMarker.RANDOM_LENGTH, LENGTH_FIELD_NAME);
		RULE_FIELD_NAMES_HELPER.add(FieldMarker.SM_OCCURRENCES, MAP_OCCURRENCES_NAME);

		RULE_FIELD_NAMES_HELPER.add(FieldMarker.RANDOM_LOWER, LOWER_FIELD_NAME);
		RULE_FIELD_NAMES_HELPER.add(FieldMarker.RANDOM_UPPER, UPPER_FIELD_NAME);

		RULE_FIELD_NAMES_HELPER.add(FieldMarker.VARIATION_MEAN_VALUE, VARIATION_MEANVALUE_FIELD_NAME);
		RULE_FIELD_NAMES_HELPER.add(FieldMarker.VARIATION_DEVIATION, DEVIATION_FIELD_NAME);

		// Increment bounds reuse the random-range lower and upper labels.
		RULE_FIELD_NAMES_HELPER.add(FieldMarker.INCREMENT_LOWER, LOWER_FIELD_NAME);
		RULE_FIELD_NAMES_HELPER.add(FieldMarker.INCREMENT_UPPER, UPPER_FIELD_NAME);
		RULE_FIELD_NAMES_HELPER.add(FieldMarker.INCREMENT_DELTA, INCREMENT_DELTA_FIELD_NAME);
	}

	private Map<FieldMarker, String> nameMap = new HashMap<FieldMarker, String>();

	/**
	 * Bound to the enclosing instance, so it reads whichever map belongs to the helper that
	 * created it.
	 */
	private ValidationMessageReplacement nameReplacer = new ValidationMessageReplacement() {

		@Override
		public String replace(FieldMarker fieldMarker, RuleType ruleType, SettingsType settingsType) {
			// The rule and settings types are ignored; a marker with no registered label yields
			// null.
			return nameMap.get(fieldMarker);
		}
	};


	public FieldNamesHelper() {
	}

	/** @return validation message replacer for the registered field names */
	public ValidationMessageReplacement getReplacer() {
		return nameReplacer;
	}

	/**
	 * A second call for the same marker replaces the earlier label, since the map keeps one label
	 * per marker.
	 */
	public void add(FieldMarker fieldMarker, String fieldName) {
		this.nameMap.put(fieldMarker, fieldName);
	}

}
