/*
 * Wraps an Eclipse list-selection dialog so the user can pick one or more event type names from a
 * given list. The caller constructs it, calls open, and then reads the chosen names back as
 * strings.
 */
package com.zallador.events.generator.ui.util;

import com.zallador.events.generator.messages.Messages;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.ElementListSelectionDialog;

public class EventTypeSelectionDialog {

    private ElementListSelectionDialog dialog;

    public EventTypeSelectionDialog(Shell shell, List<String> typeNames, boolean multipleSelection) {
        dialog = new ElementListSelectionDialog(shell, new LabelProvider());
        dialog.setTitle(Messages.getMessage("DEVDEGM1134")); //$NON-NLS-1$
        dialog.setMessage(Messages.getMessage("DEVDEGM1135")); //$NON-NLS-1$
        dialog.setMultipleSelection(multipleSelection);
        String[] elements = typeNames.toArray(new String[typeNames.size()]);
        dialog.setElements(elements);
    }

    public void open() {
        dialog.open();
    }

    /**
     * Returns an empty list rather than null when the dialog holds no result.
     */
    public List<String> getResult() {
        List<String> resultList = new ArrayList<>();
        Object[] result = dialog.getResult();
        if (result != null) {
            for (Object o : result) {
                resultList.add((String) o);
            }
        }
        return resultList;
    }

}
