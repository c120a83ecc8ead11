/*
 * Builds the SWT editor page for a time rule, where one of five radio buttons picks how the value
 * is produced: event creation time, a fixed time, a list, a random range or an incrementing range.
 * The constructor copies the existing settings into per-type fields, and createPartControl then
 * builds the widgets seeded from those fields, so it must run after construction. Each field edit
 * or radio selection marks the editor dirty and calls validateAndCreateSettings. That call
 * replaces the inherited ruleSettings with a new object built from the current widget text,
 * validates it and marks errors on the decorated fields.
 */
package com.zallador.events.generator.ui.editor.rule;

import com.zallador.events.generator.configuration.model.Settings;
import com.zallador.events.generator.configuration.model.settings.EventCreationTimeSettings;
import com.zallador.events.generator.configuration.model.settings.FixedSettings;
import com.zallador.events.generator.configuration.model.settings.IncrementSettings;
import com.zallador.events.generator.configuration.model.settings.ListSettings;
import com.zallador.events.generator.configuration.model.settings.RandomSettings;
import com.zallador.events.generator.configuration.model.validation.FieldMarker;
import com.zallador.events.generator.configuration.model.validation.StubMainValidator;
import com.zallador.events.generator.configuration.model.validation.ValidationResults;
import com.zallador.events.generator.configuration.model.xnumber.XNumber;
import com.zallador.events.generator.configuration.model.xnumber.XString;
import com.zallador.events.generator.definition.RuleType;
import com.zallador.events.generator.definition.SettingsType;
import com.zallador.events.generator.messages.Messages;
import com.zallador.events.generator.ui.editor.RuleDefinitionEditor;
import com.zallador.events.generator.ui.editor.helper.DatePickerHelper;
import com.zallador.events.generator.ui.helper.FieldNamesHelper;
import com.zallador.events.generator.ui.util.WidgetUtil;
import com.zallador.events.generator.ui.util.log.LoggerFactory;
import com.zallador.events.json.api.impl.DateConverter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * Time rule page.
 */
public class TimePage extends AbstractRulePage {

    /**
     * ISO 8601 duration shown read-only under the delta field; its numbers 5, 2, 10 and 0.001 are
     * also passed to message DEVDEGM1192 in createPartControl, so changing one means changing the
     * other.
     */
    private static final String DURATION_EXAMPLE = "P5DT2H10M0.001S";

    /**
     * Per-type values start empty so every field can be seeded in createPartControl even when the
     * loaded settings are of another type.
     */
    private String fixedValue = "";
    /**
     * Starts with one empty string so the list widget opens with one blank row; a mutable
     * ArrayList is needed because the list listener removes and inserts entries by position.
     */
    private List<String> listValues = new ArrayList<>(Arrays.asList(""));
    private XString randomLower = XString.valueOf("");
    private XString randomUpper = XString.valueOf("");
    private XString incrementLower = XString.valueOf("");
    private XString incrementUpper = XString.valueOf("");
    /**
     * Declared as XNumber but filled with XString values, both here and in
     * createIncrementSettings.
     */
    private XNumber incrementDelta = XString.valueOf("");

    private Button fixedButton;
    private Button listButton;
    private Button randomButton;
    private Button incrementButton;
    private Button fixedTimeButton;
    private Button randomLowerFieldButton;
    private Button randomUpperFieldButton;
    private Button incrementLowerFieldButton;
    private Button incrementUpperFieldButton;
    private Text fixedValueField;
    private ValueListWidget valueListWidget;
    private Text randomLowerField;
    private Text randomUpperField;
    private Text incrementLowerField;
    private Text incrementUpperField;
    private Text incrementDeltaField;

