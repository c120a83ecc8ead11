/*
 * Edits the settings of a string rule, offering either a single fixed value or a list of values
 * through two radio buttons. The constructor copies the incoming settings into a fixed value and a
 * list, and createPartControl builds a text field and a list widget from them. Any edit or radio
 * choice marks the editor dirty and calls validateAndCreateSettings, which rebuilds ruleSettings
 * as STRING fixed or list settings from the widgets, validates it and marks errors on the
 * decorated widgets.
 */
package com.zallador.events.generator.ui.editor.rule;

import com.zallador.events.generator.configuration.model.Settings;
import com.zallador.events.generator.configuration.model.settings.FixedSettings;
import com.zallador.events.generator.configuration.model.settings.ListSettings;
import com.zallador.events.generator.configuration.model.validation.FieldMarker;
import com.zallador.events.generator.configuration.model.validation.StubMainValidator;
import com.zallador.events.generator.configuration.model.validation.ValidationResults;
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
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PartInitException;

/** Page for string values. */
public class StringPage extends AbstractRulePage {

	/**
	 * Empty defaults let the option that is not stored open blank; the list starts with one empty
	 * entry.
	 */
	private String fixedValue = "";
	private List<String> listValues = new ArrayList<String>(Arrays.asList(""));

	// ui elements
	private Button fixedButton;
	private Text fixedValueField;
	private Button listButton;
	private ValueListWidget valueListWidget;

	/** Constructor. */
	public StringPage(RuleDefinitionEditor ruleEditor, Settings ruleSettings) throws PartInitException {
		super(ruleEditor, ruleSettings);

		// Only FIXED and LIST are read; any other kind logs a warning and leaves both values at
		// their defaults.
		SettingsType settingsType = ruleSettings.getSettingsType();
		switch (settingsType) {
		case FIXED:
			FixedSettings<String> fixedSettings = (FixedSettings<String>) ruleSettings;
			fixedValue = fixedSettings.getValue();
			break;
		case LIST:
			ListSettings<String> listSettings = (ListSettings<String>) ruleSettings;
			// The values are read as Object[] and each is cast to String while being copied into a
			// fresh list.
			Object[] values = listSettings.getValue();
			listValues = new ArrayList<String>();
			for (Object v : values) {
				listValues.add((String) v);
			}

			break;
		default:
			LoggerFactory.getInstance().warn(Messages.getMessage("DEVDEGM1108", settingsType), new Exception());
		}
	} // constructor()

	@Override
	public void createPartControl(Composite container, int gridColumns) {
		// fixed option
		this.fixedButton = createButton(container, FieldNamesHelper.FIXED_FIELD_NAME,
				"com.zallador.events.generator.ruleeditor.radio.fixed", SettingsType.FIXED);
		this.fixedValueField = WidgetUtil.createText(container, SWT.BORDER | SWT.SINGLE,
				"com.zallador.events.generator.ruleeditor.text.fixed");
		this.fixedValueField.setLayoutData(WidgetUtil.multiCell(768, 1));
		// The text is set before the modify listener is attached, so the initial fill does not
		// mark the editor dirty.
		fixedValueField.setText(fixedValue);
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

		this.valueListWidget = new ValueListWidget(container, listValues, ValueListWidget.Style.STRING);
		decoratorManager.createDecorator(FieldMarker.LIST_VALUES, valueListWidget.getControl());
		// The remove and insert callbacks keep listValues aligned with the widget's entries, e.g.
		// inserting at position 1 in [a, b, c] gives [a, b, "", c].
		this.valueListWidget.addModificationListener(new ValueListWidget.ListModificationListener() {
			@Override
			public void modifyList() {
				ruleEditor.setDirty(true);
				validateAndCreateSettings(SettingsType.LIST);
			}

			@Override
			public void modifyRemoveEntry(int position) {
				listValues.remove(position);
			}

			@Override
			public void modifyInsertEntry(int position) {
				listValues.add(position + 1, "");
			}
		});

		// Any kind other than FIXED selects the list option; setSelection fires no listener, so
		// toggling is called explicitly.
		SettingsType settingsType = ruleSettings.getSettingsType();
		if (settingsType == SettingsType.FIXED) {
			this.fixedButton.setSelection(true);
			this.fixedButton.setFocus();
			toggleRadioButtons(fixedButton);
		} else {
			this.listButton.setSelection(true);
			this.listButton.setFocus();
			toggleRadioButtons(listButton);
		}
		// Rebuilds and validates once on open so errors in the loaded settings are marked
		// immediately.
		validateAndCreateSettings(settingsType);
	} // createPartControl()

	private Button createButton(Composite container, String buttonName, String qftId, final SettingsType type) {
		final Button button = WidgetUtil.createRadioButton(container, buttonName, qftId);
		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				super.widgetSelected(e);
				// Radio buttons also report the deselected button, so only the one being selected
				// switches the option.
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
	 * Enables the input of the chosen option and disables the other.
	 */
	private void toggleRadioButtons(Button selectedButton) {
		fixedValueField.setEnabled(selectedButton == fixedButton);
		valueListWidget.setEnabled(selectedButton == listButton);
	} // toggleRadioButtons()

	/**
	 * Resets markers, rebuilds ruleSettings for FIXED or LIST from the widgets, then validates and
	 * marks errors; other kinds leave ruleSettings unchanged but are still validated.
	 */
	private void validateAndCreateSettings(SettingsType type) {
		decoratorManager.resetDecorators();

		switch (type) {
		case FIXED:
			createFixedSettings();
			break;
		case LIST:
			createListSettings();
			break;
		}

		ValidationResults results = new ValidationResults();
		new StubMainValidator().validate(results, ruleSettings, FieldNamesHelper.RULE_FIELD_NAMES_HELPER.getReplacer());
		decoratorManager.markErrors(results);
	} // validateAndCreateSettings()

	private void createFixedSettings() {
		fixedValue = fixedValueField.getText();
		// The rule name is taken from the settings held before this rebuild.
		ruleSettings = new FixedSettings<String>(RuleType.STRING, ruleSettings.getName(), fixedValue);
	} // createFixedSettings()

	private void createListSettings() {
		int position = 0;
		// Overwrites by index, relying on listValues having at least as many entries as the widget
		// returns.
		for (String fieldAsString : valueListWidget.getTextValues())
			listValues.set(position++, fieldAsString);

		ruleSettings = new ListSettings<String>(RuleType.STRING, getRuleName(), listValues.toArray(new String[listValues
				.size()]));
	} // createListSettings()

} // class
