/*
 * Locates projects, folders and files in the Eclipse workspace for the event generator and opens
 * them in editors. Project lookups filter the workspace's accessible projects by a nature id. Rule
 * files are the ".reg" files directly inside a project's "Rules" folder, and rate files are the
 * ".rad" files in "Event Rate Definitions". getRuleNamesOfType parses each rule file to pick the
 * ones that have a given type. CoreExceptions in the lookups are logged at debug level, and the
 * affected item is skipped or an empty list or null is returned instead.
 */
package com.zallador.events.generator.ui.util;

import com.zallador.events.generator.configuration.model.Settings;
import com.zallador.events.generator.configuration.model.helper.SettingsHelper;
import com.zallador.events.generator.configuration.serializer.json.stub.RulesConfigurationStubDeserializer;
import com.zallador.events.generator.ui.helper.EventTypesHelper;
import com.zallador.events.generator.ui.util.log.Logger;
import com.zallador.events.generator.ui.util.log.LoggerFactory;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;

/**
 * Util class for file access.
 */
public final class ResourceUtil {

    private ResourceUtil() {
        // class nobody instantiates
    }

    private static final Logger logger = LoggerFactory.getInstance();

    /**
     * Project order follows the workspace root's getProjects array. A project whose nature check
     * throws is logged and skipped rather than stopping the scan.
     */
    public static List<IProject> getAllAccessibleProjectsInWorkspace(final String natureId) {
        ArrayList<IProject> result = new ArrayList<IProject>();
        IWorkspace root = ResourcesPlugin.getWorkspace();
        IProject[] projects = root.getRoot().getProjects();

        for (IProject project : projects) {
            try {
                // isAccessible is checked first because hasNature throws for a project that does
                // not exist or is not open.
                if (project.isAccessible() && project.hasNature(natureId)) {
                    result.add(project);
                }
            } catch (CoreException e) {
                if (logger.isDebugEnabled()) {
                    logger.debug("An exception occurred while retrieving all accessible projects from the workspace.", e);
                }
            }
        }

        return result;
    }

