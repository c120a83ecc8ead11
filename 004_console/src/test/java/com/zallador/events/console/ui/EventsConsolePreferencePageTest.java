/*
 * Builds the preference page over an in-memory preference store and checks the defaults it shows.
 * It then enters a buffer size below the allowed range, then a valid one, and checks what
 * performOk stores. The page reaches its store through the plugin singleton, so each test swaps an
 * Activator subclass into the static field before the page is built and clears it afterwards.
 */
package com.zallador.events.console.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zallador.events.console.Activator;
import com.zallador.events.console.messages.Messages;

import java.lang.reflect.Field;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The preference page shows and stores the output limitation and the buffer size (needs a display).
 */
class EventsConsolePreferencePageTest {

	private final Shell shell = new Shell(Display.getDefault());
	private final PreferenceStore store = new PreferenceStore();

	@BeforeEach
	void startPlugin() throws Exception {
		// Only getPreferenceStore is overridden, so every value the page reads or writes lands in
		// the store field that the assertions inspect.
		setPlugin(new Activator() {
			@Override
			public IPreferenceStore getPreferenceStore() {
				return store;
			}
		});
	}

	@AfterEach
	void stopPlugin() throws Exception {
		shell.dispose();
		setPlugin(null);
	}

	@Test
	void showsAndStoresItsTwoSettings() {
		EventsConsolePreferencePage page = new EventsConsolePreferencePage();
		page.createControl(shell);
		// The page is expected to hold one check box and one text field, so matching by widget
		// kind is enough to find them.
		Button limit = (Button) Controls.find(shell, control -> control instanceof Button && (control.getStyle() & SWT.CHECK) != 0);
		Text buffer = (Text) Controls.find(shell, control -> control instanceof Text);
		assertTrue(limit.getSelection());
		assertEquals("30000000", buffer.getText());

		type(buffer, "100");
		assertFalse(page.isValid());
		// The expected message is built from the range bounds the page reports, and 100 lies below
		// the lower one.
		assertEquals(Messages.getMessage("DEVDECOM0057", 1300000, 2147383647), page.getErrorMessage());

		limit.setSelection(false);
		type(buffer, "2000000");
		assertTrue(page.isValid());
		assertTrue(page.performOk());
		assertFalse(store.getBoolean(EventsConsolePreferencePage.PREF_OUTPUT_LIMITATION));
		assertEquals(2000000, store.getInt(EventsConsolePreferencePage.PREF_LOW_WATER_MARK));
	}

	/**
	 * Fires KeyUp after setText, as real typing would, so validation hooked to key events sees the
	 * new text.
	 */
	private static void type(Text text, String value) {
		text.setText(value);
		text.notifyListeners(SWT.KeyUp, new Event());
	}

	private static void setPlugin(Activator activator) throws Exception {
		// Reflection writes the static plugin field directly, and passing null in stopPlugin
		// leaves no stub activator behind for later tests.
		Field plugin = Activator.class.getDeclaredField("plugin");
		plugin.setAccessible(true);
		plugin.set(null, activator);
	}
}
