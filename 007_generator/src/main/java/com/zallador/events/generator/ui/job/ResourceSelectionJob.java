/*
 * Reveals a project or one of its resources in the Project Explorer on the UI thread. The
 * constructor used picks the mode: one given a resource selects it and scrolls to it, and one
 * given a depth selects the project and expands it that many levels. runInUIThread opens the view,
 * refreshes its viewer, then applies the selection. Any failure is logged, and the job still
 * finishes with an OK status.
 */
package com.zallador.events.generator.ui.job;

import com.zallador.events.generator.ui.util.log.Logger;
import com.zallador.events.generator.ui.util.log.LoggerFactory;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.navigator.CommonNavigator;
import org.eclipse.ui.progress.UIJob;

public class ResourceSelectionJob extends UIJob {

    private static Logger logger = LoggerFactory.getInstance();

    /**
     * Both constructors set the project, but only the resource constructor sets resource; when
     * resource stays null, the project branch below runs.
     */
    IProject project;
    int level;
    IResource resource;
    
    public ResourceSelectionJob(IProject project, int level) {
        super("");

        this.project = project;
        this.level = level;
    }
    
    public ResourceSelectionJob(IProject project, IResource resource) {
        super("");

        this.project = project;
        this.resource = resource;
    }    
    
    @Override
    public IStatus runInUIThread(IProgressMonitor monitor) {
        try {
            monitor.beginTask("", 1);

            IWorkbench workbench = PlatformUI.getWorkbench();
            IWorkbenchWindow workbenchWindow = workbench.getActiveWorkbenchWindow();
            IWorkbenchPage activePage = workbenchWindow.getActivePage();

            // Make the Project Explorer view active and select the resource or project in it
            CommonNavigator resNav = (CommonNavigator) activePage.showView(IPageLayout.ID_PROJECT_EXPLORER);
            // Refreshing before selecting makes the viewer show the current workspace, so a
            // resource added since the last refresh can be found and selected.
            resNav.getCommonViewer().refresh(true);
            if (resource != null) {
                resNav.getCommonViewer().setSelection(new StructuredSelection(resource));
                resNav.getCommonViewer().getTree().showSelection();
            } else {
                resNav.getCommonViewer().setSelection(new StructuredSelection(project));
                resNav.getCommonViewer().expandToLevel(project, level);
            }

            monitor.worked(1);

        } catch (Exception e) {

            logger.error(e.getMessage(), e);
            e.printStackTrace();

        } finally {
            monitor.done();
        }

        return Status.OK_STATUS;
    }
}
