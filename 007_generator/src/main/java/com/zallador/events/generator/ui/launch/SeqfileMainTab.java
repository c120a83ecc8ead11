/*
 * A launch-configuration tab where the user picks a project, a sequence file inside that project,
 * and one of four run-length modes: infinite, a duration in seconds, a number of events, or a
 * number of iterations. Widget listeners copy combo and text contents into string fields and then
 * call updateLaunchConfigurationDialog, which leads the dialog to call isValid on those fields.
 * initializeFrom loads stored attributes into the fields and widgets, performApply writes them
 * back, and setDefaults seeds the project and sequence file from the workbench selection. The
 * sequence-file list depends on the chosen project, so it is rebuilt each time the project
 * changes.
 */
package com.zallador.events.generator.ui.launch;

import com.zallador.events.generator.messages.Messages;
import com.zallador.events.generator.ui.helper.ProjectManager;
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
import org.eclipse.core.resources.IResource;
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
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

public class SeqfileMainTab extends AbstractLaunchConfigurationTab {

    private static final Logger log = LoggerFactory.getInstance();

    /**
     * Radio labels, reused as the field names inside checkNumber's error messages so each message
     * names the option the user sees.
     */
    private static final String INFINITE_BUTTON_NAME = Messages.getMessage("DEVDEGM1086");
    private static final String DURATION_BUTTON_NAME = Messages.getMessage("DEVDEGM1085");
    private static final String NREVENTS_BUTTON_NAME = Messages.getMessage("DEVDEGM1087");
    private static final String NRITERATIONS_BUTTON_NAME = Messages.getMessage("DEVDEGM1186");

    private ComboViewer projectComboViewer;
    /**
     * Names shown in the project combo; initializeFrom may append a stored name that is not in
     * projects, and validateProject then rejects it.
     */
    private List<String> projectComboInput = new ArrayList<String>();
    /**
     * Project list used by validateProject to decide whether projectName is acceptable.
     */
    private List<IProject> projects;
    
    private ComboViewer seqfileComboViewer;
    /**
     * Rebuilt from seqFiles by computeSeqfileComboInput; initializeFrom may append a stored name
     * that is not in that list.
     */
    private List<String> seqfileComboInput = new ArrayList<>();
    /**
     * Files of the current project, filled by computeSeqfileComboInput; validateSeqfile matches
     * seqfileName against these names.
     */
    private List<IResource> seqFiles;

    private Button radioInfinite;
    private Button radioDuration;
    private Button radioNumberEvents;
    private Button radioNumberIterations;

    private Text durationText;
    private Text numberEventsText;
    private Text numberIterationsText;
    
    /**
     * Start as empty strings, and the listeners keep them equal to the combo text; setDefaults and
     * initializeFrom overwrite them.
     */
    private String projectName = "";
    private String seqfileName = "";
    /**
     * Raw text of the three number fields, copied by the modify listeners and parsed by
     * checkNumber only when the matching radio is selected.
     */
    private String durationValue;
    private String numberEventsValue;
    private String numberIterationsValue;

