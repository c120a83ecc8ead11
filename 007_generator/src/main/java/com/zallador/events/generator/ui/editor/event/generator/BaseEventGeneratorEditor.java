/*
 * Abstract Eclipse editor base that shows event generator configurations as a three-column table
 * (event type, rule, rate), lets the user add and remove rows and edit the rule and rate cells,
 * and writes everything to a JSON file on save. Row data lives in the Model; each add or remove
 * marks the editor dirty, re-runs validation into the shared results field and refreshes the
 * viewer, so the label providers redraw icons and tooltips from the new problems. Key, mouse and
 * selection listeners share the flags ctrlPressed, resetKeyColumnEdit and
 * selectionActivatedByPressedKey, which drive Ctrl-click navigation to rule and rate files and
 * Enter-key cycling between the editable columns. createColumns must run before dispose, because
 * it creates the resource manager that dispose releases.
 */
package com.zallador.events.generator.ui.editor.event.generator;

import com.zallador.events.generator.EventsGeneratorValidationException;
import com.zallador.events.generator.configuration.model.EventTypeConfiguration;
import com.zallador.events.generator.configuration.model.validation.StubMainValidator;
import com.zallador.events.generator.configuration.model.validation.ValidationContext;
import com.zallador.events.generator.configuration.model.validation.ValidationContext.ContextId;
import com.zallador.events.generator.configuration.model.validation.ValidationResults;
import com.zallador.events.generator.configuration.serializer.json.stub.EventTypeConfigurationsStubSerializer;
import com.zallador.events.generator.messages.Messages;
import com.zallador.events.generator.ui.editor.event.generator.Model.EventTypeNamesDefinition;
import com.zallador.events.generator.ui.editor.helper.IconHelper;
import com.zallador.events.generator.ui.helper.EventTypesHelper;
import com.zallador.events.generator.ui.helper.FieldNamesHelper;
import com.zallador.events.generator.ui.helper.MessageHelper;
import com.zallador.events.generator.ui.helper.ProjectRuleResolver;
import com.zallador.events.generator.ui.helper.UiHelper;
import com.zallador.events.generator.ui.util.EventTypeSelectionDialog;
import com.zallador.events.generator.ui.util.ResourceUtil;
import com.zallador.events.generator.ui.util.log.Logger;
import com.zallador.events.generator.ui.util.log.LoggerFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.resource.ColorDescriptor;
import org.eclipse.jface.resource.DeviceResourceManager;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.part.EditorPart;

/**
 * The fields tableViewer, model, project and genConfigFile are never assigned in this class, so a
 * subclass must set them before any listener, column setup or save runs.
 */
public abstract class BaseEventGeneratorEditor extends EditorPart  {

	protected static final Logger logger = LoggerFactory.getInstance();

	protected static final String ADD = Messages.getMessage("DEVDEGM1120");
	protected static final String REMOVE = Messages.getMessage("DEVDEGM1121");

	/**
	 * These indices follow the order in which createColumns adds its columns, and they are
	 * compared with ViewerCell.getColumnIndex and passed to editElement.
	 */
	public static final int COL_EVENTTYPENAME = 0;
	public static final int COL_RULENAME = 1;
	public static final int COL_RATENAME = 2;
	
	protected TableViewer tableViewer;
	protected Model model;

	protected IProject project;
	protected boolean isDirty = false;
	protected File genConfigFile;

	/**
	 * Set to true by the Enter key just before a cell editor opens and back to false after rows
	 * are added; other code reads it through isSelectionActivatedByKeyPressed.
	 */
	protected boolean selectionActivatedByPressedKey = false;
	/**
	 * Set by a mouse press or a changed selection, and cleared by the next Enter so that editing
	 * restarts at the rule column.
	 */
	protected boolean resetKeyColumnEdit = false;
	/**
	 * Row count returned by the last key-driven add or remove; areAllPublishableTypesUsed compares
	 * it with the number of publishable types.
	 */
	protected int usedPublishableTypes;
	protected Button addButton;
	protected Button removeButton;

