/*
 * Edits the settings of an array rule: the rule that produces each element, plus one count per
 * dimension. The constructor splits the stored SimpleArraySettings into three UI model fields. The
 * referenced rule name is read and written by the nested ArrayData through the combo viewer, and
 * each count text field writes its own slot of the count array. Every change, and the end of
 * createPartControl, calls validateAndCreateArrayRuleSettings. That method rebuilds ruleSettings
 * from the model fields, validates it against the rule resolver and marks the decorated fields
 * that have errors.
 */
package com.zallador.events.generator.ui.editor.rule;

import com.zallador.events.api.impl.InternalTypeDescriptor;
import com.zallador.events.generator.configuration.model.RuleOrConstant;
import com.zallador.events.generator.configuration.model.Settings;
import com.zallador.events.generator.configuration.model.datarule.stubs.ReferenceSettingsStub;
import com.zallador.events.generator.configuration.model.settings.FixedSettings;
import com.zallador.events.generator.configuration.model.settings.SimpleArraySettings;
import com.zallador.events.generator.configuration.model.validation.FieldMarker;
import com.zallador.events.generator.configuration.model.validation.StubMainValidator;
import com.zallador.events.generator.configuration.model.validation.ValidationResults;
import com.zallador.events.generator.configuration.model.xnumber.XNumber;
import com.zallador.events.generator.configuration.model.xnumber.XString;
import com.zallador.events.generator.definition.RuleType;
import com.zallador.events.generator.messages.Messages;
import com.zallador.events.generator.ui.editor.RuleDefinitionEditor;
import com.zallador.events.generator.ui.editor.helper.ComboViewerData;
import com.zallador.events.generator.ui.helper.FieldNamesHelper;
import com.zallador.events.generator.ui.util.ResourceUtil;
import com.zallador.events.generator.ui.util.WidgetUtil;
import com.zallador.events.generator.ui.wizard.RuleDialog;
import com.zallador.events.type.ArrayDescriptor;
import com.zallador.events.type.TypeDescriptor;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Encapsulates rule settings for an array.
 */
public class ArrayPage extends AbstractRulePage {
  
  /**
   * Rule name given to the constant settings that stand in for "no referenced rule", so that array
   * elements are null.
   */
  private static final String CONSTANT_NULL = "constant <null>";

  /**
   * One count per array dimension, with one text field per entry; index i is edited by the field
   * created for position i.
   */
  private XNumber[] uiModelElementCount;

  /**
   * Empty string means no rule is referenced, so validateAndCreateArrayRuleSettings builds a
   * constant null element instead of a reference.
   */
  private String uiModelReferencedRuleName = "";

  /**
   * Element type of the array, not the array type itself; it filters the rules offered in the
   * combo and is passed on when a new rule is created.
   */
  private TypeDescriptor uiModelElementTypeDescriptor;

  /**
   * Feeds the rule combo viewer and writes the chosen rule name directly into the enclosing page's
   * private field.
   */
  private static class ArrayData extends ComboViewerData {

    /**
     * Entry for an empty reference rule combo box.
     */
    private static final String NO_ENTRY = "";

    private IProject project;

    private ArrayPage arrayPage;

    public ArrayData(IProject project, ArrayPage arrayPage) {
      this.project = project;
      this.arrayPage = arrayPage;
    }

    @Override
    public String createNewRule(ComboViewer viewer) {
      RuleDialog ruleDialog = new RuleDialog();
      return ruleDialog.createNewRule(arrayPage.getTypeDescriptor(), viewer.getControl().getShell(), project);
    }

    @Override
    public void setCurrentValue(String element) {
      arrayPage.uiModelReferencedRuleName = element;
    }

    @Override
    public String getCurrentValue() {
      return arrayPage.uiModelReferencedRuleName;
    }

