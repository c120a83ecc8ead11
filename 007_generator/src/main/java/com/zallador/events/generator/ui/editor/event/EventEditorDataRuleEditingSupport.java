package com.zallador.events.generator.ui.editor.event;

import com.zallador.events.generator.messages.Messages;
import com.zallador.events.generator.ui.editor.RuleDefinitionEditor;
import com.zallador.events.generator.ui.editor.map.FieldRow;
import com.zallador.events.generator.ui.editor.rule.EventPage;
import com.zallador.events.generator.ui.util.ResourceUtil;
import com.zallador.events.generator.ui.wizard.RuleDialog;
import com.zallador.events.type.TypeDescriptor;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;

/**
 * Class which in responsible for combo box population and selection in data
 * rule column
 * 
 *
 */
public class EventEditorDataRuleEditingSupport extends EditingSupport {

	private TableViewer tableViewer;
	private ComboBoxCellEditor editor;
	private RuleDefinitionEditor ruleEditor;
	private IProject project;
	private EventPage eventPage;
	/**
	 * While this is true, the selection listener does not force focus back to the table.
	 */
	boolean isNewRuleCreated = false;

	/**
	 * C'tor
	 * 
	 * @param tableViewer
	 *            table viewer
	 * @param ruleEditor
	 *            rule editor
	 * @param project
	 *            project
	 * @param eventPage
	 *            event page
	 */
	public EventEditorDataRuleEditingSupport(TableViewer tableViewer, RuleDefinitionEditor ruleEditor, IProject project,
			EventPage eventPage) {
		super(tableViewer);
		this.tableViewer = tableViewer;
		this.ruleEditor = ruleEditor;
		this.project = project;
		this.eventPage = eventPage;
		// The combo starts empty and is refilled for each row in getCellEditor. READ_ONLY limits
		// the choice to the listed entries.
		editor = new ComboBoxCellEditor(tableViewer.getTable(), new String[0], SWT.READ_ONLY);

		editor.setActivationStyle(ComboBoxCellEditor.DROP_DOWN_ON_MOUSE_ACTIVATION
				| ComboBoxCellEditor.DROP_DOWN_ON_PROGRAMMATIC_ACTIVATION);

		// The cast relies on ComboBoxCellEditor using a CCombo as its control.
		CCombo combo = (CCombo) editor.getControl();

		combo.addSelectionListener(new EditorSelectionListener(eventPage, tableViewer, this));
	}

	protected void setNewRuleCreated(boolean isNewRuleCreated) {
		this.isNewRuleCreated = isNewRuleCreated;
	}

	/**
	 * Inspects whether new rule is created from the editor.
	 */
	public boolean isNewRuleCreated() {
		return isNewRuleCreated;
	}

	/**
	 * Listener class for selection of Data rule combo
	 */
	private static class EditorSelectionListener implements SelectionListener {
		private EventPage editor;
		private TableViewer viewer;
		private EventEditorDataRuleEditingSupport editingSupport;

		public EditorSelectionListener(EventPage editor, TableViewer viewer,
				EventEditorDataRuleEditingSupport editingSupport) {
			this.editor = editor;
			this.viewer = viewer;
			this.editingSupport = editingSupport;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * org.eclipse.swt.events.SelectionListener#widgetSelected(org.eclipse
		 * .swt.events.SelectionEvent)
		 */
		@Override
		public void widgetSelected(SelectionEvent e) {
			// if popup opened using keyboard press enter, we don't need to
			// perform this action
			if (!editor.isSelectionActivatedByKeyPressed()) {
				// in case of creating new event type from map editor selecting
				// add new type opens popup for adding new data rule but selection at this point
				// remains on type combo so it has to be forced to data rule combo otherwise selection 
				// will be ignored and type creation will be cancelled
				if (!editingSupport.isNewRuleCreated()) {
					viewer.getControl().forceFocus();
				}
			}
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * org.eclipse.swt.events.SelectionListener#widgetDefaultSelected(org
		 * .eclipse.swt.events.SelectionEvent)
		 */
		@Override
		public void widgetDefaultSelected(SelectionEvent e) {
			// to compensate for same event fired when keyboard is used
			if (!editor.isSelectionActivatedByKeyPressed()) {
				// in case of creating new event type from map editor selecting
				// add new type opens popup for adding new data rule but selection at this point
				// remains on type combo so it has to be forced to data rule combo otherwise selection 
				// will be ignored and type creation will be cancelled
				if (!editingSupport.isNewRuleCreated()) {
					viewer.getControl().forceFocus();
				}
			}
		}
	}

