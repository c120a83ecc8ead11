package com.zallador.events.console.ui;

import com.zallador.events.console.Activator;
import com.zallador.events.console.messages.Messages;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * A {@link FieldEditorPreferencePage} extension for the events console output
 * preferences: output limitation and buffer size.
 */
public class EventsConsolePreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

	/**
	 * Key value to store {@link Boolean} limitation mode preference identifier.
	 */
	public static final String PREF_OUTPUT_LIMITATION = "com.zallador.events.console.limitation";

	/**
	 * Key value to store {@link Integer} low water mark preference identifier.
	 */
	public static final String PREF_LOW_WATER_MARK = "com.zallador.events.console.lowwatermark";

	/** The GUI controller to display and choose the preference. */
	private BooleanFieldEditor limit;

	/** The GUI controller to display and choose the preference. */
	private IntegerFieldEditor buffer;

	/** The plug-in preference storage. */
	private IPreferenceStore store;

	/** Minimum allowed buffer value. */
	private int bufferMinSize = 1300000;

	/** Maximum allowed buffer value. */
	private int bufferMaxSize = 2147383647;

	/**
	 * Class constructor specifying the grid layout and registering the
	 * preference defaults.
	 */
	public EventsConsolePreferencePage() {
		super(FieldEditorPreferencePage.GRID);
		store = Activator.getDefault().getPreferenceStore();
		store.setDefault(PREF_OUTPUT_LIMITATION, true);
		// The 30,000,000 default lies inside the editor's allowed range of 1,300,000 to
		// 2,147,383,647. Defaults are registered each time a page instance is constructed.
		store.setDefault(PREF_LOW_WATER_MARK, 30_000_000);
	}

	/**
	 * Create GUI controls.
	 */
	@Override
	public void createFieldEditors() {

		Composite parent = getFieldEditorParent();

		// Events console configuration
		Group eventConsoleGroup = new Group(parent, SWT.NONE);
		eventConsoleGroup.setText(Messages.getMessage("DEVDECOM0030"));
		GridLayout groupLayout = new GridLayout();
		groupLayout.marginHeight = 10;
		groupLayout.marginWidth = 10;
		eventConsoleGroup.setLayout(groupLayout);

		GridData groupGrid = new GridData();
		groupGrid.horizontalAlignment = GridData.FILL;
		groupGrid.grabExcessHorizontalSpace = true;
		eventConsoleGroup.setLayoutData(groupGrid);

		eventConsoleGroup.pack();

		Composite content = new Composite(eventConsoleGroup, SWT.NONE);
		content.setLayoutData(groupGrid);

		// Limit console output field editor
		limit = new BooleanFieldEditor(PREF_OUTPUT_LIMITATION, Messages.getMessage("DEVDECOM0055"), content);
		// The store must be set before load so the editor reads the plug-in's store.
		limit.setPreferenceStore(store);
		limit.load();
		addField(limit);

		// Buffer size field editor
		buffer = new IntegerFieldEditor(PREF_LOW_WATER_MARK, Messages.getMessage("DEVDECOM0056"), content);
		// The range is inclusive. The maximum, 2,147,383,647, is 100,000 below Integer.MAX_VALUE
		// (2,147,483,647).
		buffer.setValidRange(bufferMinSize, bufferMaxSize);
		buffer.setErrorMessage(Messages.getMessage("DEVDECOM0057", bufferMinSize, bufferMaxSize));
		buffer.setPreferenceStore(store);
		buffer.load();
		addField(buffer);

		content.pack();
	}

	@Override
	public void init(IWorkbench workbench) {
		// Nothing to do at initialization.
	}

	/**
	 * Handles {@link #performDefaults()} method by loading the two preferences
	 * with their default values.
	 */
	@Override
	protected void performDefaults() {
		// The store is set again before loadDefault so the defaults come from the plug-in's store.
		limit.setPreferenceStore(store);
		limit.loadDefault();

		buffer.setPreferenceStore(store);
		buffer.loadDefault();

		super.performDefaults();
	}

	/**
	 * Handles {@link #performOk()} method by storing the two preferences.
	 */
	@Override
	public boolean performOk() {
		// Both values are written to the store explicitly before the superclass runs. The page
		// result is whatever super.performOk returns.
		store.setValue(PREF_OUTPUT_LIMITATION, limit.getBooleanValue());
		store.setValue(PREF_LOW_WATER_MARK, buffer.getIntValue());

		return super.performOk();
	}
}
