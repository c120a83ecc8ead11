package com.zallador.events.generator.ui.wizard;

import com.zallador.events.generator.messages.Messages;
import com.zallador.events.generator.ui.helper.EventTypesHelper;
import com.zallador.events.generator.ui.util.EventTypeNameFilter;
import com.zallador.events.generator.ui.util.ResourceNameValidator;
import com.zallador.events.generator.ui.util.WidgetUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * First wizard page: takes the project name and lets the user move event type names between an
 * available and a selected table. Each move copies both arrays into lists, transfers names and
 * writes new arrays back.
 */
@SuppressWarnings("synthetic-access")
public class ProjectWizardMainPage extends WizardPage {

	/** The field for the project to create */
	private Text projectText;

	/** The text field that contains the filter string */
	private Text filterText;

	/**
	 * The label to display the number of selected event types in its default value
	 * or pluralisation
	 */
	private Label eventTypeCountLabel;

	/** The table of available event types */
	private TableViewer availableTypesTable;

	/** The table of selected event types */
	private TableViewer selectedTypesTable;

	/** Move All button */
	private Button buttonMoveAll;

	/** Move Selected button */
	private Button buttonMoveSelected;

	/** Remove Selected button */
	private Button buttonRemoveSelected;

	/** Remove All button */
	private Button buttonRemoveAll;

	/** List of available event types */
	private String[] availableEventTypes;

	/** List of selected event types */
	private String[] selectedEventTypes;

	/**
	 * The filter that decides what is and isn't shown in availableTypesTable.
	 */
	private EventTypeNameFilter filter;

	/**
	 * Create a new wizard page.
	 */
	public ProjectWizardMainPage() {
		super("");
		super.setTitle(Messages.getMessage("DEVDEGM1012")); //$NON-NLS-1$
		super.setDescription(Messages.getMessage("DEVDEGM1013")); //$NON-NLS-1$

		// Must exist before createControl, which hands it to the available table's label provider
		// and viewer filter.
		filter = new EventTypeNameFilter();
	}

	/**
	 * @return the project name
	 */
	public String getProjectName() {
		// projectText is created in createControl, so calling this earlier throws
		// NullPointerException.
		return projectText.getText();
	}

