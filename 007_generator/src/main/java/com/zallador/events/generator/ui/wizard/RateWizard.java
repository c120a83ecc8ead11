/*
 * Runs a one-page wizard that collects a rate definition and, on Finish, writes it as a .rad file
 * into the chosen project's Event Rate Definitions folder. The page created in addPages holds the
 * data. performFinish reads the project name and RateDefinitionData from it, then does the file
 * work in a forked operation. A caller that opens the wizard from an editor calls
 * setEditorCall(true) and setProject before the pages are created. The page then shows the project
 * as a fixed label, and no editor is opened afterwards.
 */
package com.zallador.events.generator.ui.wizard;

import com.zallador.events.generator.messages.Messages;
import com.zallador.events.generator.ui.job.ResourceSelectionJob;
import com.zallador.events.generator.ui.util.ResourceUtil;
import com.zallador.events.generator.ui.util.log.Logger;
import com.zallador.events.generator.ui.util.log.LoggerFactory;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.progress.UIJob;

/**
 * Wizard that creates an event rate definition file with the extension ".rad" in the selected project and, unless
 * called from an editor, opens it in an editor.
 */

public class RateWizard extends AbstractWizard implements INewWizard {
    private static Logger logger = LoggerFactory.getInstance();

    /**
     * The source of the default project: set by init from the workbench or replaced by setProject,
     * and handed to the page when addPages runs.
     */
    private IStructuredSelection selection;
    private RateWizardPage ratePage;
    /**
     * When true, the page shows the project as a label instead of a combo, and performFinish skips
     * opening the new file.
     */
    private boolean editorCall = false;

    /**
     * Constructor for RateWizard.
     */
    public RateWizard() {
        super();
    }

    @Override
    public void init(IWorkbench workbench, IStructuredSelection selection) {
        this.selection = selection;
    }

    @Override
    public void addPages() {
        setWindowTitle(Messages.getMessage("DEVDEGM1050"));

        ratePage = new RateWizardPage(selection, this);
        addPage(ratePage);
    }

    /**
     * This method is called when 'Finish' button is pressed in the wizard. We will create an operation and run it using
     * wizard as execution context.
     */
    @Override
    public boolean performFinish() {
        // These values are read on the UI thread before the forked run starts, because
        // getProjectName reads combo text and SWT widgets cannot be accessed from other threads.
        final String projectName = ratePage.getProjectName();
        final IProject project = ResourceUtil.getProjectForName(projectName);
        final RateDefinitionData pageData = ratePage.getPageData();
        IRunnableWithProgress op = new IRunnableWithProgress() {
            @Override
            public void run(IProgressMonitor monitor) throws InvocationTargetException {
                try {
                    // One unit of work in total, counted by monitor.worked(1) only after every
                    // step succeeds.
                    monitor.beginTask(Messages.getMessage("DEVDEGM1055", pageData.rateName, projectName), 1);

                    createFolder(project, "Event Rate Definitions");
                    // The file bytes come from the settings model built by the page's validation.
                    byte[] radFileContent = createRadFileContent(pageData.rateModel);
                    // write to event rate definition file (.rad)
                    IFile radFile = createRadFile(project, pageData.rateName, radFileContent);

                    // select the file in event rate process viewer
                    UIJob job = new ResourceSelectionJob(project, radFile);
                    // join blocks this worker thread until the UI job that selects the new file
                    // has run, so the selection is made before the editor opens.
                    job.schedule();
                    job.join();

                    // if the wizard is not called from an editor open the file editor
                    if (!editorCall) {
                        openEditor(radFile);
                    }
                    monitor.worked(1);
                } catch (Exception e) {
                    // Any failure in the steps is logged and wrapped, so the container rethrows it
                    // to performFinish.
                    logger.error(e.getMessage(), e);
                    throw new InvocationTargetException(e);
                } finally {
                    // Ends the progress task on both success and failure.
                    monitor.done();
                }
            }
        };
        try {
            // fork=true runs op off the UI thread; cancelable=false gives the user no cancel
            // control.
            getContainer().run(true, false, op);
        } catch (InterruptedException e) {
            // Returning false keeps the wizard open.
            return false;
        } catch (InvocationTargetException e) {
            // Unwraps the exception thrown inside op and shows its message in an error dialog;
            // returning false keeps the wizard open so the user can retry.
            Throwable realException = e.getTargetException();
            MessageDialog.openError(getShell(), Messages.getMessage("DEVDEGM1056", pageData.rateName, projectName),
                    realException.getMessage());
            return false;
        }
        return true;
    }

    public boolean isEditorCall() {
        return editorCall;
    }

    public void setEditorCall(boolean editorCall) {
        this.editorCall = editorCall;
    }

    public RateWizardPage getRatePage() {
        return ratePage;
    }

    /**
     * Replaces the selection with a fixed one-element selection holding only this project, for the
     * page's default-project lookup. It takes effect only if called before addPages, which hands
     * the selection to the page.
     */
    public void setProject(final IProject project) {
        this.selection = new IStructuredSelection() {
            @Override
            public boolean isEmpty() {
                return false;
            }

            @Override
            public List<IProject> toList() {
                List<IProject> list = new ArrayList<IProject>();
                list.add(project);
                return list;
            }

            @Override
            public Object[] toArray() {
                return new IProject[] { project };
            }

            @Override
            public int size() {
                return 1;
            }

            @Override
            public Iterator<IProject> iterator() {
                // Yields the project once; a second next() throws NoSuchElementException.
                return new Iterator<IProject>() {
                    boolean hasNext = true;

                    @Override
                    public boolean hasNext() {
                        return hasNext;
                    }

                    @Override
                    public IProject next() {
                        if (!hasNext) {
                            throw new NoSuchElementException();
                        }
                        hasNext = false;
                        return project;
                    }
                };
            }

            @Override
            public Object getFirstElement() {
                return project;
            }
        };
    }
}
