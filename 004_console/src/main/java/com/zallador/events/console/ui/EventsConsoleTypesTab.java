/*
 * Builds a launch-configuration tab where the user checks which event types to monitor, and keeps
 * those choices in the eventTypes attribute. The full list of type names is taken from
 * EventTypesHelper when the tab is constructed and fills a checkbox table, while
 * selectedEventTypes holds the checked names. Reading a configuration replaces that list and
 * re-checks the matching rows. Any change in the table rebuilds the list from the checked rows and
 * asks the dialog to refresh. performApply writes the list back, and isValid reloads it from the
 * configuration and rejects an empty selection.
 */
package com.zallador.events.console.ui;

import com.zallador.events.console.core.EventTypesHelper;
import com.zallador.events.console.dialog.error.MessageDialogUtil;
import com.zallador.events.console.messages.Messages;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tab page for adding configuration for monitored types of events.
 *
 * Basic UI flow:
 *
 * <ul>
 * <li>The list of available types will be shown in table.
 * </ul>
 *
 */
public class EventsConsoleTypesTab extends AbstractLaunchConfigurationTab {

  private static final Logger log = LoggerFactory.getLogger(EventsConsoleTypesTab.class);
  /**
   * Names currently chosen; it is replaced wholesale, never edited in place, on every read or
   * table change.
   */
  private List<String> selectedEventTypes = new ArrayList<>();
  /**
   * Fetched once per tab instance and used as the viewer input, so types added later appear only
   * in a new tab.
   */
  private List<String> namesOfEventTypes = EventTypesHelper.getAllTypes();
  /**
   * Stays null until createControl runs; initEventTypesViewer relies on that to skip viewer work.
   */
  private CheckboxTableViewer eventTypesViewer;

  /**
   * {@inheritDoc}
   */
  @Override
  public void createControl(Composite parent) {
    Composite comp = new Composite(parent, SWT.NONE);
    GridLayoutFactory.fillDefaults().numColumns(1).spacing(5, 5).margins(5, 5).applyTo(comp);
    setControl(comp);

    Group group = new Group(comp, GridData.FILL_BOTH);
    group.setText(Messages.getMessage("DEVDECOM0025"));
    GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
    group.setLayoutData(gridData);
    GridLayoutFactory.fillDefaults().numColumns(1).spacing(5, 5).margins(5, 5).applyTo(group);

    SashForm sashForm = new SashForm(group, SWT.VERTICAL);
    sashForm.setBackground(sashForm.getDisplay().getSystemColor(SWT.COLOR_GRAY));
    gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
    sashForm.setLayoutData(gridData);

    // EVENT TYPES
    Composite eventTypesComposite = new Composite(sashForm, SWT.NONE);
    // Three columns: the label spans all three, the table takes two, and the button holder sits in
    // the third.
    GridLayoutFactory.fillDefaults().numColumns(3).spacing(5, 5).margins(5, 5).applyTo(eventTypesComposite);

    Label label = new Label(eventTypesComposite, SWT.NONE);
    label.setText(Messages.getMessage("DEVDECOM0026"));
    gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
    gridData.horizontalSpan = 3;
    label.setLayoutData(gridData);

    eventTypesViewer = CheckboxTableViewer.newCheckList(eventTypesComposite, SWT.MULTI | SWT.CHECK | SWT.FULL_SELECTION);
    gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
    gridData.horizontalSpan = 2;
    eventTypesViewer.getTable().setLayoutData(gridData);
    eventTypesViewer.getTable().setLinesVisible(false);
    eventTypesViewer.setLabelProvider(new LabelProvider());
    eventTypesViewer.setContentProvider(new ArrayContentProvider());
    // These name tags are stored as widget data only; nothing in this class reads them back.
    eventTypesViewer.setData("name", "EVENT_TYPES_TABLE");
    eventTypesViewer.getTable().setData("name", "ROWS_EVENT_TYPE");
    // Whenever the viewer reports a selection change, the list is rebuilt from the checked rows,
    // not from the highlighted ones.
    eventTypesViewer.addSelectionChangedListener(new ISelectionChangedListener() {
      @Override
      public void selectionChanged(SelectionChangedEvent event) {
        updateEventTypesSelection();
      }
    });

    Composite eventTypesButtonHolder = new Composite(eventTypesComposite, SWT.NONE);
    gridData = new GridData();
    gridData.verticalAlignment = SWT.TOP;
    eventTypesButtonHolder.setLayoutData(gridData);
    GridLayoutFactory.fillDefaults().numColumns(1).spacing(5, 5).margins(0, 0).applyTo(eventTypesButtonHolder);

    // -- Select all onClick
    Button selectAllEventTypesButton = createPushButton(eventTypesButtonHolder, Messages.getMessage("DEVDECOM0027"), null);
    gridData = new GridData(GridData.FILL_HORIZONTAL);
    selectAllEventTypesButton.setLayoutData(gridData);
    selectAllEventTypesButton.setData("name", "SELECT_ALL_TYPE");
    selectAllEventTypesButton.addSelectionListener(new SelectionListener() {

      @Override
      public void widgetSelected(SelectionEvent e) {
        // Checking rows from code does not pass through the selection listener, so the list is
        // rebuilt and the dialog refreshed explicitly.
        eventTypesViewer.setAllChecked(true);
        updateEventTypesSelection();
      }

      @Override
      public void widgetDefaultSelected(SelectionEvent e) {
        // not needed operation
      }
    });
    // -- Deselect all onClick
    Button deselectAllEventTypesButton =
        createPushButton(eventTypesButtonHolder, Messages.getMessage("DEVDECOM0028"), null);
    gridData = new GridData(GridData.FILL_HORIZONTAL);
    deselectAllEventTypesButton.setLayoutData(gridData);
    deselectAllEventTypesButton.setData("name", "DESELECT_ALL_EVENT_TYPE");
    deselectAllEventTypesButton.addSelectionListener(new SelectionListener() {

      @Override
      public void widgetSelected(SelectionEvent e) {
        eventTypesViewer.setAllChecked(false);
        updateEventTypesSelection();
      }

      @Override
      public void widgetDefaultSelected(SelectionEvent e) {
        // not needed operation
      }
    });
  }