	/**
	 * Replaced as a whole by each validateEventTypeConfigurations call, and read by the label
	 * providers on every viewer refresh.
	 */
	protected ValidationResults results = new ValidationResults();
	
	protected BaseEventGeneratorEditor() {
	}

	/**
	 * Serializes the model's configurations to genConfigFile, records them as the model's saved
	 * state, refreshes the project and clears the dirty flag, in that order.
	 */
	protected void save(IProgressMonitor monitor) {
		List<EventTypeConfiguration> eventTypeConfigurations = model.getEventTypeConfigurations();

		monitor.beginTask(genConfigFile.toString(), 2);
		int workUnit = 1;

		// The stream replaces the file's contents and is closed by try-with-resources even when
		// serialization throws.
		try (FileOutputStream fos = new FileOutputStream(genConfigFile)) {
			monitor.worked(++workUnit);
			new EventTypeConfigurationsStubSerializer().toJson(eventTypeConfigurations, fos);
			monitor.worked(++workUnit);
		} catch (IOException e) {
			logger.error(Messages.getMessage("DEVDEGM1106"), e);
			return;
		} finally {
			monitor.done();
		}

		// Runs only after a successful write, so the model's original snapshot always matches what
		// is on disk.
		model.setOriginalModel(eventTypeConfigurations);

		try {
			// Refreshing the whole project tree lets the workspace see the rewritten file; a
			// failure here is only logged and the save still counts as done.
			project.refreshLocal(IResource.DEPTH_INFINITE, null);
		} catch (CoreException e) {
			logger.error(Messages.getMessage("DEVDEGM1107"), e);
		}

		setDirty(false);
	}

	/**
	 * Adds a column with the given title, width, label provider and editing support to the specified TableViewer.
	 */
	protected TableViewerColumn setTableViewerColumn(TableViewer tableViewer, String title, int width,
			CellLabelProvider columnLabelProvider, ITableLabelProvider tableLabelProvider, EventGeneratorEditorEditingSupport editingSupport) {

		final TableViewerColumn colViewerColumn = new TableViewerColumn(tableViewer, SWT.NONE);
		final TableColumn colColumn = colViewerColumn.getColumn();

		colColumn.setText(title);
		colColumn.setWidth(width);
		colColumn.setResizable(true);
		// Columns cannot be reordered, so their on-screen order stays the same as the COL_
		// constants.
		colColumn.setMoveable(false);
		colColumn.setAlignment(SWT.LEAD);
		colViewerColumn.setLabelProvider(columnLabelProvider);
		colViewerColumn.setEditingSupport(editingSupport);

		return colViewerColumn;
	}

