/*
 * Builds a launch-configuration tab for how the console shows events. Three radio buttons choose
 * how much event-type information appears, and two check boxes toggle showing every hundredth
 * event and pretty output; each control has a boolean field saved under its own format key. Every
 * selection listener copies its control's state into that field, writes all five fields to the
 * working copy remembered by performApply, and asks the dialog to refresh.
 * readDataFromConfiguration loads the fields with defaults (only the no-type option on), and
 * initializeControls copies them into whichever controls already exist.
 */
package com.zallador.events.console.ui;

import com.zallador.events.console.dialog.error.MessageDialogUtil;
import com.zallador.events.console.messages.Messages;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configuration Tab used in launching a debug session for the Universal Messaging Console view.
 */
public class EventsConsoleMessageFormatTab extends AbstractLaunchConfigurationTab {

	/** Logger for {@link EventsConsoleMessageFormatTab} class **/
	private static final Logger log = LoggerFactory.getLogger(EventsConsoleMessageFormatTab.class);

	/**
	 * The working copy that listeners write into; it stays null until performApply first runs, and
	 * until then flushDataToConfiguration ignores it, so control changes reach only the fields.
	 */
	private ILaunchConfigurationWorkingCopy configuration;

	/**
	 * Each control is paired with the boolean it mirrors; the controls are null before
	 * createControl, which initializeControls checks one by one.
	 */
	private Button showNoTypeInfoRadioBt;
	private boolean showNoTypeInfo;
	private Button showEventTypeNameRadioBt;
	private boolean showEventTypeName;
	private Button showFullEventTypeNameRadioBt;
	private boolean showFullEventTypeName;
	private Button showOnlyHundredthEventCheckbox;
	private boolean showOnlyHundredthEvent;
	private Button showEventPrettyCheckBox;
	private boolean showEventPretty;

