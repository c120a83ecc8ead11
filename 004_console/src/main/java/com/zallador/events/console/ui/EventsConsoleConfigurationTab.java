/*
 * Builds a launch-configuration tab that lets the user pick one of two connection sources: a
 * messaging server URL, or a folder holding an external configuration. The choice and both values
 * are stored as three attributes under the console's configuration keys. Three fields hold the
 * model: widget listeners copy user edits into them, readDataFromConfiguration fills them from a
 * configuration and pushes them into the widgets through updateControls, and
 * flushDataToConfiguration writes them back on apply. isValid checks only the source currently
 * chosen: the URL must be accepted by the messaging client's session-attributes constructor, and
 * the folder must contain DigitalEventServices/configuration.json.
 */
package com.zallador.events.console.ui;

import com.pcbsys.nirvana.client.nIllegalArgumentException;
import com.pcbsys.nirvana.client.nSessionAttributes;
import com.zallador.events.console.dialog.error.MessageDialogUtil;
import com.zallador.events.console.messages.Messages;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Launch configuration Tab is used to configure the required parameters for launching a debug session to attach to an Universal Messaging server.
 */
public class EventsConsoleConfigurationTab extends AbstractLaunchConfigurationTab {

	/** Logger for {@link EventsConsoleConfigurationTab} class **/
	private static final Logger log = LoggerFactory.getLogger(EventsConsoleConfigurationTab.class);

	/**
	 * Model state for the tab; the mode flag decides which of the two values is validated and
	 * which inputs are enabled, and all three are filled by readDataFromConfiguration or by the
	 * widget listeners and written out unchanged by flushDataToConfiguration.
	 */
	private boolean useExternalConfig;
	private String externalConfigPath;
	private String umProviderUrl;

	/**
	 * These widgets stay null until createControl runs; updateControls tests the first of them to
	 * skip widget updates before then.
	 */
	private Button useUmServiceButton;
	private Text umProviderUrlText;
	private Button useConfigButton;
	private Text configPathText;
	private Button configPathBrowseButton;