    /**
     * Only the branch matching the settings type reads values; all other per-type fields keep
     * their empty defaults.
     */
    public TimePage(final RuleDefinitionEditor ruleEditor, Settings ruleSettings) {
        super(ruleEditor, ruleSettings);

        SettingsType settingsType = ruleSettings.getSettingsType();
        // The unchecked casts rely on each type tag matching the concrete settings class and its
        // String or XString parameter; a mismatch would fail here with a ClassCastException.
        switch (settingsType) {
            case EVCR_TIME:
                // nothing to set up
                break;

            case FIXED:
                @SuppressWarnings("unchecked")
                FixedSettings<String> fixedSettings = (FixedSettings<String>) ruleSettings;

                fixedValue = fixedSettings.getValue();
                break;

            case LIST:
                @SuppressWarnings("unchecked")
                ListSettings<String> listSettings = (ListSettings<String>) ruleSettings;

                // Copied into a new ArrayList because Arrays.asList alone gives a fixed-size list,
                // and modifyRemoveEntry and modifyInsertEntry would throw on it.
                listValues = new ArrayList<>(Arrays.asList(listSettings.getValue()));
                break;

            case RANDOM:
                @SuppressWarnings("unchecked")
                RandomSettings<XString> randomSettings = (RandomSettings<XString>) ruleSettings;

                randomLower = randomSettings.getLower();
                randomUpper = randomSettings.getUpper();
                break;

            case INCREMENT:
                @SuppressWarnings("unchecked")
                IncrementSettings<XString> incrementSettings = (IncrementSettings<XString>) ruleSettings;

                incrementLower = incrementSettings.getLower();
                incrementUpper = incrementSettings.getUpper();
                incrementDelta = incrementSettings.getDelta();
                break;

            default:
                // An unknown type is only logged with a stack trace; no field is changed.
                LoggerFactory.getInstance().warn(Messages.getMessage("DEVDEGM1108", settingsType), new Exception());
        }
    }

