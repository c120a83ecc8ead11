package com.zallador.events.routing.configuration.impl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class that can perform conversions from string to the numeric representation of a disk capacity.
 *
 */
public final class ConversionHelper
{
	private static Logger log;

	static
	{
		log = LoggerFactory.getLogger(ConversionHelper.class);
	}

	private ConversionHelper()
	{
	}

	/**
	 * Gets as long the disk capacity. Potential Exception are catched and reported.
	 * The disk capacity can have K,M or G as suffix.
	 *
	 * @param capacity The string which represents the capacity to convert
	 * @param defaultResult the default result in case the capacity cannot be converted
	 * @return the capacity in bytes, or the default result
	 */
	public static long convertToLong(String capacity, long defaultResult)
	{
		if(capacity==null)
		{
			return defaultResult;
		}
		int multiplier = 1;

		if (capacity.endsWith("K") || capacity.endsWith("k"))
		{
			multiplier = 1024;
		}
		else if (capacity.endsWith("M") || capacity.endsWith("m"))
		{
			multiplier = 1024 * 1024;
		}
		else if (capacity.endsWith("G") || capacity.endsWith("g"))
		{
			// 1024^3 = 1073741824 still fits in an int multiplier.
			multiplier = 1024 * 1024 * 1024;
		}

		// The suffix is dropped before parsing, e.g. "2M" gives 2 * 1048576 = 2097152. An empty
		// string, or a bare suffix such as "K", fails to parse and returns the default.
		String numberString = (multiplier == 1) ? capacity : capacity.substring(0, capacity.length() - 1);

		try
		{
			long result = Long.parseLong(numberString);
			// The multiplication is done in long, so "3G" gives 3221225472 without int overflow.
			result *= multiplier;

			//zero, negative values and overflows to a negative value fall back to the default
			return (result > 0) ? result : defaultResult;
		}
		catch (NumberFormatException e)
		{
			log.error(Messages.getMessage("DEVDERCE0001", capacity), e);
			return defaultResult;
		}
	}
}
