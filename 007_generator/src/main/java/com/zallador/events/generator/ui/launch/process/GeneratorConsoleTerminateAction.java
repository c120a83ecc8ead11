/*
 * A toolbar action that stops the process registered under its console's name, then disables
 * itself and enables the close action of the participant that created it.
 */
package com.zallador.events.generator.ui.launch.process;

import org.eclipse.debug.internal.ui.DebugPluginImages;
import org.eclipse.jface.action.Action;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.actions.CloseConsoleAction;

public class GeneratorConsoleTerminateAction extends Action {

	private IConsole console;
	private GeneratorConsolePageParticipant parent;

	public GeneratorConsoleTerminateAction(IConsole console,
			GeneratorConsolePageParticipant parentPage) {
		super("", DebugPluginImages.getImageDescriptor("IMG_ELCL_TERMINATE"));
		this.console = console;
		this.parent = parentPage;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.action.Action#run()
	 */
	@Override
	public void run() {
		String consoleName = console.getName();
		// The full console name is the lookup key, so a process is only stopped if it was
		// registered under exactly that name; otherwise stopProcess does nothing.
		JvmProcessStorage.stopProcess(consoleName);
		this.setEnabled(false);
		CloseConsoleAction closeAction = parent.getCloseAction();
		closeAction.setEnabled(true);
	}

	/**
	 * @return the parentPage
	 */
	public GeneratorConsolePageParticipant getParentPage() {
		return parent;
	}

}