	protected void createColumns(final TableViewer tableViewer, final Composite container) {

		// The manager owns the blue link colour; dispose releases both, so this must run once
		// before dispose.
		resourceManager = new DeviceResourceManager(Display.getCurrent());
		blue = resourceManager.createColor(ColorDescriptor.createFrom(new RGB(6, 69, 173)));

		// Each width is the widest of its header and all cell texts, e.g. a header of 80 and cells
		// of 60 and 120 give 120.
		int eventTypeNameWidth = UiHelper.calculateTextWidth(tableViewer, FieldNamesHelper.EVENT_TYPE_NAME);
		int eventRuleNameWidth = UiHelper.calculateTextWidth(tableViewer, FieldNamesHelper.EVENT_RULE_NAME);
		int eventRateNameWidth = UiHelper.calculateTextWidth(tableViewer, FieldNamesHelper.EVENT_RATE_NAME);

		for (EventTypeNamesDefinition def : model.getData()) {
			eventTypeNameWidth = Math.max(eventTypeNameWidth,
					UiHelper.calculateTextWidth(tableViewer, def.getEventTypeName()));
			eventRuleNameWidth = Math.max(eventRuleNameWidth,
					UiHelper.calculateTextWidth(tableViewer, def.getEventRuleName()));
			eventRateNameWidth = Math.max(eventRateNameWidth,
					UiHelper.calculateTextWidth(tableViewer, def.getEventRateName()));
		}

		// Event Type Name
		ColumnLabelProvider eventTypeNameLabelProvider = new ColumnLabelProvider() {

			@Override
			public String getText(Object element) {
				EventTypeNamesDefinition definition = (EventTypeNamesDefinition) element;
				return definition.getEventTypeName();
			}
		};

		// The event type column gets no editing support; its names come only from the selection
		// dialog in addEntries.
		setTableViewerColumn(tableViewer, FieldNamesHelper.EVENT_TYPE_NAME, eventTypeNameWidth, eventTypeNameLabelProvider, null, null);

		// Event Rule Name
		ColumnLabelProvider eventRuleNameLabelProvider = new ColumnLabelProvider() {

			@Override
			public String getText(Object element) {
				EventTypeNamesDefinition definition = (EventTypeNamesDefinition) element;
				return definition.getEventRuleName();
			}
			
			@Override
			public String getToolTipText(Object element) {
				// Problems belong to this cell when their ROW context equals the row's event type
				// name and their COL context equals the rule column header.
				List <EventsGeneratorValidationException> problemList = results.getProblems();
				String summurizedLabel = ""; 
				EventTypeNamesDefinition definition = (EventTypeNamesDefinition) element;
				for(int i = 0 ; i<problemList.size(); i++){
					ValidationContext context = problemList.get(i).getContext();
					if (context.getContextData(ContextId.ROW).equals(definition.getEventTypeName()) && context.getContextData(ContextId.COL).equals(FieldNamesHelper.EVENT_RULE_NAME)){
						summurizedLabel = summurizedLabel + MessageHelper.stripPrefix(problemList.get(i).getMessage()) +'\n';
					}
				}
				// Returning null shows no tooltip, which happens when the rule name is empty or no
				// problem matched.
				if(definition.getEventRuleName().equals("")||summurizedLabel.equals("")) {
					return null;
				}else return summurizedLabel;
				}
				
			
			
			@Override
		    public Color getForeground(Object element) {
			EventTypeNamesDefinition definition = (EventTypeNamesDefinition) element;
			// While Ctrl is held, a rule name that resolves to a file in the project is drawn blue
			// to show it can be Ctrl-clicked.
			if(ctrlPressed){
			   
				return (ResourceUtil.getRuleFile(project, definition.getEventRuleName()) != null)? blue : null;
			}
			return null;
		    }
			 
		      
			@Override
			public Image getImage(Object element) {
				List <EventsGeneratorValidationException> problemList = results.getProblems();
				Image image = null;
				EventTypeNamesDefinition definition = (EventTypeNamesDefinition) element;
				// Only the first matching problem picks the icon: ERROR and WARNING get their own
				// icons and any other severity gets the info icon.
				for(int i = 0 ; i<problemList.size(); i++){
					ValidationContext context = problemList.get(i).getContext();
					if (context.getContextData(ContextId.ROW).equals(definition.getEventTypeName()) && context.getContextData(ContextId.COL).equals(FieldNamesHelper.EVENT_RULE_NAME)){
						switch(problemList.get(i).getValidationSeverity()){
							case ERROR:
								image = iconHelper.getIcon("icons/errorIcon.16.png");
								break;
							case WARNING:
								image = iconHelper.getIcon("icons/warningIcon.16.png");
								break;
							default:
								image = iconHelper.getIcon("icons/infoIcon.16.png");
								break;
						}
					return image;
				}
				}
				return null;
			}
		};
		
		// The editing support gets this editor so it can reach the model and the key-activation
		// flag.
		EventRuleNameEditingSupport eventRuleNameEditingSupport = new EventRuleNameEditingSupport(tableViewer, project, this);
		setTableViewerColumn(tableViewer, FieldNamesHelper.EVENT_RULE_NAME, eventRuleNameWidth, eventRuleNameLabelProvider, null, eventRuleNameEditingSupport);

		// Event Rate Name
		ColumnLabelProvider eventRateNameLabelProvider = new ColumnLabelProvider() {

			@Override
			public String getText(Object element) {
				EventTypeNamesDefinition definition = (EventTypeNamesDefinition) element;
				return definition.getEventRateName();
			}
			
			@Override
			public String getToolTipText(Object element) {
				List <EventsGeneratorValidationException> validationProblemList = results.getProblems();
				String summurizedLabel = ""; 
				EventTypeNamesDefinition typeDefinition = (EventTypeNamesDefinition) element;
				for(int i = 0 ; i<validationProblemList.size(); i++){
					ValidationContext context = validationProblemList.get(i).getContext();
					// Same matching as the rule column, but against the rate column header.
					if (context.getContextData(ContextId.ROW).equals(typeDefinition.getEventTypeName()) && context.getContextData(ContextId.COL).equals(FieldNamesHelper.EVENT_RATE_NAME)){
						summurizedLabel = summurizedLabel + MessageHelper.stripPrefix(validationProblemList.get(i).getMessage()) + '\n';
					}
				}
				if(typeDefinition.getEventRateName().equals("")||summurizedLabel.equals("")){ 
					return null;
				}else return summurizedLabel;

				}
			
			
			@Override
			public Color getForeground(Object element) {
				EventTypeNamesDefinition definition = (EventTypeNamesDefinition) element;
				if(ctrlPressed){
					
					// Blue only when the rate name resolves to a rate file in the project.
					return (ResourceUtil.getRateFile(project, definition.getEventRateName()) != null)? blue : null;
				}
				return null;
			    }
			
			@Override
			public Image getImage(Object element) {
				List <EventsGeneratorValidationException> problemList = results.getProblems();
				Image image = null;
				EventTypeNamesDefinition definition = (EventTypeNamesDefinition) element;
				for(int i = 0 ; i<problemList.size(); i++){
					ValidationContext context = problemList.get(i).getContext();
					if (context.getContextData(ContextId.ROW).equals(definition.getEventTypeName()) && context.getContextData(ContextId.COL).equals(FieldNamesHelper.EVENT_RATE_NAME)){
						switch(problemList.get(i).getValidationSeverity()){
							case ERROR:
								image = iconHelper.getIcon("icons/errorIcon.16.png");
								break;
							case WARNING:
								image = iconHelper.getIcon("icons/warningIcon.16.png");
								break;
							default:
								image = iconHelper.getIcon("icons/infoIcon.16.png");
								break;
						}
					return image;
				}
				}
				return null;
			}
		};
		
		EventRateNameEditingSupport eventRateNameEditingSupport = new EventRateNameEditingSupport(tableViewer, project, this);
		setTableViewerColumn(tableViewer, FieldNamesHelper.EVENT_RATE_NAME, eventRateNameWidth, eventRateNameLabelProvider, null, eventRateNameEditingSupport);
	}

	
	protected int addEntries(Composite container) {
		// New rows go after the current last row.
		int insertIndex = tableViewer.getTable().getItems().length;
		// Removing the type names already in the model means the dialog offers only types not yet
		// present, which keeps event type names distinct per row.
		List<String> publishableTypeNames = EventTypesHelper.getPublishableTypeNames();
		for (EventTypeNamesDefinition definition : model.getData()) {
			publishableTypeNames.remove(definition.getEventTypeName());
		}

		EventTypeSelectionDialog typeDialog = new EventTypeSelectionDialog(container.getShell(), publishableTypeNames, true);
		typeDialog.open();

		List<String> result = typeDialog.getResult();
		// Inserting in reverse at one index keeps dialog order: for results [A, B] at index 3, B
		// goes in at 3, then A at 3 pushes B to 4.
		for (int index = result.size() - 1; index >= 0; index--) {
			model.add(insertIndex, new EventTypeNamesDefinition(result.get(index), "", ""));
			setDirty(true);
		}

		tableViewer.refresh(true);
		// Selects the first newly added row.
		tableViewer.getTable().setSelection(insertIndex);
		setSelectionActivationFlag(false);
		
		// Validation runs after the refresh, and its own refresh redraws icons for the new, still
		// empty rule and rate cells.
		validateEventTypeConfigurations();
		
		// The caller stores this count in usedPublishableTypes.
		return tableViewer.getTable().getItems().length;
	}

