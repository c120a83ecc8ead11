/*
 * Builds the single page of the export wizard: a project combo preselected from the workbench
 * selection, and a destination file field with a browse button. Every change to either control
 * runs dialogChanged. It validates the project name first and the destination path second, shows
 * the first problem as the page error, and marks the page complete only when both pass. The wizard
 * reads the chosen values back through getProjectName and getGeneratorConfigurationFile.
 */
package com.zallador.events.generator.ui.wizard;

import com.zallador.events.generator.messages.Messages;
import com.zallador.events.generator.ui.util.ResourceUtil;
import com.zallador.events.generator.ui.util.WidgetUtil;

import java.io.File;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.WizardDataTransferPage;

public class ExportWizardPage extends WizardDataTransferPage
    {

    private ComboViewer projectComboViewer;

    private IStructuredSelection selection;

    /**
     * Name of the project in the initial selection. It only seeds the combo text and is not
     * updated afterwards.
     */
    private String projectName;

    private Text fileNameField;

    public ExportWizardPage(IStructuredSelection selection)
    {
        super("");
        super.setTitle(Messages.getMessage("DEVDEGM1012"));
        super.setDescription(Messages.getMessage("DEVDEGM1170"));
        this.selection = selection;
    }

    @Override
    public void createControl(Composite parent)
    {
        // The destination group must be built before focus is given, because
        // giveFocusToDestination dereferences fileNameField.
        createDestinationGroup(parent);
        giveFocusToDestination();
    }

    public String getProjectName()
    {
        // Reads the combo's text rather than its selection, so a typed name that matches no listed
        // project is also returned.
        return this.projectComboViewer.getCombo().getText();
    }

    /**
     * Ensures that the values are valid and only enable the performFinish button of the widgets in this dialog if they
     * are.
     */
    private void dialogChanged()
    {
        // The project is checked before the path, so when both are empty only the project message
        // is shown.
        final String projectString = this.getProjectName();
        if ((projectString == null) || (projectString.isEmpty()))
        {
            updateStatus(Messages.getMessage("DEVDEGM1054"));
            return;
        }
        String eventConfigurationPath = getGeneratorConfigurationFile();
        
        // A true result from validateConfigurationPath means an error message is already set, so
        // the status must not be cleared.
        if (validateConfigurationPath(eventConfigurationPath))
            return;

        updateStatus(null);
    }

    private boolean validateConfigurationPath(String eventConfigurationPath)
    {
        if ((eventConfigurationPath == null) || (eventConfigurationPath.isEmpty()))
        {
            updateStatus(Messages.getMessage("DEVDEGM1193"));
            return true;
        }

        // Only an existing directory is rejected. A path to a file that does not yet exist passes,
        // and so does an existing file, which performFinish asks about before overwriting.
        File file = new File(eventConfigurationPath);
        if (file.isDirectory())
        {
            updateStatus(Messages.getMessage("DEVDEGM1176", eventConfigurationPath));
            return true;
        }
        return false;
    }

    /**
     * @return generatorConfigurationDestPath
     */
    public String getGeneratorConfigurationFile()
    {
        // The text is trimmed, so "  /tmp/out.json " is validated and exported as "/tmp/out.json".
        return this.fileNameField.getText().trim();
    }

    /**
     * Updates the status line and the update button according to the given message.
     * 
     * @param message {@link String}
     */
    private void updateStatus(String message)
    {
        setErrorMessage(message);
        // A null message clears the error and enables Finish; any non-null message disables it.
        setPageComplete(message == null);
    }

    /**
     * Events passed to this page are ignored. Validation runs only through the listeners attached
     * in createDestinationGroup.
     */
    @Override
    public void handleEvent(Event arg0)
    {
    // do nothing
    }

    protected void createDestinationGroup(Composite parent)
    {
        Font font = parent.getFont();

        Composite container = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        // Three columns hold label, combo and an empty cell on the first row, then label, text
        // field and browse button on the second, so the order in which widgets are created decides
        // where they go.
        layout.numColumns = 3;

        WidgetUtil.createLabel(container, Messages.getMessage("DEVDEGM1053"),
            "com.zallador.events.generator.exportwizard.label.project");

        // Resolved before the combo exists, so the default can be written into it once the input
        // is set.
        IProject project = ResourceUtil.getDefaultProject(this.selection);
        if (project != null)
        {
            this.projectName = project.getName();
        }

        this.projectComboViewer = WidgetUtil.createComboViewer(container, 12,
            "com.zallador.events.generator.exportwizard.combo.project");
        this.projectComboViewer.getCombo().setLayoutData(WidgetUtil.multiCell(GridData.FILL_HORIZONTAL, 1));
        this.projectComboViewer.setLabelProvider(new LabelProvider()
        {

            @Override
            public String getText(Object element)
            {
                // The cast holds because the input below is an array of IProject.
                return ((IProject) element).getName();
            }
        });
        this.projectComboViewer.setContentProvider(new ArrayContentProvider());
        // Only accessible projects carrying the generator nature are offered.
        List<IProject> projects =
            ResourceUtil.getAllAccessibleProjectsInWorkspace("com.zallador.events.generator.nature");
        this.projectComboViewer.setInput(projects.toArray());
        if (this.projectName != null)
        {
            // Set before the selection listener is added, so this initial value does not trigger
            // validation. The dialogChanged call at the end of this method covers it.
            this.projectComboViewer.getCombo().setText(this.projectName);
        }

        this.projectComboViewer.addSelectionChangedListener(new ISelectionChangedListener()
        {
            @Override
            public void selectionChanged(SelectionChangedEvent event)
            {
                ExportWizardPage.this.dialogChanged();
            }
        });

        WidgetUtil.createEmptyCell(container);

        container.setLayout(layout);
        container.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL));
        container.setFont(font);

        WidgetUtil.createLabel(container, Messages.getMessage("DEVDEGM1171"),
            "com.zallador.events.generator.exportwizard.label.destination");

        this.fileNameField = WidgetUtil.createText(container, SWT.SINGLE | SWT.BORDER,
            "com.zallador.events.generator.launch.generator.text.tofile");
        this.fileNameField.addModifyListener(new ModifyListener()
        {

            @Override
            public void modifyText(ModifyEvent e)
            {
                // Runs on every keystroke, so the error message follows the text as it is typed.
                dialogChanged();
            }

        });
        GridData data = new GridData(GridData.FILL_HORIZONTAL);
        this.fileNameField.setLayoutData(data);
        this.fileNameField.setFont(font);

        Button destinationBrowseButton =
            WidgetUtil.createButton(container, Messages.getMessage("DEVDEGM1094"), "",
                "com.zallador.events.generator.exportwizard.button.browse");

        destinationBrowseButton.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                // Opens a dialog with JSON and all-files filters. A cancelled dialog returns null
                // and leaves the field unchanged.
                FileDialog fd = new FileDialog(container.getShell(), SWT.OPEN);
                fd.setText(Messages.getMessage("DEVDEGM1177"));
                String[] filterExt = {"*.json", "*.*"};
                fd.setFilterExtensions(filterExt);
                String selected = fd.open();

                if (selected != null)
                {
                    ExportWizardPage.this.fileNameField.setText(selected);
                    // setText already fires the modify listener, so this runs validation a second
                    // time with the same result.
                    dialogChanged();
                }
            }
        });
        destinationBrowseButton.setFont(font);
        setButtonLayoutData(destinationBrowseButton);
        // Validates the initial state once all controls exist, so the page opens with an error and
        // Finish disabled until both values are valid.
        dialogChanged();
        setControl(container);
    }

    /**
     * Gives the focus to the destination file field.
     */
    protected void giveFocusToDestination()
    {
        this.fileNameField.setFocus();
    }

    /**
     * Returns whether this page allows the user to enter a new container name in the container name field.
     * 
     * @return boolean
     */
    protected boolean allowNewContainerName()
    {
        // Always true.
        return true;
    }
}
