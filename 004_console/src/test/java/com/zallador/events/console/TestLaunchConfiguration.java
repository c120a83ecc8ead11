/*
 * Builds a dynamic proxy for a launch configuration working copy that keeps its attributes in the
 * caller's map, so tabs and launch code can run without the workbench. Reads fall back to the
 * given default, and writes go straight into the map.
 */
package com.zallador.events.console;

import java.lang.reflect.Proxy;
import java.util.Map;

import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;

/**
 * A launch configuration working copy kept in a map, for the tabs and the launch outside the workbench.
 */
public final class TestLaunchConfiguration
{
	private TestLaunchConfiguration()
	{
	}

	public static ILaunchConfigurationWorkingCopy of(Map<String, Object> attributes)
	{
		return (ILaunchConfigurationWorkingCopy) Proxy.newProxyInstance(TestLaunchConfiguration.class.getClassLoader(),
				new Class<?>[] { ILaunchConfigurationWorkingCopy.class }, (proxy, method, args) -> {
					switch (method.getName())
					{
					case "getName":
						return "test";
					case "getAttribute":
						return attributes.getOrDefault(args[0], args[1]);
					case "setAttribute":
						attributes.put((String) args[0], args[1]);
						return null;
					default:
						// A null return for a primitive boolean result would throw, so boolean
						// methods answer false; all other methods answer null.
						return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
					}
				});
	}
}