	protected int removeSelectedRows(Composite container) {
		IStructuredSelection selection = (IStructuredSelection) tableViewer.getSelection();
		Object[] removeSelection = selection.toArray();
		EventTypeNamesDefinition firstSelectionElement = (EventTypeNamesDefinition) selection.getFirstElement();
		int prevSelection = -1;
		if (firstSelectionElement != null) {
			for (int i = 0; i < tableViewer.getTable().getItemCount(); i++) {
				// The row is found by comparing its first-column text with the event type name;
				// this relies on the names being distinct.
				if (tableViewer.getTable().getItem(i).getText().equals(firstSelectionElement.getEventTypeName())) {
					prevSelection = i;
				}
			}

		}

		for (Object removable : removeSelection) {
			model.remove((EventTypeNamesDefinition) removable);
			setDirty(true);
		}

		tableViewer.refresh();

		int tableSize = tableViewer.getTable().getItemCount();
		// Keeps the selection at the same index, which now holds the next row; if that index
		// equals the new size, the last row is selected instead, e.g. removing row 4 of 5 leaves 4
		// rows and selects row 3.
		if (prevSelection != -1) {
			if (tableSize > 0 && prevSelection < tableSize) {
				tableViewer.getTable().setSelection(prevSelection);
			} else if (prevSelection == tableSize) {
				int selectionIndex = tableSize - 1;
				tableViewer.getTable().setSelection(selectionIndex);
			}
		} else {
			// With nothing selected before, the last row gets selected.
			int selectionIndex = tableSize - 1;
			tableViewer.getTable().setSelection(selectionIndex);
		}
		
		validateEventTypeConfigurations();

		return tableViewer.getTable().getItems().length;
	}