    /**
     * Tries to find the project currently selected in the explorer. If none is
     * selected, the first accessible project with the generator nature in the
     * workspace is taken.
     * 
     * @param selection the current selection
     * 
     * @return the project or null
     */
    public static IProject getDefaultProject(ISelection selection) {
        IProject result = null;

        // at first try to get project via selection
        if (selection instanceof IStructuredSelection
            && ((IStructuredSelection) selection).size() == 1) {
            Object obj = ((IStructuredSelection) selection).getFirstElement();
            // for a file go up to the enclosing container
            while (obj instanceof IResource && !(obj instanceof IContainer)) {
                obj = ((IResource) obj).getParent();
            }

            if (obj instanceof IContainer) {
                IProject project = ((IContainer) obj).getProject();
                try {
                    // getNature returns null when the nature is absent, so the selection only
                    // supplies projects that carry the generator nature.
                    if (project.getNature("com.zallador.events.generator.nature") != null) {
                        result = project;
                    }
                } catch (CoreException e) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Cannot get nature " + "com.zallador.events.generator.nature"
                                + " for project: " + project.getName(), e);
                    }
                }
            }
        }

        // try to get a default project via workspace
        if (result == null) {
            List<IProject> projects =
                getAllAccessibleProjectsInWorkspace("com.zallador.events.generator.nature");
            if (!projects.isEmpty()) {
                result = projects.get(0);
            }
        }

        return result;
    }

    /**
     * Uses an exact, case-sensitive name match over accessible generator projects only. Closed
     * projects and projects without the nature give null.
     */
    public static IProject getProjectForName(String name) {
        List<IProject> allProjects =
            getAllAccessibleProjectsInWorkspace("com.zallador.events.generator.nature");
        for (IProject iProject : allProjects) {
            if (iProject.getName().equals(name)) {
                return iProject;
            }
        }
        return null;
    }

    /**
     * Strips the extension from each ".reg" file in "Rules", so "Alarm.reg" becomes "Alarm".
     * lastIndexOf always finds a dot, because the extension filter only passes names that have
     * one.
     */
    public static List<String> getOtherRuleNames(IProject project) {
        List<String> result = new ArrayList<>();
        List<IFile> rulFiles = getFiles(project, "Rules", "reg");
        for (IFile file : rulFiles) {
            String filename = file.getName();
            int dot = filename.lastIndexOf('.');
            filename = filename.substring(0, dot);
            result.add(filename);
        }
        return result;
    }

    /**
     * A null folder name gives an empty list. Otherwise folderName must be non-empty, since
     * getFolder reads its first character.
     */
    public static List<IFile> getFiles(IProject project, String folderName, String fileExtension) {
        if (folderName == null) {
            return new ArrayList<>();
        }
        IFolder folder = getFolder(project, folderName);
        return getFiles(folder, fileExtension);
    }

    public static IFolder getFolder(IProject project, String folderName) {
        StringBuilder path = new StringBuilder();
        // Prefixes "/" when it is missing, so "Rules" and "/Rules" produce the same path string.
        // The folder handle is returned whether or not the folder exists.
        if (folderName.charAt(0) != '/') {
            path.append('/');
        }
        path.append(folderName);

        IFolder folder = project.getFolder(path.toString());
        return folder;
    }

    /**
     * Returns a list of all files with the given file extension.
     * 
     * @param folder The folder to search in
     * @param fileExtension The file extension as string
     * @return List of all files
     */
    public static List<IFile> getFiles(IFolder folder, String fileExtension) {
        // finds all files having selected extension in selected Folder
        ArrayList<IFile> result = new ArrayList<IFile>();
        try {
            // Only direct members are scanned, not subfolders, and a missing folder yields an
            // empty list. The extension match is case-sensitive and needs a non-null
            // fileExtension.
            if (folder != null && folder.exists()) {
                IResource[] resources = folder.members();

                for (IResource resource : resources) {
                    if (resource instanceof IFile) {
                        IFile file = (IFile) resource;
                        if (fileExtension.equals(file.getFileExtension())) {
                            result.add(file);
                        }
                    }
                }
            }
        } catch (CoreException e) {
            if (logger.isDebugEnabled()) {
                logger.debug("An exception occurred while retrieving files within a project", e);
            }
        }
        return result;
    }

    /**
     * Looks for a direct member named exactly ruleName + ".reg", e.g. "Alarm.reg" for "Alarm".
     * Returns null when the folder or file is missing or the listing fails.
     */
    public static IFile getRuleFile(IProject project, String ruleName) {
        // finds the file of the given rule in the rules folder
        IFolder folder = getFolder(project, "Rules");
        try {
            if (folder != null && folder.exists()) {
                IResource[] resources = folder.members();

                for (IResource resource : resources) {
                    if (resource instanceof IFile) {
                        IFile file = (IFile) resource;
                        String filename = ruleName + ".reg";
                        if (file.getName().equals(filename)) {
                            return file;
                        }
                    }
                }
            }
        } catch (CoreException e) {
            if (logger.isDebugEnabled()) {
                logger.debug("An exception occurred while retrieving files within a project", e);
            }
        }
        return null;
    }

    /**
     * Runs the same search as getRuleFile, but for rateName + ".rad" in the rate definitions
     * folder.
     */
    public static IFile getRateFile(IProject project, String rateName) {
        // finds the file of the given rate in the rate definitions folder
        IFolder folder = getFolder(project, "Event Rate Definitions");
        try {
            if (folder != null && folder.exists()) {
                IResource[] resources = folder.members();

                for (IResource resource : resources) {
                    if (resource instanceof IFile) {
                        IFile file = (IFile) resource;
                        String filename = rateName + ".rad";
                        if (file.getName().equals(filename)) {
                            return file;
                        }
                    }
                }
            }
        } catch (CoreException e) {
            if (logger.isDebugEnabled()) {
                logger.debug("An exception occurred while retrieving files within a project", e);
            }
        }
        return null;
    }

    /**
     * Resolves the rule file through getRuleFile and opens it asynchronously, so the call returns
     * before the editor appears.
     */
    public static void openEditorForRule(IProject project, Shell shell, String ruleName) {
        IFile regFile = getRuleFile(project, ruleName);
        openEditor(regFile, shell);
    }

    public static void openEditorForRate(IProject project, Shell shell, String rateName) {
        IFile regFile = getRateFile(project, rateName);
        openEditor(regFile, shell);
    }

    /**
     * The editor opens later on the shell's UI thread and is activated. A PartInitException is
     * rethrown unchecked inside that runnable, not to this caller.
     */
    public static void openEditor(final IFile file, Shell parentShell) {
        parentShell.getDisplay().asyncExec(new Runnable() {
            @Override
            public void run() {
                try {
                    IWorkbenchPage page =
                        PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
                    IDE.openEditor(page, file, true);
                } catch (PartInitException e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    /**
     * Reads each ".reg" file in "Rules" from its local file-system location, deserializes it as
     * Settings, and collects the names of those for which SettingsHelper.hasType holds for the
     * expected type name. Any failure on one file is logged at error level and that file is
     * skipped, so the result can leave out unreadable rules.
     */
    public static List<String> getRuleNamesOfType(IProject project, String expectedTypeName) {
        RulesConfigurationStubDeserializer deserializer =
                new RulesConfigurationStubDeserializer(EventTypesHelper.getEventTypeProvider(),
                        EventTypesHelper.getTypeFactory());
        List<IFile> files = getFiles(project, "Rules", "reg");
        List<String> selection = new ArrayList<>();

        for (IFile iFile : files) {
            // try-with-resources closes each stream even when parsing throws.
            try (FileInputStream fis = new FileInputStream(iFile.getLocation().toFile())) {
                Settings ruleSettings = deserializer.fromJson(fis);
                if (SettingsHelper.hasType(ruleSettings, expectedTypeName)) {
                    selection.add(ruleSettings.getName());
                }
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        }
        return selection;
    }
}