    @Override
    public String[] getSelectionItems() {
      List<String> ruleComboInput = findRulesForSelectedType();

      // keep the currently referenced rule selectable even if it was not found
      if (!ruleComboInput.contains(arrayPage.uiModelReferencedRuleName)) {
        ruleComboInput.add(arrayPage.uiModelReferencedRuleName);
      }
      if (!ruleComboInput.contains(NO_ENTRY)) {
        ruleComboInput.add(NO_ENTRY);
      }
      ruleComboInput.add(getCreateNewRuleString());

      return ruleComboInput.toArray(new String[ruleComboInput.size()]);
    }

    /**
     * Matches rules by the element type's serialized type name; with no element type, only the
     * entries added by getSelectionItems remain.
     */
    private List<String> findRulesForSelectedType() {
      TypeDescriptor typeDescriptor = arrayPage.getTypeDescriptor();
      if (typeDescriptor != null) {
        String expectedTypeName = ((InternalTypeDescriptor) typeDescriptor).getSerializedTypeName();
        return ResourceUtil.getRuleNamesOfType(project, expectedTypeName);
      } else {
        return new ArrayList<>();
      }
    }

    @Override
    public void validateAndCreateSettings() {
      arrayPage.validateAndCreateArrayRuleSettings();
    }

    @Override
    public String getCreateNewRuleString() {
      return Messages.getMessage("DEVDEGM1122");
    }

    @Override
    public String getQftId() {
      return "com.zallador.events.generator.ruleeditor.combo.array.rule";
    }

  }

  /**
   * Constructor taking the corresponding settings object.
   * 
   * @param ruleEditor the surrounding rule editor
   * @param ruleSettings settings to be applied on this page
   */
  public ArrayPage(RuleDefinitionEditor ruleEditor, Settings ruleSettings) {
    super(ruleEditor, ruleSettings);
    // The cast requires the settings given to this page to be SimpleArraySettings.
    SimpleArraySettings simpleArraySettings = (SimpleArraySettings) ruleSettings;
    this.uiModelElementCount = simpleArraySettings.getOccurrences();
    RuleOrConstant rule = simpleArraySettings.getRuleOrConstant();
    // A reference keeps the referenced settings' name; a constant with a null fixed value maps to
    // the empty name. Any other case leaves the field at its initial empty value.
    if (rule.getRuleDataType() == RuleOrConstant.RuleDataType.REFERENCE) {
      this.uiModelReferencedRuleName = rule.getSettings().getName();
    } else if (rule.getRuleDataType() == RuleOrConstant.RuleDataType.CONSTANT
        && rule.getSettings() instanceof FixedSettings
        && ((FixedSettings<?>) rule.getSettings()).getValue() == null) {
      this.uiModelReferencedRuleName = "";
    }
    
    // Requires the settings' type descriptor to be an ArrayDescriptor.
    uiModelElementTypeDescriptor = ((ArrayDescriptor) ruleSettings.getTypeDescriptor()).getElementType();
  }

  public TypeDescriptor getTypeDescriptor() {
    return uiModelElementTypeDescriptor;
  }

  @Override
  public void createPartControl(Composite container, int gridColumns) {
    Label hint =
        WidgetUtil.createLabel(container, Messages.getMessage("DEVDEGM1130"),
            "com.zallador.events.generator.ruleeditor.label.array.hint");
    hint.setLayoutData(WidgetUtil.multiCell(2));

    // Rule reference
    WidgetUtil.createLabel(container, Messages.getMessage("DEVDEGM1131"),
        "com.zallador.events.generator.ruleeditor.label.array.rulename");

    ComboViewer ruleComboViewer =
        this.ruleEditor.createRuleComboViewer(container, new ArrayData(this.ruleEditor.getProject(), this));
    this.decoratorManager.createDecorator(FieldMarker.REFERENCE, ruleComboViewer.getControl());

    Label countLabel =
        WidgetUtil.createLabel(container, Messages.getMessage("DEVDEGM1132"),
            "com.zallador.events.generator.ruleeditor.label.array.elementcount");
    countLabel.setLayoutData(new GridData(SWT.DEFAULT, SWT.BEGINNING, false, false));
    Composite countContainer = new Composite(container, SWT.NONE);
    this.decoratorManager.createDecorator(FieldMarker.ARRAY_OCCURRENCES, countContainer);
    // Five equal-width columns, so arrays with more than five dimensions wrap their count fields
    // onto further rows.
    GridLayout countLayout = new GridLayout(5, true);
    countLayout.marginWidth = 0;
    countLayout.marginHeight = 0;
    countContainer.setLayout(countLayout);

    // Creates one count field per dimension, then builds and validates the settings once so error
    // markers show as soon as the page opens.
    for (int i = 0; i < this.uiModelElementCount.length; i++) {
      createCountField(i, countContainer);
    }
    validateAndCreateArrayRuleSettings();
  }