	/**
	 * Creates the CellEditor for a given type of element.
	 */
	@Override
	protected CellEditor getCellEditor(Object element) {
		FieldRow fr = (FieldRow) element;
		// The item layout is the rules of the same type, then the empty entry, then the "new rule"
		// entry last. getValue and setValue rely on these last two fixed positions. The returned
		// list is modified here, so it must be mutable.
		List<String> selection = fr.getRulesOfSameType(project);
		// add empty element and last element to choose a new rule
		selection.add("");
		selection.add(Messages.getMessage("DEVDEGM1122"));
		editor.setItems(selection.toArray(new String[selection.size()]));
		return editor;
	}

	/**
	 * The data rule of every row can be edited.
	 */
	@Override
	protected boolean canEdit(Object element) {
		return true;
	}

	@Override
	protected Object getValue(Object element) {
		String[] selection = editor.getItems();
		FieldRow fr = (FieldRow) element;
		int index = 0;
		// find selected rule in the combo options
		while (index < (selection.length - 1) && (!selection[index].equals(fr.getRuleName()))) {
			index++;
		}
		// rule not found: select the empty row instead of the "new rule" entry
		if (index >= (selection.length - 1)) {
			index = selection.length - 2;
		}
		return index;
	}

	@Override
	protected void setValue(Object element, Object value) {
		// reset flag to indicate that no new rule is created from the editor.
		setNewRuleCreated(false);
		// When focus is on the main map container, the chosen value is ignored, but validation
		// below still runs.
		if (!eventPage.isFocusOnMainMapContainer()) {
			int index = ((Integer) value);
			String[] selection = editor.getItems();
			FieldRow fr = (FieldRow) element;
			String newRule = "";
			// selection of empty row
			if (index == (selection.length - 2)) {
				fr.setRuleName("");
				// show dialog to ask for rule name and description
			} else if (index == (selection.length - 1)) {
				TypeDescriptor typeDescriptor = ((FieldRow) element).getTypeDescriptor();
				RuleDialog ruleDialog = new RuleDialog();
				// A null or empty result means the dialog was cancelled.
				newRule = ruleDialog.createNewRule(typeDescriptor, tableViewer.getControl().getShell(), project);
				// if input for rule is canceled, set value to be empty
				if (newRule == null || newRule.isEmpty()) {
					eventPage.setSelectionActivationFlag(false);
					setNewRuleCreated(false);
					// The early return skips the dirty flag, the table refresh and validation.
					return;
				}
				// set the flag for new rule creation
				setNewRuleCreated(true);
				((FieldRow) element).setRuleName(newRule);
			} else {
				fr.setRuleName(selection[index]);
			}

			eventPage.setSelectionActivationFlag(false);
			ruleEditor.setDirty(true);
			eventPage.setFocusOnMainMapContainer(false);
			// update the table with new values
			tableViewer.update(fr, null);
			tableViewer.refresh(true);
			// The flag is read only after the refresh, so the editor opens only for a rule created
			// in this call.
			if (isNewRuleCreated()) {
				// open data rule editor if new rule is created
				ResourceUtil.openEditorForRule(project, tableViewer.getTable().getShell(), newRule);
			}
			// The flag is reset so later selections force focus to the table again.
			setNewRuleCreated(false);
		}
		eventPage.validateAndCreateSettings();
	}

}
