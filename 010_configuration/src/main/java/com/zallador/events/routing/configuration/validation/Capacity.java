package com.zallador.events.routing.configuration.validation;

import com.zallador.events.routing.configuration.impl.Messages;
import com.zallador.events.routing.configuration.service.RoutingException;
import com.zallador.events.routing.configuration.service.ValidationMessage;

import java.util.Collection;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Defines an amount of space or volume that is taken up either by all events in the event store or by events of one specific event type.<br>
 * As all capacity settings are stored as Strings, it is only possible to parse them into long values and to determine if the given String is one of the
 * supported default values when checking them.<br>
 * There is no extra check for multiple occurrences of capacity suffixes ("10kkb"), for capacity suffixes that do not fit the context ("3k" is invalid for entry
 * number capaity, but valid for event type and store size capacity settings) or for superfluous suffixes ("3KB" instead of "3K"). For ease of use these cases are
 * not checked, but it is likely that a NumberFormatException will occur in these cases.
 */
public class Capacity {
	private static final Logger logger = LoggerFactory.getLogger(Capacity.class);

	// the Capacity setting (either a String of a long value or one of the specified default values)
	private String capacityValue;
	// if the Capacity value is not set, the configured default Capacity value is stored for running Capacity checks against
	private String defaultCapacityValue = null;
	// the given String value out of which this Capacity value defaults to the configured default String
	private String defaultCapacityString = null;
	private boolean isDefault = true;

	/**
	 * Sets the given long value, without checking if it is "valid" or not.
	 * 
	 * @param capacityValue
	 *            the capacity
	 */
	public Capacity(final long capacityValue) {
		// Zero or negative values are stored here and are only rejected later by check().
		this.capacityValue = String.valueOf(capacityValue);
		this.isDefault = false;
	}

	/**
	 * Sets the given long value.
	 * 
	 * @param capacityValue
	 *            the capacity
	 * @param defaultValue
	 *            the configured default value
	 * @param isDefault
	 *            true, if the capacity should default to the configured default value
	 */
	public Capacity(final long capacityValue, final long defaultValue, final boolean isDefault) {
		// The default is kept as a String so that check() can validate it through the String
		// constructor when isDefault is true.
		this.capacityValue = String.valueOf(capacityValue);
		this.isDefault = isDefault;
		this.defaultCapacityValue = String.valueOf(defaultValue);
	}

	/**
	 * Sets the given String value.
	 * 
	 * @param capacityValue
	 *            the capacity
	 */
	public Capacity(final String capacityValue) {
		// Null or empty input fails here with IllegalArgumentException rather than
		// RoutingException.
		checkArgument(capacityValue);
		this.capacityValue = capacityValue;
		this.isDefault = false;
	}

	/**
	 * Sets the given long value, which is either a valid value or a default value.
	 * 
	 * @param capacityValue
	 *            the capacity
	 * @param isDefault
	 *            true, if the capacity should default to an allowed default value
	 */
	public Capacity(final long capacityValue, final boolean isDefault) {
		this.capacityValue = String.valueOf(capacityValue);
		this.isDefault = isDefault;
	}

	/**
	 * Sets the given String value, which is either a valid value or a default value.
	 * 
	 * @param capacityValue
	 *            the capacity
	 * @param defaultCapacityList
	 *            a list of allowed default values for the given capacity
	 */
	public Capacity(final String capacityValue, final String... defaultCapacityList) {
		// String.valueOf turns a null value into the text "null". The default test below still
		// uses the original argument.
		this.capacityValue = String.valueOf(capacityValue);
		this.isDefault = isDefault(capacityValue, defaultCapacityList);
	}

	/*
	 * Checks if the given capacity value defaults to the given default values or is a null reference, compared to a given default value null reference.
	 */
	private boolean isDefault(final String capacityValue, final String... defaultCapacityList) {
		// A null list counts as default only for a null value. A non-null value with a null list
		// throws NullPointerException in the loop. Entries match ignoring case, and a null entry
		// matches only a null value.
		if ((capacityValue == null) && (defaultCapacityList == null)) {
			return true;
		}
		for (final String defaultCapacity : defaultCapacityList) {
			if (defaultCapacity == null) {
				if (capacityValue == null) {
					return true;
				}
			}
			else if (defaultCapacity.equalsIgnoreCase(capacityValue)) {
				return true;
			}
		}

		return false;
	}

	private void checkArgument(final String value) {
		if ((value == null) || value.isEmpty()) {
			throw new IllegalArgumentException(Messages.getMessage("DEVDERCE0080", value));
		}
	}

	/**
	 * @return an empty list; problems found during the check are thrown as a {@link RoutingException}
	 */
	public Collection<ValidationMessage> check() throws RoutingException {
		return check(null);
	}

