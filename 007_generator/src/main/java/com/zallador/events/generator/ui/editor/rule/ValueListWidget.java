package com.zallador.events.generator.ui.editor.rule;

import com.zallador.events.generator.messages.Messages;
import com.zallador.events.generator.ui.editor.helper.DatePickerHelper;
import com.zallador.events.generator.ui.util.WidgetUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

/**
 * Control for managing a list of value strings.
 *
 * Data values can be edited and values can be inserted or removed.
 */
public class ValueListWidget {

  /**
   * Listener to be notified when the list of value strings has been modified.
   */
  public interface ListModificationListener {

    /**
     * Value of the list was modified in some way.
     */
    public void modifyList();

    /**
     * An entry was remove from the list.
     *
     * @param position
     *          Index of the removed entry.
     */
    public void modifyRemoveEntry(int position);

    /**
     * An entry was inserted into the list.
     *
     * @param position
     *          Index of the inserted entry.
     */
    public void modifyInsertEntry(int position);
  }

  /**
   * List styles.
   */
  public enum Style {

    /**
     * List of strings.
     */
    STRING,

    /**
     * List of numbers.
     */
    NUMBER,

    /**
     * List of Boolean values.
     */
    BOOLEAN,

    /**
     * List of Time values.
     */
    TIME
  }

  /**
   * The value strings are the model; every widget list below is rebuilt from it, and entry i in
   * each widget list belongs to value i. Null initial values are stored as "".
   */
  private List<String> textValues = new ArrayList<String>();

  private ScrolledComposite scrolledComposite;

  private List<Button> plusButtons = new ArrayList<Button>();

  private List<Button> minusButtons = new ArrayList<Button>();

  private List<Button> datePickerButtons = new ArrayList<Button>();

  private List<Text> textValueFields = new ArrayList<Text>();

  /**
   * Only one of booleanValueFields and textValueFields is filled: BOOLEAN rows use BooleanWidget,
   * all other styles use Text. datePickerButtons is filled only for TIME.
   */
  private List<BooleanWidget> booleanValueFields = new ArrayList<BooleanWidget>();

  private List<ListModificationListener> modificationListeners = new ArrayList<ValueListWidget.ListModificationListener>();

  private Style style;

  /**
   * Creates a new value list widget.
   *
   * @param container
   *          Container of the list.
   * @param initialValues
   *          Initial data values to show in the list.
   * @param style
   *          Style of the list.
   */
  public ValueListWidget(Composite container, List<?> initialValues, Style style) {

    this.style = style;
    for (Object o : initialValues) {
      textValues.add(o == null ? "" : o.toString());
    }

    // Initialize list fields
    scrolledComposite = new ScrolledComposite(container, SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER);
    // Dynamically fill list of widgets into scrolled composite
    Composite listContent = new Composite(scrolledComposite, SWT.NONE);
    scrolledComposite.setContent(listContent);
    // Dynamically set layout size to enable scrolling
    int gridColumns = 3;
    // Each row has a value widget plus the plus and minus buttons. TIME rows add a date picker
    // button, so the row needs a fourth column.
    if (this.style.equals(Style.TIME)) {
      gridColumns = 4;
    }
    else {
      gridColumns = 3;
    }
    GridLayout listLayout = new GridLayout(gridColumns, false);
    listLayout.marginWidth = 0;
    listLayout.marginHeight = 0;
    listContent.setLayout(listLayout);

    // Create list value widgets
    createListValueWidgets(listContent);

    // Listeners are attached only after createListValueWidgets has called setText, so filling in
    // the initial values does not fire modifyList.
    addValueFieldBehaviour();
    addListButtonBehaviour(listContent);

    // Scrolled composite status
    GridData gd = this.style == ValueListWidget.Style.STRING ? new GridData(GridData.FILL_HORIZONTAL) : new GridData();
    // Set height for 5 list components (in this case plus buttons), the last line is only half visible indicating that
    // there are more entries above
    Point size = plusButtons.get(0).computeSize(-1, -1);
    int lineCount = 5;
    // For example, a button height of 24 and a vertical spacing of 5 give 5*24 + 3*5 - 24/2 = 123
    // pixels.
    gd.heightHint = lineCount * size.y + (lineCount - 2) * listLayout.verticalSpacing - size.y / 2;
    Point listSize = listContent.computeSize(-1, -1);
    gd.widthHint = listSize.x;
    scrolledComposite.setLayoutData(gd);
    // With expand set and a minimum size, scrollbars appear only once the viewport is smaller than
    // the list's preferred size. Insert and remove update the minimum size again.
    scrolledComposite.setExpandHorizontal(true);
    scrolledComposite.setExpandVertical(true);
    scrolledComposite.setMinSize(listSize);
  }