	/**
	 * Creates GUI controls.
	 */
	@Override
	public void createControl(Composite parent) {
		Composite comp = new Composite(parent, SWT.NONE);
		// The outer composite becomes the tab's control; all widgets sit in a three-column group
		// inside it, so the spans in each row below add up to three.
		GridLayoutFactory.fillDefaults().numColumns(1).spacing(5, 5).margins(5, 5).applyTo(comp);
		setControl(comp);
		Group group = new Group(comp, SWT.H_SCROLL | SWT.V_SCROLL);
		group.setText(Messages.getMessage("DEVDECOM0001")); //$NON-NLS-1$
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
		group.setLayoutData(gridData);
		GridLayoutFactory.fillDefaults().numColumns(3).spacing(5, 5).margins(5, 5).applyTo(group);

		addVerticalDistance(group, 3);

		Label label = new Label(group, SWT.NONE);
		gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
		gridData.horizontalSpan = 3;
		label.setLayoutData(gridData);
		label.setText(Messages.getMessage("DEVDECOM0002")); //$NON-NLS-1$
		// The radio buttons span all three columns so each starts its own row.
		useUmServiceButton = createRadioButton(group, Messages.getMessage("DEVDECOM0003")); //$NON-NLS-1$
		gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
		gridData.horizontalSpan = 3;
		useUmServiceButton.setLayoutData(gridData);
		useUmServiceButton.setData("name", "UM_RADIO_BUTTON"); //$NON-NLS-1$ //$NON-NLS-2$
		useUmServiceButton.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				// do nothing
			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Reads the button's current selection rather than assuming it was just chosen, so
				// the flag is right whether the event reports this button gaining or losing the
				// selection; the mode is stored as the opposite of this button.
				useExternalConfig = !useUmServiceButton.getSelection();
				updateControls();
			}
		});

		Composite cellspan = new Composite(group, SWT.NONE);
		// The label is wrapped in a one-column composite with a 150-pixel right margin, which
		// widens the first column so both text fields line up to its right.
		GridLayoutFactory.fillDefaults().extendedMargins(0, 150, 0, 0).numColumns(1).applyTo(cellspan);
		label = new Label(cellspan, SWT.NULL);
		label.setText(Messages.getMessage("DEVDECOM0004")); //$NON-NLS-1$

		umProviderUrlText = new Text(group, SWT.SINGLE | SWT.BORDER);
		gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
		umProviderUrlText.setLayoutData(gridData);
		// The span is set after setLayoutData on the same GridData object, so it still applies;
		// the URL field fills the two remaining columns of the row.
		gridData.horizontalSpan = 2;
		umProviderUrlText.setData("name", "UM_URL_TEXT"); //$NON-NLS-1$ //$NON-NLS-2$
		umProviderUrlText.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				// Keeps the model in step on every keystroke and also when updateControls sets the
				// text, since SWT raises a modify event for setText as well.
				umProviderUrl = umProviderUrlText.getText();
				updateLaunchConfigurationDialog();
			}
		});

		addVerticalDistance(group, 5);

		useConfigButton = createRadioButton(group, Messages.getMessage("DEVDECOM0005")); //$NON-NLS-1$
		gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
		gridData.horizontalSpan = 3;
		useConfigButton.setLayoutData(gridData);
		useConfigButton.setData("name", "CONFI_RADIO_BUTTON"); //$NON-NLS-1$ //$NON-NLS-2$
		useConfigButton.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				// do nothing
			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				useExternalConfig = useConfigButton.getSelection();
				updateControls();
			}
		});

		cellspan = new Composite(group, SWT.NONE);
		GridLayoutFactory.fillDefaults().extendedMargins(0, 150, 0, 0).numColumns(1).applyTo(cellspan);
		label = new Label(cellspan, SWT.NULL);
		label.setText(Messages.getMessage("DEVDECOM0006")); //$NON-NLS-1$
		// Here the path field takes one column so the browse button can fill the third.
		configPathText = new Text(group, SWT.SINGLE | SWT.BORDER);
		gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
		configPathText.setLayoutData(gridData);
		configPathText.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				externalConfigPath = configPathText.getText();
				updateLaunchConfigurationDialog();
			}
		});

		configPathBrowseButton = createPushButton(group, Messages.getMessage("DEVDECOM0007"), null); //$NON-NLS-1$
		configPathBrowseButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				DirectoryDialog dialog = new DirectoryDialog(getShell(), SWT.OPEN);

				// Text already typed into the path field is copied into the model first, so
				// cancelling the dialog leaves that typed value in place.
				if (configPathText.getText() != null && configPathText.getText().isEmpty() == false) {
					externalConfigPath = configPathText.getText();
				}

				dialog.setText(Messages.getMessage("DEVDECOM0008")); //$NON-NLS-1$

				String selectedPath = dialog.open();
				// open returns null on cancel, so the previous path is kept; a chosen folder
				// replaces it, and updateControls then writes it into the text field.
				if (selectedPath != null)
					externalConfigPath = selectedPath;

				updateControls();
			}
		});
	}

	/**
	 * Set default configuration data.
	 */
	@Override
	public void setDefaults(ILaunchConfigurationWorkingCopy configuration) {
		// Clears the environment-append attribute from the new working copy, then loads the tab
		// fields from it, so any of this tab's attributes not yet present fall back to the
		// defaults used in readDataFromConfiguration.
		configuration.removeAttribute(ILaunchManager.ATTR_APPEND_ENVIRONMENT_VARIABLES);
		readDataFromConfiguration(configuration);
	}

	/**
	 * Read configuration data and update GUI controls accordingly.
	 */
	@Override
	public void initializeFrom(ILaunchConfiguration configuration) {
		readDataFromConfiguration(configuration);
	}

	/**
	 * Apply GUI controls changes to launch configuration.
	 */
	@Override
	public void performApply(ILaunchConfigurationWorkingCopy configuration) {
		flushDataToConfiguration(configuration);
	}

	/**
	 * Return tab name.
	 */
	@Override
	public String getName() {
		return (Messages.getMessage("DEVDECOM0001")); //$NON-NLS-1$
	}

	/**
	 * Write GUI controls data to a launch configuration.
	 * 
	 * @param configuration
	 *            the launch configuration used for saving GUI values
	 */
	private void flushDataToConfiguration(final ILaunchConfigurationWorkingCopy configuration) {
		// A null working copy is ignored, leaving the model fields unsaved.
		if (configuration != null) {
			// These keys must match the ones read in readDataFromConfiguration, or saved values
			// would be lost on the next load.
			configuration.setAttribute("com.zallador.events.console.configuration.useExternalConfig", useExternalConfig); //$NON-NLS-1$
			configuration.setAttribute("com.zallador.events.console.configuration.location", externalConfigPath); //$NON-NLS-1$
			configuration.setAttribute("com.zallador.events.console.configuration.umProviderUrl", umProviderUrl); //$NON-NLS-1$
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
			// Missing attributes default to the URL mode, an empty path and the nsp URL literal
			// below.
			useExternalConfig = configuration.getAttribute("com.zallador.events.console.configuration.useExternalConfig", false); //$NON-NLS-1$
			externalConfigPath = configuration.getAttribute("com.zallador.events.console.configuration.location", ""); //$NON-NLS-1$ //$NON-NLS-2$
			umProviderUrl = configuration.getAttribute("com.zallador.events.console.configuration.umProviderUrl", "nsp://localhost:9000"); //$NON-NLS-1$ //$NON-NLS-2$

			updateControls();
		} catch (CoreException e) {
			// On a read failure the error is only logged: fields read before the failure keep
			// their new values, the rest keep the old ones, and the controls are not refreshed.
			log.error(Messages.getMessage("DEVDECOE0015"), e); //$NON-NLS-1$
		}
	}

	/**
	 * Update GUI controls based on the instance fields values.
	 */
	private void updateControls() {
		// Before createControl the widgets are null, so only the model holds the values; the
		// launch dialog is still notified below.
		if (useUmServiceButton != null) {
			useUmServiceButton.setSelection(!useExternalConfig);
			useConfigButton.setSelection(useExternalConfig);
			// Each setText fires the matching modify listener, which writes the same value back
			// into the model and notifies the dialog again.
			umProviderUrlText.setText(umProviderUrl);
			// Only the active mode's inputs are enabled: the URL field for the server mode, and
			// the path field and browse button for the external configuration.
			umProviderUrlText.setEnabled(!useExternalConfig);
			configPathText.setText(externalConfigPath);
			configPathText.setEnabled(useExternalConfig);
			configPathBrowseButton.setEnabled(useExternalConfig);
		}
		updateLaunchConfigurationDialog();
	}

	/**
	 * Accept or reject the configuration state based on the changes made in the GUI. In case the configuration is invalid, the reason is set as the tab's error message.
	 */
	@Override
	public boolean isValid(ILaunchConfiguration launchConfig) {
		// Validation uses the tab's fields, not launchConfig, and checks only the active mode; for
		// example, an unparsable URL is accepted while external configuration is selected.
		String errorMessage = null;

		if (useExternalConfig) {
			errorMessage = validConfigPath();
		} else {
			errorMessage = validUmUrl();
		}

		// Passing null clears any earlier error, so the tab shows a message only while the current
		// input fails.
		setErrorMessage(errorMessage);

		return errorMessage == null;
	}

	/**
	 * Validate DES configuration path
	 * 
	 * @return error message for invalid path, <code>null</code> otherwise
	 */
	private String validConfigPath() {
		// Checks stop at the first failure, so the user sees one message at a time.
		if (externalConfigPath.isEmpty()) {
			return Messages.getMessage("DEVDECOM0009");
		}
		
		try {
			// Paths.get throws InvalidPathException for strings the file system cannot parse; that
			// case becomes the last message below.
			Path configPath = Paths.get(externalConfigPath);
			if (!configPath.toFile().exists()) {
				return Messages.getMessage("DEVDECOM0010");
			}
			
			String desFolderName = "DigitalEventServices"; //$NON-NLS-1$
			// For a chosen folder /data/cfg the tab accepts it only when
			// /data/cfg/DigitalEventServices/configuration.json exists; a missing subfolder and a
			// missing file each give their own message naming the missing entry.
			Path desFolderPath = configPath.resolve(desFolderName);
			if (!desFolderPath.toFile().exists()) {
				return Messages.getMessage("DEVDECOM0011", desFolderName);
			}
			
			String configFileName = "configuration.json"; //$NON-NLS-1$
			if (desFolderPath.resolve(configFileName).toFile().exists()) {
				return null;
			} else {
				return Messages.getMessage("DEVDECOM0012", configFileName);
			}
	
		} catch (InvalidPathException e) {
			return Messages.getMessage("DEVDECOM0013", e.getMessage());
		}
	}

	/**
	 * Validate Universal Messaging server URL
	 * 
	 * @return error message for invalid URL, <code>null</code> otherwise
	 */
	private String validUmUrl() {
		try {
			// The constructed object is discarded; it is built only because its constructor
			// rejects a malformed URL with nIllegalArgumentException.
			new nSessionAttributes(umProviderUrl);
		} catch (nIllegalArgumentException e) {
			// The failure is logged at debug level with its stack trace, and the same text becomes
			// the tab's error message.
			log.debug(Messages.getMessage("DEVDECOM0014", e.getMessage()), e); //$NON-NLS-1$
			return Messages.getMessage("DEVDECOM0014", e.getMessage());
		}

		return null;
	}

	/**
	 * Adds an empty label of the given height as a spacer; its span of 50 exceeds the group's
	 * three columns, so it occupies a whole row of the grid.
	 */
	private void addVerticalDistance(final Composite parent, final int height) {
		Label label = new Label(parent, SWT.NULL);
		GridData gridData = new GridData();
		gridData.heightHint = height;
		gridData.horizontalSpan = 50;
		label.setLayoutData(gridData);
	}
}
