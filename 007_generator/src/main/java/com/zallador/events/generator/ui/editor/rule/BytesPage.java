/*
 * Editor page for a bytes rule that offers three exclusive ways to define it: one fixed value, a
 * list of values, or random bytes of a given length. The constructor copies the incoming settings
 * into the page's text state. createPartControl builds one radio button and input per mode. Every
 * edit or radio change then rebuilds ruleSettings from the selected mode's input, validates it and
 * marks field errors. createPartControl must run before any edit callback, since those callbacks
 * use the widgets it creates.
 */
package com.zallador.events.generator.ui.editor.rule;

import com.zallador.events.generator.configuration.model.Settings;
import com.zallador.events.generator.configuration.model.settings.FixedSettings;
import com.zallador.events.generator.configuration.model.settings.ListSettings;
import com.zallador.events.generator.configuration.model.settings.RandomBytesSettings;
import com.zallador.events.generator.configuration.model.validation.FieldMarker;
import com.zallador.events.generator.configuration.model.validation.StubMainValidator;
import com.zallador.events.generator.configuration.model.validation.ValidationResults;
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
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PartInitException;

public class BytesPage extends AbstractRulePage {
  /**
   * Initial text for each mode's input. The constructor fills only the one for the incoming
   * settings' mode, so the other modes start empty.
   */
  private String fixedValue = "";
  /**
   * Starts with one empty entry so a new list has one row. Afterwards the insert and remove
   * callbacks keep it index-aligned with the list widget's rows.
   */
  private List<String> listValues = new ArrayList<String>(Arrays.asList(""));
  private String randomArrayLength = "";

  private Button fixedButton;
  private Button listButton;
  private Button randomButton;

  private Text fixedValueField;
  private ValueListWidget valueListWidget;
  private Text randomArrayLengthField;

  public BytesPage(final RuleDefinitionEditor ruleEditor, final Settings ruleSettings)
      throws PartInitException {
    super(ruleEditor, ruleSettings);
    SettingsType settingsType = ruleSettings.getSettingsType();
    // Only the branch for the incoming settings type runs, and its unchecked cast relies on the
    // settings object being the matching subclass.
    switch (settingsType) {
      case FIXED:
        FixedSettings<String> fixedSettings = (FixedSettings<String>) ruleSettings;
        fixedValue = fixedSettings.getValue();
        break;
      case LIST:
        ListSettings<String> listSettings = (ListSettings<String>) ruleSettings;
        // Copied element by element into a fresh list, so later writes to listValues do not touch
        // the settings' array.
        Object[] values = listSettings.getValue();
        listValues = new ArrayList<String>();
        for (Object v : values) {
          listValues.add((String) v);
        }
        break;
      case RANDOM:
        RandomBytesSettings<XString> randomSettings = (RandomBytesSettings<XString>) ruleSettings;
        randomArrayLength = randomSettings.getLength().toString();
        break;
      default:
        // An unsupported type is logged with a new Exception attached, so the log carries the
        // stack trace of where this page was built; all fields keep their empty defaults.
        LoggerFactory.getInstance().warn(Messages.getMessage("DEVDEGM1108", settingsType),
            new Exception());
        break;
    }
  }

