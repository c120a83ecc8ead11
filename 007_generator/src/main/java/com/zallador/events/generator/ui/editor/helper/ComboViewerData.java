/*
 * Declares what backing data a rule combo must supply: getting and setting the current value, the
 * selectable items, a create-new-rule label and action, and a validation step, plus a fixed
 * default id that subclasses may override.
 */
package com.zallador.events.generator.ui.editor.helper;

import org.eclipse.jface.viewers.ComboViewer;

public abstract class ComboViewerData {

    public abstract String getCurrentValue();

    public abstract void setCurrentValue(String newCurrentSelection);

    public abstract String[] getSelectionItems();

    public abstract String createNewRule(ComboViewer comboViewer);

    public abstract String getCreateNewRuleString();

    public abstract void validateAndCreateSettings();

    /**
     * @return The id used to identify the combo.
     */
    public String getQftId() {
        return "com.zallador.events.generator.ruleeditor.combo.rule";
    }
}