  /**
   * position is final so that the modify listener writes back into the matching slot of
   * uiModelElementCount.
   */
  private void createCountField(final int position, Composite countContainer) {
    Text countField =
        WidgetUtil.createText(countContainer, SWT.SINGLE | SWT.RIGHT | SWT.BORDER,
            "com.zallador.events.generator.ruleeditor.text.array.elementcount" + position);
    GridData gd = new GridData();
    gd.widthHint = WidgetUtil.computeFieldWidth(countField, 10);
    countField.setLayoutData(gd);
    countField.setText(String.valueOf(this.uiModelElementCount[position]));
    countField.setToolTipText(Messages.getMessage("DEVDEGM1133", Integer.valueOf(position)));
    countField.addModifyListener(new ModifyListener() {

      @Override
      public void modifyText(ModifyEvent e) {
        ruleEditor.setDirty(true);
        // Any text is stored as an XString value; whether it is a valid count is left to the
        // validator.
        uiModelElementCount[position] = XString.valueOf(countField.getText());
        validateAndCreateArrayRuleSettings();
      }
    });

  }

  /**
   * Rebuilds the settings from scratch on every call, so the current model fields are the only
   * source of truth. Decorators are reset first so that errors fixed since the last run disappear.
   */
  private void validateAndCreateArrayRuleSettings() {
    this.decoratorManager.resetDecorators();
    RuleOrConstant ruleOrConstant = null;
    if (!this.uiModelReferencedRuleName.isEmpty()) {
      ruleOrConstant =
          new RuleOrConstant(RuleOrConstant.RuleDataType.REFERENCE, new ReferenceSettingsStub(
              this.uiModelReferencedRuleName));
    } else {
      // The constant null settings carry the element type descriptor so the validator can
      // type-check them like a referenced rule.
      FixedSettings<Object> constantNullSettings = new FixedSettings<Object>(RuleType.UNKNOWN, CONSTANT_NULL, null);
      TypeDescriptor typeDescriptor = getTypeDescriptor();
      constantNullSettings.setTypeDescriptor(typeDescriptor);
      ruleOrConstant = new RuleOrConstant(RuleOrConstant.RuleDataType.CONSTANT, constantNullSettings);
    }

    XString[] occs = new XString[this.uiModelElementCount.length];
    for (int index = 0; index < occs.length; index++) {
      // Each count is converted to an XString and cast to one before it is handed to
      // SimpleArraySettings.
      occs[index] = (XString) XString.valueOf(this.uiModelElementCount[index]);
    }
    // Keeps the array type descriptor from the previous settings, while the rule or constant
    // carries the element type.
    this.ruleSettings =
        new SimpleArraySettings(getRuleName(), ruleOrConstant, occs, this.ruleSettings.getTypeDescriptor());

    ValidationResults results = new ValidationResults();
    // Uses the rule resolver, unlike the boolean page, so referenced rule names can be looked up
    // during validation.
    new StubMainValidator(this.ruleResolver).validate(results, this.ruleSettings,
        FieldNamesHelper.RULE_FIELD_NAMES_HELPER.getReplacer());
    this.decoratorManager.markErrors(results);
  }
}
