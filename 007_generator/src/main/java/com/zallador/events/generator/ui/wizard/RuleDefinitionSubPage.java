/*
 * Builds the SWT controls for naming a new rule and choosing its data type, and turns the user's
 * choices into the RuleDefinitionData held in pageData. The user picks either a simple data type
 * from a read-only combo or an event type from a filterable table, and two radio buttons switch
 * which of the two inputs is enabled. Each widget listener runs a validateAndCreate step, which
 * either reports a message through Callbacks.updateStatus or stores a name or a Settings model in
 * pageData and then calls dialogChanged. createControl must run before validate or any getter that
 * reads widgets, because those widget fields are only assigned there.
 */
package com.zallador.events.generator.ui.wizard;

import com.zallador.events.generator.EventsGeneratorException;
import com.zallador.events.generator.configuration.model.Settings;
import com.zallador.events.generator.configuration.model.settings.EventCreationTimeSettings;
import com.zallador.events.generator.configuration.model.settings.FixedEventSettings;
import com.zallador.events.generator.configuration.model.settings.FixedSettings;
import com.zallador.events.generator.definition.RuleType;
import com.zallador.events.generator.messages.Messages;
import com.zallador.events.generator.ui.helper.EventTypesHelper;
import com.zallador.events.generator.ui.helper.SimpleDataType;
import com.zallador.events.generator.ui.util.EventTypeNameFilter;
import com.zallador.events.generator.ui.util.ResourceNameValidator;
import com.zallador.events.generator.ui.util.WidgetUtil;
import com.zallador.events.type.TypeDescriptor;

