package com.zallador.events.generator.ui.wizard;

import com.zallador.events.generator.messages.Messages;
import com.zallador.events.generator.ui.job.ResourceSelectionJob;
import com.zallador.events.generator.ui.util.ResourceUtil;
import com.zallador.events.generator.ui.util.log.Logger;
import com.zallador.events.generator.ui.util.log.LoggerFactory;

import java.lang.reflect.InvocationTargetException;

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
 * Wizard which creates a new rule file in the "Rules" folder of the chosen
 * project and opens it in an editor.
 */
public class RuleWizard extends AbstractWizard implements INewWizard {

    private static Logger logger = LoggerFactory.getInstance();

    private IStructuredSelection selection;

    private RuleWizardPage rulePage;

    /**
     * Adding the page to the wizard.
     */
    @Override
    public void addPages() {
        setWindowTitle(Messages.getMessage("DEVDEGM1058"));
        // The selection stored by init is handed to the page. init runs before addPages, so it is
        // already set here.
        rulePage = new RuleWizardPage(selection);
        addPage(rulePage);
    }

    /**
     * This method is called when 'Finish' button is pressed in the wizard. We will
     * create an operation and run it using wizard as execution context.
     */
    @Override
    public boolean performFinish() {
        // Page values are captured as finals before forking, so the worker thread does not read
        // them from the page.
        final String projectName = rulePage.getProjectName();
        final IProject project = ResourceUtil.getProjectForName(projectName);
        final RuleDefinitionData pageData = rulePage.getPageData();

        IRunnableWithProgress op = new IRunnableWithProgress() {
            @Override
            public void run(IProgressMonitor monitor) throws InvocationTargetException {
                try {
                    monitor.beginTask(Messages.getMessage("DEVDEGM1059", pageData.ruleName, projectName), 1);
                    createFolder(project, "Rules");
                    final byte[] regFileContent = createRegFileContent(pageData.ruleModel);
                    final IFile regFile = createRegFile(project, pageData.ruleName, regFileContent);
                    UIJob job = new ResourceSelectionJob(project, regFile);
                    job.schedule();
                    // The selection job must finish before the editor is opened on the new file.
                    job.join();
                    openEditor(regFile);
                    monitor.worked(1);
                } catch (Exception e) {
                    // Logged here with its stack trace, because the dialog below shows only the
                    // message.
                    logger.error(e.getMessage(), e);
                    throw new InvocationTargetException(e);
                } finally {
                    monitor.done();
                }
            }
        };
        try {
            // Runs forked and not cancelable. Returning false on failure keeps the wizard open so
            // the user can retry.
            getContainer().run(true, false, op);
            return true;
        } catch (InterruptedException e) {
            return false;
        } catch (InvocationTargetException e) {
            Throwable realException = e.getTargetException();
            MessageDialog.openError(getShell(), Messages.getMessage("DEVDEGM1060", pageData.ruleName, projectName),
                    realException.getMessage());
            return false;
        }
    }

    /**
     * We will accept the selection in the workbench to see if we can initialize
     * from it.
     * 
     * @see org.eclipse.ui.IWorkbenchWizard#init(org.eclipse.ui.IWorkbench,
     *      org.eclipse.jface.viewers.IStructuredSelection)
     */
    @Override
    public void init(IWorkbench workbench, IStructuredSelection selection) {
        this.selection = selection;
    }
}
