/*
 * Edits the settings of a numeric rule, offering five mutually exclusive options: fixed value,
 * value list, random range, variation around a mean, and increment. The constructor copies the
 * incoming settings into plain value fields, and createPartControl builds one radio button plus
 * inputs per option from those values. Every text change or radio choice marks the editor dirty
 * and calls validateAndCreateSettings, which rebuilds ruleSettings from the selected option's
 * widgets, validates it and marks errors on the decorated widgets. The value fields and
 * ruleSettings therefore always follow the latest edit of the active option, and createPartControl
 * must run before any rebuild because the builders read the widgets.
 */
package com.zallador.events.generator.ui.editor.rule;

import com.zallador.events.generator.configuration.model.Settings;
import com.zallador.events.generator.configuration.model.settings.FixedSettings;
import com.zallador.events.generator.configuration.model.settings.IncrementSettings;
import com.zallador.events.generator.configuration.model.settings.ListSettings;
import com.zallador.events.generator.configuration.model.settings.RandomSettings;
import com.zallador.events.generator.configuration.model.settings.VariationSettings;
import com.zallador.events.generator.configuration.model.validation.FieldMarker;
import com.zallador.events.generator.configuration.model.validation.StubMainValidator;
import com.zallador.events.generator.configuration.model.validation.ValidationResults;
import com.zallador.events.generator.configuration.model.xnumber.XNumber;
import com.zallador.events.generator.configuration.model.xnumber.XString;
import com.zallador.events.generator.definition.RuleType;
import com.zallador.events.generator.definition.SettingsType;
import com.zallador.events.generator.messages.Messages;
import com.zallador.events.generator.ui.editor.RuleDefinitionEditor;
import com.zallador.events.generator.ui.helper.FieldNamesHelper;
import com.zallador.events.generator.ui.util.WidgetUtil;
import com.zallador.events.generator.ui.util.log.LoggerFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PartInitException;

/**
 * Page for number values.
 */
public class NumberPage extends AbstractRulePage {

	/**
	 * Passed unchanged into every settings object this page builds, so the same page serves any
	 * numeric rule type the caller gives.
	 */
	private RuleType numberType;

	// fixed
	private String fixedValue = "";
	// list
	private List<String> listValues = new ArrayList<String>(Arrays.asList(""));
	// random
	private XString randomLower = XString.valueOf("");
	private XString randomUpper = XString.valueOf("");
	// variation
	private XString variationMeanValue = XString.valueOf("");
	private XString variationDeviation = XString.valueOf("");
	// increment
	private XString incrementLower = XString.valueOf("");
	private XString incrementUpper = XString.valueOf("");
	private XString incrementDelta = XString.valueOf("");

	// ui elements
	// settings radio buttons
	private Button fixedButton;
	/**
	 * One radio button per settings kind; toggleRadioButtons compares against these by identity to
	 * decide which inputs to enable.
	 */
	private Button listButton;
	private Button randomButton;
	private Button variationButton;
	private Button incrementButton;
	// fixed
	private Text fixedValueField;
	// list
	private ValueListWidget valueListWidget;
	// random
	private Text randomLowerField;
	private Text randomUpperField;
	// variation
	private Text variationMeanValueField;;
	private Text variationDeviationField;
	// increment
	private Text incrementLowerField;
	private Text incrementUpperField;
	private Text incrementDeltaField;

	/** Constructor. */
	public NumberPage(RuleDefinitionEditor ruleEditor, Settings ruleSettings, RuleType numberType)
			throws PartInitException {
		super(ruleEditor, ruleSettings);

		// save number type
		this.numberType = numberType;

		// Only the values of the incoming settings kind are copied; the others keep their empty
		// defaults, so the unselected options open with blank inputs.
		SettingsType settingsType = ruleSettings.getSettingsType();
		switch (settingsType) {
		case FIXED:
			FixedSettings<String> fixedSettings = (FixedSettings<String>) ruleSettings;
			this.fixedValue = fixedSettings.getValue();
			break;
		case LIST:
			ListSettings<String> listSettings = (ListSettings<String>) ruleSettings;
			String[] values = listSettings.getValue();
			// A fresh list replaces the default single empty entry, e.g. values {"3","8"} give [3,
			// 8], and an empty array gives an empty list.
			this.listValues = new ArrayList<String>();
			for (String v : values) {
				this.listValues.add(v);
			}

			break;
		case RANDOM:
			RandomSettings<XString> randomSettings = (RandomSettings<XString>) ruleSettings;
			this.randomLower = randomSettings.getLower();
			this.randomUpper = randomSettings.getUpper();

			break;
		case VARIATION:
			VariationSettings<XString> variationSettings = (VariationSettings<XString>) ruleSettings;
			this.variationMeanValue = variationSettings.getMeanValue();
			// Deviation and delta go through XString.valueOf and a cast so they are held as
			// XString like the other fields and can be shown by createNumberField.
			this.variationDeviation = (XString) XString.valueOf(variationSettings.getDeviation());

			break;
		case INCREMENT:
			IncrementSettings<XString> incrementSettings = (IncrementSettings<XString>) ruleSettings;
			this.incrementLower = incrementSettings.getLower();
			this.incrementUpper = incrementSettings.getUpper();
			this.incrementDelta = (XString) XString.valueOf(incrementSettings.getDelta());

			break;
		default:
			// Unknown kinds only log a warning with a new Exception to capture the stack, and the
			// page is still built with all values empty.
			LoggerFactory.getInstance().warn(Messages.getMessage("DEVDEGM1108", settingsType), new Exception());
		}
	} // costructor()

