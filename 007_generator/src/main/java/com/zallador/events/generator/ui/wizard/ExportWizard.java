/*
 * Exports the generator configuration of a chosen project to a file on disk. init keeps the
 * workbench selection, addPages hands it to a single ExportWizardPage, and performFinish reads the
 * project name and target path back from that page. On finish the wizard saves the project's dirty
 * editors, asks before overwriting an existing file, and asks before exporting a project that has
 * errors. It then writes the configuration text as UTF-8. Each refusal or failure returns false,
 * so the wizard stays open.
 */
package com.zallador.events.generator.ui.wizard;

import com.zallador.events.generator.messages.Messages;
import com.zallador.events.generator.ui.helper.ProjectManager;
import com.zallador.events.generator.ui.util.MessageDialogUtil;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IExportWizard;
import org.eclipse.ui.IWorkbench;

public class ExportWizard extends AbstractWizard implements IExportWizard
{
    private IStructuredSelection selection;

    private ExportWizardPage exportPage;

    @Override
    public void init(IWorkbench workbench, IStructuredSelection selectionStructured)
    {
        // Stored for addPages, which builds the page from it, so addPages must run after init.
        this.selection = selectionStructured;
    }

    @Override
    public void addPages()
    {
        super.addPages();
        setWindowTitle(Messages.getMessage("DEVDEGM1169"));
        this.exportPage = new ExportWizardPage(this.selection);
        addPage(this.exportPage);
    }

    @Override
    public boolean performFinish()
    {
        String generatorConfigurationFile = this.exportPage.getGeneratorConfigurationFile();
        String prString = this.exportPage.getProjectName();
        ProjectManager projectManager = null;
        try
        {
            projectManager = ProjectManager.managerFor(prString);
        }
        catch (CoreException e1)
        {
            MessageDialogUtil.openErrorWithDetailsAsync(Messages.getMessage("DEVDEGM1182"), e1);
            // Without a manager nothing can be exported, so the error is shown and the wizard
            // stays open.
            return false;
        }

        // Editors are saved before hasErrors and getGeneratorConfigForExport are called. The
        // boolean result is not used here.
        saveDirtyEditors(projectManager);
        Path exportFilepath = Paths.get(generatorConfigurationFile);

        if (exportFilepath.toFile().exists())
        {
            String queryOverwrite = this.exportPage.queryOverwrite(generatorConfigurationFile);
            // Only the answers "YES" and "ALL" continue. Any other answer returns false and leaves
            // the existing file unchanged.
            if ((!queryOverwrite.equals("YES")) && (!queryOverwrite.equals("ALL")))
            {
                return false;
            }
        }
        try
        {
            if (projectManager.hasErrors())
            {
                String exportString = Messages.getMessage("DEVDEGM1169");

                int proceed = MessageDialogUtil.openProceedCancel(null, Messages.getMessage("DEVDEGM1158"),
                    Messages.getMessage("DEVDEGM1187", prString, exportString));
                
                // 0 means the proceed button was chosen. Cancelling or closing the dialog gives
                // another value and stops the export.
                if (proceed != 0)
                {
                    return false;
                }
            }
            String exportConfigcontent = projectManager.getGeneratorConfigForExport();
            Path parentDirectory = exportFilepath.getParent();
            // getParent is null for a bare name such as "out.json", which is resolved against the
            // working directory, so no directory needs to be created.
            if (parentDirectory != null)
            {
                Files.createDirectories(parentDirectory);
            }
            // Files.write with no options creates the file, or truncates an existing one, before
            // writing.
            Files.write(exportFilepath, exportConfigcontent.getBytes(StandardCharsets.UTF_8));
            return true;
        }
        catch (Exception e)
        {
            MessageDialogUtil.openErrorWithDetailsAsync(Messages.getMessage("DEVDEGM1182"), e);
        }
        return false;
    }

    /**
     * Saves all editors with the given {@link ProjectManager}'s project
     */
    protected boolean saveDirtyEditors(ProjectManager projectManager)
    {
        // Save all of the editors for the project.
        return MessageDialogUtil.openSaveAllEditors(new IResource[] {projectManager.getProject()}, true);
    }

}
