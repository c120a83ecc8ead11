/*
 * Shows each field of a fixed event's type in a three-column table (field name, data type,
 * assigned value rule) and lets the user pick a rule per field through editing support on the
 * third column. The constructor builds one FieldRow per event-type field from the settings'
 * existing field rules. createPartControl builds the table, its listeners and an initial
 * validation. validateAndCreateSettings writes the rows back into the settings' field-rule map and
 * revalidates, and the resulting problems drive the rule column's icons and tooltips. Holding Ctrl
 * colors rule cells that resolve to a rule file in the project, and Ctrl-clicking such a cell
 * opens that rule's editor.
 */
package com.zallador.events.generator.ui.editor.rule;

import com.zallador.events.generator.EventsGeneratorValidationException;
import com.zallador.events.generator.configuration.model.RuleOrConstant;
import com.zallador.events.generator.configuration.model.Settings;
import com.zallador.events.generator.configuration.model.datarule.stubs.ReferenceSettingsStub;
import com.zallador.events.generator.configuration.model.settings.FixedEventSettings;
import com.zallador.events.generator.configuration.model.validation.StubMainValidator;
import com.zallador.events.generator.configuration.model.validation.ValidationContext;
import com.zallador.events.generator.configuration.model.validation.ValidationResults;
import com.zallador.events.generator.messages.Messages;
import com.zallador.events.generator.ui.editor.RuleDefinitionEditor;
import com.zallador.events.generator.ui.editor.event.EventEditorDataRuleEditingSupport;
import com.zallador.events.generator.ui.editor.helper.IconHelper;
import com.zallador.events.generator.ui.editor.map.FieldRow;
import com.zallador.events.generator.ui.helper.FieldNamesHelper;
import com.zallador.events.generator.ui.helper.MessageHelper;
import com.zallador.events.generator.ui.helper.UiHelper;
import com.zallador.events.generator.ui.util.ResourceUtil;
import com.zallador.events.generator.ui.util.WidgetUtil;
import com.zallador.events.type.EventTypeDescriptor;
import com.zallador.events.type.FieldDefinition;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.resource.ColorDescriptor;
import org.eclipse.jface.resource.DeviceResourceManager;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class EventPage extends AbstractRulePage {
  private static final String VALUE_RULE = Messages.getMessage("DEVDEGM1127");
  private static final String DATA_TYPE = Messages.getMessage("DEVDEGM1128");

  private static final String FIELD_NAME = Messages.getMessage("DEVDEGM1129");

  /**
   * One row per event-type field, in the event type's field order; the table input is built from
   * these rows and createFixedSettings reads each row's rule name back into the settings.
   */
  private List<FieldRow> fieldrows = new ArrayList<>();

  private IProject project;

  /**
   * Raised only around the forceFocus calls in the mouse handlers and lowered right after, so code
   * that checks isFocusOnMainMapContainer during the resulting focus events sees true.
   */
  private boolean isFocusOnMainMapContainer;

  /**
   * True while Ctrl is held on the table; getForeground reads it, and a Ctrl-click that opens a
   * rule clears it.
   */
  private boolean ctrlPressed;

  /**
   * Owns the color made in getForeground; created in createPartControl and disposed in dispose, so
   * dispose expects createPartControl to have run first.
   */
  private DeviceResourceManager resourceManager;
  private TableViewer tableViewer;

  /**
   * Set to true when Enter starts an edit; read and reset by other code through
   * isSelectionActivatedByKeyPressed and setSelectionActivationFlag.
   */
  private boolean selectionActivatedByPressedKey = false;

  /**
   * Latest validation outcome, scanned by the rule column's tooltip and image providers; it starts
   * empty so the providers find no problems before the first validation.
   */
  private ValidationResults results = new ValidationResults();

  private IconHelper iconHelper = new IconHelper();

  public EventPage(RuleDefinitionEditor ruleEditor, Settings ruleSettings) {
    super(ruleEditor, ruleSettings);
    this.project = ruleEditor.getProject();

    ruleSettings.getSettingsType();
    // The page requires FixedEventSettings whose type descriptor is an EventTypeDescriptor; any
    // other settings type makes these casts throw ClassCastException.
    FixedEventSettings fixedEventSettings = (FixedEventSettings) ruleSettings;

    EventTypeDescriptor etd = (EventTypeDescriptor) fixedEventSettings.getTypeDescriptor();
    List<FieldDefinition> fields = etd.getEventType().getFields();
    Map<String, RuleOrConstant> fieldRules = fixedEventSettings.getFieldRules();

    List<String> usedNames = new ArrayList<String>();
    for (FieldDefinition fd : fields) {
      String fieldname = fd.getName();

      // A row's rule name stays null when the field has no entry in fieldRules; the null and
      // isEmpty checks only skip the lookup.
      String ruleName = null;
      if (fieldRules != null && !fieldRules.isEmpty() && fieldRules.get(fieldname) != null) {
        ruleName = fieldRules.get(fieldname).getSettings().getName();
      }

      fieldrows.add(new FieldRow(fieldname, fd.getType(), ruleName));

      // usedNames lets the loop below find rule keys with no matching field, e.g. fields a and b
      // with rules for a and c logs a warning for c.
      usedNames.add(fieldname);
    }

    if (fieldRules != null) {
      // warn about field rules whose field does not exist in the event type
      for (String name : fieldRules.keySet()) {
        // Such rules are only logged; createFixedSettings touches only keys of existing rows, so
        // they stay in the settings map.
        if (!usedNames.contains(name)) {
          logger.warn(Messages.getMessage("DEVDEGM1144", getRuleName(), name,
              etd.getEventType().getFullyQualifiedName()));
        }
      }
    }
  }

  @Override
  public void createPartControl(Composite container, int gridColumns) {
    // Display.getCurrent returns a display only on the UI thread, so this method has to run there.
    resourceManager = new DeviceResourceManager(Display.getCurrent());

    tableViewer = WidgetUtil.createTableViewer(container,
        SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION,
        "com.zallador.events.generator.ruleeditor.label.typetableviewer");
    tableViewer.setContentProvider(ArrayContentProvider.getInstance());

    ColumnViewerToolTipSupport.enableFor(tableViewer);

    // Each column starts as wide as its header text and the loop widens it to its widest cell,
    // e.g. a header 60 pixels wide and a longest field name of 95 gives 95.
    int fieldNameWidth = UiHelper.calculateTextWidth(tableViewer, FIELD_NAME);
    int dataTypeNameWidth = UiHelper.calculateTextWidth(tableViewer, DATA_TYPE);
    int valueRuleNameWidth = UiHelper.calculateTextWidth(tableViewer,
        VALUE_RULE);

    for (FieldRow def : fieldrows) {
      fieldNameWidth = Math.max(fieldNameWidth,
          UiHelper.calculateTextWidth(tableViewer, def.getFieldName()));
      dataTypeNameWidth = Math.max(dataTypeNameWidth,
          UiHelper.calculateTextWidth(tableViewer, def.getTypeName()));
      valueRuleNameWidth = Math.max(valueRuleNameWidth,
          UiHelper.calculateTextWidth(tableViewer, def.getRuleName()));
    }

    // create viewer column fields
    TableViewerColumn fieldNameColumnViewer = new TableViewerColumn(tableViewer,
        SWT.SINGLE);
    TableColumn fieldNameColumn = fieldNameColumnViewer.getColumn();
    fieldNameColumn.setText(FIELD_NAME);
    fieldNameColumn.setWidth(fieldNameWidth);
    fieldNameColumn.setResizable(true);
    fieldNameColumn.setMoveable(false);
    fieldNameColumn.setAlignment(SWT.LEFT);
    fieldNameColumnViewer.setLabelProvider(new ColumnLabelProvider() {

      @Override
      public String getText(Object element) {
        FieldRow fr = (FieldRow) element;
        return fr.getFieldName();
      }
    });

    // create viewer column types
    TableViewerColumn dataTypeColumnViewer = new TableViewerColumn(tableViewer,
        SWT.SINGLE);
    TableColumn dataTypeColumn = dataTypeColumnViewer.getColumn();
    dataTypeColumn.setText(DATA_TYPE);
    dataTypeColumn.setWidth(dataTypeNameWidth);
    dataTypeColumn.setResizable(true);
    dataTypeColumn.setMoveable(false);
    dataTypeColumn.setAlignment(SWT.LEFT);
    dataTypeColumnViewer.setLabelProvider(new ColumnLabelProvider() {

      @Override
      public String getText(Object element) {
        FieldRow fr = (FieldRow) element;
        return fr.getTypeName();
      }
    });

    // create viewer column rules
    TableViewerColumn dataRuleColumnViewer = new TableViewerColumn(tableViewer,
        SWT.SINGLE);
    TableColumn dataRuleColumn = dataRuleColumnViewer.getColumn();
    dataRuleColumn.setText(VALUE_RULE);
    dataRuleColumn.setWidth(valueRuleNameWidth);
    dataRuleColumn.setResizable(true);
    dataRuleColumn.setMoveable(false);
    dataRuleColumn.setAlignment(SWT.LEFT);
    dataRuleColumnViewer.setLabelProvider(new ColumnLabelProvider() {

      @Override
      public String getText(Object element) {
        FieldRow fr = (FieldRow) element;
        return fr.getRuleName();
      }

      @Override
      public String getToolTipText(Object element) {
        // Concatenates, one per line, the prefix-stripped message of every problem whose
        // FIELD_NAME context equals this row's field.
        String toolTip = "";
        FieldRow fr = (FieldRow) element;
        List<EventsGeneratorValidationException> problems = results
            .getProblems();
        for (int i = 0; i < problems.size(); i++) {
          ValidationContext context = problems.get(i).getContext();
          if (context.getContextData(ValidationContext.ContextId.FIELD_NAME)
              .equals(fr.getFieldName())) {
            toolTip += MessageHelper.stripPrefix(problems.get(i).getMessage())
                + "\n";
          }
        }

        // Returning null shows no tooltip, which happens when the row has no rule name or no
        // problem matched.
        if (!fr.getRuleName().equals("") && !toolTip.equals("")) {
          return toolTip;
        }
        return null;
      }

      @Override
      public Color getForeground(Object element) {
        // The color comes from resourceManager, which keeps it until dispose releases it.
        Color blue = resourceManager.createColor(ColorDescriptor
            .createFrom(new RGB(6, 69, 173)));

        FieldRow fr = (FieldRow) element;

        // Text is colored only while Ctrl is held and the row's rule name resolves to a rule file,
        // marking the cells a Ctrl-click can open; null keeps the default foreground.
        if (ctrlPressed) {
          if (ResourceUtil.getRuleFile(project, fr.getRuleName()) != null) {
            return blue;
          } else {
            return null;
          }
        } else {
          return null;
        }
      }

      @Override
      public Image getImage(Object element) {
        Image image = null;
        FieldRow fr = (FieldRow) element;

        List<EventsGeneratorValidationException> problems = results
            .getProblems();
        // The first matching problem picks the icon by severity, with info for any severity other
        // than error or warning; later problems for the same field are not looked at, so a warning
        // listed before an error shows the warning icon.
        for (int i = 0; i < problems.size(); i++) {
          ValidationContext context = problems.get(i).getContext();
          if (context.getContextData(ValidationContext.ContextId.FIELD_NAME)
              .equals(fr.getFieldName())) {
            switch (problems.get(i).getValidationSeverity()) {
              case ERROR:
                image = iconHelper.getIcon("icons/errorIcon.16.png");
                break;
              case WARNING:
                image = iconHelper.getIcon("icons/warningIcon.16.png");
                break;
              default:
                image = iconHelper.getIcon("icons/infoIcon.16.png");
                break;
            }
            return image;
          }
        }
        return null;
      }
    });
    // Only the rule column gets editing support, so field names and types are read-only in the
    // table.
    EditingSupport editingSupport = new EventEditorDataRuleEditingSupport(
        tableViewer, ruleEditor, project, this);
    dataRuleColumnViewer.setEditingSupport(editingSupport);

    Table table = tableViewer.getTable();
    table.setHeaderVisible(true);
    table.setLinesVisible(true);
    GridData gd = new GridData(GridData.FILL_BOTH);
    gd.horizontalSpan = 2;
    table.setLayoutData(gd);

    // Presses on the container or its descendants, other than the table, move focus to the table.
    addMouseListeners(container, tableViewer);
    setKeyListener(container);

    Label info = new Label(container, SWT.NONE);
    info.setText(Messages.getMessage("DEVDEGM1196"));

    // The array holds the same FieldRow objects as fieldrows, so changes to a row show after a
    // refresh without new input, while adding or removing rows in the list would not.
    tableViewer.setInput(fieldrows.toArray(new FieldRow[fieldrows.size()]));

    tableViewer.getTable().setFocus();

    tableViewer.getTable().addMouseListener(new MouseListener() {

      @Override
      public synchronized void mouseDoubleClick(MouseEvent event) {
        setFocusOnMainMapContainer(true);
        tableViewer.getControl().forceFocus();
        setFocusOnMainMapContainer(false);
      }

      @Override
      public synchronized void mouseDown(MouseEvent event) {
        // The focus flag is raised for the whole handler, including the Ctrl-click branch below,
        // and lowered at its end.
        setFocusOnMainMapContainer(true);

        if ((event.stateMask & SWT.CTRL) != 0) {
          setFocusOnMainMapContainer(true);
          tableViewer.getControl().forceFocus();
          setFocusOnMainMapContainer(false);
          ViewerCell cell = tableViewer.getCell(new Point(event.x, event.y));
          if (cell != null) {
            FieldRow fr = (FieldRow) cell.getViewerRow().getElement();
            // Index 2 is the rule column, the third column created above.
            if (cell.getColumnIndex() == 2) {
              if (ResourceUtil.getRuleFile(project, fr.getRuleName()) != null) {
                // Ctrl state is cleared and the table refreshed before the rule's editor opens, so
                // the rule cells lose their Ctrl coloring; the editor is found by the cell text,
                // which is the row's rule name.
                ctrlPressed = false;
                tableViewer.refresh();
                ResourceUtil.openEditorForRule(project,
                    tableViewer.getTable().getShell(), cell.getText());
              }
            }
          }
        }
        setFocusOnMainMapContainer(false);
      }

      @Override
      public void mouseUp(MouseEvent event) {
        // Do nothing
      }
    });

    // Writes the initial rows into the settings and fills results; the refresh then redraws icons
    // and tooltips from those results.
    validateAndCreateSettings();
    tableViewer.refresh();
  }

  public void setSelectionActivationFlag(boolean isActivatedByKeyPressed) {
    this.selectionActivatedByPressedKey = isActivatedByKeyPressed;
  }

  public boolean isSelectionActivatedByKeyPressed() {
    return selectionActivatedByPressedKey;
  }

  public void setKeyListener(Composite container) {
    tableViewer.getTable().addKeyListener(new KeyListener() {

      @Override
      public void keyPressed(KeyEvent event) {
        int keyCode = event.keyCode;
        // Enter or keypad Enter edits the rule column of the first selected row; the flag is set
        // before editElement so it is already true while the edit starts.
        if (keyCode == SWT.CR || keyCode == SWT.KEYPAD_CR) {
          TableItem[] selection = tableViewer.getTable().getSelection();
          if (selection.length > 0) {

            Object element = selection[0].getData();
            int editColumn = 2;
            selectionActivatedByPressedKey = true;
            tableViewer.editElement(element, editColumn);
            setFocusOnMainMapContainer(false);
          }
        } else if (keyCode == SWT.CTRL) {
          ctrlPressed = true;
          tableViewer.refresh();
        }
      }

      @Override
      public void keyReleased(KeyEvent event) {
        int keyCode = event.keyCode;
        if (keyCode == SWT.CTRL) {
          ctrlPressed = false;
          tableViewer.refresh();
        }
      }
    });
  }

  /**
   * Syncs the field-rule map with the rows: a non-empty rule name gets a new REFERENCE entry only
   * when the field has no entry or its entry names another rule, so an unchanged entry keeps its
   * object; a null or empty name removes the entry. Example: row x with r1 and map x to r1 is left
   * alone; row x with an empty name removes x. Unlike the constructor, this requires getFieldRules
   * to be non-null.
   */
  private void createFixedSettings() {
    FixedEventSettings fes = (FixedEventSettings) ruleSettings;
    Map<String, RuleOrConstant> fieldRules = fes.getFieldRules();
    for (FieldRow fr : fieldrows) {
      String ruleName = fr.getRuleName();
      if (ruleName != null && !ruleName.isEmpty()) {
        if (!fieldRules.containsKey(fr.getFieldName())
            || !ruleName.equals(fieldRules.get(fr.getFieldName()).getSettings()
                .getName())) {
          fieldRules.put(fr.getFieldName(),
              new RuleOrConstant(RuleOrConstant.RuleDataType.REFERENCE,
                  new ReferenceSettingsStub(ruleName)));
        }
      } else {
        fieldRules.remove(fr.getFieldName());
      }
    }
  }

  /**
   * Settings are updated from the rows first so the validator sees current rule choices, and
   * results is replaced so problems from an earlier run disappear; callers refresh the viewer to
   * show the new results.
   */
  public void validateAndCreateSettings() {
    createFixedSettings();
    results = new ValidationResults();
    new StubMainValidator(ruleResolver).validate(results, ruleSettings,
        FieldNamesHelper.RULE_FIELD_NAMES_HELPER.getReplacer());
  }

  public void setFocusOnMainMapContainer(boolean flag) {
    this.isFocusOnMainMapContainer = flag;
  }

  public boolean isFocusOnMainMapContainer() {
    return this.isFocusOnMainMapContainer;
  }

  /**
   * Attaches one listener to element and recursively to its descendants, skipping the table
   * control wherever it appears; a press or double-click on any of them forces focus to the table
   * with the focus flag raised during the call.
   */
  protected void addMouseListeners(final Control element,
      final TableViewer viewer) {
    MouseListener mouseListener = new MouseListener() {

      @Override
      public synchronized void mouseDoubleClick(MouseEvent event) {
        setFocusOnMainMapContainer(true);
        viewer.getControl().forceFocus();
        setFocusOnMainMapContainer(false);
      }

      @Override
      public synchronized void mouseDown(MouseEvent event) {
        setFocusOnMainMapContainer(true);
        viewer.getControl().forceFocus();
        setFocusOnMainMapContainer(false);
      }

      @Override
      public void mouseUp(MouseEvent event) {
        // do nothing
      }
    };
    element.addMouseListener(mouseListener);

    if (element instanceof Composite) {
      for (Control elem : ((Composite) element).getChildren()) {
        if (elem != viewer.getControl()) {
          elem.addMouseListener(mouseListener);
          addMouseListeners(elem, viewer);
        }
      }
    }
  }

  @Override
  public void dispose() {
    // Releases the colors created through resourceManager before the parent's disposal runs.
    resourceManager.dispose();
    super.dispose();
  }
}
