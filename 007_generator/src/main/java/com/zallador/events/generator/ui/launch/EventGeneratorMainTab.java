package com.zallador.events.generator.ui.launch;

import com.zallador.events.generator.messages.Messages;
import com.zallador.events.generator.ui.util.MessageDialogUtil;
import com.zallador.events.generator.ui.util.ResourceNameValidator;
import com.zallador.events.generator.ui.util.ResourceUtil;
import com.zallador.events.generator.ui.util.WidgetUtil;
import com.zallador.events.generator.ui.util.log.Logger;
import com.zallador.events.generator.ui.util.log.LoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

/**
 * Represents the main tab within the Event Generator launch dialog. Contains the fields for project name, sequence file name.
 * Also contains radio buttons to change between running forever or until duration or number of events reached.
 */
public class EventGeneratorMainTab extends AbstractLaunchConfigurationTab {

	private static final Logger log = LoggerFactory.getInstance();

	private static final String INFINITE_BUTTON_NAME = Messages.getMessage("DEVDEGM1086");
	private static final String DURATION_BUTTON_NAME = Messages.getMessage("DEVDEGM1085");
	private static final String NREVENTS_BUTTON_NAME = Messages.getMessage("DEVDEGM1087");

	/** Dependent tab */
	private CommonRoutingTab routingTab;

	private ComboViewer projectComboViewer;
	/**
	 * Starts with the workspace projects that have the generator nature. initializeFrom may append
	 * names of projects no longer present.
	 */
	private List<String> projectComboInput = new ArrayList<>();
	/**
	 * validateProject checks names against this list, not the combo input, so a name added only
	 * for display still fails validation.
	 */
	private List<IProject> projects;

	/** Radio button: if true publish events into destination */
	private Button publishToDestinationButton;
	/** Radio button: if true write events into sequence file (seqfile) */
	private Button writeToSeqfileButton;
	private Text seqfileText;

	/** Radio button: run generator until stopped in UI */
	private Button radioInfinite;
	/** Radio button: run generator until specified amount of time */
	private Button radioDuration;
	/** Radio button: run generator until reaches given number of events */
	private Button radioNumberEvents;
	/** Textbox for amount of generated period */
	private Text durationText;
	/** Textbox for amount of generated events */
	private Text numberEventsText;

	/**
	 * Empty until a project is chosen. setDefaults may keep it empty when the selection yields no
	 * project.
	 */
	private String projectName = "";
	private String seqfileName;
	private String durationValue;
	private String numberEventsValue;
	/** True if events from generator will be published into destination; otherwise events will be written into sequence file */
	private boolean publishToDestination;

	public EventGeneratorMainTab(CommonRoutingTab routingTab) {
		this.routingTab = routingTab;
	}

	@Override
	public void createControl(Composite parent) {
		Composite comp = new Composite(parent, SWT.NONE);
		GridLayoutFactory.fillDefaults().numColumns(1).spacing(5, 5).margins(5, 5).applyTo(comp);
		setControl(comp);

		// Group that contains all controls in one place
		Group group = new Group(comp, SWT.H_SCROLL | SWT.V_SCROLL);
		group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		final int nrColumns = 2;
		GridLayoutFactory.fillDefaults().numColumns(nrColumns).spacing(9, 9).margins(5, 5).applyTo(group);

		// Create combo for the project name
		WidgetUtil.createLabel(group, Messages.getMessage("DEVDEGM1053"), "com.zallador.events.generator.launch.generator.label.project");

		// add list of applicable projects to combo
		projects = ResourceUtil.getAllAccessibleProjectsInWorkspace("com.zallador.events.generator.nature");
		for (IProject p : projects) {
			projectComboInput.add(p.getName());
		}

		projectComboViewer = WidgetUtil.createComboViewer(group, SWT.DROP_DOWN | SWT.READ_ONLY,
				"com.zallador.events.generator.launch.generator.combo.project");
		GridData gd = WidgetUtil.multiCell(1);
		gd.widthHint = WidgetUtil.computeFieldWidth(projectComboViewer.getControl(), 50);
		projectComboViewer.getCombo().setLayoutData(gd);
		projectComboViewer.setContentProvider(new ArrayContentProvider());
		// An array copy is used here. initializeFrom later replaces the input with the list
		// itself.
		projectComboViewer.setInput(projectComboInput.toArray());
		projectComboViewer.addSelectionChangedListener(new ISelectionChangedListener() {

			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				// The name is taken from the combo text, so it always matches what is displayed.
				projectName = projectComboViewer.getCombo().getText();
				updateLaunchConfigurationDialog();
			}

		});