	/**
	 * Create GUI controls.
	 */
	@Override
	public void createControl(Composite parent) {
		Composite comp = new Composite(parent, SWT.NONE);
		GridLayoutFactory.fillDefaults().numColumns(1).spacing(5, 5).margins(5, 5).applyTo(comp);
		setControl(comp);

		// The outer composite is the tab's control; the radio group and the check-box group stack
		// vertically in its single column.
		Group groupA = new Group(comp, SWT.H_SCROLL | SWT.V_SCROLL);
		groupA.setText(Messages.getMessage("DEVDECOM0017")); //$NON-NLS-1$
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
		groupA.setLayoutData(gridData);
		// One column, so each radio button and check box gets its own row.
		GridLayoutFactory.fillDefaults().numColumns(1).spacing(5, 5).margins(5, 5).applyTo(groupA);

		addVerticalDistance(groupA, 3);

		Label label = new Label(groupA, SWT.NONE);
		gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
		label.setLayoutData(gridData);
		label.setText(Messages.getMessage("DEVDECOM0018")); //$NON-NLS-1$
		showNoTypeInfoRadioBt = createRadioButton(groupA, Messages.getMessage("DEVDECOM0019")); //$NON-NLS-1$
		// Matches the no-type default of true; a programmatic setSelection raises no selection
		// event, so the field is not changed here, and initializeControls later sets the state
		// from the configuration.
		showNoTypeInfoRadioBt.setSelection(true);
		showNoTypeInfoRadioBt.setData("name", "NOTYPE_RADIO_BUTTON"); //$NON-NLS-1$ //$NON-NLS-2$

		showNoTypeInfoRadioBt.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetDefaultSelected(SelectionEvent arg0) {
				// do nothing
			}

			@Override
			public void widgetSelected(SelectionEvent arg0) {
				// Reading getSelection instead of assuming true lets this listener also clear the
				// flag when the button loses the selection.
				showNoTypeInfo = showNoTypeInfoRadioBt.getSelection();
				// All five fields are written on each change, not only this one; before
				// performApply has stored a working copy this call does nothing.
				flushDataToConfiguration(configuration);
				updateLaunchConfigurationDialog();
			}
		});

		showEventTypeNameRadioBt = createRadioButton(groupA, Messages.getMessage("DEVDECOM0020")); //$NON-NLS-1$
		showEventTypeNameRadioBt.setData("name", "ONLY_EVENTTYPE_NAME_RADIO_BUTTON"); //$NON-NLS-1$ //$NON-NLS-2$
		showEventTypeNameRadioBt.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				// do nothing
			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				showEventTypeName = showEventTypeNameRadioBt.getSelection();
				flushDataToConfiguration(configuration);
				updateLaunchConfigurationDialog();
			}
		});

		showFullEventTypeNameRadioBt = createRadioButton(groupA, Messages.getMessage("DEVDECOM0021")); //$NON-NLS-1$
		showFullEventTypeNameRadioBt.setData("name", "FULLY_EVENTTYPE_NAME_RADIO_BUTTON"); //$NON-NLS-1$ //$NON-NLS-2$
		showFullEventTypeNameRadioBt.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				// do nothing
			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				showFullEventTypeName = showFullEventTypeNameRadioBt.getSelection();
				flushDataToConfiguration(configuration);
				updateLaunchConfigurationDialog();
			}
		});

		// The check boxes sit in their own group; unlike the radio buttons above, both can be on
		// together.
		Group groupB = new Group(comp, SWT.H_SCROLL | SWT.V_SCROLL);
		groupB.setText(Messages.getMessage("DEVDECOM0024")); //$NON-NLS-1$
		GridData gridLayout = new GridData(SWT.FILL, SWT.FILL, true, false);
		groupB.setLayoutData(gridLayout);
		GridLayoutFactory.fillDefaults().numColumns(1).spacing(5, 5).margins(5, 5).applyTo(groupB);

		showOnlyHundredthEventCheckbox = createCheckButton(groupB, Messages.getMessage("DEVDECOM0022")); //$NON-NLS-1$
		showOnlyHundredthEventCheckbox.setData("name", "HUNDREDTH_EVENT_CHECKBOX"); //$NON-NLS-1$ //$NON-NLS-2$
		showOnlyHundredthEventCheckbox.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				// do nothing
			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Toggles independently of the type-information radio buttons, and is flushed and
				// reported the same way.
				showOnlyHundredthEvent = showOnlyHundredthEventCheckbox.getSelection();
				flushDataToConfiguration(configuration);
				updateLaunchConfigurationDialog();
			}
		});

		showEventPrettyCheckBox = createCheckButton(groupB, Messages.getMessage("DEVDECOM0023")); //$NON-NLS-1$
		showEventPrettyCheckBox.setData("name", "EVENT_PRETTY_CHECKBOX"); //$NON-NLS-1$ //$NON-NLS-2$
		showEventPrettyCheckBox.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				// do nothing
			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				showEventPretty = showEventPrettyCheckBox.getSelection();
				flushDataToConfiguration(configuration);
				updateLaunchConfigurationDialog();
			}
		});
	}

	/**
	 * Set default configuration data.
	 */
	@Override
	public void setDefaults(ILaunchConfigurationWorkingCopy configuration) {
		// Clears the environment-append attribute, then loads the fields, so format attributes not
		// yet present take the read defaults; the working copy is not remembered here, only in
		// performApply.
		configuration.removeAttribute(ILaunchManager.ATTR_APPEND_ENVIRONMENT_VARIABLES);
		readDataFromConfiguration(configuration);
	}

	/**
	 * Read configuration data and update GUI controls accordingly.
	 */
	@Override
	public void initializeFrom(ILaunchConfiguration configuration) {
		// Loading does not touch the remembered working copy, so listener writes still go to the
		// copy from the last performApply.
		readDataFromConfiguration(configuration);
	}

	/**
	 * Remember the working copy that GUI control changes are written to.
	 */
	@Override
	public void performApply(ILaunchConfigurationWorkingCopy configuration) {
		// Storing the copy before flushing means later clicks in the controls are written straight
		// into it between apply calls.
		this.configuration = configuration;
		flushDataToConfiguration(configuration);
	}

	/**
	 * Return tab name.
	 */
	@Override
	public String getName() {
		return (Messages.getMessage("DEVDECOM0016")); //$NON-NLS-1$
	}

	/**
	 * Write GUI controls data to a launch configuration.
	 * 
	 * @param configuration
	 *            the launch configuration used for saving GUI values
	 */
	private void flushDataToConfiguration(final ILaunchConfigurationWorkingCopy configuration) {
		if (configuration != null) {
			// These keys must match the ones read in readDataFromConfiguration, or a saved choice
			// would revert to its default on the next load.
			configuration.setAttribute("com.zallador.events.console.format.showNoType", showNoTypeInfo); //$NON-NLS-1$
			configuration.setAttribute("com.zallador.events.console.format.showTypeName", showEventTypeName); //$NON-NLS-1$
			configuration.setAttribute("com.zallador.events.console.format.showFullTypeName", showFullEventTypeName); //$NON-NLS-1$
			configuration.setAttribute("com.zallador.events.console.format.showEveryHundredth", showOnlyHundredthEvent); //$NON-NLS-1$
			configuration.setAttribute("com.zallador.events.console.format.showEventPretty", showEventPretty); //$NON-NLS-1$
		}
	}

	/**
	 * Read launch configuration and set appropriate values in GUI controls
	 * 
	 * @param configuration
	 *            the launch configuration used for retrieving values to be used by the GUI controls
	 */
	private void readDataFromConfiguration(final ILaunchConfiguration configuration) {
		try {
			// Missing attributes give the no-type option true and the other four false, the same
			// state the first radio button shows when it is created.
			showNoTypeInfo = configuration.getAttribute("com.zallador.events.console.format.showNoType", true); //$NON-NLS-1$
			showEventTypeName = configuration.getAttribute("com.zallador.events.console.format.showTypeName", false); //$NON-NLS-1$
			showFullEventTypeName = configuration.getAttribute("com.zallador.events.console.format.showFullTypeName", false); //$NON-NLS-1$
			showOnlyHundredthEvent = configuration.getAttribute("com.zallador.events.console.format.showEveryHundredth", false); //$NON-NLS-1$
			showEventPretty = configuration.getAttribute("com.zallador.events.console.format.showEventPretty", false); //$NON-NLS-1$
			initializeControls();
		} catch (CoreException e) {
			// A read failure is logged and also shown in an error dialog with no parent shell;
			// fields read before the failure keep their new values and the controls are not
			// refreshed.
			log.error(Messages.getMessage("DEVDECOE0015"), e); //$NON-NLS-1$
			MessageDialogUtil.openErrorWithDetails(null, Messages.getMessage("DEVDECOE0015"), e); //$NON-NLS-1$
		}
	}

	/**
	 * Update GUI controls based on the instance fields values.
	 */
	private void initializeControls() {
		// Each widget is checked separately, so calling this before createControl only leaves the
		// values in the fields.
		if (showNoTypeInfoRadioBt != null) {
			showNoTypeInfoRadioBt.setSelection(showNoTypeInfo);
		}
		if (showEventTypeNameRadioBt != null) {
			showEventTypeNameRadioBt.setSelection(showEventTypeName);
		}
		if (showFullEventTypeNameRadioBt != null) {
			showFullEventTypeNameRadioBt.setSelection(showFullEventTypeName);
		}
		if (showOnlyHundredthEventCheckbox != null) {
			showOnlyHundredthEventCheckbox.setSelection(showOnlyHundredthEvent);
		}
		if (showEventPrettyCheckBox != null) {
			showEventPrettyCheckBox.setSelection(showEventPretty);
		}
	}

	/**
	 * Spacer label of the given height; its span of 50 exceeds the single column, so it takes a
	 * full row.
	 */
	private void addVerticalDistance(final Composite parent, final int height) {
		Label label = new Label(parent, SWT.NULL);
		GridData gridData = new GridData();
		gridData.heightHint = height;
		gridData.horizontalSpan = 50;
		label.setLayoutData(gridData);
	}
	
}
