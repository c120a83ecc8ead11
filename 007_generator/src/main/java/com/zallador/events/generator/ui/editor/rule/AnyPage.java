/*
 * Editor page for an "any" rule, where the user first picks a data type and then names a rule of
 * that type to reference. The type comes either from a combo of simple data types or from an event
 * type name, which can be typed or picked in a search dialog. Nearly every widget event runs
 * setRuleTypeData to recompute ruleTypeName and typeDescriptor, then toggleRadioButtons to enable
 * the matching controls. It then runs validateAndCreateAnyRuleSettings, which rebuilds
 * ruleSettings from the widgets, validates it and marks errors. The constructor seeds the fields
 * from the existing settings, and createPartControl must run before any method that touches
 * widgets.
 */
package com.zallador.events.generator.ui.editor.rule;

import com.zallador.events.api.impl.InternalTypeDescriptor;
import com.zallador.events.common.EventException;
import com.zallador.events.generator.configuration.model.RuleOrConstant;
import com.zallador.events.generator.configuration.model.Settings;
import com.zallador.events.generator.configuration.model.datarule.stubs.ReferenceSettingsStub;
import com.zallador.events.generator.configuration.model.settings.FixedSettings;
import com.zallador.events.generator.configuration.model.settings.stub.FixedAnyStubSettings;
import com.zallador.events.generator.configuration.model.validation.FieldMarker;
import com.zallador.events.generator.configuration.model.validation.StubMainValidator;
import com.zallador.events.generator.configuration.model.validation.ValidationResults;
import com.zallador.events.generator.messages.Messages;
import com.zallador.events.generator.ui.editor.RuleDefinitionEditor;
import com.zallador.events.generator.ui.editor.any.AnyValidatorDataProvider;
import com.zallador.events.generator.ui.editor.helper.ComboViewerData;
import com.zallador.events.generator.ui.helper.EventTypesHelper;
import com.zallador.events.generator.ui.helper.FieldNamesHelper;
import com.zallador.events.generator.ui.helper.SimpleDataType;
import com.zallador.events.generator.ui.util.EventTypeSelectionDialog;
import com.zallador.events.generator.ui.util.ResourceUtil;
import com.zallador.events.generator.ui.util.WidgetUtil;
import com.zallador.events.generator.ui.wizard.RuleDialog;
import com.zallador.events.type.EventType;
import com.zallador.events.type.TypeDescriptor;
import com.zallador.events.type.TypeDescriptorFactory;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Any rule type page. Contains all UI controls which allow creating an any data type.
 * 
 */
public class AnyPage extends AbstractRulePage {

    /**
     * Empty text used to blank the rule combo: it is added as an item and then set as the combo
     * text.
     */
    private static final String NO_ENTRY = "";

    private static final String SIMPLE_TYPE_BUTTON_NAME = Messages.getMessage("DEVDEGM1066");

    private static final String EVENT_TYPE_BUTTON_NAME = Messages.getMessage("DEVDEGM1018");

    /**
     * Mirrors the rule combo text; AnyData reads and writes it, and updateUiDataToModelData
     * refreshes it from the combo.
     */
    private String referencedRuleName = NO_ENTRY;

    /**
     * Radio button most recently handled; handlers compare it against their own button to detect a
     * switch between simple and event types.
     */
    Button selectedButton;

    private Button simpleTypeButton;

    private ComboViewer simpleTypeCombo;

    private Button eventTypeButton;

    private Text eventTypeField;

    private Button searchButton;

    /**
     * Derived by setRuleTypeData; while null the rule combo is disabled and AnyData offers no rule
     * names.
     */
    private TypeDescriptor typeDescriptor;

    private ComboViewer ruleCombo;

    /**
     * Display name of the type: for a simple type its SimpleDataType rule type name, otherwise the
     * event type text exactly as entered, untrimmed.
     */
    private String ruleTypeName;

    /**
     * Adapter handed to ruleEditor.createRuleComboViewer, connecting the shared rule-combo
     * behaviour to this page's fields and validation.
     */
    private static class AnyData extends ComboViewerData {
        private IProject project;