	/**
	 * Create the UI for the main page.
	 * 
	 * @param parent the parent composite
	 */
	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NULL);
		GridLayout layout = new GridLayout();
		container.setLayout(layout);
		// GridLayout reads numColumns when it lays out, so setting it after setLayout still
		// applies.
		layout.numColumns = 2;

		setupHeaderArea(container);

		setupTypeSelectionArea(container);

		// Behaviours attach listeners to widgets, so they must follow both setup calls.
		addBehaviourModifyProjectName();

		addBehaviourEnableButtons();

		addBehaviourMoveTypes();

		addBehaviourFilter();

		// Populate lists

		final List<String> publishableTypeNames = EventTypesHelper.getPublishableTypeNames();

		// Fills the tables only after the listeners are in place; all types start as available and
		// none as selected.
		this.availableEventTypes = publishableTypeNames.toArray(new String[publishableTypeNames.size()]);
		this.selectedEventTypes = new String[0];

		availableTypesTable.setInput(availableEventTypes);
		selectedTypesTable.setInput(selectedEventTypes);

		availableTypesTable.refresh();
		selectedTypesTable.refresh();

		// Matches the starting state: rows to move all, but no selection in either table and
		// nothing to remove.
		buttonMoveAll.setEnabled(true);
		buttonMoveSelected.setEnabled(false);
		buttonRemoveSelected.setEnabled(false);
		buttonRemoveAll.setEnabled(false);

		// With no selected types every path ends in an error, so the page starts incomplete.
		dialogChanged();
		setControl(container);
	}

	/**
	 * Set up the header area of the wizard
	 * 
	 * @param container the parent composite
	 */
	private void setupHeaderArea(Composite container) {
		Label labelGenInfo = WidgetUtil.createLabel(container, Messages.getMessage("DEVDEGM1041"), //$NON-NLS-1$
				"com.zallador.events.generator.genwizard.label.generalinfo");
		labelGenInfo.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT));
		labelGenInfo.setLayoutData(WidgetUtil.multiCell(2));

		Label label = WidgetUtil.createLabel(container, Messages.getMessage("DEVDEGM1015"), //$NON-NLS-1$
				"com.zallador.events.generator.genwizard.label.name");
		GridData gd = new GridData();
		gd.verticalIndent = 10;
		label.setLayoutData(gd);
		projectText = WidgetUtil.createText(container, SWT.BORDER | SWT.SINGLE,
				"com.zallador.events.generator.genwizard.text.project");
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.verticalIndent = 10;
		projectText.setLayoutData(gd);

		WidgetUtil.createLabel(container, Messages.getMessage("DEVDEGM1042"), //$NON-NLS-1$
				"com.zallador.events.generator.genwizard.label.types");
		// Starts with the count message for 0, matching the empty selection.
		eventTypeCountLabel = WidgetUtil.createLabel(container, Messages.getMessage("DEVDEGM1043", 0), //$NON-NLS-1$
				"com.zallador.events.generator.genwizard.label.typecount");
	}

	/**
	 * Set up the type selection area of the wizard.
	 * 
	 * @param container the parent composite
	 */
	private void setupTypeSelectionArea(Composite container) {

		final Composite typeAreaContainer = new Composite(container, SWT.NULL);

		FormLayout nestedlayout = new FormLayout();
		typeAreaContainer.setLayout(nestedlayout);

		/*
		 * The whole group that holds everything of this wizard step
		 */

		GridData gd = WidgetUtil.multiCell(2);
		gd.horizontalAlignment = GridData.FILL;
		gd.verticalAlignment = GridData.FILL;
		gd.grabExcessHorizontalSpace = true;
		gd.grabExcessVerticalSpace = true;
		gd.verticalIndent = 10;
		typeAreaContainer.setLayoutData(gd);

		/*
		 * The filter box at the top
		 */

		filterText = WidgetUtil.createText(typeAreaContainer,
				SWT.BORDER | SWT.SINGLE | SWT.SEARCH | SWT.ICON_SEARCH | SWT.ICON_CANCEL,
				"com.zallador.events.generator.genwizard.text.filter");
		filterText.setMessage(Messages.getMessage("DEVDEGM1057")); //$NON-NLS-1$

		/*
		 * The list of available event types on the left side
		 */

		final Composite availableTypesContainer = new Composite(typeAreaContainer, SWT.NULL);
		GridLayout availableGridLayout = new GridLayout();
		availableGridLayout.marginWidth = 0;
		availableTypesContainer.setLayout(availableGridLayout);

		availableTypesTable = WidgetUtil.createTableViewer(availableTypesContainer, SWT.BORDER | SWT.H_SCROLL
				| SWT.V_SCROLL | SWT.MULTI, "com.zallador.events.generator.genwizard.table.available");
		availableTypesTable.setContentProvider(ArrayContentProvider.getInstance());
		availableTypesTable.setLabelProvider(new FilteredNamesLabelProvider(filter));
		availableTypesTable.addFilter(filter);

		gd = new GridData(GridData.FILL_BOTH);
		// The dialog font goes on first so that the row height used for the hint is the final one.
		Dialog.applyDialogFont(availableTypesTable.getTable());
		// The hint asks for 15 rows; with a 20 px row that is 300 px.
		gd.heightHint = availableTypesTable.getTable().getItemHeight() * 15;
		availableTypesTable.getTable().setLayoutData(gd);

		/*
		 * The buttons in the middle
		 */

		Composite buttonContainer = new Composite(typeAreaContainer, SWT.NULL);
		GridLayout buttonLayout = new GridLayout();
		buttonLayout.numColumns = 1;
		buttonContainer.setLayout(buttonLayout);

		buttonMoveAll = createButton(buttonContainer, ">>", Messages.getMessage("DEVDEGM1045"), //$NON-NLS-1$ //$NON-NLS-2$
				"com.zallador.events.generator.genwizard.button.selectall");

		buttonMoveSelected = createButton(buttonContainer, ">", Messages.getMessage("DEVDEGM1046"), //$NON-NLS-1$ //$NON-NLS-2$
				"com.zallador.events.generator.genwizard.button.selectmarked");

		buttonRemoveSelected = createButton(buttonContainer, "<", Messages.getMessage("DEVDEGM1047"), //$NON-NLS-1$ //$NON-NLS-2$
				"com.zallador.events.generator.genwizard.button.deselectmarked");

		buttonRemoveAll = createButton(buttonContainer, "<<", Messages.getMessage("DEVDEGM1048"), //$NON-NLS-1$ //$NON-NLS-2$
				"com.zallador.events.generator.genwizard.button.deselectall");

		/*
		 * The list of selected event types on the right side
		 */

		final Composite selectedTypesContainer = new Composite(typeAreaContainer, SWT.NULL);
		GridLayout selectedGridLayout = new GridLayout();
		selectedGridLayout.marginWidth = 0;
		selectedTypesContainer.setLayout(selectedGridLayout);

		selectedTypesTable = WidgetUtil.createTableViewer(selectedTypesContainer, SWT.BORDER | SWT.H_SCROLL
				| SWT.V_SCROLL | SWT.MULTI, "com.zallador.events.generator.genwizard.table.available");
		selectedTypesTable.setContentProvider(ArrayContentProvider.getInstance());
		// Plain labels and no filter, so row i always shows selectedEventTypes[i].
		selectedTypesTable.setLabelProvider(new LabelProvider());

		gd = new GridData(GridData.FILL_BOTH);
		selectedTypesTable.getTable().setLayoutData(gd);

		// Do type selection layout with FormLayout

		FormData formData = new FormData();
		// The filter box spans only the left column and ends 5 px before the button column.
		formData.left = new FormAttachment(0, 0);
		formData.top = new FormAttachment(0, 10);
		formData.right = new FormAttachment(buttonContainer, -5);
		filterText.setLayoutData(formData);

		formData = new FormData();
		formData.top = new FormAttachment(filterText, 5);
		formData.left = new FormAttachment(0, 0);
		formData.bottom = new FormAttachment(100, 0);
		formData.right = new FormAttachment(buttonContainer, -5);
		availableTypesContainer.setLayoutData(formData);

		formData = new FormData();
		formData.top = new FormAttachment(filterText, 5);
		formData.left = new FormAttachment(buttonContainer, 5);
		formData.right = new FormAttachment(100, 0);
		formData.bottom = new FormAttachment(100, 0);
		selectedTypesContainer.setLayoutData(formData);

		// Measured after the four buttons exist; -1 is SWT.DEFAULT, the preferred size.
		Point buttonSize = buttonContainer.computeSize(-1, -1);
		formData = new FormData();
		// Centres the button column on the middle: with an 80 px wide column it runs from 50% - 40
		// to 50% + 40.
		formData.left = new FormAttachment(50, -buttonSize.x / 2);
		formData.right = new FormAttachment(50, buttonSize.x / 2);
		// Vertically centres the buttons on the available list.
		formData.bottom = new FormAttachment(availableTypesContainer, 0, SWT.CENTER);
		buttonContainer.setLayoutData(formData);
	}

	/**
	 * Create a button in the type selection area and apply a specific UI layout.
	 * 
	 * @param container the parent composite
	 * @param label button label
	 * @param toolTip button tool tip
	 * @param qftId ID for QFT
	 * @return the new button
	 */
	private Button createButton(Composite container, String label, String toolTip, String qftId) {
		Button button = WidgetUtil.createButton(container, label, toolTip, qftId);
		GridData gd = new GridData();
		gd.horizontalAlignment = GridData.FILL;
		button.setLayoutData(gd);
		return button;
	}

	/**
	 * Add code to the project name text field that consumes changes.
	 */
	private void addBehaviourModifyProjectName() {
		projectText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				dialogChanged();
			}
		});
	}

	/**
	 * Add behaviour to the two tables that enables/disables the buttons to their
	 * right.
	 */
	private void addBehaviourEnableButtons() {
		availableTypesTable.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				ISelection selection = availableTypesTable.getSelection();
				buttonMoveSelected.setEnabled(!selection.isEmpty());
			}
		});

		selectedTypesTable.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				ISelection selection = selectedTypesTable.getSelection();
				buttonRemoveSelected.setEnabled(!selection.isEmpty());
			}
		});
	}

	/**
	 * Implement the behaviour for the four move buttons.
	 */
	private void addBehaviourMoveTypes() {
		buttonMoveAll.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Takes only the rows the filter shows, so hidden available types stay where they
				// are.
				TableItem[] filteredItems = availableTypesTable.getTable().getItems();
				List<String> filteredAvailableList = new ArrayList<String>();

				for (TableItem item : filteredItems) {
					filteredAvailableList.add((String) item.getData());
				}

				final List<String> selectedList = new ArrayList<String>(Arrays.asList(selectedEventTypes));
				final List<String> allAvailableList = new ArrayList<String>(Arrays.asList(availableEventTypes));

				selectedList.addAll(filteredAvailableList);
				// removeAll drops every equal string, so duplicate names leave the available side
				// together.
				allAvailableList.removeAll(filteredAvailableList);

				selectedEventTypes = selectedList.toArray(new String[selectedList.size()]);
				availableEventTypes = allAvailableList.toArray(new String[allAvailableList.size()]);

				refreshTypeWidgets();
			}
		});

		buttonRemoveAll.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				final List<String> availableList = new ArrayList<String>(Arrays.asList(availableEventTypes));
				final List<String> selectedList = new ArrayList<String>(Arrays.asList(selectedEventTypes));

				availableList.addAll(selectedList);

				availableEventTypes = availableList.toArray(new String[availableList.size()]);
				selectedEventTypes = new String[0];

				refreshTypeWidgets();

				// Rebuilds the per-type pages from the now empty selection.
				getMyWizard().createEventTypePages(getSelectedEventTypes());
			}
		});

		buttonMoveSelected.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {

				// Indices refer to the visible, filtered rows, so names come from the table items
				// and not from availableEventTypes.
				int[] selectionIndices = availableTypesTable.getTable().getSelectionIndices();

				List<String> selectedNames = new ArrayList<String>();
				for (int i : selectionIndices) {
					selectedNames.add((String) availableTypesTable.getTable().getItems()[i].getData());
				}

				// Nothing was selected, so both arrays stay as they were.
				if (selectedNames.isEmpty())
					return;

				final List<String> availableList = new ArrayList<String>(Arrays.asList(availableEventTypes));
				final List<String> selectedList = new ArrayList<String>(Arrays.asList(selectedEventTypes));

				availableList.removeAll(selectedNames);
				selectedList.addAll(selectedNames);

				availableEventTypes = availableList.toArray(new String[availableList.size()]);
				selectedEventTypes = selectedList.toArray(new String[selectedList.size()]);

				refreshTypeWidgets();
			}
		});

		buttonRemoveSelected.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {

				int[] selectionIndices = selectedTypesTable.getTable().getSelectionIndices();

				List<String> selectedNames = new ArrayList<String>();
				for (int i : selectionIndices) {
					// Indexing the array directly works because the selected table is unfiltered
					// and shows the array in order.
					selectedNames.add(selectedEventTypes[i]);
				}

				if (selectedNames.isEmpty())
					return;

				final List<String> availableList = new ArrayList<String>(Arrays.asList(availableEventTypes));
				final List<String> selectedList = new ArrayList<String>(Arrays.asList(selectedEventTypes));

				availableList.addAll(selectedNames);
				selectedList.removeAll(selectedNames);

				availableEventTypes = availableList.toArray(new String[availableList.size()]);
				selectedEventTypes = selectedList.toArray(new String[selectedList.size()]);

				refreshTypeWidgets();

				// Rebuilds the per-type pages so none remains for a type that is no longer
				// selected.
				getMyWizard().createEventTypePages(getSelectedEventTypes());
			}
		});
	}

	/**
	 * Refresh all the type selection UI after a move.
	 * <ul>
	 * <li>Sort the arrays holding the type names.</li>
	 * <li>Refill the viewers' data.</li>
	 * <li>Refresh them.</li>
	 * <li>Refresh the count label.</li>
	 * <li>Refresh the move buttons' enabled-ness.</li>
	 * <li>Re-layout the parent.</li>
	 * <li>Run the page validation code.</li>
	 * </ul>
	 */
	private void refreshTypeWidgets() {
		// Sorted in place, so both tables list names alphabetically and selected rows keep
		// matching array indices.
		Arrays.sort(availableEventTypes);
		Arrays.sort(selectedEventTypes);

		availableTypesTable.setInput(availableEventTypes);
		selectedTypesTable.setInput(selectedEventTypes);

		availableTypesTable.refresh();
		selectedTypesTable.refresh();

		modifyEventTypeCount();

		refreshMoveButtons();

		// Relayout picks up size changes from the new table contents.
		availableTypesTable.getTable().getParent().layout();

		dialogChanged();
	}

	/**
	 * Refresh the four move buttons enabled/disabled based on the tables
	 * contents/selections.
	 */
	private void refreshMoveButtons() {
		// Counts visible rows, not the array, because Move All moves only what the filter shows.
		buttonMoveAll.setEnabled(availableTypesTable.getTable().getItemCount() > 0);
		buttonMoveSelected.setEnabled(!availableTypesTable.getSelection().isEmpty());
		buttonRemoveSelected.setEnabled(!selectedTypesTable.getSelection().isEmpty());
		buttonRemoveAll.setEnabled(selectedEventTypes.length > 0);
	}

	/**
	 * Add behaviour to the filter: each keystroke modifies the filter in the
	 * filter object and refreshes the table so that the new filter can become
	 * effective.
	 */
	private void addBehaviourFilter() {
		filterText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				filter.setFilterString(filterText.getText());
				availableTypesTable.refresh();

				// This is because the hidden selection might now be the only
				// one that's showing
				refreshMoveButtons();
			}
		});
	}

	/**
	 * Recompute and update the number of selected types, display it on the label.
	 */
	private final void modifyEventTypeCount() {
		// Exactly one selected type uses the singular message; every other count, 0 included, uses
		// the counted one.
		String text = selectedEventTypes.length == 1 ? //
				Messages.getMessage("DEVDEGM1044") : //$NON-NLS-1$
				Messages.getMessage("DEVDEGM1043", selectedEventTypes.length); //$NON-NLS-1$

		eventTypeCountLabel.setText(text);
		// The new text can change width, so the parent is laid out again.
		eventTypeCountLabel.getParent().layout();
	}

	/**
	 * Validates the project name and ensures that at least one event type is
	 * selected.
	 */

	private void dialogChanged() {
		final String projectName = getProjectName();

		String validationMessage;
		final ResourceNameValidator validator = // No naming restrictions here so we pass an empty list
				new ResourceNameValidator(Messages.getMessage("DEVDEGM1015"), //$NON-NLS-1$
						Collections.<String> emptyList());

		// The first failing check sets its message and returns, in this order: name syntax,
		// existing resource, case-insensitive project clash, empty selection.
		if ((validationMessage = validator.isValid(projectName)) != null) {
			updateStatus(validationMessage);
			return;
		}

		final IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();
		final IResource resource = workspaceRoot.findMember(new Path(projectName));
		// Any existing member at that path, or any project handle, counts as taken.
		if (resource != null && (resource.exists() || resource instanceof IProject)) {
			updateStatus(Messages.getMessage("DEVDEGM1022", projectName)); //$NON-NLS-1$
			return;
		}

		// Catches names that differ only in case, such as "Demo" against an existing "demo".
		for (IProject p : workspaceRoot.getProjects()) {
			if (projectName.equalsIgnoreCase(p.getName())) {
				updateStatus(Messages.getMessage("DEVDEGM1022", projectName)); //$NON-NLS-1$
				return;
			}
		}

		if (selectedEventTypes.length == 0) {
			updateStatus(Messages.getMessage("DEVDEGM1049")); //$NON-NLS-1$
			return;
		}

		// All checks passed: clear the error and mark the page complete.
		updateStatus(null);
	}

	public List<String> getSelectedEventTypes() {
		// Fixed-size view of the current array: add or remove throws
		// UnsupportedOperationException, and it does not follow later moves, since each move
		// assigns a new array.
		return Arrays.asList(selectedEventTypes);
	}

	/**
	 * If the message is null, "this" is marked as completed with no error.
	 * Otherwise, completeness is removed and the message is displayed.
	 * 
	 * @param message the error message, may be null
	 */
	private void updateStatus(String message) {
		setErrorMessage(message);
		// The page is complete exactly when there is no error message.
		setPageComplete(message == null);
	}

	/**
	 * The user can go to the next page when everything is filled in, which is same
	 * as checking for completeness.
	 */
	@Override
	public boolean canFlipToNextPage() {
		// The JFace default would call getNextPage, which here rebuilds the per-type pages, on
		// every button update.
		return isPageComplete();
	}

	/**
	 * Runs each time the wizard asks for the next page, so the per-type pages always follow the
	 * current selection.
	 */
	@Override
	public IWizardPage getNextPage() {
		// Overwrite the existing event type setting sub pages with new ones
		// according to the selection.
		getMyWizard().createEventTypePages(getSelectedEventTypes());

		return getMyWizard().getFirstPage();
	}

	private ProjectWizard getMyWizard() {
		// Throws ClassCastException if this page sits in any wizard other than ProjectWizard.
		return (ProjectWizard) getWizard();
	}
}
