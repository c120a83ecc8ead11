/*
 * Presses the "..." button of a text field wired by DatePickerHelper, sets a date and a time in
 * the picker shell it opens, and presses OK. It then checks that DateConverter parses the text
 * back to the same instant and that the picker was disposed. It needs an SWT display.
 */
package com.zallador.events.generator.ui.editor.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zallador.events.json.api.impl.DateConverter;

import java.util.Calendar;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The "..." button of a time rule page opens the picker, which writes the picked time as the rule pages read it
 * (needs a display).
 */
class DatePickerHelperTest {

	/**
	 * JUnit makes one instance per test, so each test gets its own shell, disposed after the test.
	 */
	private final Shell shell = new Shell(Display.getDefault());

	@AfterEach
	void disposeShell() {
		shell.dispose();
	}

	@Test
	void pickedTimeIsWrittenInXmlFormat() {
		Text text = new Text(shell, SWT.BORDER);
		Button button = new Button(shell, SWT.PUSH);
		new DatePickerHelper(button).addSingleButtonBehaviour(shell, text);

		// notifyListeners runs the selection listeners at once, so the picker shell exists on the
		// next line.
		button.notifyListeners(SWT.Selection, null);
		Shell picker = shell.getShells()[0];
		// The picker's children are expected in the order date, time, then the OK button.
		Control[] controls = picker.getChildren();
		((DateTime) controls[0]).setDate(2024, Calendar.MAY, 1);
		((DateTime) controls[1]).setTime(10, 30, 15);
		Button ok = (Button) controls[2];
		assertEquals("OK", ok.getText());
		ok.notifyListeners(SWT.Selection, null);

		Calendar expected = Calendar.getInstance();
		// clear() zeroes every field, milliseconds included, so the expected instant holds only
		// the values set on the next line in the default time zone.
		expected.clear();
		expected.set(2024, Calendar.MAY, 1, 10, 30, 15);
		assertEquals(expected.getTime(), DateConverter.toDate(text.getText()));
		assertTrue(picker.isDisposed());
	}
}
