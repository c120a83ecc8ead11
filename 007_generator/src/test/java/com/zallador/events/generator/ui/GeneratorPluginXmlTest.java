/*
 * Checks the plug-in's packaging against its code. The built manifest must name Activator's id and
 * class, every class or delegate attribute in plugin.xml must load, and the listed icons must have
 * white in their palette. The nature, builder, marker, wizard, perspective, editor and launch ids
 * the code defines must be declared. plugin.xml is parsed once from the classpath root before the
 * tests, and lookups scan it by tag and attribute value.
 */
package com.zallador.events.generator.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.zallador.events.generator.ui.core.Constants;
import com.zallador.events.generator.ui.core.GeneratorProjectBuilder;
import com.zallador.events.generator.ui.core.GeneratorProjectNature;
import com.zallador.events.generator.ui.wizard.ProjectWizard;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The plug-in's manifest and plugin.xml: the bundle the workbench loads, and the ids the code looks up.
 */
class GeneratorPluginXmlTest {

	private static Document plugin;

	@BeforeAll
	static void readPluginXml() throws Exception {
		try (InputStream in = GeneratorPluginXmlTest.class.getResourceAsStream("/plugin.xml")) {
			plugin = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
		}
	}

	@Test
	void bundleEveryExtensionClassAndIconAreThere() throws Exception {
		// The manifest is read from the build output, so the module must be built and the test run
		// from its directory.
		try (InputStream in = Files.newInputStream(Paths.get("target/classes/META-INF/MANIFEST.MF"))) {
			Attributes headers = new Manifest(in).getMainAttributes();
			assertEquals(Activator.PLUGIN_ID + ";singleton:=true", headers.getValue("Bundle-SymbolicName"));
			assertEquals(Activator.class.getName(), headers.getValue("Bundle-Activator"));
		}
		// The wildcard tag returns every element in the document, in document order.
		NodeList elements = plugin.getElementsByTagName("*");
		for (int i = 0; i < elements.getLength(); i++) {
			Element element = (Element) elements.item(i);
			for (String attribute : new String[] { "class", "delegate" }) {
				// DOM gives an empty string for an absent attribute, so elements without class or
				// delegate are skipped.
				if (!element.getAttribute(attribute).isEmpty()) {
					// Passing false loads the class without running its static initializers. A
					// missing class throws ClassNotFoundException and fails the test.
					Class.forName(element.getAttribute(attribute), false, getClass().getClassLoader());
				}
			}
		}
		// IconHelper and SelectionMarker draw white as transparent: the icons are palette images holding white
		for (String icon : new String[] { "console.16.gif", "errorIcon.16.png", "warningIcon.16.png", "infoIcon.16.png", "Arrow.right.16.gif" }) {
			try (InputStream in = getClass().getResourceAsStream("/icons/" + icon)) {
				// The pixel value is discarded. SWT's getPixel throws IllegalArgumentException
				// when the palette has no such colour, which is what fails the test.
				new ImageData(in).palette.getPixel(new RGB(255, 255, 255));
			}
		}
	}

	@Test
	void newProjectGetsNatureBuilderAndPerspective() {
		String prefix = Activator.PLUGIN_ID + ".";
		// plugin.xml ids are relative to the plug-in, so the code's full id minus PLUGIN_ID and
		// its dot is what is looked up.
		Element nature = extension("org.eclipse.core.resources.natures", GeneratorProjectNature.NATURE_ID.substring(prefix.length()));
		// The nature must name the builder by its full id.
		assertEquals(GeneratorProjectBuilder.BUILDER_ID, ((Element) nature.getElementsByTagName("builder").item(0)).getAttribute("id"));
		assertNotNull(extension("org.eclipse.core.resources.builders", GeneratorProjectBuilder.BUILDER_ID.substring(prefix.length())));
		assertNotNull(extension("org.eclipse.core.resources.markers", GeneratorProjectBuilder.CONFIGURATION_MARKER_ID.substring(prefix.length())));
		assertNotNull(extension("org.eclipse.core.resources.markers", GeneratorProjectBuilder.UNUSED_RESOURCE_MARKER_ID.substring(prefix.length())));
		assertEquals("true", element("wizard", "class", ProjectWizard.class.getName()).getAttribute("project"));
		assertNotNull(element("perspective", "id", Constants.DES_PERSPECTIVE_ID));
		assertNotNull(element("wizard", "id", "com.zallador.events.generator.newwizard.rate"));
		// Matching is on the whole attribute value, so each extension needs an editor element
		// whose extensions attribute is exactly that one name.
		for (String extension : new String[] { "deg", "reg", "rad" }) {
			assertNotNull(element("editor", "extensions", extension));
		}
		// Each launch type needs its type declaration, its tab group and a configurationType with
		// the same id.
		for (String type : new String[] { Constants.GENERATOR_CONFIGURATION_LAUNCH_TYPE, Constants.SEQFILE_LAUNCH_TYPE }) {
			assertNotNull(element("launchConfigurationType", "id", type));
			assertNotNull(element("launchConfigurationTabGroup", "type", type));
			assertNotNull(element("configurationType", "id", type));
		}
	}

	private static Element extension(String point, String id) {
		Element extension = element("extension", "id", id);
		// When no extension has the id, element returns null and this call throws
		// NullPointerException, which fails the test. Otherwise the extension must sit at the
		// given point.
		assertEquals(point, extension.getAttribute("point"));
		return extension;
	}

	/**
	 * Returns the first element with the tag whose attribute equals the value exactly, or null
	 * when there is none.
	 */
	private static Element element(String tag, String attribute, String value) {
		NodeList elements = plugin.getElementsByTagName(tag);
		for (int i = 0; i < elements.getLength(); i++) {
			Element element = (Element) elements.item(i);
			if (value.equals(element.getAttribute(attribute))) {
				return element;
			}
		}
		return null;
	}
}
