package com.zallador.events.generator.configuration.model.validation;

import com.zallador.events.generator.configuration.model.Settings;
import com.zallador.events.generator.definition.RuleType;
import com.zallador.events.generator.definition.SettingsType;

import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Encapsulates the information required for error message generation. Holds all declaration field names and rule names in
 * order to construct a comprehensible error message for the user.
 */
public class ValidationContext {
	public enum Validation {
		FIXED_VALIDATION, LIST_VALIDATION, LIST_VALUE_VALIDATION, RANDOM_VALIDATION, VARIATION_VALIDATION, INCREMENT_VALIDATION, TREND_VALIDATION,

		SIMPLE_ARRAY_OCC_VALIDATION, SIMPLE_ARRAY_REF_VALIDATION, SIMPLE_MAP_OCC_VALIDATION, SIMPLE_MAP_REF_VALIDATION, COMPLEX_MAP_REF_VALIDATION,

		FIXED_ANY_REF_VALIDATION, LIST_ANY_REF_VALIDATION, FIXED_EVENT_REF_VALIDATON,

		RESOLVE_RULE_VALIDATION, TYPE_DESCRIPTOR_VALIDATION, FILE_READ_VALIDATION, EVENT_TYPE_CONFIGURATION_VALIDATION
	}

	public enum ContextId {
		VALUE, LIST, INDEX, FIELD, FIELD_NAME, NESTED_SETTINGS, RULES_STACK, NESTED_CONTEXT, RULE_NAME, SETTINGS, ROW, COL, RECURSION
	}

	/**
	 * Wraps an id array so that a predefined list selects the getContext(ContextIdListAdapter)
	 * overload.
	 */
	public final static class ContextIdListAdapter {
		private ContextId[] ids;

		private ContextIdListAdapter(ContextId[] ids) {
			// The array is kept as given and is not copied.
			this.ids = ids;
		}

		public ContextId[] getIds() {
			return ids;
		}
	}

	public static ContextIdListAdapter list(ContextId... ids) {
		return new ContextIdListAdapter(ids);
	}

	/**
	 * Each constant fixes the order of the values getContext returns for one kind of validation.
	 * Some constants below are aliases of the same instance.
	 */
	public final static ContextIdListAdapter CID_FIXED_VALIDATOR = list(ContextId.FIELD, ContextId.VALUE, ContextId.RULES_STACK);
	public final static ContextIdListAdapter CID_LIST_VALIDATOR = list(ContextId.FIELD, ContextId.LIST, ContextId.INDEX, ContextId.VALUE, ContextId.RULES_STACK);
	public final static ContextIdListAdapter CID_RANDOM_VALIDATOR = list(ContextId.FIELD, ContextId.VALUE, ContextId.RULES_STACK);
	public final static ContextIdListAdapter CID_INCREMENT_VALIDATOR = list(ContextId.FIELD, ContextId.VALUE, ContextId.RULES_STACK);
	public final static ContextIdListAdapter CID_VARIATION_VALIDATOR = list(ContextId.FIELD, ContextId.VALUE, ContextId.RULES_STACK);
	public final static ContextIdListAdapter CID_TREND_RATE_VALIDATOR = list(ContextId.FIELD, ContextId.VALUE, ContextId.RULES_STACK);
	public final static ContextIdListAdapter CID_FIXED_RATE_VALIDATOR = CID_FIXED_VALIDATOR;
	public final static ContextIdListAdapter CID_VARIATION_RATE_VALIDATOR = CID_VARIATION_VALIDATOR;

	public final static ContextIdListAdapter CID_FIXED_ANY_VALIDATOR_REF = list(ContextId.FIELD, ContextId.NESTED_SETTINGS, ContextId.RULES_STACK, ContextId.NESTED_CONTEXT);
	public final static ContextIdListAdapter CID_LIST_ANY_VALIDATOR_REF = list(ContextId.FIELD, ContextId.LIST, ContextId.INDEX, ContextId.VALUE, ContextId.NESTED_SETTINGS, ContextId.RULES_STACK,
	        ContextId.NESTED_CONTEXT);

	public final static ContextIdListAdapter CID_SIMPLE_ARRAY_VALIDATOR_OCC = list(ContextId.FIELD, ContextId.LIST, ContextId.INDEX, ContextId.VALUE, ContextId.RULES_STACK);
	public final static ContextIdListAdapter CID_SIMPLE_ARRAY_VALIDATOR_REF = list(ContextId.FIELD, ContextId.NESTED_SETTINGS, ContextId.RULES_STACK, ContextId.NESTED_CONTEXT);

	public final static ContextIdListAdapter CID_SIMPLE_MAP_VALIDATOR_OCC = list(ContextId.FIELD, ContextId.VALUE, ContextId.RULES_STACK, ContextId.NESTED_CONTEXT);