        private AnyPage anyPage;

        public AnyData(IProject project, AnyPage anyPage) {
            this.project = project;
            this.anyPage = anyPage;
        }

        public String createNewRule(ComboViewer viewer) {
            RuleDialog ruleDialog = new RuleDialog();
            // Refreshes the type data first so the dialog receives the descriptor for the type
            // currently selected in the widgets.
            anyPage.setRuleTypeData();
            return ruleDialog.createNewRule(anyPage.typeDescriptor, viewer.getControl().getShell(), project);
        }

        public void setCurrentValue(String element) {
            anyPage.referencedRuleName = element;
        }

        public String getCurrentValue() {
            return anyPage.referencedRuleName;
        }

        /**
         * Lists the project's rules whose type matches the serialized name of the current
         * descriptor, then appends the create-new entry; for example, two matching rules yield
         * three items. With no descriptor the result is an empty array.
         */
        public String[] getSelectionItems() {
            if (anyPage.typeDescriptor != null) {
                List<String> ruleComboInput = ResourceUtil.getRuleNamesOfType(project,
                        ((InternalTypeDescriptor) anyPage.typeDescriptor).getSerializedTypeName());
                ruleComboInput.add(getCreateNewRuleString());
                return ruleComboInput.toArray(new String[ruleComboInput.size()]);
            }
            return new String[0];
        }

        public void validateAndCreateSettings() {
            anyPage.validateAndCreateAnyRuleSettings();
        }

        public String getCreateNewRuleString() {
            return Messages.getMessage("DEVDEGM1122");
        }

        public String getQftId() {
            return "com.zallador.events.generator.ruleeditor.combo.any.rule";
        }
    }

    /**
     * Constructor.
     * 
     * @param ruleEditor Rule definition editor object.
     * @param ruleSettings Rule settings object.
     */
    public AnyPage(RuleDefinitionEditor ruleEditor, Settings ruleSettings) {
        super(ruleEditor, ruleSettings);
        // Throws ClassCastException unless the settings are FixedAnyStubSettings.
        FixedAnyStubSettings anySettings = (FixedAnyStubSettings) ruleSettings;

        RuleOrConstant rule = anySettings.getRuleOrConstant();
        // A REFERENCE keeps the referenced rule's name. A CONSTANT whose fixed value is null, like
        // every other case, leaves referencedRuleName at its initial empty text.
        if (rule.getRuleDataType() == RuleOrConstant.RuleDataType.REFERENCE) {
            referencedRuleName = rule.getSettings().getName();
        } else if (rule.getRuleDataType() == RuleOrConstant.RuleDataType.CONSTANT) {
            if (rule.getSettings() instanceof FixedSettings) {
                Object o = ((FixedSettings) rule.getSettings()).getValue();
                if (o == null) {
                    referencedRuleName = NO_ENTRY;
                }
            }
        }

        // The stored type name is the serialized descriptor string; it is mapped back to the
        // simple type's display name when it is one, and otherwise kept as an event type name.
        // getRuleTypeNameForUiModel performs the reverse mapping.
        String typeName = anySettings.getRuleTypeName();
        SimpleDataType simpleDataType = SimpleDataType.getFromTypeDescriptorString(typeName);
        if (simpleDataType != null) {
            ruleTypeName = simpleDataType.getRuleTypeName();
        } else {
            ruleTypeName = typeName;
        }
    }

