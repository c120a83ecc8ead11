/*
 * Edits the event rate column of the generator table through a read-only combo. Each activation
 * refills the combo with the rate names found in the project, and the stored rate name is mapped
 * to its index for display. The chosen index is then written back as a name. Choosing the create
 * entry runs the rate wizard; if a name comes back, it is stored and an editor is opened on the
 * new rate. After every apply the row is refreshed and the editor's configurations are validated.
 */
package com.zallador.events.generator.ui.editor.event.generator;

import com.zallador.events.generator.ui.editor.event.generator.Model.EventTypeNamesDefinition;
import com.zallador.events.generator.ui.util.MessageDialogUtil;
import com.zallador.events.generator.ui.util.ResourceUtil;
import com.zallador.events.generator.ui.wizard.RateDefinitionData;
import com.zallador.events.generator.ui.wizard.RateWizard;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.wizards.IWizardDescriptor;

public class EventRateNameEditingSupport extends EventGeneratorEditorEditingSupport {

    private final TableViewer viewer;
    /**
     * One combo editor is reused for every row. Its items are replaced in getCellEditor before
     * each edit, so getValue and setValue read the items of the row being edited.
     */
    private ComboBoxCellEditor editor;
    private IProject project;
    private BaseEventGeneratorEditor eventGeneratorEditor;

    public EventRateNameEditingSupport(TableViewer viewer, IProject project, BaseEventGeneratorEditor eventGeneratorEditor)  {

        super(viewer);
        this.viewer = viewer;
        this.project = project;
        this.eventGeneratorEditor = eventGeneratorEditor;
        this.editor = new ComboBoxCellEditor(viewer.getTable(), new String[0], SWT.READ_ONLY);
        this.editor.setActivationStyle(5);

        // Hooks the shared focus listener once, for the single combo reused by all rows.
        enableSelectionListDirectlyOpen(this, this.editor, this.viewer, eventGeneratorEditor);

    }

    @Override
    protected CellEditor getCellEditor(Object element) {

        // Names come from getRateNames, which always ends with the clear and create entries, so
        // the item list is never empty.
        String[] selection = ((Model.EventTypeNamesDefinition) element).getRateNames(this.project);
        this.editor.setItems(selection);
        return this.editor;
    }


    @Override
    protected boolean canEdit(Object element) {

        return true;

    }

    @Override
    protected Object getValue(Object element) {

        String rateName = ((EventTypeNamesDefinition) element).getEventRateName();
        String[] selection = this.editor.getItems();
        // A rate name not among the items yields selection.length, an index past the end.
        return getSelectionIndex(rateName, selection);

    }

    @Override
    protected void setValue(Object element, Object userInputValue) {

        // Clears any flag left over from an earlier apply before this one starts.
        setNewRuleCreated(false);
        String newRate = null;

        // A null input skips the model change, yet the flag reset, refresh and validation below
        // still run.
        if (userInputValue != null) {
            int value = (Integer) userInputValue;
            String[] selection = this.editor.getItems();

            //fall back to the first entry for an index out of range
            if (value < 0 || value > selection.length -1) {
                value = 0;
            }

            EventTypeNamesDefinition definition = (EventTypeNamesDefinition) element;
            // With five items, an index of 7 or -1 has been reset to 0 above, so this reads the
            // first listed rate name.
            String selectedRatename = selection[value];

            if (selectedRatename.equals(EventTypeNamesDefinition.CREATE_NEW_RATE)) {

                // If the wizard is canceled or cannot be created, the row keeps its old rate name,
                // but the editor is still marked dirty below.
                newRate = createNewRate(definition);
                if (newRate != null) { //a new rate was created
                    setNewRuleCreated(true);
                    definition.setEventRateName(newRate);
                }

            } else {
                definition.setEventRateName(selectedRatename);
            }

            this.eventGeneratorEditor.setDirty(true);
        }

        this.eventGeneratorEditor.setSelectionActivationFlag(false);
        this.viewer.update(element, null);
        this.viewer.refresh(true);
        if (isNewRuleCreated()) { //do not open an editor, if the wizard was canceled
            // The editor for the new rate opens only after the row has been updated and the table
            // refreshed.
            ResourceUtil.openEditorForRate(this.project, this.viewer.getTable().getShell(), newRate);
        }
        // Reset so the focus listener acts normally on the next selection.
        setNewRuleCreated(false);
        eventGeneratorEditor.validateEventTypeConfigurations();

    }

    /**
     * Looks up the rate wizard in the workbench new-wizard registry. It returns null when the
     * wizard is not registered, is not a RateWizard, or its dialog is canceled, and also when
     * creating it throws a CoreException, which is shown in an error dialog. Otherwise it returns
     * the name entered on the rate page.
     */
    private String createNewRate(EventTypeNamesDefinition element) {


        final String id = "com.zallador.events.generator.newwizard.rate";
        IWizardDescriptor descriptor =
                PlatformUI.getWorkbench().getNewWizardRegistry().findWizard(id);
        try {
            if (descriptor==null) {
                return null;
            }
            IWizard wizard = descriptor.createWizard();
            if (!(wizard instanceof RateWizard)) {
                return null;
            }
            RateWizard ratewizard = (RateWizard)wizard;
            // Configures the wizard for use from this editor and for the current project before
            // the dialog opens.
            ratewizard.setEditorCall(true);
            ratewizard.setProject(this.project);
            WizardDialog wd = new WizardDialog(viewer.getControl().getShell(),
                    ratewizard);
            wd.setTitle(wizard.getWindowTitle());
            // Blocks until the modal dialog closes; only CANCEL is treated as no result.
            int returnCode = wd.open();
            if (returnCode == WizardDialog.CANCEL) {
                return null;
            }
            RateDefinitionData pageData = ratewizard.getRatePage().getPageData();
            return pageData.rateName;
        } catch (CoreException e) {
            MessageDialogUtil.openErrorWithDetails(this.viewer.getControl().getShell(), e.getMessage(), e);
        }
        return null;

    }
}