  @Override
  public void createPartControl(final Composite container, final int gridColumns) {
    // fixed
    fixedButton =
        createButton(container, FieldNamesHelper.FIXED_FIELD_NAME,
            "com.zallador.events.generator.ruleeditor.radio.fixed", SettingsType.FIXED);
    fixedValueField =
        WidgetUtil.createText(container, SWT.BORDER | SWT.SINGLE,
            "com.zallador.events.generator.ruleeditor.text.fixed");
    fixedValueField.setLayoutData(WidgetUtil.multiCell(GridData.FILL_HORIZONTAL, 1));
    fixedValueField.setText(fixedValue);
    decoratorManager.createDecorator(FieldMarker.FIXED_VALUE, fixedValueField);
    // Each keystroke marks the editor dirty and then rebuilds and revalidates the fixed-value
    // settings.
    fixedValueField.addModifyListener(new ModifyListener() {
      public void modifyText(ModifyEvent e) {
        ruleEditor.setDirty(true);
        validateAndCreateSettings(SettingsType.FIXED);
      }
    });
    WidgetUtil.createEmptyRow(container, gridColumns);

    // list
    listButton =
        createButton(container, FieldNamesHelper.LIST_FIELD_NAME,
            "com.zallador.events.generator.ruleeditor.radio.list", SettingsType.LIST);
    listButton.setLayoutData(WidgetUtil.multiCell(2, 1));
    valueListWidget = new ValueListWidget(container, listValues, ValueListWidget.Style.STRING);

    decoratorManager.createDecorator(FieldMarker.LIST_VALUES, valueListWidget.getControl());

    // The insert and remove callbacks keep listValues the same length and order as the widget's
    // rows, because createListSettings writes row texts back by index.
    valueListWidget.addModificationListener(new ValueListWidget.ListModificationListener() {
      @Override
      public void modifyList() {
        ruleEditor.setDirty(true);
        validateAndCreateSettings(SettingsType.LIST);
      }

      @Override
      public void modifyRemoveEntry(final int position) {
        listValues.remove(position);
      }

      @Override
      public void modifyInsertEntry(final int position) {
        // The new empty entry goes after the given row, for example position 0 inserts at index 1
        // and shifts the old second entry to index 2.
        listValues.add(position + 1, "");
      }
    });
    WidgetUtil.createEmptyRow(container, gridColumns);

    // random
    randomButton =
        createButton(container, Messages.getMessage("DEVDEGM1109"),
            "com.zallador.events.generator.ruleeditor.radio.random", SettingsType.RANDOM);
    WidgetUtil.createEmptyCell(container);
    Label upperLabel =
        WidgetUtil.createLabel(container, FieldNamesHelper.LENGTH_FIELD_NAME,
            "com.zallador.events.generator.ruleeditor.label.length");
    upperLabel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
    randomArrayLengthField =
        createNumberField(container, randomArrayLength,
            "com.zallador.events.generator.ruleeditor.text.length");
    decoratorManager.createDecorator(FieldMarker.RANDOM_LENGTH, randomArrayLengthField);
    randomArrayLengthField.addModifyListener(new ModifyListener() {
      public void modifyText(ModifyEvent e) {
        ruleEditor.setDirty(true);
        validateAndCreateSettings(SettingsType.RANDOM);
      }
    });
    WidgetUtil.createEmptyRow(container, gridColumns);

    // A programmatic setSelection fires no SWT selection event, so the field enabling and the
    // first validation are done here by hand; this shows errors for the loaded settings as soon as
    // the page opens.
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
      default:
        break;
    }
    selectedButton.setSelection(true);
    selectedButton.setFocus();
    toggleRadioButtons(selectedButton);
    validateAndCreateSettings(settingsType);
  }

  private Text createNumberField(final Composite container, final String bytes,
      final String qftId) {
    Text field = WidgetUtil.createText(container, SWT.BORDER | SWT.RIGHT | SWT.SINGLE, qftId);
    GridData gd = new GridData();
    // The width hint comes from the field's preferred size before text is set, which keeps the
    // number field at a fixed narrow width instead of filling its cell.
    gd.widthHint = field.computeSize(SWT.DEFAULT, SWT.DEFAULT).x;
    field.setLayoutData(gd);
    field.setText(bytes);
    return field;
  }

  private Button createButton(Composite container, String buttonName, String qftId,
      final SettingsType type) {
    final Button button = WidgetUtil.createRadioButton(container, buttonName, qftId);
    button.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(final SelectionEvent e) {
        super.widgetSelected(e);
        // SWT notifies both the radio being deselected and the one being selected, so only the
        // newly selected button updates the page.
        if (button.getSelection()) {
          ruleEditor.setDirty(true);
          toggleRadioButtons(button);
          validateAndCreateSettings(type);
        }
      }
    });
    button.setSelection(false);
    return button;
  }

  /**
   * Enables only the input that belongs to the selected radio. The disabled inputs keep their
   * text, so switching back to a mode shows what was typed before.
   */
  private void toggleRadioButtons(final Button selectedButton) {
    fixedValueField.setEnabled(selectedButton == fixedButton);
    valueListWidget.setEnabled(selectedButton == listButton);
    randomArrayLengthField.setEnabled(selectedButton == randomButton);
  }

  private void validateAndCreateSettings(final SettingsType type) {
    // Clears markers from the previous run first, so a field that has become valid loses its error
    // mark.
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
      default:
        break;
    }

    // Validation runs on the freshly rebuilt ruleSettings, which is replaced even when its input
    // is invalid. The results are then mapped onto the field decorators.
    ValidationResults results = new ValidationResults();
    new StubMainValidator().validate(results, ruleSettings,
        FieldNamesHelper.RULE_FIELD_NAMES_HELPER.getReplacer());
    decoratorManager.markErrors(results);
  }

  private void createFixedSettings() {
    ruleSettings = new FixedSettings<String>(RuleType.BYTES, getRuleName(), fixedValueField.getText());
  }

  private void createListSettings() {
    // Writes each row's text into the same index of listValues, so listValues needs at least as
    // many entries as the widget has rows.
    int position = 0;
    for (String fieldAsString : valueListWidget.getTextValues()) {
      String value = fieldAsString;
      listValues.set(position, value);
      position++;
    }

    ruleSettings = new ListSettings<String>(RuleType.BYTES, getRuleName(), listValues
        .toArray(new String[listValues.size()]));
  }

  private void createRandomSettings() {
    randomArrayLength = randomArrayLengthField.getText();
    // The length is kept as raw text in an XString, so whatever was typed reaches the validator
    // unparsed.
    ruleSettings = new RandomBytesSettings<XString>(getRuleName(), XString.valueOf(randomArrayLength));
  }
}