	/**
	 * Lays out the five option rows top to bottom, each a radio button followed by its labelled
	 * inputs, and registers a decorator per input under its FieldMarker so validation errors
	 * appear on that widget.
	 */
	@Override
	public void createPartControl(Composite container, int gridColumns) {
		// fixed option
		this.fixedButton = createButton(container, FieldNamesHelper.FIXED_FIELD_NAME,
				"com.zallador.events.generator.ruleeditor.radio.fixed", SettingsType.FIXED);
		this.fixedValueField = createNumberField(container, XString.valueOf(fixedValue),
				"com.zallador.events.generator.ruleeditor.text.fixed", SettingsType.FIXED);
		decoratorManager.createDecorator(FieldMarker.FIXED_VALUE, fixedValueField);
		this.fixedValueField.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				ruleEditor.setDirty(true);
				validateAndCreateSettings(SettingsType.FIXED);
			}
		});

		WidgetUtil.createEmptyRow(container, gridColumns);

		// list option
		this.listButton = createButton(container, FieldNamesHelper.LIST_FIELD_NAME,
				"com.zallador.events.generator.ruleeditor.radio.list", SettingsType.LIST);
		this.listButton.setLayoutData(WidgetUtil.multiCell(2, 1));

		// The list widget starts from listValues, so listValues and the widget's entries begin
		// with the same length and order.
		this.valueListWidget = new ValueListWidget(container, listValues, ValueListWidget.Style.NUMBER);
		decoratorManager.createDecorator(FieldMarker.LIST_VALUES, valueListWidget.getControl());
		this.valueListWidget.addModificationListener(new ValueListWidget.ListModificationListener() {
			@Override
			public void modifyList() {
				ruleEditor.setDirty(true);
				validateAndCreateSettings(SettingsType.LIST);
			}

			// The remove and insert callbacks mirror the widget's edits into listValues, keeping
			// positions aligned so createListSettings can overwrite entries by index.
			@Override
			public void modifyRemoveEntry(int position) {
				listValues.remove(position);
			}

			@Override
			public void modifyInsertEntry(int position) {
				// Inserts after the given position, e.g. position 0 in [5, 7] gives [5, "", 7].
				listValues.add(position + 1, "");
			}
		});

		WidgetUtil.createEmptyRow(container, gridColumns);

		// random option
		this.randomButton = createButton(container, Messages.getMessage("DEVDEGM1109"),
				"com.zallador.events.generator.ruleeditor.radio.random", SettingsType.RANDOM);

		WidgetUtil.createEmptyCell(container);

		WidgetUtil.createRightAlignedLabel(container, FieldNamesHelper.LOWER_FIELD_NAME,
				"com.zallador.events.generator.ruleeditor.label.lower");
		this.randomLowerField = createNumberField(container, randomLower,
				"com.zallador.events.generator.ruleeditor.text.lower", SettingsType.RANDOM);
		decoratorManager.createDecorator(FieldMarker.RANDOM_LOWER, randomLowerField);

		WidgetUtil.createRightAlignedLabel(container, FieldNamesHelper.UPPER_FIELD_NAME,
				"com.zallador.events.generator.ruleeditor.label.upper");
		this.randomUpperField = createNumberField(container, randomUpper,
				"com.zallador.events.generator.ruleeditor.text.upper", SettingsType.RANDOM);
		decoratorManager.createDecorator(FieldMarker.RANDOM_UPPER, randomUpperField);

		WidgetUtil.createEmptyRow(container, gridColumns);

		// variation option
		this.variationButton = createButton(container, Messages.getMessage("DEVDEGM1031"),
				"com.zallador.events.generator.ruleeditor.radio.variation", SettingsType.VARIATION);

		WidgetUtil.createEmptyCell(container);

		WidgetUtil.createRightAlignedLabel(container, FieldNamesHelper.VARIATION_MEANVALUE_FIELD_NAME,
				"com.zallador.events.generator.ruleeditor.label.meanvalue");
		this.variationMeanValueField = createNumberField(container, variationMeanValue,
				"com.zallador.events.generator.ruleeditor.text.meanvalue", SettingsType.VARIATION);
		decoratorManager.createDecorator(FieldMarker.VARIATION_MEAN_VALUE, variationMeanValueField);

		WidgetUtil.createRightAlignedLabel(container, FieldNamesHelper.DEVIATION_FIELD_NAME,
				"com.zallador.events.generator.ruleeditor.label.deviation");
		this.variationDeviationField = createNumberField(container, variationDeviation,
				"com.zallador.events.generator.ruleeditor.text.deviation", SettingsType.VARIATION);
		decoratorManager.createDecorator(FieldMarker.VARIATION_DEVIATION, variationDeviationField);

		WidgetUtil.createEmptyRow(container, gridColumns);

		// increment option
		this.incrementButton = createButton(container, Messages.getMessage("DEVDEGM1113"),
				"com.zallador.events.generator.ruleeditor.radio.increment", SettingsType.INCREMENT);

		WidgetUtil.createEmptyCell(container);

		WidgetUtil.createRightAlignedLabel(container, FieldNamesHelper.LOWER_FIELD_NAME,
				"com.zallador.events.generator.ruleeditor.label.inclower");
		this.incrementLowerField = createNumberField(container, incrementLower,
				"com.zallador.events.generator.ruleeditor.text.inclower", SettingsType.INCREMENT);
		decoratorManager.createDecorator(FieldMarker.INCREMENT_LOWER, incrementLowerField);

		WidgetUtil.createRightAlignedLabel(container, FieldNamesHelper.UPPER_FIELD_NAME,
				"com.zallador.events.generator.ruleeditor.label.incupper");
		this.incrementUpperField = createNumberField(container, incrementUpper,
				"com.zallador.events.generator.ruleeditor.text.incupper", SettingsType.INCREMENT);
		decoratorManager.createDecorator(FieldMarker.INCREMENT_UPPER, incrementUpperField);

		WidgetUtil.createRightAlignedLabel(container, FieldNamesHelper.INCREMENT_DELTA_FIELD_NAME,
				"com.zallador.events.generator.ruleeditor.label.incdelta");
		this.incrementDeltaField = createNumberField(container, incrementDelta,
				"com.zallador.events.generator.ruleeditor.text.delta", SettingsType.INCREMENT);
		decoratorManager.createDecorator(FieldMarker.INCREMENT_DELTA, incrementDeltaField);

		// Picks the button matching the current settings kind so the page opens on the option that
		// is stored.
		Button selectedButton = null;
		SettingsType settingsType = ruleSettings.getSettingsType();
		switch (settingsType) {
		case FIXED:
			selectedButton = fixedButton;
			break;
		case LIST:
			selectedButton = listButton;
			break;
		case RANDOM:
			selectedButton = randomButton;
			break;
		case VARIATION:
			selectedButton = variationButton;
			break;
		case INCREMENT:
			selectedButton = incrementButton;
			break;
		}
		// Setting the selection in code does not fire the selection listener in SWT, so toggling
		// and validation are called explicitly below.
		selectedButton.setSelection(true);
		selectedButton.setFocus();

		toggleRadioButtons(selectedButton);
		// Rebuilds and validates at once so errors in the loaded settings are marked as soon as
		// the page opens.
		validateAndCreateSettings(settingsType);
	} // createPartControl()

	/**
	 * Creates a right-aligned single-line field for one number; its modify listener rebuilds the
	 * settings of the given option kind.
	 */
	private Text createNumberField(Composite container, final XNumber number, String qftId, final SettingsType type) {
		Text field = WidgetUtil.createText(container, SWT.BORDER | SWT.RIGHT | SWT.SINGLE, qftId);
		GridData gd = new GridData();
		// The width hint is taken from the field's preferred size before any text is set, so the
		// initial value does not size the field.
		gd.widthHint = field.computeSize(SWT.DEFAULT, SWT.DEFAULT).x;
		field.setLayoutData(gd);
		// The text is set before the modify listener is attached, so filling the field does not
		// mark the editor dirty.
		field.setText(number.toString());

		field.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				ruleEditor.setDirty(true);
				validateAndCreateSettings(type);
			}
		});

		return field;
	} // createNumberField()

	/**
	 * Creates an initially unselected radio button whose selection switches the page to the given
	 * option kind.
	 */
	private Button createButton(Composite container, String buttonName, String qftId, final SettingsType type) {
		final Button button = WidgetUtil.createRadioButton(container, buttonName, qftId);
		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				super.widgetSelected(e);
				// SWT fires selection events on radio buttons being deselected as well, so only
				// the newly selected button acts.
				if (button.getSelection()) {
					ruleEditor.setDirty(true);
					toggleRadioButtons(button);
					validateAndCreateSettings(type);
				}
			}

		});
		button.setSelection(false);

		return button;
	} // createButton()

	/**
	 * Enables only the inputs belonging to the chosen option and disables all others, e.g.
	 * choosing random enables just the lower and upper fields.
	 */
	private void toggleRadioButtons(Button selectedButton) {
		fixedValueField.setEnabled(selectedButton == fixedButton);
		valueListWidget.setEnabled(selectedButton == listButton);
		randomLowerField.setEnabled(selectedButton == randomButton);
		randomUpperField.setEnabled(selectedButton == randomButton);
		variationMeanValueField.setEnabled(selectedButton == variationButton);
		variationDeviationField.setEnabled(selectedButton == variationButton);
		incrementLowerField.setEnabled(selectedButton == incrementButton);
		incrementUpperField.setEnabled(selectedButton == incrementButton);
		incrementDeltaField.setEnabled(selectedButton == incrementButton);
	} // toggleRadioButtons()

	/**
	 * Rebuilds ruleSettings for the given option from its widgets, then validates it and marks
	 * errors on the decorators.
	 */
	private void validateAndCreateSettings(SettingsType type) {
		// Clears earlier markers first so errors from a previous option or edit do not linger.
		decoratorManager.resetDecorators();

		switch (type) {
		case FIXED:
			createFixedSettings();
			break;
		case LIST:
			createListSettings();
			break;
		case RANDOM:
			createRandomSettings();
			break;
		case VARIATION:
			createVariationSettings();
			break;
		case INCREMENT:
			createIncrementSettings();
			break;
		}

		ValidationResults results = new ValidationResults();
		// Validation runs on whatever ruleSettings holds after the rebuild; a kind with no case
		// leaves ruleSettings unchanged and still validates it.
		new StubMainValidator().validate(results, ruleSettings, FieldNamesHelper.RULE_FIELD_NAMES_HELPER.getReplacer());
		decoratorManager.markErrors(results);
	} // validateAndCreateSettings()

	private void createFixedSettings() {
		// The fixed value is kept as the raw String, unlike the other options which wrap their
		// text as XString.
		fixedValue = fixedValueField.getText();
		ruleSettings = new FixedSettings<String>(numberType, getRuleName(), fixedValue);
	} // createFixedSettings()

	private void createListSettings() {
		int position = 0;
		for (String fieldAsString : valueListWidget.getTextValues()) {
			// Overwrites by index, relying on listValues having at least as many entries as the
			// widget returns.
			listValues.set(position, fieldAsString);
			position++;
		}

		ruleSettings = new ListSettings<String>(numberType, getRuleName(), listValues.toArray(new String[listValues
				.size()]));
	} // createListSettings()

	private void createRandomSettings() {
		// The texts are wrapped as typed with no parsing here; checking them is left to the
		// validator.
		randomLower = XString.valueOf(randomLowerField.getText());
		randomUpper = XString.valueOf(randomUpperField.getText());
		ruleSettings = new RandomSettings<XString>(numberType, getRuleName(), randomLower, randomUpper);
	} // createRandomSettings()

	private void createVariationSettings() {
		variationMeanValue = XString.valueOf(variationMeanValueField.getText());
		variationDeviation = XString.valueOf(variationDeviationField.getText());
		ruleSettings = new VariationSettings<XString>(numberType, getRuleName(), variationMeanValue, variationDeviation);
	} // createVariationSettings()

	private void createIncrementSettings() {
		incrementLower = XString.valueOf(incrementLowerField.getText());
		incrementUpper = XString.valueOf(incrementUpperField.getText());
		incrementDelta = XString.valueOf(incrementDeltaField.getText());
		ruleSettings = new IncrementSettings<XString>(numberType, getRuleName(), incrementLower, incrementUpper,
				incrementDelta);
	} // createIncrementSettings()

	/**
	 * Does nothing; the widgets created here are not disposed by this page.
	 */
	@Override
	public void dispose() {
		// do nothing
	} // dispose()
}
