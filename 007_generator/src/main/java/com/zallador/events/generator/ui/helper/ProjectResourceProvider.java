/*
 * Supplies the stub model serializer with the project's configuration files as java.io.File
 * objects at their local file-system locations. Rate and rule files are gathered by folder and
 * extension through ResourceUtil, and the generator file is the root .deg file named after the
 * project.
 */
package com.zallador.events.generator.ui.helper;

import com.zallador.events.generator.configuration.serializer.json.stub.ResourceProvider;
import com.zallador.events.generator.ui.util.ResourceUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;

public class ProjectResourceProvider implements ResourceProvider {
    
    private IProject project;
    
    public ProjectResourceProvider(IProject project) {
        this.project = project;
    }
    
    @Override
    public List<File> getRateResources() {
        return getFiles("Event Rate Definitions", "rad");
    }

    @Override
    public List<File> getRuleResources() {
        return getFiles("Rules", "reg");
    }

    @Override
    public File getProjectResource() {
        // getFile builds a handle whether or not the file exists, so the returned File can name a
        // path that is not present on disk.
        IFile eventGeneratorfile = project.getFile(project.getName() + ".deg");
        return eventGeneratorfile.getLocation().toFile();
    }

    private List<File> getFiles(String folder, String fileExtensionNoDot) {
        // Each workspace file handle is turned into its local location, in the order ResourceUtil
        // returns them.
        List<IFile> ifiles = ResourceUtil.getFiles(project, folder, fileExtensionNoDot);
        List<File> files = new ArrayList<>();
        for (IFile ifile : ifiles) {
            files.add(ifile.getLocation().toFile());
        }
        return files;
    }

}