  /**
   * Register a new modification listener.
   *
   * @param listener
   *          Listener to register.
   */
  public void addModificationListener(ListModificationListener listener) {
    this.modificationListeners.add(listener);
  }

  /**
   * Returns all value strings of the list. Empty values will be also returned.
   *
   * @return List of value strings as defined by the user.
   */
  public List<String> getTextValues() {
    // Callers get a copy, so changing the returned list does not affect the widget.
    return new ArrayList<String>(this.textValues);
  }

  /**
   * Returns the root control of this widget.
   *
   * @return Root value list control.
   */
  public Control getControl() {
    return this.scrolledComposite;
  }

  /**
   * Set list either enabled or disabled.
   *
   * @param enabled
   *          New enabled state.
   */
  public void setEnabled(boolean enabled) {

    for (Text field : this.textValueFields) {
      field.setEnabled(enabled);
    }
    for (BooleanWidget bw : this.booleanValueFields) {
      bw.setEnabled(enabled);
    }
    for (Button b : this.plusButtons) {
      b.setEnabled(enabled);
    }
    for (Button b : this.minusButtons) {
      b.setEnabled(enabled);
    }
    for (Button b : this.datePickerButtons) {
      b.setEnabled(enabled);
    }
    // Disable first minus button if only one list entry is shown
    if (this.textValues.size() == 1) {
      this.minusButtons.get(0).setEnabled(false);
    }

    this.scrolledComposite.setEnabled(enabled);
  }

  //
  // Private methods
  //

  private void createListValueWidgets(Composite listContent) {

    // Fill list with values
    int index = 0;
    for (String listValue : this.textValues) {
        if (this.style == ValueListWidget.Style.BOOLEAN) {

          BooleanWidget booleanWidget = new BooleanWidget(listContent, Boolean.valueOf(listValue), index);
          this.booleanValueFields.add(booleanWidget);
        }
        else {

          int textStyle = SWT.SINGLE | SWT.BORDER;
          if (this.style == ValueListWidget.Style.NUMBER) {
            textStyle |= SWT.RIGHT;
          }

          Text field = WidgetUtil
              .createText(listContent, textStyle, "com.zallador.events.generator.ruleeditor.text.list" + index);
          if (this.style == ValueListWidget.Style.STRING) {
            GridData gd = WidgetUtil.multiCell(GridData.FILL_HORIZONTAL, 1);
            field.setLayoutData(gd);
          }
          else if (this.style == ValueListWidget.Style.NUMBER) {
            GridData gd = new GridData();
            gd.widthHint = field.computeSize(-1, -1).x;
            field.setLayoutData(gd);
          } else if (this.style == ValueListWidget.Style.TIME) {
            GridData gd = new GridData();
            gd.widthHint = WidgetUtil.computeFieldWidth(field, 35);
            field.setLayoutData(gd);
          }
          field.setText(listValue);
          this.textValueFields.add(field);
        }

          //Create date picker button for date fields
          if (this.style == ValueListWidget.Style.TIME) {
            Button datePickerButton = WidgetUtil.createButton(listContent, Messages.getMessage("DEVDEGM1197"), null, null);
            this.datePickerButtons.add(datePickerButton);
          }

          Button plusButton = WidgetUtil.createButton(listContent, "+", Messages.getMessage("DEVDEGM1103"), "com.zallador.events.generator.ruleeditor.radio.plus"
              + index);
          this.plusButtons.add(plusButton);
          Button minusButton = WidgetUtil.createButton(listContent, "-", Messages.getMessage("DEVDEGM1104"), "com.zallador.events.generator.ruleeditor"
              + ".radio.minus" + index);
          // The minus button gets the plus button's width so that both button columns line up.
          Point size = plusButton.computeSize(-1, -1);
          minusButton.setSize(size);
          GridData gd = new GridData();
          gd.widthHint = size.x;
          minusButton.setLayoutData(gd);
          this.minusButtons.add(minusButton);

          index++;
        }
    // Disable first minus button if only one list entry is shown
    if (this.textValues.size() == 1) {
      this.minusButtons.get(0).setEnabled(false);
    }
  }

  private void addValueFieldBehaviour() {

    for (int i = 0; i < this.textValues.size(); i++) {
      // Modify value list entry
      final int position = i;

      if (this.style == ValueListWidget.Style.BOOLEAN) {
        this.booleanValueFields.get(i).addModificationListener(new BooleanWidget.BooleanModificationListener() {

          @Override
          public void modifyBoolean() {

            // BOOLEAN values are stored as "true" or "false". They are read back with
            // Boolean.valueOf, so any other text is shown as false.
            ValueListWidget.this.textValues.set(position,
                String.valueOf((ValueListWidget.this.booleanValueFields.get(position)).getValue()));
            ValueListWidget.this.updated();
          }
        });
      }
      else {
        this.textValueFields.get(i).addModifyListener(new ModifyListener() {

          @Override
          public void modifyText(ModifyEvent e) {

            // The text is stored exactly as typed. No number or time check happens here.
            ValueListWidget.this.textValues.set(position, ((Text) e.widget).getText());
            ValueListWidget.this.updated();
          }
        });
      }
    }
  }

