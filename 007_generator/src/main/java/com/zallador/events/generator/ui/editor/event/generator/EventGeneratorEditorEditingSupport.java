/*
 * Shared base for the combo-box columns of the event generator table. Subclasses get three things:
 * a flag that marks a name just created from the combo, an index lookup that turns a stored name
 * into a combo index, and a hook that attaches a selection listener to a cell editor's combo. The
 * listener reads that flag together with the editor's key-press state. When neither is set, it
 * moves keyboard focus back to the table after a pick. Subclasses set the flag while applying a
 * value and reset it afterwards.
 */
package com.zallador.events.generator.ui.editor.event.generator;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;

public abstract class EventGeneratorEditorEditingSupport  extends EditingSupport {

    /**
     * Package-visible and held per instance; the rate and rule subclasses set it to true only
     * between creating a new entry and the end of their setValue.
     */
    boolean isNewRuleCreated = false; //flag if a new rule was created

    public EventGeneratorEditorEditingSupport(ColumnViewer viewer) {
        super(viewer);
    }

    protected void setNewRuleCreated(boolean isNewRuleCreated) {
        this.isNewRuleCreated = isNewRuleCreated;
    }
    public boolean isNewRuleCreated() {
        return this.isNewRuleCreated;
    }

    /**
     * Linear scan that returns the first matching index. When content is absent it returns
     * selection.length, one past the end: "b" in [a, b, c] gives 1, "x" gives 3.
     */
    protected int getSelectionIndex(String content, String[] selection) {
        int i = 0;
        for(String entry: selection) {
            if(content.equals(entry)) {
                return i;
            }
            i++;
        }
        return i;
    }

    /**
     * Forces the focus back to the editor table after a selection in the
     * combo list, unless the selection was made by key or a new rule was created.
     */
    protected final void enableSelectionListDirectlyOpen(EventGeneratorEditorEditingSupport editingSupport, CellEditor editor, TableViewer viewer,
            BaseEventGeneratorEditor eventGeneratorEditor) {
        // The control of a JFace ComboBoxCellEditor is a CCombo, so the cast holds for the editors
        // the subclasses pass in. Each call adds another listener, so call it once per cell
        // editor.
        CCombo combo = (CCombo) editor.getControl();
        combo.addSelectionListener(new EditorSelectionListener(eventGeneratorEditor, viewer, editingSupport));
    }

    private static class EditorSelectionListener implements SelectionListener{

        private BaseEventGeneratorEditor editor;
        private TableViewer viewer;
        private EventGeneratorEditorEditingSupport editingSupport;

        public EditorSelectionListener(BaseEventGeneratorEditor editor, TableViewer viewer, EventGeneratorEditorEditingSupport editingSupport)  {
            this.editor = editor;
            this.viewer = viewer;
            this.editingSupport = editingSupport;
        }

        @Override
        public void widgetSelected(SelectionEvent event) {
            // Focus is left alone when the selection came from a key press or while a new entry is
            // being created.
            if (!editor.isSelectionActivatedByKeyPressed() && !editingSupport.isNewRuleCreated()) {
                viewer.getControl().forceFocus();
            }
        }

        @Override
        public void widgetDefaultSelected(SelectionEvent event) {
            if (!editor.isSelectionActivatedByKeyPressed() && !editingSupport.isNewRuleCreated()) {
                viewer.getControl().forceFocus();
            }
        }
    };
}
