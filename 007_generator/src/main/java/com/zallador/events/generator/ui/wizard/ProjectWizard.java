/*
 * Runs an Eclipse new-project wizard. A main page picks a project name and event types, and one
 * second page per selected type collects a rate definition. createEventTypePages keeps those
 * second pages in step with the selection and numbers them by position. On finish, a progress
 * operation creates the project, switches perspective and selects the project. It then writes and
 * opens a rate file for each page that has a rate name, and finally writes and opens a JSON file
 * built from every page's type name and rate model.
 */
package com.zallador.events.generator.ui.wizard;

import com.zallador.events.generator.EventsGeneratorException;
import com.zallador.events.generator.configuration.model.EventGeneratorConfiguration;
import com.zallador.events.generator.configuration.model.EventTypeConfiguration;
import com.zallador.events.generator.configuration.serializer.json.stub.EventTypeConfigurationsStubSerializer;
import com.zallador.events.generator.messages.Messages;
import com.zallador.events.generator.ui.job.ResourceSelectionJob;
import com.zallador.events.generator.ui.job.SwitchPerspectiveJob;
import com.zallador.events.generator.ui.util.log.Logger;
import com.zallador.events.generator.ui.util.log.LoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.WorkbenchException;
import org.eclipse.ui.progress.UIJob;

/**
 * Wizard to create a new Events Generator project
 */
public class ProjectWizard extends AbstractWizard implements INewWizard {

    private static Logger logger = LoggerFactory.getInstance();

    private ProjectWizardMainPage mainPage;

    /**
     * One page per selected event type; each page's own page index must equal its position here,
     * since the navigation overrides look pages up by that index.
     */
    private ArrayList<ProjectWizardSecondPage> pages = new ArrayList<ProjectWizardSecondPage>();

    /**
     * Constructor for ProjectWizard.
     */
    public ProjectWizard() {
    }

    /**
     * Enables the previous/next buttons and the progress monitor; the selection is not used.
     */
    @Override
    public void init(IWorkbench workbench, IStructuredSelection selection) {
        setForcePreviousAndNextButtons(true);
        setNeedsProgressMonitor(true);

    }

    @Override
    public void addPages() {
        setWindowTitle(Messages.getMessage("DEVDEGM1009"));
        mainPage = new ProjectWizardMainPage();
        addPage(mainPage);
    }

    /**
     * This method is called when 'Finish' button is pressed in the wizard. We will create an operation and run it using
     * wizard as execution context.
     *
     * @see org.eclipse.jface.wizard.IWizard#performFinish()
     */
    @Override
    public boolean performFinish() {
        // Read on the calling thread; the runnable below runs forked, so it only uses this final
        // copy.
        final String projectName = mainPage.getProjectName();

        // If Finish is pressed before any type pages were built, they are built here so the JSON
        // file still lists every selected type; existing pages are kept even if the selection
        // changed since they were built.
        if (pages.isEmpty()) {
            createEventTypePages(mainPage.getSelectedEventTypes());
        }

        IRunnableWithProgress op = new IRunnableWithProgress() {
            @Override
            public void run(IProgressMonitor monitor) throws InvocationTargetException {
                try {
                    // Five units of work, one for each worked(1) call below.
                    monitor.beginTask(Messages.getMessage("DEVDEGM1010", projectName), 5);
                    //create the project
                    IProject project = createProject(projectName);
                    monitor.worked(1);
                    //switch perspectives
                    switchToDesPerspective();
                    monitor.worked(1);

                    //select new project, so that it can be revealed
                    UIJob job = new ResourceSelectionJob(project, 2);
                    // join blocks the worker until the selection job ends, so the project is
                    // selected before any editor opens.
                    job.schedule();
                    job.join();

                    // create and open rad files
                    createRadFiles(project);
                    monitor.worked(1);

                    // create deg file content
                    byte[] degFileContent = createDegFileContent();
                    // create and open deg file
                    IFile degFile = createDegFile(project, degFileContent);
                    monitor.worked(1);
                    monitor.setTaskName(Messages.getMessage("DEVDEGM1024"));
                    openEditor(degFile);
                    monitor.worked(1);
                } catch (Exception e) {
                    // Any failure is logged and wrapped; the finish handler unwraps it to show its
                    // message, and steps already done, such as the created project, stay in place.
                    logger.error(e.getMessage(), e);
                    throw new InvocationTargetException(e);
                } finally {
                    monitor.done();
                }
            }
        };
        try {
            // fork true and cancelable false run the operation off the UI thread without cancel;
            // either exception returns false, which keeps the wizard open.
            getContainer().run(true, false, op);
        } catch (InterruptedException e) {
            return false;
        } catch (InvocationTargetException e) {
            Throwable realException = e.getTargetException();
            MessageDialog.openError(getShell(), Messages.getMessage("DEVDEGM1011", projectName), realException
                    .getMessage());
            return false;
        }
        return true;
    }

