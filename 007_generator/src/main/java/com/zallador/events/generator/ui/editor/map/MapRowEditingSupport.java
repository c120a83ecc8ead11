package com.zallador.events.generator.ui.editor.map;

import com.zallador.events.generator.messages.Messages;
import com.zallador.events.generator.ui.editor.RuleDefinitionEditor;
import com.zallador.events.generator.ui.editor.rule.MapPage;
import com.zallador.events.generator.ui.util.ResourceUtil;
import com.zallador.events.generator.ui.wizard.RuleDialog;
import com.zallador.events.type.TypeDescriptor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;

/**
 * This class extends {@link EditingSupport} to provide inline editing capabilities to the viewer.
 * 
 */
public class MapRowEditingSupport extends EditingSupport {
    private static final String CREATE_NEW_RULE = Messages.getMessage("DEVDEGM1122"); //$NON-NLS-1$
    private static final String NO_ENTRY = ""; //$NON-NLS-1$

    private TableViewer tableViewer;
    /**
     * One combo editor is shared by every row of this column. getCellEditor resets its items for
     * each row edited.
     */
    private ComboBoxCellEditor editor;
    private IProject project;

    /**
     * This value corresponds to the TableViewer column index or, in other words, which column group of the table item
     * class is associated with the current editing support.
     */
    private int mapIndex;
    /** The currently selected row. */
    private MapRow fr;

    private MapPage mapPage;
    private RuleDefinitionEditor ruleEditor;
    /**
     * True while the create-rule dialog is open, so the combo listeners do not pull focus back to
     * the table.
     */
    protected boolean isCreateNewRuleActive = false;

