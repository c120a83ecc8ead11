/*
 * Wraps one Eclipse project and answers questions about its event generator content: which
 * sequence files exist, whether they carry problem markers, where a sequence file lives on disk,
 * and how the project's generator configuration exports as a runtime model. managerFor caches
 * instances on the project as a session property, so repeated lookups reuse one manager until the
 * stored manager's project name no longer matches. The static predicates sort project-relative
 * paths by segment count, first segment and extension, and getSeqfile uses the sequence-file
 * predicate to filter a UI selection.
 */
package com.zallador.events.generator.ui.helper;

import com.zallador.events.generator.configuration.model.EventGeneratorConfiguration;
import com.zallador.events.generator.configuration.serializer.json.general.ModelSerializer;
import com.zallador.events.generator.configuration.serializer.json.stub.StubModelSerializer;
import com.zallador.events.generator.ui.util.ResourceUtil;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * This class is used to capture various information about a project.
 */
public class ProjectManager {

    /**
     * Key under which managerFor stores the cached manager on the project; Eclipse session
     * properties are not persisted, so the cache lasts only for the running workbench session.
     */
    private static final QualifiedName SESSION_PROP_PROJ_MGR = new QualifiedName( "des", "EventGeneratorProjectManager");

    private IProject project;

    public ProjectManager(IProject project) {
        this.project = project;
    }

    /**
     * Get an event generator project manager for an Eclipse Project.
     */
    public static ProjectManager managerFor( String projectName ) throws CoreException {

        final IProject project = ResourceUtil.getProjectForName(projectName);
        // An unknown project name yields null rather than an exception.
        return (project == null) ? null : managerFor(project);
    }

    /**
     * Get an event generator project manager for an Eclipse Project.
     */
    public static ProjectManager managerFor(IProject project) throws CoreException {

        // Reuses the manager cached on the project; a new one is created and stored when none is
        // cached or the cached one reports a different project name than this project.
        ProjectManager pm = (ProjectManager) project.getSessionProperty(SESSION_PROP_PROJ_MGR);

        if ((pm == null) || !pm.getName().equals(project.getName())) {
            pm = new ProjectManager(project);
            project.setSessionProperty(SESSION_PROP_PROJ_MGR, pm);
        }

        return pm;
    }

    public String getName() {
        return project.getName();
    }

    public IProject getProject() {
        return project;
    }

    /**
     * Check to see if a project has any validation error markers.
     */
    public boolean hasErrors() throws CoreException {

        // Collects problem markers, including their subtypes, on the project and every resource
        // below it.
        final IMarker[] errorMarkers = project.findMarkers(IMarker.PROBLEM, true, IResource.DEPTH_INFINITE);
        int warningCount = 0;

        for (IMarker m: errorMarkers) {
            // Only markers whose severity is exactly warning are subtracted, so error and info
            // markers both count as errors here.
            if (IMarker.SEVERITY_WARNING == (Integer) m.getAttribute(IMarker.SEVERITY) ) {
                warningCount++;
            }
        }

        // Any marker left over makes the result true: 5 markers with 3 warnings give 5 > 3, true,
        // while 3 markers that are all warnings give 3 > 3, false.
        return errorMarkers.length > warningCount;
    }
    
    public boolean seqfileHasErrors(String seqfileName) throws CoreException {
        final IFolder seqFolder = ResourceUtil.getFolder(project, "Event Sequence Files");
        final IResource seqFileResource = seqFolder.findMember(seqfileName);  
        
        // A sequence file missing from the folder is reported as having errors, so callers treat
        // it the same as an invalid file.
        if (seqFileResource == null) return true;
        
        // Only markers on the file itself are checked (depth zero), and any problem marker counts,
        // warnings included, unlike hasErrors.
        final IMarker[] errorMarkers = seqFileResource.findMarkers(IMarker.PROBLEM, true, IResource.DEPTH_ZERO);
        if (errorMarkers.length > 0) return true;
        
        return false;
    }

    /**
     * Gets the absolute seqfile name with simple name
     */
    public String getSeqfileName(String simpleName) {
        final IFolder seqFolder = ResourceUtil.getFolder(project, "Event Sequence Files");
        // The result joins the workspace root location with the folder's full workspace path, e.g.
        // root /ws and folder /proj/Event Sequence Files give /ws/proj/Event Sequence Files.
        IPath location = ResourcesPlugin.getWorkspace().getRoot().getLocation();
        location = location.append(seqFolder.getFullPath());
        Path folderPath = location.toFile().toPath();
        // The extension is appended only when missing, so "run1" and "run1.seq" both resolve to
        // the same .../run1.seq path.
        if (!simpleName.endsWith(".seq")) {
            simpleName = simpleName + ".seq";
        }
        Path seqFilePath = folderPath.resolve(simpleName);
        return seqFilePath.toAbsolutePath().toString();
    }