	/**
	 * Firing PROP_DIRTY makes the workbench re-read the editor's dirty state.
	 */
	protected void setDirty(boolean isDirty) {
		this.isDirty = isDirty;
		firePropertyChange(PROP_DIRTY);
	}

	/**
	 * Sets whether the cell editor was activated by pressing keys.
	 */
	public void setSelectionActivationFlag(boolean isActivatedByKeyPressed) {
		selectionActivatedByPressedKey = isActivatedByKeyPressed;
	}

	/**
	 * Tells if the cell was activated for editing by pressing keys.
	 */
	public boolean isSelectionActivatedByKeyPressed() {
		return selectionActivatedByPressedKey;
	}

	/**
	 * Gives additional access to the model (e.g. for the editing support)
	 */
	public Model getModel() {
		return model;
	}

	private boolean isTableEmpty() {
		if (tableViewer.getTable().getItems().length > 0) {
			return false;
		} else
			return true;
	}

	/**
	 * True only when the row count equals the publishable type count exactly.
	 */
	protected boolean areAllPublishableTypesUsed() {
		int publishableTypeNames = EventTypesHelper.getPublishableTypeNames().size();
		if (publishableTypeNames == usedPublishableTypes) {
			return true;
		}
		return false;
	}

	/**
	 * The button's enabled state follows the table: disabled when there are no rows.
	 */
	public void setRemoveButton(Button removeButton) {
		if (isTableEmpty()) {
			removeButton.setEnabled(false);
		} else
			removeButton.setEnabled(true);
	}

	/**
	 * Disabled once every publishable type has a row, since the dialog would then have nothing to
	 * offer.
	 */
	public void setAddButton(Button addButton) {
		if (areAllPublishableTypesUsed()) {
			addButton.setEnabled(false);
		} else
			addButton.setEnabled(true);

	}