    @Override
    public void createControl(Composite parent) {
        Composite comp = new Composite(parent, SWT.NONE);
        GridLayoutFactory.fillDefaults().numColumns(1).spacing(5, 5).margins(5, 5).applyTo(comp);
        // The dialog shows whatever control is registered here as the tab's content.
        setControl(comp);
        final Group group = new Group(comp, SWT.H_SCROLL | SWT.V_SCROLL);
        group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        // Each row holds a label and a combo; the spacer, the duration heading and the nested
        // radio container span both columns.
        final int nrColumns = 2;
        GridLayoutFactory.fillDefaults().numColumns(nrColumns).spacing(9, 9).margins(5, 5).applyTo(group);

        WidgetUtil.createLabel(group, Messages.getMessage("DEVDEGM1053"), "com.zallador.events.generator.launch.seqfile.label.project");
        
        projects = ResourceUtil.getAllAccessibleProjectsInWorkspace("com.zallador.events.generator.nature");
        for (IProject p : projects) {
            projectComboInput.add(p.getName());
        }
        projectComboViewer = WidgetUtil.createComboViewer(group, SWT.DROP_DOWN | SWT.READ_ONLY, "com.zallador.events.generator.launch.seqfile.combo.project");
        GridData gd = WidgetUtil.multiCell(1);
        gd.widthHint = WidgetUtil.computeFieldWidth(projectComboViewer.getControl(), 50);
        projectComboViewer.getCombo().setLayoutData(gd);
        projectComboViewer.setContentProvider(new ArrayContentProvider());
        // The combo gets an array snapshot, so later additions to projectComboInput only show up
        // after another setInput call, as in initializeFrom.
        projectComboViewer.setInput(projectComboInput.toArray());
        projectComboViewer.addSelectionChangedListener(new ISelectionChangedListener() {

            @Override
            public void selectionChanged(SelectionChangedEvent event) {
                projectName = projectComboViewer.getCombo().getText();
                // The file list is rebuilt before the dialog refresh, so validateSeqfile checks
                // the file name against the newly chosen project.
                computeSeqfileComboInput();
                updateLaunchConfigurationDialog();
            }
        });
        
        WidgetUtil.createLabel(group, Messages.getMessage("DEVDEGM1185"), "com.zallador.events.generator.launch.seqfile.label.sequence");
        seqfileComboViewer = WidgetUtil.createComboViewer(group, SWT.DROP_DOWN | SWT.READ_ONLY, "com.zallador.events.generator.launch.seqfile.combo.sequence");
        gd = WidgetUtil.multiCell(1);
        gd.widthHint = WidgetUtil.computeFieldWidth(seqfileComboViewer.getControl(), 50);
        seqfileComboViewer.getCombo().setLayoutData(gd);
        seqfileComboViewer.setContentProvider(new ArrayContentProvider());
        // No input is set here, so this combo stays empty until a project is selected or
        // initializeFrom runs.
        seqfileComboViewer.addSelectionChangedListener(new ISelectionChangedListener() {

            @Override
            public void selectionChanged(SelectionChangedEvent event) {
                seqfileName = seqfileComboViewer.getCombo().getText();
                updateLaunchConfigurationDialog();
            }
        });

        // Adds a 9-pixel-high blank label across both columns as vertical spacing.
        addEmptyRow(group, 9, nrColumns);

        Label durationLabel = WidgetUtil.createLabel(group, DURATION_BUTTON_NAME, "com.zallador.events.generator.launch.seqfile.label.duration");
        durationLabel.setLayoutData(WidgetUtil.multiCell(nrColumns));

        Composite nestedDurationContainer = new Composite(group, SWT.NONE);
        GridLayout nestedDurationlayout = new GridLayout();
        // Three columns per row: radio, number field, then the seconds label or an empty cell; the
        // infinite radio spans all three.
        nestedDurationlayout.numColumns = 3;
        nestedDurationlayout.marginLeft = 20;
        nestedDurationContainer.setLayout(nestedDurationlayout);
        nestedDurationContainer.setLayoutData(WidgetUtil.multiCell(nrColumns));

        radioInfinite = WidgetUtil.createRadioButton(nestedDurationContainer, INFINITE_BUTTON_NAME, "com.zallador.events.generator.launch.seqfile.radio.infinite");
        radioInfinite.setLayoutData(WidgetUtil.multiCell(nestedDurationlayout.numColumns));
        radioInfinite.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                super.widgetSelected(e);
                // SWT sends a selection event both to the radio losing selection and to the one
                // gaining it, so this check lets only the newly selected button act.
                if (radioInfinite.getSelection()) {
                    toggleDurationButtons();
                    updateLaunchConfigurationDialog();
                }
            }
        });

        radioDuration = WidgetUtil.createRadioButton(nestedDurationContainer, DURATION_BUTTON_NAME, "com.zallador.events.generator.launch.seqfile.radio.duration");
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

        durationText = createNumberField(nestedDurationContainer, "com.zallador.events.generator.launch.seqfile.text.duration");
        durationText.addModifyListener(new ModifyListener() {

            @Override
            public void modifyText(ModifyEvent e) {
                // The field is updated on every keystroke, and the refresh after it re-runs
                // validation.
                durationValue = durationText.getText();
                updateLaunchConfigurationDialog();
            }
        });

        Label secLabel = WidgetUtil.createLabel(nestedDurationContainer, Messages.getMessage("DEVDEGM1151"),
                "com.zallador.events.generator.launch.generator.label.seconds");
        // Grey foreground for the seconds hint beside the duration field.
        Color myColor = new Color(nestedDurationContainer.getDisplay(), 0x69, 0x69, 0x69);
        secLabel.setForeground(myColor);

        radioNumberEvents = WidgetUtil.createRadioButton(nestedDurationContainer, NREVENTS_BUTTON_NAME, "com.zallador.events.generator.launch.seqfile.radio.nrevents");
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

        numberEventsText = createNumberField(nestedDurationContainer, "com.zallador.events.generator.launch.seqfile.text.nrevents");
        numberEventsText.addModifyListener(new ModifyListener() {

            @Override
            public void modifyText(ModifyEvent e) {
                numberEventsValue = numberEventsText.getText();
                updateLaunchConfigurationDialog();
            }
        });
        // Fills the third column so the iterations radio starts a new row.
        WidgetUtil.createEmptyCell(nestedDurationContainer);
        
        radioNumberIterations = WidgetUtil.createRadioButton(nestedDurationContainer, NRITERATIONS_BUTTON_NAME, "com.zallador.events.generator.launch.seqfile.radio.nriterations");
        radioNumberIterations.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                super.widgetSelected(e);
                if (radioNumberIterations.getSelection()) {
                    toggleDurationButtons();
                    updateLaunchConfigurationDialog();
                }
            }
        });
      
        numberIterationsText = createNumberField(nestedDurationContainer, "com.zallador.events.generator.launch.seqfile.text.nriterations");
        numberIterationsText.addModifyListener(new ModifyListener() {

            @Override
            public void modifyText(ModifyEvent e) {
                numberIterationsValue = numberIterationsText.getText();
                updateLaunchConfigurationDialog();
            }
        });
        // Fills the last cell of the iterations row.
        WidgetUtil.createEmptyCell(nestedDurationContainer);
    }

    /**
     * Looks up the ProjectManager for projectName and lists its sequence files by name in the
     * combo; with no manager the list is empty, and a CoreException is rethrown unchecked.
     */
    private void computeSeqfileComboInput() {
        try {
            ProjectManager pm = ProjectManager.managerFor(projectName);
            // A fresh empty list, so a project without a manager shows no files instead of the
            // previous project's files.
            seqFiles = new ArrayList<>();
            if (pm != null) {
                seqFiles = pm.getSeqfileResources();
            }
            // The input list is reused, so it is cleared first to stop the old project's names
            // from staying in it.
            seqfileComboInput.clear();
            for (IResource seq : seqFiles) {
                seqfileComboInput.add(seq.getName());
            }
            seqfileComboViewer.setInput(seqfileComboInput.toArray());
        } catch (CoreException e) {
            throw new RuntimeException(e);
        }
    }

    private void addEmptyRow(Composite parent, int height, int nrColumns) {
        Label label = new Label(parent, SWT.NONE);
        GridData gridData = new GridData();
        gridData.heightHint = height;
        gridData.horizontalSpan = nrColumns;
        label.setLayoutData(gridData);
    }

    /**
     * Creates a single-line, bordered, right-aligned text whose width hint is its preferred size
     * while empty, so it stays narrow.
     */
    private Text createNumberField(Composite container, String qftId) {
        Text field = WidgetUtil.createText(container, SWT.SINGLE | SWT.BORDER | SWT.RIGHT, qftId);
        GridData gd = new GridData();
        gd.widthHint = field.computeSize(SWT.DEFAULT, SWT.DEFAULT).x; // Set the minimum horizontal size.
        field.setLayoutData(gd);
        return field;
    }

    /**
     * Enables each number field only while its radio is selected, so choosing infinite disables
     * all three; it must also run after selections are set in code, since setSelection sends no
     * selection events.
     */
    private void toggleDurationButtons() {
        durationText.setEnabled(radioDuration.getSelection());
        numberEventsText.setEnabled(radioNumberEvents.getSelection());
        numberIterationsText.setEnabled(radioNumberIterations.getSelection());
    }

    @Override
    public void setDefaults(ILaunchConfigurationWorkingCopy configuration) {
        // The current workbench selection is the source of both defaults below.
        ISelection currentSelection = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getSelectionService().getSelection();
        IProject project = ResourceUtil.getDefaultProject(currentSelection);
        // With no project found, projectName keeps its current value, which starts as an empty
        // string.
        if (project != null) {
            projectName = project.getName();
        }
        try {
            ProjectManager pm = ProjectManager.managerFor(project);
            if (pm != null) {
                IResource seqFile = pm.getSeqfile(currentSelection);
                if (seqFile != null) {
                    seqfileName = seqFile.getName();
                }
            }
        } catch (CoreException e) {
            throw new RuntimeException(e);
        }
        configuration.removeAttribute(ILaunchManager.ATTR_APPEND_ENVIRONMENT_VARIABLES);
        // The project and file names found above, empty if none were found, are passed on to
        // SeqfileLaunchConfig.
        SeqfileLaunchConfig.applyDefaultValues(configuration, projectName, seqfileName);
    }

    @Override
    public void initializeFrom(ILaunchConfiguration configuration) {
        try {
            projectName = configuration.getAttribute("com.zallador.events.generator.configuration.projectName", "");
            // A stored project that is missing from the list is still shown, so the user sees it;
            // validateProject then reports it as unknown.
            if (!projectName.equals("") && !projectComboInput.contains(projectName)) {
                projectComboInput.add(projectName);
                projectComboViewer.setInput(projectComboInput);
                projectComboViewer.refresh(); // Refresh the combo before setting the new value.
            }
            // Rebuilds the file list for the stored project before the file name is read, so the
            // check below compares against that project's files.
            computeSeqfileComboInput();
            seqfileName = configuration.getAttribute("com.zallador.events.generator.seqfile.inputFile", "");
            if (!seqfileName.equals("") && !seqfileComboInput.contains(seqfileName)) {
                seqfileComboInput.add(seqfileName);
                seqfileComboViewer.setInput(seqfileComboInput);
                seqfileComboViewer.refresh(); // Refresh the combo before setting the new value.
            }
            // Missing attributes default to infinite on and the other three off, so an older
            // configuration opens in infinite mode.
            radioInfinite.setSelection(configuration.getAttribute("com.zallador.events.generator.seqfile.useInfinite", true));

            radioDuration.setSelection(configuration.getAttribute("com.zallador.events.generator.seqfile.useDuration", false));
            radioNumberEvents.setSelection(configuration.getAttribute("com.zallador.events.generator.seqfile.useNumberEvents", false));
            radioNumberIterations.setSelection(configuration.getAttribute("com.zallador.events.generator.seqfile.useIterations", false));

            durationValue = configuration.getAttribute("com.zallador.events.generator.seqfile.duration", "");
            numberEventsValue = configuration.getAttribute("com.zallador.events.generator.seqfile.numberEvents", "");
            numberIterationsValue = configuration.getAttribute("com.zallador.events.generator.seqfile.iterations", "");
            //Fill-in values to widgets
            projectComboViewer.getCombo().setText(projectName);
            // A read-only combo only takes text that matches one of its items, which is why stored
            // names missing from the lists were added above.
            seqfileComboViewer.getCombo().setText(seqfileName);
            // Text.setText fires modify events, so the listeners copy the same values again and
            // refresh the dialog.
            durationText.setText(durationValue);
            numberEventsText.setText(numberEventsValue);
            numberIterationsText.setText(numberIterationsValue);
            // Needed here because the setSelection calls above triggered no listener.
            toggleDurationButtons();
        } catch (CoreException e) {
            // On a read failure the error is logged and shown, and any fields already assigned
            // keep their new values.
            log.error(Messages.getMessage("DEVDEGE0000"), e);
            MessageDialogUtil.openErrorWithDetails(radioInfinite.getShell(), null, e);
        }
    }

    @Override
    public void performApply(ILaunchConfigurationWorkingCopy configuration) {
        if (configuration != null) {
            // Primary parameters
            configuration.setAttribute("com.zallador.events.generator.configuration.projectName", projectName);
            configuration.setAttribute("com.zallador.events.generator.seqfile.inputFile", seqfileName);

            // Generator options
            configuration.setAttribute("com.zallador.events.generator.seqfile.useInfinite", radioInfinite.getSelection());            
            configuration.setAttribute("com.zallador.events.generator.seqfile.useDuration", radioDuration.getSelection());
            configuration.setAttribute("com.zallador.events.generator.seqfile.useNumberEvents", radioNumberEvents.getSelection());
            configuration.setAttribute("com.zallador.events.generator.seqfile.useIterations", radioNumberIterations.getSelection());

            // Writes the widget text, which the modify listeners have already copied into the
            // value fields.
            configuration.setAttribute("com.zallador.events.generator.seqfile.duration", durationText.getText());
            configuration.setAttribute("com.zallador.events.generator.seqfile.numberEvents", numberEventsText.getText());
            configuration.setAttribute("com.zallador.events.generator.seqfile.iterations", numberIterationsText.getText());
        }
    }

    @Override
    public String getName() {
        return Messages.getMessage("DEVDEGM1079");
    }

    @Override
    public boolean isValid(ILaunchConfiguration launchConfig) {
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
        if (errorMessage == null) {
            errorMessage = validateNrOfIterations();            
        }
        setErrorMessage(errorMessage);
        return errorMessage == null;
    }
    
    /**
     * Empty or null gives the missing-project message; a name not found among projects gives a
     * message that includes the name.
     */
    private String validateProject() {
        if (projectName == null || projectName.isEmpty()) {
            return Messages.getMessage("DEVDEGM1054");
        }
        for (IProject p : projects) {
            if (p.getName().equals(projectName)) {
                return null;
            }
        }
        return Messages.getMessage("DEVDEGM1152", new String[] { projectName });
    }

    private String validateSeqfile() {
        // The validator gets an empty list of existing names, so it only checks the name's form;
        // membership in the project is checked by the loop below.
        ResourceNameValidator validator = new ResourceNameValidator(
            Messages.getMessage("DEVDEGM1154"), Collections.emptyList());
        String validationMessage = validator.isValid(seqfileName);
        if (validationMessage != null) {
            return validationMessage;
        }
        for(IResource seq: seqFiles) {
            if (seq.getName().equals(seqfileName)) {
                return null;
            }
        }
        // The message names both the file and the project it was expected in.
        return Messages.getMessage("DEVDEGM1188", new String[] { seqfileName, projectName });
    }

    private String validateDuration() {
        // The duration text is only parsed while its radio is selected; otherwise it passes,
        // whatever it holds.
        return radioDuration.getSelection() ? checkNumber(durationValue, DURATION_BUTTON_NAME) : null;
    }

    private String validateNrOfEvents() {
        return radioNumberEvents.getSelection() ? checkNumber(numberEventsValue, NREVENTS_BUTTON_NAME) : null;
    }

    private String validateNrOfIterations() {
        return radioNumberIterations.getSelection() ? checkNumber(numberIterationsValue, NRITERATIONS_BUTTON_NAME) : null;
    }

    /**
     * Trims and parses the text as an int, which must be positive. Example: " 30 " passes; "0" or
     * "-5" gives the not-positive message; "1.5", "" or "3000000000" (above int range) throws
     * NumberFormatException and gives the not-a-number message.
     */
    private String checkNumber(String numberString, String fieldName) {
        try {
            // The local is named duration but holds the events or iterations value when those
            // fields are checked.
            int duration = Integer.parseInt(numberString.trim());
            if (duration > 0) {
                return null;
            } else {
                return Messages.getMessage("DEVDEGM1156", new String[] { fieldName });
            }
        } catch (NumberFormatException e) {
            return Messages.getMessage("DEVDEGM1040", new String[] { fieldName });
        }
    }
}
