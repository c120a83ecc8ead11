/*
 * Builds the Configuration tab in a fresh shell on the default display for each test, filled from
 * an empty map-backed configuration. The tests find widgets by their name data, enter text, and
 * read back isValid and the error message. They cover the provider URL and an external folder,
 * which is checked level by level. With ErrorDialog's automated mode on, no error dialog waits for
 * a user.
 */
package com.zallador.events.console.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zallador.events.console.TestLaunchConfiguration;
import com.zallador.events.console.messages.Messages;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;

import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Configuration tab checks the UM provider URL, or the external configuration folder (needs a display).
 */
class EventsConsoleConfigurationTabTest {

	private Shell shell;
	private EventsConsoleConfigurationTab tab;

	@BeforeEach
	void createTab() {
		ErrorDialog.AUTOMATED_MODE = true;
		shell = new Shell(Display.getDefault());
		tab = new EventsConsoleConfigurationTab();
		tab.createControl(shell);
		tab.initializeFrom(TestLaunchConfiguration.of(new HashMap<>()));
	}

	@AfterEach
	void disposeShell() {
		shell.dispose();
	}

	@Test
	void providerUrlIsCheckedAsUrl() {
		// An empty configuration gives a valid tab, so the later failure comes from the text
		// alone.
		assertTrue(tab.isValid(null));

		((Text) Controls.named(shell, "UM_URL_TEXT")).setText("b");

		assertFalse(tab.isValid(null));
		// Only the start is compared: the message built for DEVDECOM0014 with an empty argument.
		assertTrue(tab.getErrorMessage().startsWith(Messages.getMessage("DEVDECOM0014", "")));
	}

	@Test
	void externalFolderMustHoldConfigurationJson(@TempDir Path folder) throws Exception {
		Controls.select(Controls.named(shell, "CONFI_RADIO_BUTTON"), true);
		Control urlText = Controls.named(shell, "UM_URL_TEXT");
		((Text) Controls.find(shell, control -> control instanceof Text && control != urlText)).setText(folder.toString());
		// The folder field is the first text control, depth first, that is not the URL field. Each
		// step then adds one level: first DigitalEventServices is missing, then configuration.json
		// inside it, and finally no error remains.
		assertEquals(Messages.getMessage("DEVDECOM0011", "DigitalEventServices"), validate());

		Files.createDirectory(folder.resolve("DigitalEventServices"));
		assertEquals(Messages.getMessage("DEVDECOM0012", "configuration.json"), validate());

		Files.createFile(folder.resolve("DigitalEventServices/configuration.json"));
		assertNull(validate());
	}

	/**
	 * isValid sets the error message as a side effect; its boolean result is not needed here.
	 */
	private String validate() {
		tab.isValid(null);
		return tab.getErrorMessage();
	}
}