  /**
   * Inform modification listeners that value list was modified.
   */
  protected void updated() {

    for (ListModificationListener listener : this.modificationListeners) {
      listener.modifyList();
    }
  }

  /**
   * Inform modification listeners that an entry was inserted.
   */
  protected void updateInsertEntry(int position) {

    for (ListModificationListener listener : this.modificationListeners) {
      listener.modifyInsertEntry(position);
    }
  }

  /**
   * Inform modification listeners that an entry was removed.
   */
  protected void updateRemoveEntry(int position) {

    for (ListModificationListener listener : this.modificationListeners) {
      listener.modifyRemoveEntry(position);
    }
  }

  /**
   * Each listener captures a fixed row index, which is only valid for the current set of widgets.
   * For that reason insert and remove rebuild all rows and call this method again.
   */
  private void addListButtonBehaviour(final Composite listContent) {

    for (int i = 0; i < this.textValues.size(); i++) {
      final int position = i;

      // Insert additional value entry after this entry
      this.plusButtons.get(i).addSelectionListener(new SelectionAdapter() {

        @Override
        public void widgetSelected(SelectionEvent e) {

          super.widgetSelected(e);
          // The order matters: update the model, dispose the old rows, create new rows, then
          // attach listeners. This way every captured index matches the new list. The new empty
          // entry sits at position + 1.
          ValueListWidget.this.insertListValue(position);
          disposeListValueWidgets();
          createListValueWidgets(listContent);
          addValueFieldBehaviour();
          // This resets the correct position
          addListButtonBehaviour(listContent);
          // Scroll list area
          ScrolledComposite parent = (ScrolledComposite) listContent.getParent();
          Point listSize = listContent.computeSize(-1, -1);
          parent.setMinSize(listSize);
          // Scroll to next item and focus it
          ValueListWidget.this.scrolledComposite.showControl(ValueListWidget.this.plusButtons.get(position + 1));
          if (ValueListWidget.this.style != ValueListWidget.Style.BOOLEAN) {
            ValueListWidget.this.textValueFields.get(position + 1).setFocus();
          }
          listContent.layout();
          // Listeners receive the index of the row whose plus button was clicked. The new entry is
          // at that index + 1.
          updateInsertEntry(position);
          updated();
        }
      });

      // Remove this value entry again
      this.minusButtons.get(i).addSelectionListener(new SelectionAdapter() {

        @Override
        public void widgetSelected(SelectionEvent e) {

          super.widgetSelected(e);
          // When only one entry exists, this minus button is disabled, so the UI cannot remove the
          // last entry.
          ValueListWidget.this.removeListValue(position);
          disposeListValueWidgets();
          createListValueWidgets(listContent);
          addValueFieldBehaviour();
          // This resets the correct position
          addListButtonBehaviour(listContent);
          // Scroll list area
          ScrolledComposite parent = (ScrolledComposite) listContent.getParent();
          parent.setMinSize(listContent.computeSize(-1, -1));
          listContent.layout();
          updateRemoveEntry(position);
          updated();
        }
      });

      //Add list behaviour for date picker helper
      if (!this.datePickerButtons.isEmpty()) {
        DatePickerHelper datePickerHelper = new DatePickerHelper(this.datePickerButtons.get(i));
        datePickerHelper.addListButtonBehaviour(scrolledComposite.getShell(), this.textValueFields, position);
      }
    }
  }

  /**
   * Only row widgets are disposed. The registered modification listeners and the value strings are
   * kept. The lists are cleared so the rebuilt rows start again at index 0.
   */
  private void disposeListValueWidgets() {

    for (Text t : this.textValueFields) {
      t.dispose();
    }
    for (BooleanWidget bw : this.booleanValueFields) {
      bw.dispose();
    }
    for (Button b : this.plusButtons) {
      b.dispose();
    }
    for (Button b : this.minusButtons) {
      b.dispose();
    }
    for (Button b : this.datePickerButtons) {
      b.dispose();
    }
    this.textValueFields.clear();
    this.booleanValueFields.clear();
    this.plusButtons.clear();
    this.minusButtons.clear();
    this.datePickerButtons.clear();
  }

  private void insertListValue(int position) {

    this.textValues.add(position + 1, "");
  }

  private void removeListValue(int position) {

    this.textValues.remove(position);
  }
}
