/*
 * Attaches a click handler to one button that opens a small modal dialog with a calendar and a
 * time control under the button. On OK the picked date and time are combined in a Calendar and
 * written as text into the target field; Cancel just closes the dialog. There are two ways to
 * register: one with a fixed text field, and one that takes the field from a list by position.
 */
package com.zallador.events.generator.ui.editor.helper;

import com.zallador.events.json.api.impl.DateConverter;

import java.util.Calendar;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Lets a button open a date and time picker that writes the picked time into a text field, in the XML date/time
 * format of {@link DateConverter}.
 */
public class DatePickerHelper {

    /**
     * The button that opens the picker; it also anchors the dialog's position.
     */
    private Button button;

    public DatePickerHelper(Button button) {
        this.button = button;
    }

    /**
     * The picked time goes into the given text field.
     */
    public void addSingleButtonBehaviour(final Shell shell, final Text text) {
        button.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                openPicker(shell, text);
            }
        });
    }

    /**
     * The picked time goes into the text field at the given position of the list.
     */
    public void addListButtonBehaviour(final Shell shell, final List<Text> texts, final int position) {
        button.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // The field is looked up at click time, so the list may change after registration;
                // a position outside the list throws on click.
                openPicker(shell, texts.get(position));
            }
        });
    }

    private void openPicker(Shell shell, final Text text) {
        // The dialog is a child of the given shell and blocks input to the other windows of the
        // application while it is open.
        final Shell dialog = new Shell(shell, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
        // Two equal columns: the calendar and the time span both columns, and OK and Cancel share
        // the last row.
        dialog.setLayout(new GridLayout(2, true));
        final DateTime date = new DateTime(dialog, SWT.CALENDAR);
        date.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        final DateTime time = new DateTime(dialog, SWT.TIME);
        time.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

        Button ok = new Button(dialog, SWT.PUSH);
        ok.setText("OK");
        ok.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        ok.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                Calendar calendar = Calendar.getInstance();
                // clear() zeroes every field first, so the result has 0 milliseconds and no
                // leftover time from now. SWT's zero-based month matches Calendar's month
                // numbering.
                calendar.clear();
                calendar.set(date.getYear(), date.getMonth(), date.getDay(), time.getHours(), time.getMinutes(),
                    time.getSeconds());
                // Calendar.getInstance uses the default time zone, so the picked wall-clock time
                // is read as local time before DateConverter formats it.
                text.setText(DateConverter.toXMLFormat(calendar.getTime()));
                dialog.close();
            }
        });

        Button cancel = new Button(dialog, SWT.PUSH);
        cancel.setText("Cancel");
        cancel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        cancel.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                dialog.close();
            }
        });

        // Pressing Enter in the dialog triggers OK.
        dialog.setDefaultButton(ok);
        dialog.pack();
        // Puts the dialog's top-left corner at the button's bottom-left corner in display
        // coordinates, just below the button.
        dialog.setLocation(button.toDisplay(0, button.getSize().y));
        // No event loop runs here, so the method returns at once and the OK and Cancel listeners
        // do the rest.
        dialog.open();
    }
}