		// empty row
		addEmptyRow(group, 9, nrColumns);

		// explanation text
		Label hintLabel = WidgetUtil.createLabel(group, Messages.getMessage("DEVDEGM1081"),
				"com.zallador.events.generator.launch.generator.label.hint");
		hintLabel.setLayoutData(WidgetUtil.multiCell(nrColumns));

		// empty row
		addEmptyRow(group, 3, nrColumns);

		// parent to contain radio buttons to enable/disable destination routing in the routing tab
		Composite nestedDestinationContainer = new Composite(group, SWT.NONE);
		GridLayout nestedLayout = new GridLayout();
		nestedLayout.numColumns = 3;
		nestedLayout.marginLeft = 20;
		nestedDestinationContainer.setLayout(nestedLayout);
		gd = WidgetUtil.multiCell(nrColumns);
		nestedDestinationContainer.setLayoutData(gd);

		// radio button: send generated events into destination
		String buttonName = Messages.getMessage("DEVDEGM1082", CommonRoutingTab.ROUTING_TAB_NAME);
		publishToDestinationButton = WidgetUtil.createRadioButton(nestedDestinationContainer, buttonName,
				"com.zallador.events.generator.launch.generator.radio.destservice");
		publishToDestinationButton.setLayoutData(WidgetUtil.multiCell(nestedLayout.numColumns));
		publishToDestinationButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Selecting a radio button also sends an event to the button being deselected.
				// Acting only when selected keeps the state update to one per change.
				if (publishToDestinationButton.getSelection()) {
					publishToDestination = true;
					toggleDestinationButtons();
					updateLaunchConfigurationDialog();
				}
			}

		});

		// radio button: write generated events into sequence file
		String writeButtonName = Messages.getMessage("DEVDEGM1083");
		writeToSeqfileButton = WidgetUtil.createRadioButton(nestedDestinationContainer, "",
				"com.zallador.events.generator.launch.generator.radio.seqfile");
		// Measured while the text is still empty, this gives the width of the bare radio
		// indicator. The empty cell below uses it so the file name label lines up with the radio
		// button text.
		int widthOfRadioButton = writeToSeqfileButton.computeSize(-1, -1).x;
		writeToSeqfileButton.setText(writeButtonName);
		gd = WidgetUtil.multiCell(nestedLayout.numColumns);
		writeToSeqfileButton.setLayoutData(gd);
		writeToSeqfileButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				if (writeToSeqfileButton.getSelection()) {
					publishToDestination = false;
					toggleDestinationButtons();
					updateLaunchConfigurationDialog();
				}
			}
		});

		// add empty element to move text field at the begin of the second column
		Control emptyCell = WidgetUtil.createEmptyCell(nestedDestinationContainer);
		gd = new GridData();
		gd.widthHint = widthOfRadioButton;
		emptyCell.setLayoutData(gd);

		// sequence file name field
		WidgetUtil.createLabel(nestedDestinationContainer, Messages.getMessage("DEVDEGM1084"),
				"com.zallador.events.generator.launch.generator.label.filename");
		seqfileText = WidgetUtil.createText(nestedDestinationContainer, SWT.BORDER | SWT.SINGLE,
				"com.zallador.events.generator.launch.generator.text.filename");
		gd = WidgetUtil.multiCell(1);
		gd.widthHint = WidgetUtil.computeFieldWidth(seqfileText, 50);
		seqfileText.setLayoutData(gd);
		seqfileText.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				seqfileName = seqfileText.getText();
				updateLaunchConfigurationDialog();
			}
		});

		// empty row
		addEmptyRow(group, 5, nrColumns);

		// duration label
		Label durationLabel = WidgetUtil.createLabel(group, DURATION_BUTTON_NAME,
				"com.zallador.events.generator.launch.generator.label.duration");
		durationLabel.setLayoutData(WidgetUtil.multiCell(nrColumns));

		// parent to contain radio buttons to set generator duration
		Composite nestedDurationContainer = new Composite(group, SWT.NONE);
		GridLayout nestedDurationlayout = new GridLayout();
		nestedDurationlayout.numColumns = 3;
		nestedDurationlayout.marginLeft = 20;
		nestedDurationContainer.setLayout(nestedDurationlayout);
		nestedDurationContainer.setLayoutData(WidgetUtil.multiCell(nrColumns));

		// radio Infinite button: run generator until stopped in UI
		radioInfinite = WidgetUtil.createRadioButton(nestedDurationContainer, INFINITE_BUTTON_NAME,
				"com.zallador.events.generator.launch.generator.radio.infinite");
		radioInfinite.setLayoutData(WidgetUtil.multiCell(nestedDurationlayout.numColumns));
		radioInfinite.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				super.widgetSelected(e);
				if (radioInfinite.getSelection()) {
					toggleDurationButtons();
					updateLaunchConfigurationDialog();
				}
			}
		});

		// radio duration button: run generator until specified amount of time
		radioDuration = WidgetUtil.createRadioButton(nestedDurationContainer, DURATION_BUTTON_NAME,
				"com.zallador.events.generator.launch.generator.radio.duration");
		radioDuration.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				super.widgetSelected(e);
				if (radioDuration.getSelection()) {
					toggleDurationButtons();
					updateLaunchConfigurationDialog();
				}
			}
		});

		durationText = createNumberField(nestedDurationContainer, "com.zallador.events.generator.launch.generator.text.duration");
		durationText.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				durationValue = durationText.getText();
				updateLaunchConfigurationDialog();
			}
		});

		// additional label with grey text color to emphasize specified rest in "seconds"
		Label secLabel = WidgetUtil.createLabel(nestedDurationContainer, Messages.getMessage("DEVDEGM1151"),
				"com.zallador.events.generator.launch.generator.label.seconds");
		// Grey, 105 of 255 for each of red, green and blue.
		Color myColor = new Color(nestedDurationContainer.getDisplay(), 105, 105, 105);
		secLabel.setForeground(myColor);

		// radio number of events button: run generator until reached given number of events
		radioNumberEvents = WidgetUtil.createRadioButton(nestedDurationContainer, NREVENTS_BUTTON_NAME,
				"com.zallador.events.generator.launch.generator.radio.nrevents");
		radioNumberEvents.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				super.widgetSelected(e);
				if (radioNumberEvents.getSelection()) {
					toggleDurationButtons();
					updateLaunchConfigurationDialog();
				}
			}
		});

		numberEventsText = createNumberField(nestedDurationContainer, "com.zallador.events.generator.launch.generator.text.nrevents");
		numberEventsText.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				numberEventsValue = numberEventsText.getText();
				updateLaunchConfigurationDialog();
			}
		});
	}

	/** Adds empty row as a spacer. */
	private void addEmptyRow(Composite parent, int height, int nrColumns) {
		Label label = new Label(parent, SWT.NONE);
		GridData gridData = new GridData();
		gridData.heightHint = height;
		gridData.horizontalSpan = nrColumns;
		label.setLayoutData(gridData);
	}

	/** Creates field for specified duration or the number of events */
	private Text createNumberField(Composite container, String qftId) {
		Text field = WidgetUtil.createText(container, SWT.BORDER | SWT.RIGHT | SWT.SINGLE, qftId);
		GridData gd = new GridData();
		// The width is computed from the empty field, so it stays at the default size rather than
		// fitting the typed value.
		gd.widthHint = field.computeSize(-1, -1).x;
		field.setLayoutData(gd);
		return field;
	}

	/** Enables the controls that depend on the selected destination option. */
	private void toggleDestinationButtons() {
		// In file mode the infinite option and the routing tab are disabled. The infinite radio
		// keeps its selection, which validateSeqfile then rejects.
		seqfileText.setEnabled(writeToSeqfileButton.getSelection());
		radioInfinite.setEnabled(publishToDestination);
		routingTab.setEnabled(publishToDestination);
	}

	/** Enables according text field for specified duration or the number of events */
	private void toggleDurationButtons() {
		// Only the selected limit's field is editable. Values in the other field are kept and
		// still stored by performApply.
		durationText.setEnabled(radioDuration.getSelection());
		numberEventsText.setEnabled(radioNumberEvents.getSelection());
	}

	@Override
	public void setDefaults(ILaunchConfigurationWorkingCopy configuration) {
		// retrieve current project
		ISelection currentSelection = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getSelectionService().getSelection();
		IProject project = ResourceUtil.getDefaultProject(currentSelection);
		if (project != null) {
			projectName = project.getName();
		}

		// do not explicitly include the full system environment
		// into the launch configuration - only the explicitly added env vars from the Environment tab are kept in the launch config
		configuration.removeAttribute(ILaunchManager.ATTR_APPEND_ENVIRONMENT_VARIABLES);

		// The project name may be empty here. isValid then reports the missing project.
		GeneratorLaunchConfig.applyDefaultValues(configuration, projectName);
	}

	@Override
	public void initializeFrom(ILaunchConfiguration configuration) {
		try {
			// Missing attribute reads as an empty name, which validateProject reports as not set.
			projectName = configuration.getAttribute("com.zallador.events.generator.configuration.projectName", "");

			// if such project does not exist in a list (eg. already deleted)
			if(!projectName.equals("") && !projectComboInput.contains(projectName)) {
				// A read-only combo shows only text that matches one of its items, so the stored
				// name is added to make setText below display it.
				projectComboInput.add(projectName);
				// From here on the viewer input is the live list rather than an array copy.
				projectComboViewer.setInput(projectComboInput);
				projectComboViewer.refresh();
			}

			publishToDestination = configuration.getAttribute("com.zallador.events.generator.configuration.usePublishToDestination", true);
			seqfileName = configuration.getAttribute("com.zallador.events.generator.configuration.sequenceFile", "");

			// These defaults match a fresh configuration: publish to the destination and run until
			// stopped.
			radioInfinite.setSelection(configuration.getAttribute("com.zallador.events.generator.configuration.useInfinite", true));
			radioDuration.setSelection(configuration.getAttribute("com.zallador.events.generator.configuration.useDuration", false));
			radioNumberEvents.setSelection(configuration.getAttribute("com.zallador.events.generator.configuration.useNumberEvents", false));
			durationValue = configuration.getAttribute("com.zallador.events.generator.configuration.duration", "");
			numberEventsValue = configuration.getAttribute("com.zallador.events.generator.configuration.numberEvents", "");

			// Setting text on the widgets fires their modify listeners. Those listeners store the
			// same values again and refresh the dialog.
			projectComboViewer.getCombo().setText(projectName);
			publishToDestinationButton.setSelection(publishToDestination);
			writeToSeqfileButton.setSelection(!publishToDestination);
			seqfileText.setText(seqfileName);
			durationText.setText(durationValue);
			numberEventsText.setText(numberEventsValue);

			// Programmatic setSelection sends no selection events, so dependent enablement must be
			// applied explicitly.
			toggleDestinationButtons();
			toggleDurationButtons();
		} catch (CoreException e) {
			log.error(Messages.getMessage("DEVDEGE0000"), e);
			// Shown with no title. The error comes from reading an attribute of the configuration.
			MessageDialogUtil.openErrorWithDetails(radioInfinite.getShell(), null, e);
		}
	}

	@Override
	public void performApply(ILaunchConfigurationWorkingCopy configuration) {
		if (configuration != null) {
			configuration.setAttribute("com.zallador.events.generator.configuration.projectName", projectName);
			configuration.setAttribute("com.zallador.events.generator.configuration.usePublishToDestination", publishToDestination);
			configuration.setAttribute("com.zallador.events.generator.configuration.sequenceFile", seqfileName);
			// Selection is stored for all three limit options, even though only one radio button
			// is selected at a time.
			configuration.setAttribute("com.zallador.events.generator.configuration.useInfinite", radioInfinite.getSelection());
			configuration.setAttribute("com.zallador.events.generator.configuration.useDuration", radioDuration.getSelection());
			configuration.setAttribute("com.zallador.events.generator.configuration.useNumberEvents", radioNumberEvents.getSelection());

			// The widget text is stored directly. The modify listener keeps durationValue, which
			// validation uses, equal to it.
			configuration.setAttribute("com.zallador.events.generator.configuration.duration", durationText.getText());
			configuration.setAttribute("com.zallador.events.generator.configuration.numberEvents", numberEventsText.getText());
		}
	}

	@Override
	public String getName() {
		return Messages.getMessage("DEVDEGM1079");
	}

	@Override
	public boolean isValid(ILaunchConfiguration launchConfig) {
		// Checks run in order, and only the first error found is shown.
		String errorMessage = validateProject();

		if (errorMessage == null) {
			errorMessage = validateSeqfile();
		}
		if (errorMessage == null) {
			errorMessage = validateDuration();
		}
		if (errorMessage == null) {
			errorMessage = validateNrOfEvents();
		}

		setErrorMessage(errorMessage);

		return errorMessage == null;
	}

	/** Validate that project name is not empty and correct. */
	private String validateProject() {
		// The name must belong to the workspace projects collected in createControl. A stale name
		// gives DEVDEGM1152, and an empty one gives DEVDEGM1054.
		if (!(projectName == null || projectName.isEmpty())) {
			for (IProject p : projects) {
				if (p.getName().equals(projectName)) {
					return null;
				}
			}
			return Messages.getMessage("DEVDEGM1152", projectName);
		} else {
			return Messages.getMessage("DEVDEGM1054");
		}
	}

	/** Validate that given sequence file name is corresponding to the file name requirements. */
	private String validateSeqfile() {
		// The sequence file name is checked only when events are written to a file.
		if (!publishToDestination) {
			ResourceNameValidator validator = new ResourceNameValidator(Messages.getMessage("DEVDEGM1154"), Collections.<String> emptyList());
			String validationMessage = validator.isValid(seqfileName);
			if (validationMessage != null) {
				return validationMessage;
			}
			// Writing to a file cannot be combined with running until stopped.
			if (radioInfinite.getSelection()) {
				return Messages.getMessage("DEVDEGM1155", INFINITE_BUTTON_NAME);
			}
		}
		return null;
	}

	/** Validate duration field. Requires a positive integer when the duration option is selected. */
	private String validateDuration() {
		// An unselected limit option is never checked, whatever its field holds.
		return radioDuration.getSelection() ? checkNumber(durationValue, DURATION_BUTTON_NAME) : null;
	}

	/** Validate number of events field. Requires a positive integer when the number of events option is selected. */
	private String validateNrOfEvents() {
		return radioNumberEvents.getSelection() ? checkNumber(numberEventsValue, NREVENTS_BUTTON_NAME) : null;
	}

	/** Check that the given string holds a positive integer number. */
	private String checkNumber(String numberString, String fieldName) {
		try {
			// Surrounding blanks are ignored. For example, " 30 " gives 30 and passes, "0" or "-5"
			// gives DEVDEGM1156, and "", "abc" or "3000000000" do not parse and give DEVDEGM1040.
			int duration = Integer.parseInt(numberString.trim());
			if (duration > 0) {
				return null;
			}
			return Messages.getMessage("DEVDEGM1156", fieldName);
		} catch (NumberFormatException e) {
			return Messages.getMessage("DEVDEGM1040", fieldName);
		}
	}
}
