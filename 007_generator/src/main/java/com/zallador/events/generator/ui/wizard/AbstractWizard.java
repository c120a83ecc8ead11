/*
 * Gives the wizards shared helpers: serialize a Settings model to JSON bytes, write those bytes to
 * a .rad or .reg file in a fixed project folder, create folders, open the result in an editor, and
 * look up neighbouring pages by index. The methods are meant to be chained: the output of
 * createRadFileContent goes into createRadFile, which delegates to writeFile, and the returned
 * IFile can then be passed to openEditor. Page lookups follow the order in which the pages were
 * added.
 */
package com.zallador.events.generator.ui.wizard;

import com.zallador.events.generator.configuration.model.Settings;
import com.zallador.events.generator.configuration.serializer.json.stub.EventRatesConfigurationStubSerializer;
import com.zallador.events.generator.configuration.serializer.json.stub.RulesConfigurationStubSerializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;

/**
 * Base class with functions shared by the wizards.
 *
 */
public abstract class AbstractWizard extends Wizard {

    /**
     * Opens an editor for the given file asynchronously.
     * @param file
     */
    protected void openEditor(IFile file)
    {
        // asyncExec queues the runnable on the UI thread and returns at once, so the editor opens
        // after the caller, for example performFinish, has returned. A PartInitException is
        // rethrown inside the runnable, so it never reaches the caller of openEditor.
        getShell().getDisplay().asyncExec
        (
            new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();

                        IDE.openEditor(page, file, true);
                    }
                    catch (PartInitException e)
                    {
                        throw new RuntimeException(e);
                    }
                }
            });
    }

    protected byte[] createRadFileContent(Settings rateModel) {
        EventRatesConfigurationStubSerializer serializer = new EventRatesConfigurationStubSerializer();
        // The serializer writes into memory, so the full content exists before any workspace file
        // is touched.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        serializer.toJson(rateModel,baos);
        return baos.toByteArray();
    }
    protected IFile createRadFile(IProject project, String rateName, byte[] radFileContent) throws IOException, CoreException {
        StringBuilder filepath = new StringBuilder();
        // For rateName "load" the path is "Event Rate Definitions/load.rad", relative to the
        // project. The folder must already exist for the file to be created.
        filepath.append("Event Rate Definitions").append('/').append(rateName).append(".rad");
        return writeFile(project, filepath.toString(), radFileContent);
    }

    protected byte[] createRegFileContent(Settings ruleModel) {
        RulesConfigurationStubSerializer serializer = new RulesConfigurationStubSerializer();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        serializer.toJson(ruleModel,baos);
        return baos.toByteArray();
    }

    protected IFile createRegFile(IProject project, String ruleName, byte[] rudFileContent) throws IOException, CoreException {
        StringBuilder filepath = new StringBuilder();
        // Uses the same scheme as createRadFile: ruleName "r1" gives "Rules/r1.reg".
        filepath.append("Rules").append('/').append(ruleName).append(".reg");
        return writeFile(project, filepath.toString(), rudFileContent);
    }

    protected IFile writeFile(IProject project, String filename, byte[] fileContent) throws CoreException, IOException {
        IFile file = project.getFile(filename);
        // try-with-resources closes the stream. An existing file is overwritten with force and a
        // local history entry; otherwise a new file is created with force. This lets the method
        // serve both the first save and later saves.
        try(ByteArrayInputStream stream = new ByteArrayInputStream(fileContent)) {
           if (file.exists()) {
               file.setContents(stream, true, true, null);
            } else {
               file.create(stream, true, null);
            }
        }
        return file;
    }
    protected void createFolder(IProject project,String folderName) throws CoreException {
        IPath folder = new Path("/" + folderName);
        // The folder is created only when it is missing, so repeated calls are harmless.
        if (!project.getFolder(folder).exists()) {
            project.getFolder(folder).create(true, true, null);
        }
    }

    /**
     * @return the first page of the wizard, null if it has none
     */
    public IWizardPage getFirstPage() {
        return getStartingPage();
    }

    /**
     * @return the page before the page at the given index, null for the first page
     */
    public IWizardPage getPreviousPage(int pageIndex) {
        // Index 0 and negative indexes yield null; index 2 returns the page at index 1.
        if (pageIndex > 0) {
            return getPages()[pageIndex - 1];
        }
        return null;
    }

    /**
     * @return the page after the page at the given index, null for the last page
     */
    public IWizardPage getNextPage(int pageIndex) {
        // With 3 pages, index 2 or higher yields null, and index 1 returns the page at index 2.
        if (pageIndex >= getPageCount() - 1) {
            return null;
        }
        return getPages()[pageIndex + 1];
    }

    /**
     * @return whether the page at the given index is the last page
     */
    public boolean isLastPage(int pageIndex) {
        // Uses the same bound as getNextPage, so isLastPage(i) is true exactly when getNextPage(i)
        // returns null.
        return pageIndex >= getPageCount() - 1;
    }
}
