/*
 * Edits the event rule column of the generator table with a read-only combo that lists only rules
 * for the row's event type. The stored rule name is mapped to a combo index for display, and the
 * chosen index is written back as a name. Choosing the create entry opens a rule dialog for the
 * row's type descriptor; on success it stores the new name and opens an editor on it. Completed
 * applies refresh the row and validate the editor's configurations.
 */
package com.zallador.events.generator.ui.editor.event.generator;

import com.zallador.events.generator.ui.editor.event.generator.Model.EventTypeNamesDefinition;
import com.zallador.events.generator.ui.helper.EventTypesHelper;
import com.zallador.events.generator.ui.util.ResourceUtil;
import com.zallador.events.generator.ui.wizard.RuleDialog;
import com.zallador.events.type.TypeDescriptor;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;

public class EventRuleNameEditingSupport extends EventGeneratorEditorEditingSupport {

    private final TableViewer viewer;
    private ComboBoxCellEditor editor;
    private IProject project;
    private BaseEventGeneratorEditor eventGeneratorEditor;

    public EventRuleNameEditingSupport(TableViewer viewer, IProject project, BaseEventGeneratorEditor eventGeneratorEditor)  {

        super(viewer);
        this.viewer = viewer;
        this.project = project;
        this.eventGeneratorEditor = eventGeneratorEditor;
        this.editor = new ComboBoxCellEditor(viewer.getTable(), new String[0], SWT.READ_ONLY);
        this.editor.setActivationStyle(5);

        enableSelectionListDirectlyOpen(this, this.editor, this.viewer, eventGeneratorEditor);

    }

    @Override
    protected CellEditor getCellEditor(Object element) {

        EventTypeNamesDefinition definition = (EventTypeNamesDefinition) element;
        // Only rules whose event type matches this row's type name are offered, followed by the
        // current name and the clear and create entries.
        List<String> selection = definition.getRuleNamesOfSameType(this.project);
        String[] selectionArray = selection.toArray(new String[selection.size()]);
        this.editor.setItems(selectionArray);
        return this.editor;
    }


    @Override
    protected boolean canEdit(Object element) {

        return true;

    }

    @Override
    protected Object getValue(Object element) {

        String ruleName = ((EventTypeNamesDefinition) element).getEventRuleName();
        String[] selection = this.editor.getItems();
        // Returns selection.length when the stored rule name is not among the items.
        return getSelectionIndex(ruleName, selection);

    }

    @Override
    protected void setValue(Object element, Object userInputValue) {

        setNewRuleCreated(false);
        String newRule = null;

        // A null input still reaches the flag reset, refresh and validation below.
        if (userInputValue != null) {
            int value = (Integer) userInputValue;
            String[] selection = this.editor.getItems();

            //fall back to the first entry for an index out of range
            if (value < 0 || value > selection.length -1) {
                value = 0;
            }

            EventTypeNamesDefinition definition = (EventTypeNamesDefinition) element;
            String selectedEventtypeName = selection[value];

            if (selectedEventtypeName.equals(EventTypeNamesDefinition.CREATE_NEW_RULE)) {

                // The dialog receives the descriptor of this row's event type, looked up by its
                // type name.
                TypeDescriptor typeDescriptor = EventTypesHelper.getEventTypeDescriptor(definition.getEventTypeName());

                RuleDialog ruleDialog = new RuleDialog();
                newRule = ruleDialog.createNewRule(typeDescriptor, this.viewer.getControl().getShell(), this.project);
                // Unlike the rate column, a canceled or empty result returns here. The row is
                // therefore not marked dirty, refreshed or revalidated; only the selection
                // activation flag and the new-rule flag are reset.
                if (newRule == null || newRule.isEmpty()) { //the dialog was canceled
                    this.eventGeneratorEditor.setSelectionActivationFlag(false);
                    setNewRuleCreated(false);
                    return;
                }
                // Set before storing the name; the combo listener sees it as set until the reset
                // at the end of this method.
                setNewRuleCreated(true);
                definition.setEventRuleName(newRule);
            } else {
                definition.setEventRuleName(selectedEventtypeName);
            }

            this.eventGeneratorEditor.setDirty(true);
        }

        this.eventGeneratorEditor.setSelectionActivationFlag(false);
        this.viewer.update(element, null);
        this.viewer.refresh(true);
        if (isNewRuleCreated()) { //do not open an editor, if the dialog was canceled
            ResourceUtil.openEditorForRule(this.project, this.viewer.getTable().getShell(), newRule);
        }
        // Reset after the editor for the new rule has been opened.
        setNewRuleCreated(false);
        eventGeneratorEditor.validateEventTypeConfigurations();

    }

}
