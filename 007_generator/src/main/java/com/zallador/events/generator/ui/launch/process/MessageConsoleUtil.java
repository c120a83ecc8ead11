/*
 * Maps launch configuration names to Eclipse message consoles named by a prefix message followed
 * by the name in brackets. It finds an existing console with that name, or creates and registers a
 * new one with the bundle's console icon.
 */
package com.zallador.events.generator.ui.launch.process;

import com.zallador.events.generator.messages.Messages;

import java.net.URL;
import java.util.HashMap;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleManager;
import org.eclipse.ui.console.MessageConsole;

public final class MessageConsoleUtil {

	private MessageConsoleUtil() {
		// empty
	}

	public static MessageConsole findMessageConsole(String launchConfigName) {
		String consoleName = constructConsoleName(launchConfigName);
		ConsolePlugin plugin = ConsolePlugin.getDefault();
		IConsoleManager consoleManager = plugin.getConsoleManager();
		IConsole[] consoles = consoleManager.getConsoles();
		for (IConsole console : consoles) {
			// Returns the first console with the exact constructed name; null means no such
			// console has been added yet.
			if (consoleName.equals(console.getName())) {
				MessageConsole result = (MessageConsole) console;
				return result;
			}
		}
		return null;
	}

	public static MessageConsole createMessageConsole(String launchConfigName) {
		String consoleName = constructConsoleName(launchConfigName);
		ConsolePlugin plugin = ConsolePlugin.getDefault();
		IConsoleManager consoleManager = plugin.getConsoleManager();
		IConsole[] consoles = consoleManager.getConsoles();
		for (IConsole console : consoles) {
			if (consoleName.equals(console.getName())) {
				MessageConsole result = (MessageConsole) console;
				return result;
			}
		}

		// Only reached when no console of that name exists, so repeated calls for one name return
		// the same console.
		URL url = FileLocator.find(Platform.getBundle("com.zallador.events.generator"),
				new Path("icons/console.16.gif"),
				new HashMap<String,String>());
		MessageConsole myConsole = new MessageConsole(consoleName, ImageDescriptor.createFromURL(url));
		consoleManager.addConsoles(new IConsole[]{myConsole});
		return myConsole;
	}

	public static String constructConsoleName(String launchConfigName) {
		// For a configuration named "demo" the result is the prefix message followed by " [demo]",
		// the form the page participant checks with startsWith.
		StringBuilder sb = new StringBuilder(20);
		sb.append(Messages.getMessage("DEVDEGM1160")).append(" [")
			.append(launchConfigName).append(']');
		return sb.toString();
	}
}
