package com.zallador.events.console.dialog.error;

import com.zallador.events.console.messages.Messages;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Opens generic dialogs to inform the user.
 * 
 */
public final class MessageDialogUtil {
	/**
	 * Utility classes should not define a public or default constructor.
	 */
	private MessageDialogUtil() {
	}

	/**
	 * Asynchronously opens an error dialog with the given error message
	 * 
	 * @param message to show
	 */
	public static void openErrorAsync(final String message) {
		// asyncExec queues the dialog on the UI thread and returns at once, so this can be called
		// from any thread; the dialog has no parent shell.
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				MessageDialogUtil.openError(null, message);
			}
		});
	}

	/**
	 * Asynchronously opens an error dialog with the given error message and given exception details
	 * 
	 * @param title not used
	 * @param message to show
	 * @param exc exception to show details of
	 */
	public static void openErrorWithDetailsAsync(final String title, final String message, final Throwable exc) {
		// The title argument is not passed on; the dialog title always comes from DEV_DECO_M_0050
		// in openErrorWithDetails.
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				MessageDialogUtil.openErrorWithDetails(null, message, exc);
			}
		});
	}

	/**
	 * Open an error dialog with the given error message
	 * 
	 * @param shell parent of the dialog
	 * @param message to show
	 */
	public static void openError(final Shell shell, final String message) {
		openError(shell, message, new ArrayList<String>());
	}

	/**
	 * Open an error dialog with the given list of messages
	 * 
	 * @param shell A parent of the dialog
	 * @param message the main message to display
	 * @param parameter A list of messages parameters to display
	 */
	public static void openError(final Shell shell, final String message, final List<String> parameter) {
		StringBuilder displayMessage = new StringBuilder();
		// A blank line separates the main message from the parameters. For example, "Failed" with
		// ["a", "b"] gives "Failed\n\na\nb", and an empty list gives "Failed\n".
		displayMessage.append(message).append('\n');
		for (String s : parameter) {
			displayMessage.append('\n').append(s);
		}

		// Error dialogs use DEV_DECO_M_0050 as their title. Because that key starts with DEVDECOM,
		// no "[key] " prefix is added.
		MessageDialog.openError(shell, Messages.getMessage(Messages.DEV_DECO_M_0050), displayMessage.toString());
	}

	/**
	 * Opens an error dialog with the given error message and the stack trace of the given exception as details
	 * 
	 * @param shell of the dialog
	 * @param message A localized message to display
	 * @param exc to show details of
	 */
	public static void openErrorWithDetails(final Shell shell, final String message, final Throwable exc) {
		Throwable rootException = exc;
		// exc must not be null, because its class is read here. The status label is the
		// exception's canonical class name, which is null for anonymous and local classes.
		MultiStatus details = new MultiStatus("com.zallador.events.console", IStatus.ERROR, rootException.getClass().getCanonicalName(), null);

		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		// The whole stack trace goes into one child status, which ErrorDialog shows in its
		// expandable details area.
		rootException.printStackTrace(pw);
		details.add(new Status(IStatus.ERROR, "com.zallador.events.console", sw.toString()));

		ErrorDialog.openError(shell, Messages.getMessage(Messages.DEV_DECO_M_0050), message, details);
	}

	/**
	 * Opens a generic info dialog with the given message
	 * 
	 * @param shell shell of the dialog
	 * @param message A localized message to display
	 */
	public static void openInformation(final Shell shell, final String message) {
		// Information and confirmation dialogs share the DEV_DECO_M_0051 title.
		MessageDialog.openInformation(shell, Messages.getMessage(Messages.DEV_DECO_M_0051), message);
	}

	/**
	 * Opens a confirmation dialog and returns the answer as a boolean
	 * 
	 * @param shell A shell of the dialog
	 * @param message A localized message to display
	 * @return the answer to the question
	 */
	public static boolean openConfirmation(final Shell shell, final String message) {
		return MessageDialog.openConfirm(shell, Messages.getMessage(Messages.DEV_DECO_M_0051), message);
	}

	/**
	 * Opens a confirmation dialog and returns the answer as a boolean
	 * 
	 * @param shell A shell of the dialog
	 * @param title a title of the message
	 * @param message A localized message to display
	 * @return the answer to the question
	 */
	public static boolean openConfirmation(final Shell shell, final String title, final String message) {
		return MessageDialog.openConfirm(shell, title, message);
	}

	/**
	 * Opens a confirmation dialog and returns the answer as an int
	 * 
	 * @param shell A shell of the dialog
	 * @param title a title of the message
	 * @param message A localized message to display
	 * @return the answer to the question
	 */
	public static int openYesNoCancel(final Shell shell, final String title, final String message) {
		// The result is the index of the pressed button: 0 Yes, 1 No, 2 Cancel. Callers must
		// compare against these indices, not IDialogConstants ids. The default button is index
		// MessageDialog.OK, which is 0, so Yes is the default.
		MessageDialog dialog = new MessageDialog(shell, title, null, message, MessageDialog.QUESTION, new String[] { IDialogConstants.YES_LABEL,
				IDialogConstants.NO_LABEL, IDialogConstants.CANCEL_LABEL }, MessageDialog.OK);
		return dialog.open();
	}

	/**
	 * Opens a confirmation dialog and returns the answer as an int
	 * 
	 * @param shell A shell of the dialog
	 * @param title a title of the message
	 * @param message A localized message to display
	 * @return the answer to the question
	 */
	public static int openYesNoAllCancel(final Shell shell, final String title, final String message) {
		// The button indices are 0 Yes, 1 No, 2 Yes to All, 3 No to All and 4 Cancel. The default
		// is index 0, which is Yes.
		MessageDialog dialog = new MessageDialog(shell, title, null, message, MessageDialog.QUESTION, new String[] { IDialogConstants.YES_LABEL,
				IDialogConstants.NO_LABEL, IDialogConstants.YES_TO_ALL_LABEL, IDialogConstants.NO_TO_ALL_LABEL, IDialogConstants.CANCEL_LABEL }, MessageDialog.OK);
		return dialog.open();
	}
}
