/*
 * Edits a boolean rule as one of three modes: a fixed value, a list of values, or random. Each
 * mode has a radio button, and all but random also have an input widget. The constructor loads the
 * value of the stored mode into fixedValue or listValues. createPartControl then selects the
 * matching button, enables only that mode's widget, and builds settings. From then on, every
 * radio, boolean or list change calls validateAndCreateSettings for the affected mode. That
 * replaces ruleSettings, validates it and marks errors on the decorated widget.
 */
package com.zallador.events.generator.ui.editor.rule;

import com.zallador.events.generator.configuration.model.Settings;
import com.zallador.events.generator.configuration.model.settings.FixedSettings;
import com.zallador.events.generator.configuration.model.settings.ListSettings;
import com.zallador.events.generator.configuration.model.settings.RandomSettings;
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

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/**
 * Presentation of a boolean rules settings and the corresponding fields.
 */
public class BooleanPage extends AbstractRulePage {

  /**
   * Initial value of the fixed widget; it is replaced by the stored value only when the settings
   * are FIXED.
   */
  private boolean fixedValue = false;

  /**
   * Mutable list mirroring the list widget's rows, one string per row; the default is a single
   * "false" row. The insert and remove listeners keep its size equal to the widget's row count,
   * which createListSettings relies on.
   */
  private ArrayList<String> listValues = new ArrayList<String>(Arrays.asList(new String[] { "false" }));

  private Button fixedButton;

  private Button listButton;

  private BooleanWidget fixedValueWidget;

  private ValueListWidget valueListWidget;

  /**
   * Constructor taking the corresponding settings object.
   * 
   * @param ruleEditor the surrounding rule editor
   * @param ruleSettings settings to be applied on this page
   */
  public BooleanPage(RuleDefinitionEditor ruleEditor, Settings ruleSettings) {
    super(ruleEditor, ruleSettings);

    SettingsType settingsType = ruleSettings.getSettingsType();
    switch (settingsType) {
    case FIXED:
      @SuppressWarnings("unchecked")
      FixedSettings<String> fixedSettings = (FixedSettings<String>) ruleSettings;
      // parseBoolean yields true only for "true", ignoring case; any other text, or null, gives
      // false.
      this.fixedValue = Boolean.parseBoolean(fixedSettings.getValue());
      break;
    case LIST:
      @SuppressWarnings("unchecked")
      ListSettings<String> listSettings = (ListSettings<String>) ruleSettings;
      this.listValues = new ArrayList<String>(Arrays.asList(listSettings.getValue()));
      break;
    case RANDOM:
      break;
    default:
      // The fresh Exception is logged only to record the stack trace of the unexpected settings
      // type.
      LoggerFactory.getInstance().warn(Messages.getMessage("DEVDEGM1108", settingsType), new Exception());
    }
  }

  @Override
  public void createPartControl(Composite container, int gridColumns) {
    // fixed value widget
    this.fixedButton =
        createButton(container, Messages.getMessage("DEVDEGM1101"),
            "com.zallador.events.generator.ruleeditor.radio.fixed", SettingsType.FIXED);
    this.fixedButton.setLayoutData(WidgetUtil.multiCell(4, 1));
    this.fixedValueWidget = new BooleanWidget(container, this.fixedValue, 0);
    this.decoratorManager.createDecorator(FieldMarker.FIXED_VALUE, this.fixedValueWidget.getControl());
    this.fixedValueWidget.addModificationListener(new BooleanWidget.BooleanModificationListener() {
      @Override
      public void modifyBoolean() {
        ruleEditor.setDirty(true);
        validateAndCreateSettings(SettingsType.FIXED);
      }
    });
    // Empty rows separate the three radio groups in the grid.
    WidgetUtil.createEmptyRow(container, gridColumns);

    // value list widget
    this.listButton =
        createButton(container, Messages.getMessage("DEVDEGM1102"),
            "com.zallador.events.generator.ruleeditor.radio.list", SettingsType.LIST);
    this.listButton.setLayoutData(WidgetUtil.multiCell(2, 1));
    this.valueListWidget = new ValueListWidget(container, this.listValues, ValueListWidget.Style.BOOLEAN);
    this.decoratorManager.createDecorator(FieldMarker.LIST_VALUES, this.valueListWidget.getControl());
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
        // Inserts the new "false" entry after the given row, matching the row the widget adds.
        listValues.add(position + 1, "false");
      }
    });
    WidgetUtil.createEmptyRow(container, gridColumns);

    Button randomButton =
        createButton(container, Messages.getMessage("DEVDEGM1109"),
            "com.zallador.events.generator.ruleeditor.radio.random", SettingsType.RANDOM);
    // no input widget for random values
    WidgetUtil.createEmptyCell(container);

    Button selectedButton = null;
    SettingsType settingsType = this.ruleSettings.getSettingsType();
    switch (settingsType) {
    case FIXED:
      selectedButton = this.fixedButton;
      break;
    case LIST:
      selectedButton = this.listButton;
      break;
    case RANDOM:
      selectedButton = randomButton;
      break;
    default:
      break;
    }
    selectedButton.setSelection(true);
    selectedButton.setFocus();
    // Enables only the widget belonging to the stored mode and builds settings for it once at
    // startup.
    toggleRadioButtons(selectedButton);
    validateAndCreateSettings(settingsType);
  }

  private Button createButton(final Composite container, final String buttonName, String qftId,
      final SettingsType type) {
    final Button button = WidgetUtil.createRadioButton(container, buttonName, qftId);
    button.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        super.widgetSelected(e);
        // SWT also notifies the radio button that loses its selection, so only the newly selected
        // button marks the editor dirty and rebuilds settings.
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

  private void toggleRadioButtons(Button selectedButton) {
    this.fixedValueWidget.setEnabled(selectedButton == this.fixedButton);
    this.valueListWidget.setEnabled(selectedButton == this.listButton);
  }

  /**
   * Decorators are reset first so that errors from the previous mode or value disappear. The
   * validator then marks errors only for the settings just built.
   */
  private void validateAndCreateSettings(SettingsType type) {
    this.decoratorManager.resetDecorators();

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

    ValidationResults results = new ValidationResults();
    new StubMainValidator().validate(results, this.ruleSettings,
        FieldNamesHelper.RULE_FIELD_NAMES_HELPER.getReplacer());
    this.decoratorManager.markErrors(results);
  }

  private void createFixedSettings() {
    this.fixedValue = this.fixedValueWidget.getValue();
    // The boolean is stored as the string "true" or "false".
    this.ruleSettings =
        new FixedSettings<String>(RuleType.BOOLEAN, getRuleName(), String.valueOf(this.fixedValue));
  }

  private void createListSettings() {
    // Normalises each row to "true" or "false" in place; for example "TRUE" becomes "true" and
    // "yes" becomes "false". Writes by index, so the widget must not report more rows than
    // listValues holds.
    int position = 0;
    for (String fieldAsString : this.valueListWidget.getTextValues()) {
      boolean b = Boolean.parseBoolean(fieldAsString);
      this.listValues.set(position, String.valueOf(b));
      position++;
    }

    this.ruleSettings =
        new ListSettings<String>(RuleType.BOOLEAN, getRuleName(),
            this.listValues.toArray(new String[this.listValues.size()]));
  }

  private void createRandomSettings() {
    // Random booleans are described as a range from false to true.
    this.ruleSettings = new RandomSettings<>(RuleType.BOOLEAN, getRuleName(), XString.valueOf(false), // boolean type
        XString.valueOf(true)); // boolean type
  }
}
