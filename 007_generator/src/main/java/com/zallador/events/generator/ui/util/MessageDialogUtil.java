/*
 * Static helpers that show error, information, confirmation and question dialogs, using fixed
 * titles from the message catalog where the caller passes none. The Async variants queue the
 * dialog on the default display's UI thread and return at once. openProceedCancel and
 * openSaveAllEditors run inline on a UI thread and otherwise block in syncExec so they can hand
 * the answer back. The question dialogs return the index of the pressed button in the label array
 * they build.
 */
package com.zallador.events.generator.ui.util;

import com.zallador.events.generator.messages.Messages;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.ide.IDE;

/**
 * Utility class for dialogs.
 */
public final class MessageDialogUtil {

    private MessageDialogUtil() {
    }

    /**
     * Returns before the dialog is shown, and the dialog has no parent shell.
     */
    public static void openErrorAsync(final String message) {
        Display.getDefault().asyncExec(new Runnable() {
            public @Override void run() {
                openError(null, message);
            }
        });
    }

    /**
     * Works like openErrorAsync but adds the stack trace of exc as details.
     */
    public static void openErrorWithDetailsAsync(final String message, final Throwable exc) {
        Display.getDefault().asyncExec(new Runnable() {
            public @Override void run() {
                openErrorWithDetails(null, message, exc);
            }
        });
    }

    /**
     * Show a simple error message.
     *
     * @param shell the parent shell of the dialog, or null if none
     * @param message the message
     */
    public static void openError(Shell shell, String message) {
        openError(shell, message, new ArrayList<String>());
    }

    /**
     * Builds the text as the message, a newline, and then each parameter on its own line after a
     * further newline; for message "Failed" and parameters ["a","b"] the text is "Failed\n\na\nb".
     * The parameter list must be non-null, and an empty list leaves only the message and one
     * trailing newline.
     */
    public static void openError(Shell shell, String message, List<String> parameter) {
        StringBuilder displayMessage = new StringBuilder();
        displayMessage.append(message).append('\n');
        for (String s : parameter) {
            displayMessage.append('\n').append(s);
        }
        MessageDialog.openError(shell, Messages.getMessage("DEVDEGM1025"), displayMessage.toString());
    }

    /**
     * Shows an error with the stack trace of the failure as details.
     *
     * @param shell the parent shell of the dialog, or null if none
     * @param message the message
     * @param exc the failure cause to show, not null
     */
    public static void openErrorWithDetails(Shell shell, String message, Throwable exc) {
        Throwable rootException = exc;
        // The top status uses the exception's class name as its text, and its single child holds
        // the full stack trace, which the error dialog lists among its details.
        MultiStatus details =
            new MultiStatus("com.zallador.events.generator", IStatus.ERROR, rootException.getClass().getCanonicalName(), null);
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        rootException.printStackTrace(pw);
        details.add(new Status(IStatus.ERROR, "com.zallador.events.generator", sw.toString()));
        ErrorDialog.openError(shell, Messages.getMessage("DEVDEGM1025"), message, details); //$NON-NLS-1$
    }

    public static void openInformation(Shell shell, String message) {
        MessageDialog.openInformation(shell, Messages.getMessage("DEVDEGM1026"), message); //$NON-NLS-1$
    }

    public static boolean openConfirmation(Shell shell, String message) {
        return MessageDialog.openConfirm(shell, Messages.getMessage("DEVDEGM1026"), message); //$NON-NLS-1$
    }

    public static boolean openConfirmation(Shell shell, String title, String message) {
        return MessageDialog.openConfirm(shell, title, message);
    }

    public static int openProceedCancel(final Shell shell, final String title, final String message) {
        // Display.getCurrent is non-null only on a UI thread, so the dialog opens directly there;
        // any other thread blocks in syncExec until the user answers.
        if (Display.getCurrent() != null) {
            return doProceedCancel(shell, title, message);
        } else {
            // The one-element array lets the Runnable pass its result out, because captured locals
            // must be effectively final.
            final int[] dialogResult = new int[1];
            Display.getDefault().syncExec(new Runnable() {
                public @Override void run() {
                    dialogResult[0] = doProceedCancel(shell, title, message);
                }
            });
            return dialogResult[0];
        }
    }

    private static int doProceedCancel(Shell shell, String title, String message) {
        MessageDialog dialog =
            new MessageDialog(shell, title, null, message, MessageDialog.QUESTION, new String[] {
                IDialogConstants.PROCEED_LABEL, IDialogConstants.CANCEL_LABEL }, 0);
        return dialog.open();
    }

    /**
     * Uses the same thread handling as openProceedCancel and returns IDE.saveAllEditors' result
     * for the given resources.
     */
    public static boolean openSaveAllEditors(final IResource[] iResources, final boolean confirm) {
        if (Display.getCurrent() != null) {
            return IDE.saveAllEditors(iResources, confirm);
        } else {
            final boolean[] dialogResult = new boolean[1];
            Display.getDefault().syncExec(new Runnable() {
                public @Override void run() {
                    dialogResult[0] = IDE.saveAllEditors(iResources, confirm);
                }
            });
            return dialogResult[0];
        }
    }

    public static int openYesNoCancel(Shell shell, String title, String message) {
        // Returns 0 for Yes, 1 for No and 2 for Cancel, by button position; Yes is the default
        // button.
        MessageDialog dialog =
            new MessageDialog(shell, title, null, message, MessageDialog.QUESTION, new String[] {
                IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL, IDialogConstants.CANCEL_LABEL }, 0);

        return dialog.open();
    }

    public static int openYesNoAllCancel(Shell shell, String title, String message) {
        // Button indices are 0 for Yes, 1 for No, 2 for Yes to All, 3 for No to All and 4 for
        // Cancel; callers compare the returned int against these positions.
        MessageDialog dialog =
            new MessageDialog(shell, title, null, message, MessageDialog.QUESTION, new String[] {
                IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL, IDialogConstants.YES_TO_ALL_LABEL,
                IDialogConstants.NO_TO_ALL_LABEL, IDialogConstants.CANCEL_LABEL }, 0);
        return dialog.open();
    }

}