	/**
	 * Insert adds rows and Delete or Backspace removes them, and both then update the buttons, so
	 * the addButton and removeButton fields must be assigned before these keys are used.
	 */
	protected void setKeyListener(final Composite container) {
		tableViewer.getTable().addKeyListener(new KeyListener() {
			// Index of the column last opened by Enter; it belongs to this listener and starts at
			// 0, before the first editable column.
			int editColumn = 0;

			@Override
			public void keyPressed(KeyEvent event) {

				
				int keyCode = event.keyCode;
				switch (keyCode) {
				case SWT.INSERT:
					usedPublishableTypes = addEntries(container);
					setRemoveButton(removeButton);
					setAddButton(addButton);
					break;
				case SWT.DEL:
				case SWT.BS:
					usedPublishableTypes = removeSelectedRows(container);
					setRemoveButton(removeButton);
					setAddButton(addButton);
					break;
				case SWT.CR:
				case SWT.KEYPAD_CR:
					TableItem[] selection = tableViewer.getTable().getSelection();
					if (selection.length > 0) {
						Object element = selection[0].getData();

						// Set before editElement so the editing support can see that a key opened
						// the editor.
						selectionActivatedByPressedKey = true;

						// Each CR opens the editor of the next editable column, cycling
						// between COL_RULENAME and COL_RATENAME. A mouse click or a changed
						// selection sets resetKeyColumnEdit, so the next CR starts again
						// at COL_RULENAME.
						editColumn++;
						if (resetKeyColumnEdit) {
							resetKeyColumnEdit = false;
							editColumn = COL_RULENAME;
						}
						// Starting at 0, successive Enter presses open columns 1, 2, then 3 wraps
						// back to 1.
						if (editColumn > COL_RATENAME) {
							editColumn = COL_RULENAME;
						}
						tableViewer.editElement(element, editColumn);
					}
					break;
				// Refreshing makes the label providers redraw linkable names in blue; the release
				// handler below clears them again.
				case SWT.CTRL:
					ctrlPressed = true;
					tableViewer.refresh();
					break;
				default:
					break;
				}
			}

			@Override
			public void keyReleased(KeyEvent event) {
				int keyCode = event.keyCode;
				switch (keyCode) {
					case SWT.CTRL:
						ctrlPressed = false;
						tableViewer.refresh();
						break;
					default:
						break;
				}
			}
		});
	}
	protected void setMouseListener(){
		tableViewer.getTable().addMouseListener(new MouseListener() {
			@Override
			public void mouseUp(MouseEvent arg0) {
				
			}
		
			@Override
			public void mouseDown(MouseEvent arg0) { 
				// A mouse click sets resetKeyColumnEdit = true, see also keyPressed()
				resetKeyColumnEdit = true;
				// Only Ctrl-clicks navigate; every press still resets the Enter column cycle
				// above.
				if((arg0.stateMask & SWT.CONTROL)!= 0){
		            	setFocusOnMainMapContainer(true);
		            	tableViewer.getControl().forceFocus(); // set focus by code
		            	// getCell returns null when the click is outside any cell, and then
		            	// nothing is opened.
		            	ViewerCell cell = tableViewer.getCell(new Point(arg0.x, arg0.y));
		            	if (cell != null){
		            	EventTypeNamesDefinition targetElement = (EventTypeNamesDefinition) cell.getViewerRow().getElement();
		            	int column = cell.getColumnIndex();
		            	// The editor opens only if the named rule or rate file resolves, and the
		            	// blue highlight is cleared first.
		            	if(column == COL_RULENAME && (ResourceUtil.getRuleFile(project, targetElement.getEventRuleName()) != null)){
		            		ctrlPressed = false;
		            		tableViewer.refresh();
		            		ResourceUtil.openEditorForRule(project, tableViewer.getTable().getShell(), cell.getText());
		            	}else if (column == COL_RATENAME && (ResourceUtil.getRateFile(project, targetElement.getEventRateName()) != null)){
		            		ctrlPressed = false;
		            		tableViewer.refresh();
		            		ResourceUtil.openEditorForRate(project, tableViewer.getTable().getShell(), cell.getText());
		            	}
		            	
		           
		            }
		        }
			}
		
			@Override
			public void mouseDoubleClick(MouseEvent arg0) {
				
			}
			});
	}
	