    /**
     * Creates project and adds nature to it.
     *
     * @throws CoreException if something goes wrong when creating the project
     */
    private IProject createProject(String projectName) throws CoreException {
        IWorkspace workspace = ResourcesPlugin.getWorkspace();
        IProject project = workspace.getRoot().getProject(projectName);
        // An existing project is returned as is: no nature or folders are added, and the files are
        // then written into it.
        if (project.exists()) {
            return project;
        }
        project.create(null);
        project.open(null);

        IProjectDescription description = project.getDescription();
        String[] natures = description.getNatureIds();
        // The nature array grows by one, so for natures A and B the result is A, B, then the
        // generator nature.
        String[] newNatures = new String[natures.length + 1];
        System.arraycopy(natures, 0, newNatures, 0, natures.length);
        newNatures[newNatures.length - 1] = "com.zallador.events.generator.nature";
        description.setNatureIds(newNatures);
        project.setDescription(description, null);

        createFolder(project, "Rules");
        createFolder(project, "Event Rate Definitions");
        createFolder(project, "Event Sequence Files");
        return project;
    }

    private void switchToDesPerspective() throws WorkbenchException {
        // Only schedules the job and returns; unlike the selection job it is not joined, so the
        // switch may complete after later steps.
        new SwitchPerspectiveJob().schedule();
    }

    private void createRadFiles(IProject project) throws IOException, CoreException {
        for (ProjectWizardSecondPage p : pages) {
            RateDefinitionData pageData = p.getPageData();
            // Pages with a null or empty rate name get no rate file, yet their type still appears
            // in the JSON file.
            if (pageData.rateName != null && !pageData.rateName.isEmpty()) {
                byte[] radFileContent = createRadFileContent(pageData.rateModel);
                IFile radFile = createRadFile(project, pageData.rateName, radFileContent);
                openEditor(radFile);
            }
        }
    }

    private byte[] createDegFileContent() throws EventsGeneratorException {
        EventGeneratorConfiguration egc = createEventGeneratorConfiguration();

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Only the event type configurations are serialized, into memory, before any file is
        // written.
        new EventTypeConfigurationsStubSerializer().toJson(egc.getEventTypeConfigurations(), baos);
        return baos.toByteArray();
    }

    private EventGeneratorConfiguration createEventGeneratorConfiguration() {
        EventGeneratorConfiguration egc = new EventGeneratorConfiguration();
        for (ProjectWizardSecondPage p : pages) {
            RateDefinitionData pageData = p.getPageData();
            // One configuration per page, in page order, from the type name and rate model,
            // whether or not a rate name was entered.
            EventTypeConfiguration typeConfig = new EventTypeConfiguration(p.getTypeName(), null, pageData.rateModel);
            egc.addEventTypeConfiguration(typeConfig);
        }
        return egc;
    }

    private IFile createDegFile(IProject project, byte[] degFileContent) throws IOException, CoreException {
        // For a project named Demo this gives Demo.deg.
        String filename = project.getName() + ".deg";
        return writeFile(project, filename, degFileContent);
    }

    @Override
    public boolean canFinish() {
        // With no type pages, the main page's completeness alone decides.
        if (!mainPage.isPageComplete()) {
            return false;
        }

        for (WizardPage page : pages) {
            if (!page.isPageComplete()) {
                return false;
            }
        }

        return true;
    }

    @Override
    public IWizardPage getFirstPage() {
        // Returns null, not the main page, while no type pages exist.
        return pages.isEmpty() ? null : pages.get(0);
    }

    @Override
    public IWizardPage getPreviousPage(int pageIndex) {
        // Index 0 goes back to the main page; index 2 goes to the page at position 1.
        if (pageIndex > 0) {
            return pages.get(pageIndex - 1);
        }
        return mainPage;
    }

    @Override
    public IWizardPage getNextPage(int pageIndex) {
        // With three pages, index 2 or above is last and gives null, and index 0 gives the page at
        // position 1; with no pages, size minus one is -1, so every index counts as last.
        if (pageIndex >= pages.size() - 1) {
            return null;
        }
        return pages.get(pageIndex + 1);
    }

    @Override
    public boolean isLastPage(int pageIndex) {
        // Uses the same bound as getNextPage, so a page reported as last never has a next page.
        return pageIndex >= pages.size() - 1;
    }

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<ProjectWizardSecondPage> getAllPages() {
        return pages;
    }

    public void createEventTypePages(List<String> typeNames) {
        // Copy so the removals below leave the caller's list alone; after the loop it holds only
        // types that have no page yet.
        List<String> typesAsList = new ArrayList<String>(typeNames);

        Iterator<ProjectWizardSecondPage> iterator = pages.iterator();
        while (iterator.hasNext()) {
            final ProjectWizardSecondPage page = iterator.next();
            String typeNameOnPage = page.getTypeName();

            // Pages for A and B with selection B and C: A's page is removed, B's is kept and B is
            // struck off, leaving C to get a new page after B.
            if (!typesAsList.contains(typeNameOnPage)) {
                iterator.remove();
            } else {
                typesAsList.remove(typeNameOnPage);
            }
        }

        for (String typeName : typesAsList) {
            ProjectWizardSecondPage page = new ProjectWizardSecondPage(typeName);
            pages.add(page);
            // New pages are added both to this list and to the wizard; pages removed above are
            // dropped from this list only.
            this.addPage(page);
        }

        // Renumber so each page index equals its list position, which getPreviousPage, getNextPage
        // and isLastPage depend on.
        int index = 0;
        for (ProjectWizardSecondPage page : pages) {
            page.setPageIndex(index);
            index++;
        }

        // Refresh the buttons, since canFinish and isLastPage depend on the new set of pages.
        getContainer().updateButtons();
    }

}
