/*
 * Checks that the built bundle and its plugin.xml fit the code. The manifest must name the
 * activator and a singleton symbolic name, every class or delegate attribute in plugin.xml must
 * load, and every icon must exist as a resource. The start command must lead to its handler, its
 * menu entry, the launch type, that type's delegate and its tab group. plugin.xml is parsed once
 * into a shared static DOM, which the element helper searches by tag and attribute value. The
 * manifest is read from the build output folder, so the classes must be built there first.
 */
package com.zallador.events.console;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.zallador.events.console.core.EventsConsoleLaunchConfigurationDelegate;
import com.zallador.events.console.core.EventsConsoleStartCommand;
import com.zallador.events.console.ui.EventsConsoleTabGroup;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The plug-in's manifest and plugin.xml: what the workbench loads, and how the start command is reached.
 */
class EventsConsolePluginXmlTest
{
	/**
	 * Set once before all tests and only read after that, by both tests and by the element helper.
	 */
	private static Document plugin;

	@BeforeAll
	static void readPluginXml() throws Exception
	{
		// Read from the classpath root; if plugin.xml is not there the stream is null, parse
		// throws, and every test in the class fails at setup.
		try (InputStream in = EventsConsolePluginXmlTest.class.getResourceAsStream("/plugin.xml"))
		{
			plugin = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
		}
	}

	@Test
	void bundleAndEveryExtensionClassAreThere() throws Exception
	{
		// The path is relative to the working directory, so the test must run in the module folder
		// after the build has put the manifest into target/classes.
		try (InputStream in = Files.newInputStream(Paths.get("target/classes/META-INF/MANIFEST.MF")))
		{
			Attributes headers = new Manifest(in).getMainAttributes();
			// Compared as one exact string, so the singleton directive must follow the id with
			// nothing else added.
			assertEquals(Activator.PLUGIN_ID + ";singleton:=true", headers.getValue("Bundle-SymbolicName"));
			assertEquals(Activator.class.getName(), headers.getValue("Bundle-Activator"));
		}
		// The tag "*" matches every element at any depth, so attributes are checked wherever they
		// sit in the extension tree.
		NodeList elements = plugin.getElementsByTagName("*");
		for (int i = 0; i < elements.getLength(); i++)
		{
			Element element = (Element) elements.item(i);
			for (String attribute : new String[] { "class", "delegate" })
			{
				if (element.hasAttribute(attribute))
				{
					// Loaded without static initialisation (false), so only a wrong class name
					// fails here, not static setup that needs a running workbench.
					Class.forName(element.getAttribute(attribute), false, getClass().getClassLoader());
				}
			}
			if (element.hasAttribute("icon"))
			{
				// A leading slash makes the icon path a classpath-root resource; the path itself
				// is the failure message.
				assertNotNull(getClass().getResource("/" + element.getAttribute("icon")), element.getAttribute("icon"));
			}
		}
	}

	@Test
	void startCommandHasHandlerAndMenuEntryAndTheLaunchTypeItOpens()
	{
		// Finds the command by its visible name, then its handler and menu entry by its id; if no
		// command has that name, element returns null and this line throws NullPointerException.
		String command = element("command", "name", "Start Events Console").getAttribute("id");
		assertEquals(EventsConsoleStartCommand.class.getName(), element("handler", "commandId", command).getAttribute("class"));
		// The menu contribution is also a command element, but it is keyed by commandId instead of
		// id; only its presence is checked.
		assertNotNull(element("command", "commandId", command));

		Element type = element("launchConfigurationType", "id", "com.zallador.events.console.consoleType");
		assertEquals(EventsConsoleLaunchConfigurationDelegate.class.getName(), type.getAttribute("delegate"));
		assertEquals(EventsConsoleTabGroup.class.getName(),
				element("launchConfigurationTabGroup", "type", type.getAttribute("id")).getAttribute("class"));
	}

	/**
	 * Returns the first element in document order whose attribute equals value, or null when none
	 * matches.
	 */
	private static Element element(String tag, String attribute, String value)
	{
		NodeList elements = plugin.getElementsByTagName(tag);
		for (int i = 0; i < elements.getLength(); i++)
		{
			Element element = (Element) elements.item(i);
			if (value.equals(element.getAttribute(attribute)))
			{
				return element;
			}
		}
		return null;
	}
}