	public final static ContextIdListAdapter CID_SIMPLE_MAP_VALIDATOR_REF = list(ContextId.FIELD, ContextId.NESTED_SETTINGS, ContextId.RULES_STACK, ContextId.NESTED_CONTEXT);
	public final static ContextIdListAdapter CID_COMPLEX_MAP_VALIDATOR_REF = list(ContextId.FIELD, ContextId.LIST, ContextId.INDEX, ContextId.NESTED_SETTINGS, ContextId.RULES_STACK,
	        ContextId.NESTED_CONTEXT);
	public final static ContextIdListAdapter CID_FIXED_EVENT_VALIDATOR_REF = list(ContextId.FIELD, ContextId.NESTED_SETTINGS, ContextId.RULES_STACK, ContextId.NESTED_CONTEXT);

	public final static ContextIdListAdapter CID_RULE_RESOLVE_VALIDATON = list(ContextId.RULE_NAME, ContextId.SETTINGS, ContextId.RULES_STACK);

	private Settings settings;
	/**
	 * Insertion order is kept, so toString and getAvailableContextIds list entries in the order
	 * they were passed to the constructor.
	 */
	private Map<ContextId, Object> contextData = new LinkedHashMap<ContextId, Object>();
	private Validation validation;

	/**
	 * The default constructor of <code>ValidationContext</code> which requires the {@link Settings} instance and the validation algorithm. Additional objects can be added by using the
	 * {@link ContextId} as key and the context element as value.
	 * @param settings
	 *            The {@link Settings} instance
	 * @param validation
	 *            The currently executed {@link Validation} instance
	 * @param contextObjects
	 *            The instances of the context variables. This arguments must be in the form of keys ({@link ContextId} values) and values:
	 *            {@code object1, object2, object3, object4},
	 *            similar to {@link Map#put(Object, Object)}
	 */
	public ValidationContext(Settings settings, Validation validation, Object... contextObjects) {
		this.settings = settings;
		this.validation = validation;
		// Arguments alternate key, value. A trailing key with no value is dropped. A key that is
		// not a ContextId throws ClassCastException, and a null key throws NullPointerException at
		// id.equals. For example (FIELD, x, ROW, "r") stores {FIELD=x, ROW="r"}.
		ContextId id = null;
		int counter = 0;
		for(Object object : contextObjects) {
			if(counter % 2 == 0) {
				id = (ContextId) object;
				counter++;
			}
			else if(counter % 2 == 1) {
				// Callers keep pushing and popping the stack after this point, so a copy preserves
				// the chain as it was when the error was found. A non-null value must be an
				// ArrayDeque.
				if(id.equals(ContextId.RULES_STACK) && object != null) {
					object = ((ArrayDeque) object).clone();
				}
				// A repeated key replaces the earlier value but keeps its original position. Null
				// values are stored, so hasContextData can be true while getContextData returns
				// null.
				contextData.put(id, object);
				counter++;
			}
		}
	}

	/**
	 * Return the name of the currently validated rule set.
	 * @return The name of the currently validated rule set.
	 */
	public String getRuleName() {
		// Throws NullPointerException when the context was built with null settings, as it is for
		// an unresolved rule reference. The same holds for the two getters below.
		return settings.getName();
	}

	/**
	 * Return the type of the currently validated rule set.
	 * @return The type of the currently validated rule set.
	 */
	public RuleType getRuleType() {
		return settings.getType();
	}

	/**
	 * Return the settings type of the currently validated rule set.
	 * @return The settings type of the currently validated rule set.
	 */
	public SettingsType getSettingsType() {
		return settings.getSettingsType();
	}

	/**
	 * Return the context data for the given {@link ContextId}. {@code null} is returned if the {@link ContextId} does not exist.
	 * @param id
	 * 		The id of the context.
	 * @return The context data for the given {@link ContextId}.
	 */
	public Object getContextData(ContextId id) {
		// Returns null both for an absent id and for an id stored with a null value.
		return contextData.get(id);
	}

	/**
	 * Return the {@link Validation} object associated with this {@linkplain ValidationContext}.
	 * @return The {@link Validation} object associated with this {@linkplain ValidationContext}.
	 */
	public Validation getValidation() {
		return validation;
	}

	/**
	 * The result has the same length and order as the ids, with null for any id that has no data.
	 */
	public Object[] getContext(ContextIdListAdapter ids) {
		ContextId[] idsArray = ids.getIds();
		int length = idsArray.length;
		Object[] results = new Object[length];
		for(int index = 0; index < length; index++) {
			results[index] = contextData.get(idsArray[index]);
		}
		return results;
	}

	public Object[] getContext(ContextId... ids) {
		int length = ids.length;
		Object[] results = new Object[length];
		for(int index = 0; index < length; index++) {
			// A null id leaves a null slot in the result.
			if(ids[index] != null) {
				results[index] = contextData.get(ids[index]);
			}
		}
		return results;
	}

	/**
	 * Returns all available {@link ContextId}s.
	 * @return All available {@link ContextId}s.
	 */
	public Set<ContextId> getAvailableContextIds() {
		// This is the map's live key view, in insertion order, not a copy.
		return contextData.keySet();
	}

	/**
	 * Checks if context data for the given {@link ContextId} is available.
	 * @param id
	 *            The {@link ContextId} to check.
	 * @return {@code true} if context data is available, {@code false} otherwise.
	 */
	public boolean hasContextData(ContextId id) {
		return contextData.containsKey(id);
	}

	@Override
	public String toString() {
		return contextData.toString();
	}
}