    public MapRowEditingSupport(TableViewer tableViewer, IProject project, RuleDefinitionEditor ruleEditor, MapPage mapPage, final int mapIndex) {
        super(tableViewer);
        this.tableViewer = tableViewer;
        this.mapPage = mapPage;
        this.project = project;
        this.mapIndex = mapIndex;
        this.ruleEditor = ruleEditor;

        // Create a new cell editor with a list of strings to populate the selections.
        editor = new ComboBoxCellEditor(tableViewer.getTable(), new String[0], SWT.READ_ONLY);
        // Read-only combo whose list drops down on both mouse and programmatic activation.
        editor.setActivationStyle(ComboBoxCellEditor.DROP_DOWN_ON_MOUSE_ACTIVATION | ComboBoxCellEditor.DROP_DOWN_ON_PROGRAMMATIC_ACTIVATION);
        // The combo box control's selection listener.
        CCombo combo = (CCombo) editor.getControl();

        combo.addSelectionListener(new SelectionListener() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                // Moving focus to the table ends editing and commits the pick. This is skipped for
                // key-driven selection, so arrow keys browse without committing, and while the
                // dialog is open.
                if (!mapPage.isSelectionActivatedByKeyPressed() && !isCreateNewRuleActive) {
                    tableViewer.getControl().forceFocus();
                }
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent event) {
                if (!mapPage.isSelectionActivatedByKeyPressed() && !isCreateNewRuleActive) {
                    tableViewer.getControl().forceFocus();
                }
            }
        });

        // The combo box control's focus listener.
        combo.addFocusListener(new FocusListener() {

            @Override
            public void focusGained(FocusEvent event) {
                // The tracking for the current focus location.
                mapPage.setFocusOnMainMapContainer(false);
            }

            @Override
            public void focusLost(FocusEvent event) {
                // Tracking for the current focus location.
                mapPage.setFocusOnMainMapContainer(true);

                // Resyncs the combo to the rule name stored in the row. fr is the row last passed
                // to getCellEditor.
                String ruleName = fr.getMapEventTypes()[mapIndex].getRuleName();
                String[] items = editor.getItems();
                int index;

                // Find the matching rule name in the list; index equals items.length if it does not exist.
                for (index = 0; index < items.length; index++) {
                    if (items[index].equals(ruleName)) {
                        break;
                    }
                }

                if (index < items.length) {
                    // The given name exists in the list of items, so select it.
                    editor.setValue(index);
                } else {
                    // The given name does not exist in the list, select the last entry.
                    ArrayList<String> list = new ArrayList<>(Arrays.asList(items));

                    // VALUEINDEX corresponds to the value column in the table which is allowed to be no entry instead
                    // of a rule name
                    if (mapIndex == MapRow.VALUEINDEX) {
                        // Only the value column gets an empty entry here. The key column keeps its
                        // items and selects the last one.
                        list.add(NO_ENTRY);
                    }

                    editor.setItems(list.toArray(new String[list.size()]));
                    editor.setValue(list.size() - 1);
                }
            }
        });
    }

    public boolean isCreateNewRuleActive() {
        return isCreateNewRuleActive;
    }

    protected void setIsCreateNewRuleActive(boolean state) {
        isCreateNewRuleActive = state;
    }

    @Override
    protected CellEditor getCellEditor(Object element) {
        // Remembered for the focus listener, which has no element of its own.
        fr = (MapRow) element;

        List<String> selection = fr.getRulesOfSameType(project, mapIndex);
        // Item order is matching rules, then the empty entry, then create-new last. getValue
        // relies on the empty entry being present.
        selection.add(NO_ENTRY);
        selection.add(CREATE_NEW_RULE);
        editor.setItems(selection.toArray(new String[selection.size()]));

        return editor;
    }

    @Override
    protected boolean canEdit(Object element) {
        return true;
    }

    @Override
    protected Object getValue(Object element) {
        final String[] selection = editor.getItems();

        final MapRow fr = (MapRow) element;
        final MapRow.MapEventType mapEventType = fr.getMapEventTypes()[mapIndex];

        // Falls back to the empty entry, or to index 0 if the list has none.
        int noEntryIndex = 0;
        for (int i = 0; i < selection.length; i++) {
            // The create-new entry is never reported as the current value.
            if (!selection[i].equals(CREATE_NEW_RULE)) {
                if (selection[i].equals(mapEventType.getRuleName())) {
                    // If the field has the same rule name as the current selection index, return it.
                    return i;
                } else if (selection[i].equals(NO_ENTRY)) {
                    // Mark the no entry index as it will be returned in the case that
                    // the rule name is not found in the selection list.
                    noEntryIndex = i;
                }
            }
        }
        // The rule name was not found, select the no entry selection.
        return noEntryIndex;
    }

    @Override
    protected void setValue(Object element, Object value) {
        // Cleared first so state left over from an earlier edit cannot block the focus handling.
        setIsCreateNewRuleActive(false);

        // Only work with a fresh selection.
        if (!mapPage.isFocusOnMainMapContainer()) {
            // The currently selected rule name.
            String newRule = NO_ENTRY;

            // The current selection.
            final int index = (int) value;
            // The entire set of rule names.
            String[] selection = editor.getItems();

            final MapRow fr = (MapRow) element;
            final MapRow.MapEventType mapEventType = fr.getMapEventTypes()[mapIndex];

            if (selection[index].equals(CREATE_NEW_RULE)) {
                // Instantiate a new rule dialog for the type of the current field.
                TypeDescriptor typeDescriptor = mapEventType.getTypeDescriptor();
                RuleDialog ruleDialog = new RuleDialog();
                // Set before the modal dialog opens so the selection listener leaves focus alone
                // while it is shown.
                setIsCreateNewRuleActive(true);
                // create new rule
                newRule = ruleDialog.createNewRule(typeDescriptor, tableViewer.getControl().getShell(), project);

                // A null or empty name means no rule was created. The row is redrawn with its old
                // value, its marker is restored, and the editor is not marked dirty.
                if (newRule == null || newRule.isEmpty()) {
                    // The rule was not created, reset the tracking and update the existing selection.
                    mapPage.setSelectionActivationFlag(false);
                    setIsCreateNewRuleActive(false);
                    tableViewer.update(fr, null);
                    mapPage.getSelectionMarker().setSelectionMarker(fr.getTableItem(), true);
                    return;
                } else {
                    // Fill the current field with the new rule.
                    mapEventType.setRuleName(newRule);
                }
            } else {
                // Picking the empty entry clears the rule reference.
                mapEventType.setRuleName(selection[index]);
            }
            // Reset the selection activation tracking.
            mapPage.setSelectionActivationFlag(false);
            // Validate the page content in order to recreate a new internal event representation of the content.
            mapPage.validateAndCreateMapRuleSettings();
            ruleEditor.setDirty(true);
            // Update the row.
            tableViewer.update(fr, null);
            // Move the marker to the current field with the updated rule information.
            mapPage.getSelectionMarker().setSelectionMarker(fr.getTableItem(), true);

            // Open the newly created rule in an editor.
            if (isCreateNewRuleActive()) {
                ResourceUtil.openEditorForRule(project, tableViewer.getTable().getShell(), newRule);
            }
        }
        mapPage.setFocusOnMainMapContainer(false);
    }

}