    @Override
    public void createPartControl(final Composite container, int gridColumns) {
        // Two columns: the radio button or label on the left, its input on the right.
        container.setLayout(new GridLayout(2, false));

        Composite hintContainer = new Composite(container, SWT.NONE);
        hintContainer.setLayoutData(WidgetUtil.multiCell(gridColumns));
        hintContainer.setLayout(new RowLayout());

        WidgetUtil.createLabel(hintContainer, Messages.getMessage("DEVDEGM1149"), "com.zallador.events.generator.ruleeditor.label.time.hint");
        Text timeHint = WidgetUtil.createText(hintContainer, SWT.READ_ONLY, "com.zallador.events.generator.ruleeditor.text.time.hint");
        // The current time, written in XML format, serves as an example of the input the time
        // fields expect.
        String dateString = DateConverter.toXMLFormat(new Date());
        timeHint.setText(dateString);

        WidgetUtil.createEmptyRow(container, gridColumns);

        Button ectButton = createButton(container, Messages.getMessage("DEVDEGM1115"), "com.zallador.events.generator.ruleeditor.radio.eventcreationtime",
            SettingsType.EVCR_TIME);
        // Event creation time has no input, so an empty cell keeps the next row aligned to the
        // first column.
        WidgetUtil.createEmptyCell(container); // skip second column

        WidgetUtil.createEmptyRow(container, gridColumns);

        fixedButton = createButton(container, FieldNamesHelper.FIXED_FIELD_NAME, "com.zallador.events.generator.ruleeditor.radio.fixed", SettingsType.FIXED);
        Composite fixedContainer = new Composite(container, SWT.NONE);
        // This single GridLayout instance is reused as the layout of every field-plus-button
        // composite below, each holding a text field and a picker button in two columns.
        GridLayout innerCompositeLayout = new GridLayout(2, false);
        fixedContainer.setLayout(innerCompositeLayout);
        fixedValueField = createTimeField(fixedContainer, fixedValue, "com.zallador.events.generator.ruleeditor.text.fixed", SettingsType.FIXED);
        fixedValueField.pack();
        fixedTimeButton = new Button(fixedContainer, SWT.PUSH);
        fixedTimeButton.setText(Messages.getMessage("DEVDEGM1197"));
        fixedTimeButton.pack();
        DatePickerHelper fixedTimeButtonHelper = new DatePickerHelper(fixedTimeButton); 
        // Links the picker button to fixedValueField, with the shell as the parent for whatever
        // the helper opens.
        fixedTimeButtonHelper.addSingleButtonBehaviour(container.getShell(), fixedValueField);
        // Registered under FieldMarker.FIXED_VALUE so markErrors can attach validation errors for
        // that marker to this field.
        decoratorManager.createDecorator(FieldMarker.FIXED_VALUE, fixedValueField);

        WidgetUtil.createEmptyRow(container, gridColumns);

        listButton = createButton(container, FieldNamesHelper.LIST_FIELD_NAME, "com.zallador.events.generator.ruleeditor.radio.list", SettingsType.LIST);
        // The list radio spans both columns, so the list widget lands on the next row.
        listButton.setLayoutData(WidgetUtil.multiCell(2, 1));
        valueListWidget = new ValueListWidget(container, listValues, ValueListWidget.Style.TIME);
        decoratorManager.createDecorator(FieldMarker.LIST_VALUES, valueListWidget.getControl());
        valueListWidget.addModificationListener(new ValueListWidget.ListModificationListener() {
            @Override
            public void modifyList() {
                ruleEditor.setDirty(true);
                // Revalidates as LIST, and createListSettings rereads every entry from the widget.
                validateAndCreateSettings(SettingsType.LIST);
            }

            @Override
            public void modifyRemoveEntry(int position) {
                // Keeps listValues aligned position by position with the widget rows;
                // createListSettings later replaces the list wholesale from the widget.
                listValues.remove(position);
            }

            @Override
            public void modifyInsertEntry(int position) {
                // The new blank entry goes after the given position, e.g. position 0 puts it at
                // index 1.
                listValues.add(position + 1, "");
            }
        });

        WidgetUtil.createEmptyRow(container, gridColumns);

        randomButton = createButton(container, Messages.getMessage("DEVDEGM1109"), "com.zallador.events.generator.ruleeditor.radio.random", SettingsType.RANDOM);
        // Empty right cell after the radio, so the lower and upper rows start in the first column.
        WidgetUtil.createEmptyCell(container);
        WidgetUtil.createRightAlignedLabel(container, FieldNamesHelper.LOWER_FIELD_NAME, "com.zallador.events.generator.ruleeditor.label.lower");
        Composite randomLowerContainer = new Composite(container, SWT.NONE);
        randomLowerContainer.setLayout(innerCompositeLayout);
        randomLowerField = createTimeField(randomLowerContainer, randomLower.toString(),
            "com.zallador.events.generator.ruleeditor.text.lower", SettingsType.RANDOM);
        randomLowerField.pack();

        decoratorManager.createDecorator(FieldMarker.RANDOM_LOWER, randomLowerField);
        
        randomLowerFieldButton = new Button(randomLowerContainer, SWT.PUSH);
        randomLowerFieldButton.setText(Messages.getMessage("DEVDEGM1197"));
        randomLowerFieldButton.pack();
        DatePickerHelper randomLowerTimeButtonHelper = new DatePickerHelper(randomLowerFieldButton); 
        randomLowerTimeButtonHelper.addSingleButtonBehaviour(container.getShell(), randomLowerField);

        WidgetUtil.createRightAlignedLabel(container, FieldNamesHelper.UPPER_FIELD_NAME, "com.zallador.events.generator.ruleeditor.label.upper");
        Composite randomUpperContainer = new Composite(container, SWT.NONE);
        randomUpperContainer.setLayout(innerCompositeLayout);
        randomUpperField = createTimeField(randomUpperContainer, randomUpper.toString(),
            "com.zallador.events.generator.ruleeditor.text.upper", SettingsType.RANDOM);
        randomUpperField.pack();

        decoratorManager.createDecorator(FieldMarker.RANDOM_UPPER, randomUpperField);
        
        randomUpperFieldButton = new Button(randomUpperContainer, SWT.PUSH);
        randomUpperFieldButton.setText(Messages.getMessage("DEVDEGM1197"));
        randomUpperFieldButton.pack();
        DatePickerHelper randomUpperTimeButtonHelper = new DatePickerHelper(randomUpperFieldButton); 
        randomUpperTimeButtonHelper.addSingleButtonBehaviour(container.getShell(), randomUpperField);

        WidgetUtil.createEmptyRow(container, gridColumns);

        incrementButton = createButton(container, Messages.getMessage("DEVDEGM1113"), "com.zallador.events.generator.ruleeditor.radio.increment",
            SettingsType.INCREMENT);
        WidgetUtil.createEmptyCell(container);
        WidgetUtil.createRightAlignedLabel(container, FieldNamesHelper.LOWER_FIELD_NAME, "com.zallador.events.generator.ruleeditor.label.inclower");
        Composite incrementLowerComposite = new Composite(container, SWT.NONE);
        incrementLowerComposite.setLayout(innerCompositeLayout);
        incrementLowerField = createTimeField(incrementLowerComposite, incrementLower.toString(),
            "com.zallador.events.generator.ruleeditor.text.inclower", SettingsType.INCREMENT);
        incrementLowerField.pack();

        decoratorManager.createDecorator(FieldMarker.INCREMENT_LOWER, incrementLowerField);
        
        incrementLowerFieldButton = new Button(incrementLowerComposite, SWT.PUSH);
        incrementLowerFieldButton.setText(Messages.getMessage("DEVDEGM1197"));
        incrementLowerFieldButton.pack();
        DatePickerHelper incrementLowerTimeButtonHelper = new DatePickerHelper(incrementLowerFieldButton); 
        incrementLowerTimeButtonHelper.addSingleButtonBehaviour(container.getShell(), incrementLowerField);

        WidgetUtil.createRightAlignedLabel(container, FieldNamesHelper.UPPER_FIELD_NAME, "com.zallador.events.generator.ruleeditor.label.incupper");
        Composite incrementUpperComposite = new Composite(container, SWT.NONE);
        incrementUpperComposite.setLayout(innerCompositeLayout);
        incrementUpperField = createTimeField(incrementUpperComposite, incrementUpper.toString(),
            "com.zallador.events.generator.ruleeditor.text.incupper", SettingsType.INCREMENT);
        incrementUpperField.pack();

        decoratorManager.createDecorator(FieldMarker.INCREMENT_UPPER, incrementUpperField);
        
        incrementUpperFieldButton = new Button(incrementUpperComposite, SWT.PUSH);
        incrementUpperFieldButton.setText(Messages.getMessage("DEVDEGM1197"));
        incrementUpperFieldButton.pack();
        DatePickerHelper incrementUpperTimeButtonHelper = new DatePickerHelper(incrementUpperFieldButton); 
        incrementUpperTimeButtonHelper.addSingleButtonBehaviour(container.getShell(), incrementUpperField);

        // The delta field gets no picker button; the hint rows below show a duration as its
        // example.
        WidgetUtil.createRightAlignedLabel(container, Messages.getMessage("DEVDEGM1114"), "com.zallador.events.generator.ruleeditor.label.incdelta");
        Composite incrementDeltaComposite = new Composite(container, SWT.NONE);
        incrementDeltaComposite.setLayout(innerCompositeLayout);
        incrementDeltaField = createTimeField(incrementDeltaComposite, incrementDelta.toString(),
            "com.zallador.events.generator.ruleeditor.text.delta", SettingsType.INCREMENT);
        incrementDeltaField.pack();

        decoratorManager.createDecorator(FieldMarker.INCREMENT_DELTA, incrementDeltaField);

        // Empty cells keep each hint label and the example text in the right column.
        WidgetUtil.createEmptyCell(container);
        WidgetUtil.createLabel(container, Messages.getMessage("DEVDEGM1191"), "com.zallador.events.generator.ruleeditor.label.duration.hint");
        WidgetUtil.createEmptyCell(container);
        Text durationHint = WidgetUtil.createText(container, SWT.READ_ONLY, "com.zallador.events.generator.ruleeditor.text.duration.hint");
        durationHint.setText(DURATION_EXAMPLE);
        WidgetUtil.createEmptyCell(container);
        // These arguments are the parts of DURATION_EXAMPLE, in the order days, hours, minutes,
        // seconds.
        WidgetUtil.createLabel(container, Messages.getMessage("DEVDEGM1192", "5", "2", "10", "0.001"),
            "com.zallador.events.generator.ruleeditor.label.duration.hint.result");

        // enable initial type, set focus
        Button selectedButton = null;
        // Restores the radio selection for the loaded settings type.
        SettingsType settingsType = ruleSettings.getSettingsType();
        switch (settingsType) {
            case EVCR_TIME:
                selectedButton = ectButton;
                break;

            case FIXED:
                selectedButton = fixedButton;
                break;

            case LIST:
                selectedButton = listButton;
                break;

            case RANDOM:
                selectedButton = randomButton;
                break;

            case INCREMENT:
                selectedButton = incrementButton;
                break;

            default:
                break;
        }
        // Programmatic setSelection fires no SWT selection event, so the enabling and validation
        // below must be called explicitly.
        selectedButton.setSelection(true);
        selectedButton.setFocus();

        toggleRadioButtons(selectedButton);
        // Validation runs at once, so errors show when the page opens; it also replaces
        // ruleSettings with an object rebuilt from the seeded fields, without marking the editor
        // dirty.
        validateAndCreateSettings(settingsType);
    }

