/*
 * Builds the Message Format tab on a real SWT shell and binds it to a launch configuration backed
 * by a plain map. It then flips three of the tab's controls and reads the five format attributes
 * straight from that map. Setup runs createControl, initializeFrom and performApply in that order,
 * as the launch dialog would, before any control is touched.
 */
package com.zallador.events.console.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zallador.events.console.TestLaunchConfiguration;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The Message Format tab writes the chosen formats into the launch configuration (needs a display).
 */
class EventsConsoleMessageFormatTabTest {

	/**
	 * A new shell is created for each test instance, and disposing it after each test also
	 * disposes the tab's controls.
	 */
	private final Shell shell = new Shell(Display.getDefault());

	@AfterEach
	void disposeShell() {
		shell.dispose();
	}

	@Test
	void chosenFormatsAreWrittenToTheConfiguration() {
		Map<String, Object> attributes = new HashMap<>();
		ILaunchConfigurationWorkingCopy configuration = TestLaunchConfiguration.of(attributes);
		EventsConsoleMessageFormatTab tab = new EventsConsoleMessageFormatTab();
		tab.createControl(shell);
		tab.initializeFrom(configuration);
		tab.performApply(configuration);

		// No performApply follows these selections, so the asserted values can only come from the
		// tab writing each change into the configuration as it happens.
		Controls.select(Controls.named(shell, "NOTYPE_RADIO_BUTTON"), false);
		Controls.select(Controls.named(shell, "FULLY_EVENTTYPE_NAME_RADIO_BUTTON"), true);
		Controls.select(Controls.named(shell, "EVENT_PRETTY_CHECKBOX"), true);

		assertEquals(false, attributes.get("com.zallador.events.console.format.showNoType"));
		assertEquals(false, attributes.get("com.zallador.events.console.format.showTypeName"));
		assertEquals(true, attributes.get("com.zallador.events.console.format.showFullTypeName"));
		assertEquals(false, attributes.get("com.zallador.events.console.format.showEveryHundredth"));
		assertEquals(true, attributes.get("com.zallador.events.console.format.showEventPretty"));
	}
}