    @Override
    public void createPartControl(final Composite container, int gridColumns) {

        // Label: data type selection heading
        Label typeLabel = WidgetUtil.createBoldLabel(container, Messages.getMessage("DEVDEGM1105"),
                "com.zallador.events.generator.ruleeditor.label.typename");
        typeLabel.setLayoutData(WidgetUtil.multiCell(2));

        // Label: data type selection hint
        Label hint = WidgetUtil.createLabel(container, Messages.getMessage("DEVDEGM1141"),
                "com.zallador.events.generator.ruleeditor.label.any.hint1");
        hint.setLayoutData(WidgetUtil.multiCell(2));

        // Radio button: Simple type
        simpleTypeButton = createRadioButton(container, SIMPLE_TYPE_BUTTON_NAME,
                "com.zallador.events.generator.ruleeditor.radio.any.simpletype");

        // createRadioButton already registered a listener that marks the editor dirty and
        // revalidates; this second listener also runs and adds the logic for switching type kinds.
        simpleTypeButton.addSelectionListener(new SelectionListener() {

            public void widgetDefaultSelected(SelectionEvent e) {
                handleSelection();
            }

            public void widgetSelected(SelectionEvent e) {
                handleSelection();
            }

            private void handleSelection() {
                if (simpleTypeButton.getSelection()) {
                    setRuleTypeData();
                    // When the previous choice was the event type, the referenced rule no longer
                    // matches the type, so the rule combo is blanked.
                    if (selectedButton != simpleTypeButton) {
                        ruleCombo.getCombo().add(NO_ENTRY);
                        ruleCombo.getCombo().setText(NO_ENTRY);
                    }
                    if (simpleTypeCombo.getCombo().getText().isEmpty()) {
                        // Ensures a simple type is always shown; getItem(0) relies on the combo
                        // having been filled from SimpleDataType.getSimpleDataTypes.
                        simpleTypeCombo.getCombo().setText(simpleTypeCombo.getCombo().getItem(0));
                    }
                    selectedButton = simpleTypeButton;
                    toggleRadioButtons(simpleTypeButton);
                    referencedRuleName = ruleCombo.getCombo().getText();
                    validateAndCreateAnyRuleSettings();
                    simpleTypeCombo.getCombo().setFocus();
                }
            }

        });

        // Combo: Select simple type.
        simpleTypeCombo = new ComboViewer(container, SWT.READ_ONLY | SWT.DROP_DOWN);
        WidgetUtil.setQftId(simpleTypeCombo.getControl(), "com.zallador.events.generator.ruleeditor.combo.any.simpletype");
        simpleTypeCombo.setLabelProvider(new LabelProvider() {

            @Override
            public String getText(final Object element) {
                return ((SimpleDataType) element).getRuleTypeName();
            }
        });
        simpleTypeCombo.setContentProvider(new ArrayContentProvider());

        List<SimpleDataType> simpleDataTypes = SimpleDataType.getSimpleDataTypes();
        simpleTypeCombo.setInput(simpleDataTypes.toArray(new SimpleDataType[simpleDataTypes.size()]));

        simpleTypeCombo.addSelectionChangedListener(new ISelectionChangedListener() {

            // Any change of simple type clears the referenced rule, because it must be of the new
            // type. toggleRadioButtons then enables the rule combo only if the new name resolves
            // to a descriptor.
            public void selectionChanged(final SelectionChangedEvent event) {
                setRuleTypeData();
                ruleEditor.setDirty(true);
                ruleCombo.getCombo().add(NO_ENTRY);
                ruleCombo.getCombo().setText(NO_ENTRY);
                referencedRuleName = ruleCombo.getCombo().getText();
                toggleRadioButtons(selectedButton);
                validateAndCreateAnyRuleSettings();
            }
        });

        simpleTypeCombo.getCombo().addKeyListener(new KeyListener() {

            public void keyReleased(final KeyEvent e) {
                // nothing
            }

            public void keyPressed(final KeyEvent event) {
                // Key code 13 is the carriage return (Enter), which moves focus on to the rule
                // combo.
                if (event.keyCode == 13) {
                    ruleCombo.getCombo().setFocus();
                }
            }
        });

        // Radio button: Event type
        eventTypeButton = createRadioButton(container, EVENT_TYPE_BUTTON_NAME,
                "com.zallador.events.generator.ruleeditor.radio.any.eventtype");

        eventTypeButton.addSelectionListener(new SelectionListener() {

            public void widgetDefaultSelected(SelectionEvent e) {
                handleSelection();
            }

            public void widgetSelected(SelectionEvent e) {
                handleSelection();
            }

            private void handleSelection() {
                // Mirrors the simple-type handler, except that the simple combo needs no default
                // and focus goes to the search button.
                if (eventTypeButton.getSelection()) {
                    setRuleTypeData();
                    if (selectedButton != eventTypeButton) {
                        ruleCombo.getCombo().add(NO_ENTRY);
                        ruleCombo.getCombo().setText(NO_ENTRY);
                    }
                    selectedButton = eventTypeButton;
                    toggleRadioButtons(eventTypeButton);
                    referencedRuleName = ruleCombo.getCombo().getText();
                    validateAndCreateAnyRuleSettings();
                    searchButton.setFocus();
                }
            }
        });

        // Field: Event type
        eventTypeField = WidgetUtil.createText(container, SWT.SINGLE | SWT.BORDER,
                "com.zallador.events.generator.ruleeditor.text.any.eventtype");
        // Validation errors tagged ANY_EVENT_TYPE are shown on this text field.
        decoratorManager.createDecorator(FieldMarker.ANY_EVENT_TYPE, eventTypeField);

        eventTypeField.addSelectionListener(new SelectionListener() {

            // In a single-line text, default selection fires on Enter. The rule combo is blanked
            // only when a type name has been entered.
            public void widgetDefaultSelected(SelectionEvent e) {
                setRuleTypeData();
                if (!eventTypeField.getText().isEmpty()) {
                    ruleCombo.getCombo().add(NO_ENTRY);
                    ruleCombo.getCombo().setText(NO_ENTRY);
                }
                referencedRuleName = ruleCombo.getCombo().getText();
                toggleRadioButtons(selectedButton);
                validateAndCreateAnyRuleSettings();
            }

            public void widgetSelected(SelectionEvent e) {
                setRuleTypeData();
                if (!eventTypeField.getText().isEmpty()) {
                    ruleCombo.getCombo().add(NO_ENTRY);
                    ruleCombo.getCombo().setText(NO_ENTRY);
                }
                referencedRuleName = ruleCombo.getCombo().getText();
                toggleRadioButtons(selectedButton);
                validateAndCreateAnyRuleSettings();
            }

        });

        eventTypeField.addKeyListener(new KeyListener() {

            // Every key release re-resolves the typed name, blanks the rule combo and enables it
            // only while the text resolves to a known event type.
            public void keyReleased(final KeyEvent e) {
                setRuleTypeData();
                ruleCombo.getCombo().add(NO_ENTRY);
                ruleCombo.getCombo().setText(NO_ENTRY);
                ruleCombo.getControl().setEnabled(!ruleTypeName.isEmpty() && typeDescriptor != null);
                ruleCombo.refresh();
                ruleEditor.setDirty(true);
                validateAndCreateAnyRuleSettings();
            }

            public void keyPressed(final KeyEvent evet) {
                // nothing
            }

        });

        GridData gd = new GridData();
        gd.widthHint = WidgetUtil.computeFieldWidth(eventTypeField, 100);
        eventTypeField.setLayoutData(gd);
        // Empty grid cell placed between the event type field and the search button.
        WidgetUtil.createEmptyCell(container);

        // Button: Search
        searchButton = WidgetUtil.createButton(container, Messages.getMessage("DEVDEGM1145"),
                Messages.getMessage("DEVDEGM1146"), "com.zallador.events.generator.ruleeditor.button.any.search");

        searchButton.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                // The rule is cleared before the dialog opens, so it stays blank even when the
                // dialog returns no selection.
                setRuleTypeData();
                ruleCombo.getCombo().add(NO_ENTRY);
                ruleCombo.getCombo().setText(NO_ENTRY);
                List<String> typeNames = EventTypesHelper.getAvailableTypeNames();
                // Remove the currently entered type from the choices
                typeNames.remove(eventTypeField.getText().trim());
                EventTypeSelectionDialog typeDialog = new EventTypeSelectionDialog(container.getShell(), typeNames, false);
                typeDialog.open();
                List<String> result = typeDialog.getResult();
                // Only the first returned name is used, and the descriptor is recomputed for it
                // right away.
                if ((result != null) && (!result.isEmpty())) {
                    eventTypeField.setText(result.get(0));
                    setRuleTypeData();
                }
                ruleEditor.setDirty(true);
                validateAndCreateAnyRuleSettings();
                toggleRadioButtons(selectedButton);
                ruleCombo.getCombo().setFocus();
            }
        });

        WidgetUtil.createEmptyRow(container, gridColumns);

        // Label: referenced rule heading
        Label ruleLabel = WidgetUtil.createBoldLabel(container, Messages.getMessage("DEVDEGM1131"),
                "com.zallador.events.generator.ruleeditor.label.any.rule");
        ruleLabel.setLayoutData(WidgetUtil.multiCell(2));

        // Label: referenced rule hint
        Label ruleHint = WidgetUtil.createLabel(container, Messages.getMessage("DEVDEGM1147"),
                "com.zallador.events.generator.ruleeditor.label.any.hint2");
        ruleHint.setLayoutData(WidgetUtil.multiCell(2));

        // Label: rule name
        WidgetUtil.createLabel(container, Messages.getMessage("DEVDEGM1148"),
                "com.zallador.events.generator.ruleeditor.label.any.name");

        // Rule combo.
        AnyData anyData = new AnyData(ruleEditor.getProject(), this);
        ruleCombo = ruleEditor.createRuleComboViewer(container, anyData);
        // Shows the referenced name from the constructor before the type controls are preselected.
        ruleCombo.getCombo().setText(anyData.getCurrentValue());
        GridData rcgd = new GridData();
        rcgd.widthHint = WidgetUtil.computeFieldWidth(ruleCombo.getControl(), 100);
        ruleCombo.getControl().setLayoutData(rcgd);
        decoratorManager.createDecorator(FieldMarker.REFERENCE, ruleCombo.getControl());

        // Preselect rule type and rule name.
        if ((ruleTypeName != null) && (!ruleTypeName.isEmpty())) {
            if (SimpleDataType.get(ruleTypeName) != null) {
                eventTypeField.setText(NO_ENTRY);
                simpleTypeButton.setSelection(true);
                selectedButton = simpleTypeButton;
                simpleTypeCombo.getCombo().setText(ruleTypeName);
            } else {
                eventTypeField.setText(ruleTypeName);
                eventTypeButton.setSelection(true);
                selectedButton = eventTypeButton;
                simpleTypeCombo.getCombo().setText(simpleDataTypes.get(0).getRuleTypeName());
            }
        } else {
            eventTypeField.setText(NO_ENTRY);
            eventTypeButton.setSelection(true);
            selectedButton = eventTypeButton;
            simpleTypeCombo.getCombo().setText(simpleDataTypes.get(0).getRuleTypeName());
        }
        // The descriptor must be resolved before the rule list is requested; otherwise
        // getSelectionItems returns an empty array.
        setRuleTypeData();
        ruleCombo.setInput(anyData.getSelectionItems());

        toggleRadioButtons(selectedButton);

        // Re-adds the stored reference after setInput replaced the items, so the name stays
        // visible even when it is absent from the list.
        ruleCombo.getCombo().add(anyData.getCurrentValue());
        ruleCombo.getCombo().setText(anyData.getCurrentValue());

        referencedRuleName = ruleCombo.getCombo().getText();
        // Validates once on creation so existing errors are marked as soon as the page opens.
        validateAndCreateAnyRuleSettings();
        if (selectedButton == simpleTypeButton) {
            simpleTypeCombo.getCombo().setFocus();
        } else {
            searchButton.setFocus();
        }
    }

    /**
     * For the simple radio, the descriptor comes from the SimpleDataType of the combo text, or
     * null if there is none. Otherwise the field text is kept untrimmed in ruleTypeName but looked
     * up trimmed: for example, "  Foo " is looked up as "Foo". An empty name, or an
     * EventException, which is logged, leaves typeDescriptor at its previous value.
     */
    private void setRuleTypeData() {
        if (simpleTypeButton.getSelection()) {
            ruleTypeName = simpleTypeCombo.getCombo().getText();
            SimpleDataType type = SimpleDataType.get(ruleTypeName);
            if (type != null) {
                typeDescriptor = type.getTypeDescriptor();
            } else {
                typeDescriptor = null;
            }
        } else {
            ruleTypeName = eventTypeField.getText();
            String typeName = ruleTypeName.trim();
            if ((typeName != null) && (!typeName.isEmpty())) {
                TypeDescriptorFactory tdf = EventTypesHelper.getTypeFactory().getTypeDescriptorFactory();
                try {
                    EventType eventType = EventTypesHelper.getEventTypeProvider().getEventTypeByName(typeName, null);
                    if (eventType != null) {
                        typeDescriptor = tdf.eventType(eventType);
                    } else {
                        typeDescriptor = null;
                    }
                } catch (EventException e) {
                    logger.error(e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Starts unselected; createPartControl later selects exactly one radio during preselection.
     */
    private Button createRadioButton(Composite container, String buttonName, String qftId) {

        final Button button = WidgetUtil.createRadioButton(container, buttonName, qftId);

        button.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                super.widgetSelected(e);
                // SWT radio buttons also report deselection, so only the newly selected button
                // acts.
                if (button.getSelection()) {
                    ruleEditor.setDirty(true);
                    setRuleTypeData();
                    toggleRadioButtons(button);
                    validateAndCreateAnyRuleSettings();
                }
            }
        });

        button.setSelection(false);
        return button;
    }

    /**
     * The parameter shadows the field of the same name. The simple combo is enabled only for the
     * simple radio, and the event field and search button only for the event radio. The rule combo
     * is enabled only with a non-empty type name and a resolved descriptor.
     */
    private void toggleRadioButtons(Button selectedButton) {
        simpleTypeCombo.getControl().setEnabled(selectedButton == simpleTypeButton);
        eventTypeField.setEnabled(selectedButton == eventTypeButton);
        searchButton.setEnabled(selectedButton == eventTypeButton);
        ruleCombo.getControl().setEnabled(!(ruleTypeName == null || ruleTypeName.isEmpty()) && typeDescriptor != null);
    }

    /**
     * Copies widget text into the fields. If neither radio has been handled yet, ruleTypeName is
     * left unchanged.
     */
    public void updateUiDataToModelData() {
        if (selectedButton == simpleTypeButton) {
            ruleTypeName = simpleTypeCombo.getCombo().getText();
        } else if (selectedButton == eventTypeButton) {
            ruleTypeName = eventTypeField.getText();
        }
        referencedRuleName = ruleCombo.getCombo().getText();
    }

    public void validateAndCreateAnyRuleSettings() {
        updateUiDataToModelData();

        // Old markers are cleared first so that only the errors from this validation remain.
        decoratorManager.resetDecorators();

        RuleOrConstant ruleOrConstant = null;

        // Always builds a reference, even when the rule name is empty, leaving the validator to
        // report it.
        ruleOrConstant = new RuleOrConstant(RuleOrConstant.RuleDataType.REFERENCE, new ReferenceSettingsStub(referencedRuleName));

        // Replaces ruleSettings, so getSettings returns the latest UI state. The rule name is
        // carried over from the previous settings, and the type name is trimmed and converted to
        // its serialized form.
        ruleSettings = new FixedAnyStubSettings(getRuleName(), getRuleTypeNameForUiModel(ruleTypeName.trim()), ruleOrConstant);

        ValidationResults results = new ValidationResults();
        new StubMainValidator(ruleResolver, new AnyValidatorDataProvider()).validate(results, ruleSettings,
                FieldNamesHelper.RULE_FIELD_NAMES_HELPER.getReplacer());

        decoratorManager.markErrors(results);
    }

    /**
     * Converts a simple type's display name to its serialized descriptor name; event type names
     * are returned unchanged. This is the inverse of the mapping in the constructor.
     */
    public String getRuleTypeNameForUiModel(String typeName) {
        SimpleDataType simpleDataType = SimpleDataType.get(typeName);
        if (simpleDataType != null) {
            return ((InternalTypeDescriptor) simpleDataType.getTypeDescriptor()).getSerializedTypeName();
        }
        return typeName;
    }
}
