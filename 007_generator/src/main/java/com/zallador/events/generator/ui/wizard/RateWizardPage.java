/*
 * Provides the wizard's only page: a project chooser at the top and the rate definition fields
 * from RateDefinitionSubPage below it. The page gives the sub page callbacks that route errors
 * into setErrorMessage, re-run dialogChanged, and list the existing rate names in the chosen
 * project. dialogChanged decides whether the page is complete: a project must be named and the sub
 * page must validate, otherwise Finish stays disabled.
 */
package com.zallador.events.generator.ui.wizard;

import com.zallador.events.generator.messages.Messages;
import com.zallador.events.generator.ui.util.ResourceUtil;
import com.zallador.events.generator.ui.util.WidgetUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * Wizard page for choosing the target project and entering the rate definition.
 */

public class RateWizardPage extends WizardPage {
    private ComboViewer projectComboViewer;
    private IStructuredSelection selection;
    private RateDefinitionSubPage rateDefinitionSubPage;
    private RateWizard rateWizard;
    private String projectName;

    /**
     * In editor mode no combo is created and projectComboViewer stays null. The name then comes
     * from the default project found in createControl, and may be null.
     */
    public String getProjectName() {
        if (rateWizard.isEditorCall()) {
            return projectName;
        }
        return projectComboViewer.getCombo().getText();
    }

    public RateDefinitionData getPageData() {
        return rateDefinitionSubPage.getRateData();
    }

    /**
     * Constructor for RateWizardPage.
     */
    public RateWizardPage(IStructuredSelection selection, RateWizard rateWizard) {
        super("");
        super.setTitle(Messages.getMessage("DEVDEGM1051"));
        super.setDescription(Messages.getMessage("DEVDEGM1052"));

        this.rateWizard = rateWizard;
        this.selection = selection;

        // The callbacks refer back to this page, so the sub page's name check always uses the
        // project that getProjectName currently returns.
        rateDefinitionSubPage = new RateDefinitionSubPage(new RateDefinitionSubPage.Callbacks() {

            @Override
            public void updateStatus(String message) {
                RateWizardPage.this.updateStatus(message);
            }

            @Override
            public void dialogChanged() {
                RateWizardPage.this.dialogChanged();
            }

            @Override
            public List<String> getOtherRateNames() {
                List<String> result = new ArrayList<>();
                // Collects the names of existing .rad files in the project's Event Rate
                // Definitions folder, without extension. For example, Sales.rad becomes Sales, and
                // lastIndexOf keeps inner dots, so q1.sales.rad becomes q1.sales.
                IProject project = ResourceUtil.getProjectForName(getProjectName());
                List<IFile> radFiles = ResourceUtil.getFiles(project, "Event Rate Definitions", "rad");
                for (IFile file : radFiles) {
                    String filename = file.getName();
                    int dot = filename.lastIndexOf('.');
                    filename = filename.substring(0, dot);
                    result.add(filename);
                }
                return result;
            }
        });
    }

    @Override
    public void createControl(Composite parent) {

        // Two columns: the project label and control form the first row, and the sub page adds its
        // rows below.
        Composite container = new Composite(parent, SWT.NULL);
        GridLayout layout = new GridLayout();
        container.setLayout(layout);
        layout.numColumns = 2;

        WidgetUtil.createLabel(container, Messages.getMessage("DEVDEGM1053"),
                "com.zallador.events.generator.ratewizard.label.project");
        // The default project comes from the wizard's selection; in editor mode this is the
        // project given to RateWizard.setProject.
        IProject project = ResourceUtil.getDefaultProject(selection);
        if (project != null) {
            projectName = project.getName();
        }
        if (rateWizard.isEditorCall()) {
            WidgetUtil.createLabel(container, projectName,
                    "com.zallador.events.generator.ratewizard.combo.project");
        } else {
            projectComboViewer = WidgetUtil.createComboViewer(container, SWT.DROP_DOWN | SWT.READ_ONLY,
                    "com.zallador.events.generator.ratewizard.combo.project");
            projectComboViewer.getCombo().setLayoutData(WidgetUtil.multiCell(GridData.FILL_HORIZONTAL, 1));
            projectComboViewer.setLabelProvider(new LabelProvider() {
                @Override
                public String getText(Object element) {
                    return ((IProject) element).getName();
                }
            });
            projectComboViewer.setContentProvider(new ArrayContentProvider());
            // The projects offered are those ResourceUtil returns for the generator nature id.
            List<IProject> projects = ResourceUtil
                    .getAllAccessibleProjectsInWorkspace("com.zallador.events.generator.nature");
            projectComboViewer.setInput(projects.toArray());
            // Combo.setText rejects null when no default project was found
            if (projectName != null) {
                projectComboViewer.getCombo().setText(projectName);
            }
            // Changing the project re-runs the whole page check, because both the project rule and
            // the rate-name uniqueness depend on it.
            projectComboViewer.addSelectionChangedListener(new ISelectionChangedListener() {
                @Override
                public void selectionChanged(SelectionChangedEvent event) {
                    dialogChanged();
                }
            });
        }

        rateDefinitionSubPage.createControl(container);

        // Sets the initial status as soon as the widgets exist; with no project, this shows the
        // missing-project message and leaves the page incomplete.
        dialogChanged();
        setControl(container);
    }

    /**
     * Stops at the first problem. A missing project name is reported here, while a failing sub
     * page has already reported its own message through the callbacks, so this method just
     * returns. Only when both checks pass is the error cleared and the page marked complete.
     */
    private void dialogChanged() {

        String projectString = getProjectName();
        if (projectString == null || projectString.isEmpty()) {
            updateStatus(Messages.getMessage("DEVDEGM1054"));
            return;
        }

        if (!rateDefinitionSubPage.validate()) {
            return;
        }

        updateStatus(null);
    }

    private void updateStatus(String message) {
        // A null message clears the error and enables Finish; any text is shown and marks the page
        // incomplete.
        setErrorMessage(message);
        setPageComplete(message == null);
    }
}