    /**
     * Creates a radio button that, when chosen, enables only its own inputs and rebuilds the
     * settings as the given type.
     */
    private Button createButton(final Composite container, String buttonName, String qftId, final SettingsType type) {
        final Button button = WidgetUtil.createRadioButton(container, buttonName, qftId);
        button.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                super.widgetSelected(e);
                // In SWT the radio being deselected also gets widgetSelected, so the check makes
                // only the newly selected button act.
                if (button.getSelection()) {
                    ruleEditor.setDirty(true);
                    toggleRadioButtons(button);
                    validateAndCreateSettings(type);
                }
            }
        });
        // All radios start unselected; createPartControl selects the one matching the loaded
        // settings.
        button.setSelection(false);

        return button;
    }

    /**
     * Creates a single-line bordered text field whose every change rebuilds and validates the
     * settings as the given type.
     */
    private Text createTimeField(final Composite container, String initialValue, String qftId, final SettingsType type) {
        final Text field = WidgetUtil.createText(container, SWT.SINGLE | SWT.BORDER | SWT.LEFT, qftId);
        GridData gd = new GridData();
        gd.widthHint = WidgetUtil.computeFieldWidth(field, 35);
        field.setLayoutData(gd);
        // The text is set before the listener is added, so the initial value neither marks the
        // editor dirty nor triggers validation.
        field.setText(initialValue);
        field.addModifyListener(new ModifyListener() {

            @Override
            public void modifyText(final ModifyEvent e) {
                ruleEditor.setDirty(true);
                // Uses the type bound at creation, not whichever radio is selected; user edits
                // only reach enabled fields, and toggleRadioButtons enables only the selected
                // type's fields.
                validateAndCreateSettings(type);
            }

        });
        return field;
    }

    /**
     * Enables the inputs and picker buttons of the chosen type and disables the rest; for the
     * event creation time button every input is disabled.
     */
    private void toggleRadioButtons(Button selectedButton) {
        fixedValueField.setEnabled(selectedButton == fixedButton);
        fixedTimeButton.setEnabled(selectedButton == fixedButton);
        valueListWidget.setEnabled(selectedButton == listButton);
        randomLowerField.setEnabled(selectedButton == randomButton);
        randomLowerFieldButton.setEnabled(selectedButton == randomButton);
        randomUpperField.setEnabled(selectedButton == randomButton);
        randomUpperFieldButton.setEnabled(selectedButton == randomButton);
        incrementLowerField.setEnabled(selectedButton == incrementButton);
        incrementLowerFieldButton.setEnabled(selectedButton == incrementButton);
        incrementUpperField.setEnabled(selectedButton == incrementButton);
        incrementUpperFieldButton.setEnabled(selectedButton == incrementButton);
        incrementDeltaField.setEnabled(selectedButton == incrementButton);
    }

    /**
     * Rebuilds ruleSettings for the given type from the widgets, then validates it and shows
     * errors on the decorated fields.
     */
    private void validateAndCreateSettings(final SettingsType type) {
        // Clears earlier markers first, so errors from a previously selected type or an older
        // value don't linger.
        decoratorManager.resetDecorators();

        switch (type) {
            case FIXED:
                createFixedSettings();
                break;

            case LIST:
                createListSettings();
                break;

            case EVCR_TIME:
                createEctSettings();
                break;
            
            case RANDOM:
                createRandomSettings();
                break;

            case INCREMENT:
                createIncrementSettings();
                break;
            
            default:
                break;
        }
    
        ValidationResults results = new ValidationResults();
        // Validates the freshly built ruleSettings rather than the widgets, so the shown errors
        // always match the object the page now holds.
        new StubMainValidator().validate(results, ruleSettings, FieldNamesHelper.RULE_FIELD_NAMES_HELPER.getReplacer());
        decoratorManager.markErrors(results);
    }

    private void createFixedSettings() {
        // Keeps the cached fixed value in step with the field before building the settings.
        fixedValue = fixedValueField.getText();
        ruleSettings = new FixedSettings<String>(RuleType.TIME, getRuleName(), fixedValue);
    }

    private void createListSettings() {
        // Rebuilt as a new ArrayList so the list stays mutable for the remove and insert
        // callbacks.
        listValues = new ArrayList<>(valueListWidget.getTextValues());
        ruleSettings = new ListSettings<String>(RuleType.TIME, getRuleName(), listValues.toArray(new String[listValues.size()]));
    }

    private void createRandomSettings() {
        // XString.valueOf only wraps the raw text; checking the time format is left to the
        // validator.
        randomLower = XString.valueOf(randomLowerField.getText());
        randomUpper = XString.valueOf(randomUpperField.getText());
        ruleSettings = new RandomSettings<XString>(RuleType.TIME, getRuleName(), randomLower, randomUpper);
    }

    private void createIncrementSettings() {
        // All three values are wrapped as raw text, so a malformed lower bound, upper bound or
        // duration reaches the validator unchanged.
        incrementLower = XString.valueOf(incrementLowerField.getText());
        incrementUpper = XString.valueOf(incrementUpperField.getText());
        incrementDelta = XString.valueOf(incrementDeltaField.getText());
        ruleSettings = new IncrementSettings<XString>(RuleType.TIME, getRuleName(), incrementLower, incrementUpper, incrementDelta);
    }

    private void createEctSettings() {
        // Event creation time carries no values, only the rule name.
        ruleSettings = new EventCreationTimeSettings(getRuleName());
    }
 }