	/**
	 * Releases the blue colour through its manager; resourceManager is null unless createColumns
	 * has run.
	 */
	@Override
	public void dispose() {
		resourceManager.dispose();
		super.dispose();
	}
	
	protected void setSelectionListener() {
		tableViewer.getTable().addSelectionListener (new SelectionListener() {
			
			// Captured when the listener is created, then updated whenever the selection index
			// changes.
			int lastSelectionIndex = tableViewer.getTable().getSelectionIndex();
			
			@Override
			public void widgetDefaultSelected(SelectionEvent arg0) {
				// Default selection (Enter or double-click) and normal selection both reset the
				// Enter column cycle, but only when the selected index actually changed.
				int selectionIndex = tableViewer.getTable().getSelectionIndex();
				if (selectionIndex != lastSelectionIndex){
					// A changed selection sets resetKeyColumnEdit = true, see also keyPressed()
					resetKeyColumnEdit = true;
					lastSelectionIndex = selectionIndex;
				}
				
			}
			
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				int selectionIndex = tableViewer.getTable().getSelectionIndex();
				if (selectionIndex != lastSelectionIndex){
					// A changed selection sets resetKeyColumnEdit = true, see also keyPressed()
					resetKeyColumnEdit = true;
					lastSelectionIndex = selectionIndex;
					
				}
				
			}
			
		}); // addSelectionListener 
	}
	
	/**
	 * These fields are shared by the label providers and the key and mouse listeners created
	 * above.
	 */
	private DeviceResourceManager resourceManager;
	private IconHelper iconHelper = new IconHelper();
	/**
	 * True between a Ctrl key press and its release, or until a Ctrl-click opens an editor.
	 */
	private boolean ctrlPressed;
	private Color blue;
	
	
	/**
	 * Validates the model's current configurations into a fresh results object, then refreshes the
	 * viewer so icons and tooltips show the new problems.
	 */
	protected void validateEventTypeConfigurations() {
		results = new ValidationResults();
		new StubMainValidator(new ProjectRuleResolver(project)).validate(results, null,
				model.getEventTypeConfigurations(),
				FieldNamesHelper.GENERATOR_FIELD_NAMES_HELPER.getReplacer());
		tableViewer.refresh();
	}
	
	/**
	 * Set by clicks inside the editor; other code reads it through isFocusOnMainMapContainer.
	 */
	private boolean isFocusOnMainMapContainer = false;
	public void setFocusOnMainMapContainer(boolean isFocusOnMainMapContainer) {
		this.isFocusOnMainMapContainer = isFocusOnMainMapContainer;
	}

	public boolean isFocusOnMainMapContainer() {
		return isFocusOnMainMapContainer;
	}

	/**
	 * One listener instance is added to the given control and to its descendants, so a press or
	 * double-click anywhere sets the focus flag and moves keyboard focus to the viewer.
	 */
	protected void addMouseListeners(Control element, TableViewer viewer) {
		MouseListener mouseListener = new MouseListener() {
			
			public synchronized void mouseDoubleClick(MouseEvent arg0) {
				setFocusOnMainMapContainer(true);
				viewer.getControl().forceFocus(); 
			}
		
			
			public synchronized void mouseDown(MouseEvent arg0) { 	
				setFocusOnMainMapContainer(true);
				viewer.getControl().forceFocus(); 
			}
			
			
			public void mouseUp(MouseEvent arg0) {
			}
			
		};
		element.addMouseListener(mouseListener);
		
		// register the listener recursively on all child controls
		if (element instanceof Composite){
			for (Control elem : ((Composite)element).getChildren()){
				// skip the viewer's own control
				if(elem != viewer.getControl()){
					elem.addMouseListener(mouseListener);
					addMouseListeners(elem, viewer);
				}
			}
		}
	}
}