  /**
   * {@inheritDoc}
   *
   * Just copy data from existing launch configuration.
   */
  @Override
  public void setDefaults(ILaunchConfigurationWorkingCopy configuration) {

    // Drops the append-environment attribute from the working copy before loading the stored event
    // types.
    configuration.removeAttribute(ILaunchManager.ATTR_APPEND_ENVIRONMENT_VARIABLES);
    readDataFromConfiguration(configuration);
  }

  /**
   * {@inheritDoc}
   *
   * Just copy data from existing launch configuration.
   */
  @Override
  public void initializeFrom(ILaunchConfiguration configuration) {

    readDataFromConfiguration(configuration);
  }

  /**
   * {@inheritDoc}
   *
   * Just copy data to the launch configuration.
   */
  @Override
  public void performApply(ILaunchConfigurationWorkingCopy configuration) {

    flushDataToConfiguration(configuration);
  }

  @Override
  public String getName() {

    // Uses the same message key as the group title built in createControl.
    return Messages.getMessage("DEVDECOM0025");
  }

  private void readDataFromConfiguration(ILaunchConfiguration configuration) {
    try {
      // A missing attribute yields an empty list, which isValid then reports as an error.
      selectedEventTypes = configuration.getAttribute("com.zallador.events.console.eventTypes", new ArrayList<String>());
      initEventTypesViewer();
    } catch (CoreException e) {
      // On failure the previous list and table checks are left unchanged, and the error is both
      // logged and shown.
      log.error(Messages.getMessage("DEVDECOE0015"), e);
      MessageDialogUtil.openErrorWithDetails(null, "DEVDECOE0015", e);
    }
  }

  /**
   * Checks that at least one event type is selected in the given configuration.
   *
   * @param configuration current working configuration
   */
  @Override
  public boolean isValid(ILaunchConfiguration configuration) {

    // Validation uses the stored attribute, which also overwrites selectedEventTypes and the table
    // checks with the stored values.
    readDataFromConfiguration(configuration);

    String errorMessage = null;
    // Only an empty list is invalid; any single checked type passes.
    if (selectedEventTypes.isEmpty()) {
      errorMessage = Messages.getMessage("DEVDECOM0029");
    }

    // Passing null clears a message left by an earlier failed check.
    setErrorMessage(errorMessage);

    return (errorMessage == null);
  }

  private void flushDataToConfiguration(ILaunchConfigurationWorkingCopy configuration) {
    // The list is stored as is; an empty list is written as an empty attribute, not removed.
    configuration.setAttribute("com.zallador.events.console.eventTypes", selectedEventTypes);
  }

  private void updateEventTypesSelection() {
    // A fresh list is built instead of clearing the old one, since earlier reads may have assigned
    // a list returned by the configuration.
    selectedEventTypes = new ArrayList<>();
    // Checked rows come back in table order, for example input [A, B, C] with C and A checked
    // gives [A, C].
    Object[] selectedItems = eventTypesViewer.getCheckedElements();
    for (Object selectedItem : selectedItems) {
      selectedEventTypes.add((String) selectedItem);
    }

    // Makes the dialog update its buttons and message, which runs the tab validation again.
    updateLaunchConfigurationDialog();
  }

  private void initEventTypesViewer() {
    // Before createControl has built the table, only the field is updated and the checks are
    // applied on a later read.
    if (eventTypesViewer == null) {
      return;
    }

    eventTypesViewer.setInput(namesOfEventTypes);
    // Checks each row whose name is in the list, for example stored [A, C] with input [A, B, C]
    // checks rows A and C.
    eventTypesViewer.setCheckedElements(selectedEventTypes.toArray());
    eventTypesViewer.refresh();
  }
}
