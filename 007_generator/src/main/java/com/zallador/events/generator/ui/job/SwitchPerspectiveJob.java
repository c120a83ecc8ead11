/*
 * Switches the active workbench window to a fixed perspective id on the UI thread and reports one
 * unit of progress. An exception, such as a failure to open the perspective, is only logged, and
 * the job returns an OK status either way.
 */
package com.zallador.events.generator.ui.job;

import com.zallador.events.generator.ui.util.log.Logger;
import com.zallador.events.generator.ui.util.log.LoggerFactory;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.UIJob;

public class SwitchPerspectiveJob extends UIJob {

    private static Logger logger = LoggerFactory.getInstance();

    public SwitchPerspectiveJob() {
        super("");

    }

    @Override
    public IStatus runInUIThread(IProgressMonitor monitor) {
        try {
            monitor.beginTask("", 1);

            // Switching to perspective view
            IWorkbench workbench = PlatformUI.getWorkbench();
            workbench.showPerspective("com.zallador.events.perspective", workbench.getActiveWorkbenchWindow());

            monitor.worked(1);

        } catch (Exception e) {

            logger.error(e.getMessage(), e);        

        } finally {
            // This runs in finally so the monitor is closed even when the switch fails.
            monitor.done();
        }

        return Status.OK_STATUS;
    }
}