    public List<IResource> getSeqfileResources() throws CoreException {
        final List<IResource> result = new ArrayList<IResource>();
        final IFolder seqFolder = ResourceUtil.getFolder(project, "Event Sequence Files");

        // Only direct members of the folder are examined, and the extension test is exact and
        // case-sensitive, so a file ending in .SEQ is left out.
        for (IResource member : seqFolder.members()) {
            if ( "seq".equals(member.getFileExtension()) ) {
                final IPath path = member.getProjectRelativePath();
                if (!path.toFile().isDirectory()) {
                    result.add(member);
                }
            }
        }

        return result;
    }

    public IResource getSeqfile(ISelection selection) {
        // Yields a resource only when the selection holds exactly one element that is a resource
        // of this same project (matched by name) and sits directly in the sequence files folder
        // with a seq extension; every other selection gives null.
        if ( (selection instanceof IStructuredSelection) &&
            (((IStructuredSelection)selection).size() == 1) ) {
            final Object obj = ((IStructuredSelection)selection).getFirstElement();

            if (obj instanceof IResource) {
                IResource resource = (IResource) obj;
                final IProject project = resource.getProject();

                if ( !project.getName().equals(this.project.getName()) ) {
                    return null;
                }

                if (isSeqfileResource(resource.getProjectRelativePath())) {
                    return resource;
                }
            }
        }

        return null;
    }
    
    public String getGeneratorConfigForExport() throws Exception {
    	// Reads the project's configuration files through ProjectResourceProvider into the UI
    	// model, converts that to the runtime model, then serializes it into memory and returns
    	// the bytes decoded as UTF-8.
    	StubModelSerializer ms = new StubModelSerializer(EventTypesHelper.getEventTypeProvider(), EventTypesHelper.getTypeFactory());
    	EventGeneratorConfiguration uiModel = ms.deserialize(new ProjectResourceProvider(project));
    	EventGeneratorConfiguration runtimeModel = ms.getRuntimeModel(uiModel);
    	ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    	new ModelSerializer().serialize(runtimeModel, byteArrayOutputStream);
    	return byteArrayOutputStream.toString(StandardCharsets.UTF_8.name());
    }

    static public boolean isKnownProjectFolder(IPath projectRelativePath) {

        // Only single-segment paths qualify, and names compare case-sensitively, so a nested path
        // such as Rules/a.reg gives false.
        if (projectRelativePath.segmentCount() == 1) {
            final String segment = projectRelativePath.segment(0);

            if ("Event Rate Definitions".equals(segment)
                || "Event Sequence Files".equals(segment)
                || "Rules".equals(segment) ) {
                return true;
            }
        }

        return false;
    }

    static public boolean isGeneratorResource(IPath projectRelativePath) {
        // Any .deg file at the project root counts, not only the one named after the project that
        // hasGeneratorFile looks for.
        return (projectRelativePath.segmentCount() == 1) &&
            "deg".equals(projectRelativePath.getFileExtension());
    }

    static public boolean isRuleResource(IPath projectRelativePath) {
        // Only files directly inside Rules match; Rules/sub/a.reg has three segments and fails.
        return (projectRelativePath.segmentCount() == 2) &&
            "Rules".equals(projectRelativePath.segment(0)) &&
            "reg".equals(projectRelativePath.getFileExtension());
    }

    static public boolean isRateResource(IPath projectRelativePath) {
        return (projectRelativePath.segmentCount() == 2) &&
            "Event Rate Definitions".equals(projectRelativePath.segment(0)) &&
            "rad".equals(projectRelativePath.getFileExtension());
    }

    static public boolean isSeqfileResource(IPath projectRelativePath) {
        // getSeqfile relies on this check, so it decides which selected resources count as
        // sequence files.
        return (projectRelativePath.segmentCount() == 2) &&
            "Event Sequence Files".equals(projectRelativePath.segment(0)) &&
            "seq".equals(projectRelativePath.getFileExtension());
    }

	public boolean hasGeneratorFile() {
		// The generator file is expected at the project root and named after the project, e.g.
		// project Demo needs Demo.deg.
		return (project.findMember(project.getName() + ".deg") != null);
	}

}