	/**
	 * @param eventTypeName
	 *            must be given for more precise error messages and must be null for non-event type capacity checks
	 * @return an empty list; problems found during the check are thrown as a {@link RoutingException}
	 */
	public Collection<ValidationMessage> check(final String eventTypeName) throws RoutingException {
		// A default Capacity with no configured default passes unchecked. With a configured
		// default, that default is checked in place of the stored value.
		if (isDefault) {
			if (defaultCapacityValue != null) {
				final Capacity defaultValue = new Capacity(defaultCapacityValue);
				return defaultValue.check(eventTypeName);
			}
		}
		else {
			final StringBuilder errorMessageBuilder = new StringBuilder();
			if (eventTypeName != null) {
				errorMessageBuilder.append(eventTypeName).append(": ");
			}
			errorMessageBuilder.append(Messages.getMessage("DEVDERCE0081", capacityValue));
			final String errorMessage = errorMessageBuilder.toString();

			if ((capacityValue == null) || capacityValue.isEmpty()) {
				logger.error(Messages.getMessage("DEVDERCE0088", capacityValue));
				BasicValidator.throwCVE(errorMessage, logger);
			}

			try {
				final String numberString = getNumberString(capacityValue);
				final long longNumber = Long.parseLong(numberString);
				if (longNumber <= 0L) {
					logger.error(Messages.getMessage("DEVDERCE0089", capacityValue));
					BasicValidator.throwCVE(errorMessage, logger);
				}
				// if a suffix is given, check if the maximum possible value might be exceeded
				final long limit = Long.MAX_VALUE / getMultiplier(capacityValue);
				if (longNumber > limit) {
					logger.error(Messages.getMessage("DEVDERCE0090", capacityValue));
					BasicValidator.throwCVE(errorMessage, logger);
				}
			}
			catch (final NumberFormatException e) {
				// Reached for text that is not a number or lies outside the long range. Examples
				// are "10kb" and "3KB", whose trailing B leaves no suffix stripped.
				logger.error(Messages.getMessage("DEVDERCE0091", e));
				BasicValidator.throwCVE(errorMessage, logger);
			}
		}
		return Collections.emptyList();
	}

	// returns the actual numeric value, i.e. without a possible suffix
	private String getNumberString(final String value) {
		// Only one trailing unit letter is removed, so "10kk" becomes "10k" and fails to parse.
		return getMultiplier(value) == 1 ? value : value.substring(0, value.length() - 1); // get rid of the possible unit suffix
	}

	private long getMultiplier(final String value) {
		long multiplier = 1;

		// Units ignore case and are binary multiples: K=1024, M=1048576, G=1073741824. The last
		// one still fits in an int.
		if (value.endsWith("K") || value.endsWith("k")) {
			multiplier = 1024;
		}
		else if (value.endsWith("M") || value.endsWith("m")) {
			multiplier = 1024 * 1024;
		}
		else if (value.endsWith("G") || value.endsWith("g")) {
			multiplier = 1024 * 1024 * 1024;
		}

		return multiplier;
	}

	/**
	 * @return either the given value or the configured default value
	 * @throws RoutingException
	 *             if the capacity defaults and no default value is configured
	 */
	public String getValidCapacityString() throws RoutingException {
		// A default Capacity yields the configured default. Without one, this throws rather than
		// returning the stored value.
		if (isDefault) {
			if (defaultCapacityValue == null) {
				throw new RoutingException(Messages.getMessage("DEVDERCE0082"));
			}
			return defaultCapacityValue;
		}

		return capacityValue;
	}

	/**
	 * isDefault takes no part in hashCode or equals, so two Capacities with equal strings but
	 * different default flags are equal.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = (prime * result) + ((capacityValue == null) ? 0 : capacityValue.hashCode());
		result = (prime * result) + ((defaultCapacityString == null) ? 0 : defaultCapacityString.hashCode());
		result = (prime * result) + ((defaultCapacityValue == null) ? 0 : defaultCapacityValue.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final Capacity other = (Capacity) obj;
		if (capacityValue == null) {
			if (other.capacityValue != null) {
				return false;
			}
		}
		else if (!capacityValue.equals(other.capacityValue)) {
			return false;
		}
		if (defaultCapacityString == null) {
			if (other.defaultCapacityString != null) {
				return false;
			}
		}
		else if (!defaultCapacityString.equals(other.defaultCapacityString)) {
			return false;
		}
		if (defaultCapacityValue == null) {
			if (other.defaultCapacityValue != null) {
				return false;
			}
		}
		else if (!defaultCapacityValue.equals(other.defaultCapacityValue)) {
			return false;
		}
		return true;
	}

	/**
	 * Useful to allow an easier definition of arrays of Strings containing e.g. null and "".
	 * 
	 * @return the given String array
	 */
	public static String[] defaultValuesAdapter(final String... defaultValueStrings) {
		return defaultValueStrings;
	}

	public boolean isDefault() {
		return isDefault;
	}
}
