package com.zallador.events.generator.ui.editor.rule;

import com.zallador.events.generator.messages.Messages;
import com.zallador.events.generator.ui.util.WidgetUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Composite for entering boolean values in a double radio button container
 */
public class BooleanWidget {

  /**
   * Interface any listener wanting to get informed about changes of the boolean must implement.
   */
  public static interface BooleanModificationListener {
    /**
     * This method is called when the boolean value was modified.
     */
    void modifyBoolean();
  }

  /**
   * Listeners are notified in the order they were added.
   */
  private List<BooleanModificationListener> modificationListeners = new ArrayList<BooleanModificationListener>();

  /**
   * Current selection state.
   */
  private boolean state;

  private Button falseButton;

  private Button trueButton;

  private Color originalBackground;

  private Color newBackground;

  /**
   * The BooleanWidget contructor taking the container in which the widget shall be created an the initial state.
   * 
   * @param container the widget will be created in
   * @param initalValue that shall be shown
   * @param index an index to be used to build qft ids to keep them unique
   */
  public BooleanWidget(Composite container, boolean initalValue, int index) {
    // Holds the current value so getValue does not need to read the buttons.
    this.state = initalValue;

    // the radio buttons are wrapped in a new composite to paint a possible
    // background during enable/disable
    Composite booleanContainer = new Composite(container, SWT.NONE);
    booleanContainer.setLayoutData(WidgetUtil.multiCell(4, 1));
    // Captured before any custom colour is applied, so disabling can restore it.
    this.originalBackground = booleanContainer.getBackground();
    GridLayout booleanLayout = new GridLayout();
    booleanLayout.numColumns = 2;
    booleanLayout.horizontalSpacing = 0;
    booleanContainer.setLayout(booleanLayout);

    // create false and true radio button
    this.falseButton =
        WidgetUtil.createRadioButton(booleanContainer, Messages.getMessage("DEVDEGM1117"),
            "com.zallador.events.generator.ruleeditor.radio.false" + index);
    // Exactly one of the two buttons starts selected.
    this.falseButton.setSelection(!this.state);

    this.trueButton =
        WidgetUtil.createRadioButton(booleanContainer, Messages.getMessage("DEVDEGM1118"),
            "com.zallador.events.generator.ruleeditor.radio.true" + index);
    this.trueButton.setSelection(this.state);

    // register to listen to the user selecting false, to update the state field
    this.falseButton.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent arg0) {
        // SWT also fires on the button losing the selection. Returning here keeps listeners to one
        // notification per change.
        if (!falseButton.getSelection()) { return; }
        state = false;
        updated();
      }
    });
    // register to listen to the user selecting true to update the state field
    this.trueButton.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent arg0) {
        if (!trueButton.getSelection()) { return; }
        state = true;
        updated();
      }
    });
  }

  private void updated() {
    for (BooleanModificationListener listener : this.modificationListeners) {
      listener.modifyBoolean();
    }
  }

  /**
   * Enables or disables the whole boolean composite.
   * 
   * @param enabled if the fields should be activated, otherwise not.
   */
  public void setEnabled(boolean enabled) {
    this.falseButton.setEnabled(enabled);
    this.trueButton.setEnabled(enabled);
    // Without a custom background, the colours are left untouched.
    if (this.newBackground != null) {
      // use the custom background when enabled, the original one when disabled
      applyBackground(enabled ? this.newBackground : this.originalBackground);
    }
  }

  /**
   * Sets a new background color, which is also used again when the widget is enabled.
   * 
   * @param color the background color to apply
   * @see #setEnabled(boolean)
   */
  public void setBackground(Color color) {
    this.newBackground = color;
    // The colour is applied at once even while disabled. The next setEnabled(false) restores the
    // original colour.
    applyBackground(color);
  }

  private void applyBackground(Color color) {
    Composite parentComposite = this.falseButton.getParent();
    parentComposite.setBackground(color);
    this.falseButton.setBackground(color);
    this.trueButton.setBackground(color);
  }

  /**
   * Returns the currently selected value.
   * 
   * @return the currently selected value
   */
  public boolean getValue() {
    return this.state;
  }

  /**
   * Returns the control for the boolean widget.
   * 
   * @return the boolean widget
   */
  public Control getControl() {
    // The wrapping composite is the control, so decorators and layout cover both buttons.
    return this.falseButton.getParent();
  }

  /**
   * Disposes the boolean widget.
   */
  public void dispose() {
    // Disposing the parent composite disposes both buttons, and the widget cannot be used
    // afterwards.
    this.falseButton.getParent().dispose();
  }

  public void addModificationListener(BooleanModificationListener listener) {
    this.modificationListeners.add(listener);
  }
}
