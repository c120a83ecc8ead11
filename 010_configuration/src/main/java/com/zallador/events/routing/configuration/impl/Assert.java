package com.zallador.events.routing.configuration.impl;

/**
 * Utility class to allow preconditions.
 */
public final class Assert
{
	/**
	 * Private constructor, since the class holds only static checks.
	 */
	private Assert() {}

	/**
	 * Raises an exception if the argument is <code>null</code>.
	 * @param argument The value of the argument
	 * @param argumentName The name of the argument
	 * @throws IllegalArgumentException if the given argument is <code>null</code>.
	 */
	public static void notNull(Object argument, String argumentName)
	{
		if(argument == null) {
			// Callers pass the parameter's name, which is filled into the looked-up message.
			throw new IllegalArgumentException(Messages.getMessage("DEVDERCE0033", argumentName));
		}
	}

}