import java.util.HashMap;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class RuleDefinitionSubPage {

    private static final String EVENTTYPE_LABEL = Messages.getMessage("DEVDEGM1018");

    /**
     * Public so that RuleDialog can label its own ResourceNameValidator with the same text.
     */
    public static final String RULENAME_LABEL = Messages.getMessage("DEVDEGM1063");

    private static final String SIMPLEDATATYPE_LABEL = Messages.getMessage("DEVDEGM1066");

    private Text ruleName;

    private Button radiosimpleDataType;

    private Button radioEventType;

    /**
     * Host that receives status messages and change notices, and supplies the existing rule names
     * the new name must not duplicate.
     */
    private Callbacks callback;

    @SuppressWarnings("javadoc")
    public static interface Callbacks {
        void updateStatus(final String message);

        void dialogChanged();

        List<String> getOtherRuleNames();
    }

    /**
     * Says which of the two radio choices is active, so toggleReadOnly can enable the matching
     * inputs.
     */
    private static enum RadioButton {
        SIMPLETYPEBUTTON, EVENTTYPEBUTTON;
    }

    /**
     * Result object returned by getRuleData; ruleName and ruleModel are overwritten on each
     * successful step and are left untouched when a step fails.
     */
    private RuleDefinitionData pageData;

    private ComboViewer dataTypeComboViewer;

    private Text filterText;

    private TableViewer availableTypesTable;

    /**
     * Stays null until a table row is selected; getSelectedEventType turns null into an empty
     * string.
     */
    private String selectedEventType;

    /**
     * The same filter instance backs both the table's label provider and its viewer filter, and
     * the search field updates its filter string.
     */
    private EventTypeNameFilter filter;

    /**
     * Shows the chosen event type; it is created with empty text because no row is selected yet
     * when createControl runs.
     */
    private Label eventTypeLabel;

    /**
     * Constructor
     * 
     * @param modifyListener
     *            the listener which should be notified about changes within plug
     *            in UI (typically the rule definition wizard page is hosted by a
     *            similar object)
     */
    public RuleDefinitionSubPage(Callbacks modifyListener) {
        // Only the model and the filter are created here; every widget field stays null until
        // createControl.
        this.pageData = new RuleDefinitionData();
        this.callback = modifyListener;
        this.filter = new EventTypeNameFilter();
    }

    /**
     * Creates the controls of rule definition sub page
     * 
     * @param container
     *            the parent container
     */
    public void createControl(Composite container) {
        // RuleName
        Label rateNameLabel = WidgetUtil.createLabel(container, RULENAME_LABEL, "com.zallador.events.generator.rulewizard.label.rulename");
        rateNameLabel.setLayoutData(WidgetUtil.multiCell(1));
        ruleName = new Text(container, SWT.BORDER | SWT.SINGLE);
        ruleName.setLayoutData(WidgetUtil.multiCell(GridData.FILL_HORIZONTAL, 1));
        // The name is revalidated on every edit, and the host is told of a change only when it
        // passes; otherwise the validator's message stays shown.
        ruleName.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                if (!validateAndCreateRuleName()) {
                    return;
                }
                callback.dialogChanged();
            }
        });

        // Empty cells pad out the grid rows so that the following controls land in the intended
        // columns of the caller's layout.
        WidgetUtil.createEmptyCell(container);
        WidgetUtil.createEmptyCell(container);

        // Specify data type
        Label specifyDataTypeLabel = WidgetUtil.createLabel(container, Messages.getMessage("DEVDEGM1065"), "");
        specifyDataTypeLabel.setLayoutData(WidgetUtil.multiCell(2));
        WidgetUtil.createEmptyCell(container);

        // simple data type
        WidgetUtil.createEmptyCell(container);
        // Starts selected, which matches the toggleReadOnly(SIMPLETYPEBUTTON) call at the end of
        // createControl.
        radiosimpleDataType = createRadioButton(container, SIMPLEDATATYPE_LABEL, true);
        radiosimpleDataType.setData("name", "com.zallador.events.generator.rulewizard.radio.simpleDataType");
        radiosimpleDataType.setLayoutData(WidgetUtil.multiCell(1));
        radiosimpleDataType.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                super.widgetSelected(e);
                // Switches the enabled inputs before validating, so the combo is usable even when
                // validation fails.
                toggleReadOnly(RadioButton.SIMPLETYPEBUTTON);
                if (!validateAndCreateSimpleSettings()) {
                    return;
                }
                callback.dialogChanged();
            }
        });
        Composite containerForDataType = new Composite(container, SWT.NULL);
        GridLayout layout = new GridLayout();
        containerForDataType.setLayout(layout);
        layout.numColumns = 1;
        containerForDataType.setLayoutData(WidgetUtil.multiCell(1));

        dataTypeComboViewer = new ComboViewer(containerForDataType, SWT.DROP_DOWN | SWT.READ_ONLY);
        dataTypeComboViewer.getCombo().setLayoutData(WidgetUtil.multiCell(1));
        dataTypeComboViewer.setData("name", "com.zallador.events.generator.rulewizard.combo.simpledata");
        dataTypeComboViewer.setLabelProvider(new LabelProvider() {
            @Override
            public String getText(Object element) {
                // Every element is a SimpleDataType because the input comes from
                // getSimpleDataTypes, and the shown rule type name is also the combo text that
                // SimpleDataType.get(String) maps back.
                return ((SimpleDataType) element).getRuleTypeName();
            }
        });
        dataTypeComboViewer.setContentProvider(new ArrayContentProvider());
        List<SimpleDataType> simpleDataTypes = SimpleDataType.getSimpleDataTypes();
        dataTypeComboViewer.setInput(simpleDataTypes.toArray());
        dataTypeComboViewer.addSelectionChangedListener(new ISelectionChangedListener() {
            @Override
            public void selectionChanged(SelectionChangedEvent event) {
                // A combo change runs the full validate chain through dialogDataTypeChanged rather
                // than only the simple settings step.
                dialogDataTypeChanged();
            }
        });

        WidgetUtil.createEmptyCell(container);
        WidgetUtil.createEmptyCell(container);

        // Type names are read once, so the table does not pick up types added after the page is
        // built.
        List<String> allTypeNames = EventTypesHelper.getAvailableTypeNames();

        // event data type
        radioEventType = createRadioButton(container, EVENTTYPE_LABEL, false);
        radioEventType.setData("name", "com.zallador.events.generator.rulewizard.radio.eventType");
        radioEventType.setLayoutData(WidgetUtil.multiCell(1));
        radioEventType.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                super.widgetSelected(e);
                toggleReadOnly(RadioButton.EVENTTYPEBUTTON);
                if (!validateAndCreateSimpleSettings()) {
                    return;
                }
                callback.dialogChanged();
            }
        });
        eventTypeLabel = WidgetUtil.createLabel(container, getSelectedEventType(), "com.zallador.events.generator.rulewizard.label.eventtype");

        WidgetUtil.createEmptyCell(container);

        // Search field for event types
        filterText = WidgetUtil.createText(container, SWT.BORDER | SWT.SINGLE | SWT.SEARCH | SWT.ICON_SEARCH | SWT.CANCEL,
                "com.zallador.events.generator.rulewizard.text.filter");
        filterText.setMessage(Messages.getMessage("DEVDEGM1057"));
        GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
        gridData.grabExcessHorizontalSpace = true;
        filterText.setLayoutData(gridData);

        WidgetUtil.createEmptyCell(container);

        // List with event types
        String[] availableEventTypes = allTypeNames.toArray(new String[allTypeNames.size()]);
        availableTypesTable = new TableViewer(container, SWT.BORDER | SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL);
        availableTypesTable.setData("name", "com.zallador.events.generator.rulewizard.table.available");
        availableTypesTable.setContentProvider(ArrayContentProvider.getInstance());
        availableTypesTable.setLabelProvider(new FilteredNamesLabelProvider(filter));
        availableTypesTable.addFilter(filter);
        GridData gd = new GridData(GridData.FILL_BOTH);
        gd.grabExcessHorizontalSpace = true;
        gd.grabExcessVerticalSpace = true;
        Dialog.applyDialogFont(availableTypesTable.getTable());
        // The dialog font is applied first so that getItemHeight measures the real row height,
        // giving a table about ten rows tall.
        gd.heightHint = availableTypesTable.getTable().getItemHeight() * 10;
        availableTypesTable.getTable().setLayoutData(gd);
        availableTypesTable.setInput(availableEventTypes);
        availableTypesTable.addSelectionChangedListener(new ISelectionChangedListener() {
            @Override
            public void selectionChanged(SelectionChangedEvent event) {
                // saving selected item
                ISelection selection = availableTypesTable.getSelection();
                if (!selection.isEmpty()) {
                    // With SWT.SINGLE at most one row is selected, and the row's data holds the
                    // type name string taken from the input array.
                    int i = availableTypesTable.getTable().getSelectionIndex();
                    selectedEventType = (String) availableTypesTable.getTable().getItems()[i].getData();
                    if (!validateAndCreateEventSettings()) {
                        return;
                    }
                    callback.dialogChanged();
                }
            }
        });

        // Initial state: the combo is enabled while the filter field and the table are disabled.
        toggleReadOnly(RadioButton.SIMPLETYPEBUTTON);
        availableTypesTable.refresh();
        addBehaviourSearch();
    }

    /**
     * Validates the entered rule name and stores it in the page data.
     * 
     * @return true if the rule name is valid, false otherwise
     */
    protected boolean validateAndCreateRuleName() {
        String ruleNameString = ruleName.getText();
        // A fresh validator is built on each call so that it sees the current list of other rule
        // names. isValid returns null for an accepted name and a message otherwise.
        ResourceNameValidator validator = new ResourceNameValidator(RULENAME_LABEL, callback.getOtherRuleNames());
        String validationMessage = validator.isValid(ruleNameString);
        if (validationMessage != null) {
            callback.updateStatus(validationMessage);
            return false;
        }
        pageData.ruleName = ruleNameString;
        return true;
    }

    /**
     * Returns true without changing anything when the simple radio is off, so validate can run
     * both settings steps and only the active one writes ruleModel.
     */
    private boolean validateAndCreateSimpleSettings() {
        if (!radiosimpleDataType.getSelection()) {
            return true;
        }
        // Empty combo text or an unknown name gives null, which is reported as a missing simple
        // data type.
        SimpleDataType simpleDataType = SimpleDataType.get(getSimpleDataString());
        if (simpleDataType == null) {
            callback.updateStatus(Messages.getMessage("DEVDEGM1078", SIMPLEDATATYPE_LABEL));
            return false;
        }
        try {
            TypeDescriptor.Kind kind = simpleDataType.getKind();
            String rulename = ruleName.getText();
            // Takes the name straight from the text field rather than from pageData.ruleName.
            pageData.ruleModel = createRuleSetting(kind, rulename);
            return true;
        } catch (EventsGeneratorException e) {
            callback.updateStatus(Messages.getMessage("DEVDEGM1078", SIMPLEDATATYPE_LABEL));
            return false;
        }

    }

    /**
     * Creates the setting for a rule of a simple data type
     * 
     * @param kind
     *            the kind of the simple data type
     * @param rulename
     *            the name of the rule
     * @return the setting for the new rule
     */
    public static Settings createRuleSetting(TypeDescriptor.Kind kind, String rulename) {
        RuleType ruleType = RuleType.get(kind);
        if (kind.equals(RuleType.TIME.getKind())) {
            return new EventCreationTimeSettings(rulename);
        }
        if (kind.equals(RuleType.BYTES.getKind())) {
            return new FixedSettings<String>(ruleType, rulename, "");
        }
        return new FixedSettings<String>(ruleType, rulename, String.valueOf(SimpleDataType.get(kind).getDefaultValue()));
    }

    private boolean validateAndCreateEventSettings() {
        if (!radioEventType.getSelection()) {
            return true;
        }
        // Uses the getter so that a null selection reads as empty and is reported as a missing
        // event type.
        String selectedEventType2 = getSelectedEventType();
        if (selectedEventType2.isEmpty()) {
            callback.updateStatus(Messages.getMessage("DEVDEGM1078", EVENTTYPE_LABEL));
            return false;
        }
        eventTypeLabel.setText(selectedEventType2);
        // Lays out the parent again so the label's width fits its new text.
        eventTypeLabel.getParent().layout();
        TypeDescriptor typeDescriptor = EventTypesHelper.getEventTypeDescriptor(selectedEventType2);
        // The event rule starts with an empty map of field settings for the chosen type's
        // descriptor.
        pageData.ruleModel = new FixedEventSettings(ruleName.getText(), new HashMap<String, Settings>(), typeDescriptor);
        return true;
    }

    private Button createRadioButton(Composite container, String buttonText, boolean selected) {
        Button button = new Button(container, SWT.RADIO);
        button.setText(buttonText);
        button.setSelection(selected);
        return button;
    }

    private void addBehaviourSearch() {
        filterText.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent event) {
                // Refresh reapplies both the filter and the label provider with the new filter
                // string.
                filter.setFilterString(filterText.getText());
                availableTypesTable.refresh();
            }
        });

    }

    /**
     * Exactly one of the two inputs is enabled, depending on which radio button was chosen.
     */
    private void toggleReadOnly(RadioButton selectedButton) {
        dataTypeComboViewer.getControl().setEnabled(selectedButton == RadioButton.SIMPLETYPEBUTTON);
        filterText.setEnabled(selectedButton == RadioButton.EVENTTYPEBUTTON);
        availableTypesTable.getControl().setEnabled(selectedButton == RadioButton.EVENTTYPEBUTTON);
    }

    /**
     * Returns the chosen simple data type
     * 
     * @return the chosen simple data type
     */
    public String getSimpleDataString() {
        return dataTypeComboViewer.getCombo().getText();
    }

    /**
     * Returns the name of the chosen event type
     * 
     * @return the name of the chosen event type
     */
    public String getSelectedEventType() {
        // Returns an empty string instead of null so callers can test it with isEmpty.
        if (selectedEventType == null) {
            return "";
        }
        return selectedEventType;
    }

    /**
     * Returns all information, which was entered by the user for the event type
     * rule
     * 
     * @return all information, which was entered by the user for the event type
     *         rule
     */
    public RuleDefinitionData getRuleData() {
        return pageData;
    }

    /**
     * The combo text is empty while nothing has been chosen.
     */
    private void dialogDataTypeChanged() {
        String simpleDataString = getSimpleDataString();
        if (simpleDataString == null || simpleDataString.isEmpty()) {
            callback.updateStatus(Messages.getMessage("DEVDEGM1078", SIMPLEDATATYPE_LABEL));
            return;
        }

        if (!validate()) {
            return;
        }
        // A null message clears the status once every step has passed; this path does not call
        // dialogChanged.
        callback.updateStatus(null);
    }

    /**
     * Validates this event rule page and returns if the page could be executed
     * without any problems
     * 
     * @return true if no errors are found, false otherwise
     */
    public boolean validate() {
        // Checking the name first means no settings are built while the name is invalid; each step
        // stops the chain at its first failure, and that step's message stays shown.
        if (!validateAndCreateRuleName()) {
            return false;
        }
        if (!validateAndCreateSimpleSettings()) {
            return false;
        }

        if (!validateAndCreateEventSettings()) {
            return false;
        }
        return true;
    }
}
