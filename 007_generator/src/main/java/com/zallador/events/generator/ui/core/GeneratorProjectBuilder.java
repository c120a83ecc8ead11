/*
 * Validates a generator project incrementally inside a workspace operation by walking either the
 * whole project or only the changed resources. Each visited resource is sent to a shared validator
 * by kind: the project root, generator, rule, rate or sequence file. The validator keeps local
 * state across builds. A full build and a clean reset that state. Any build ends with a check for
 * unused resources. Cancelling clears that state and discards the last built state, so the next
 * build starts from scratch.
 */
package com.zallador.events.generator.ui.core;

import com.zallador.events.generator.messages.Messages;
import com.zallador.events.generator.ui.core.builder.BuilderValidator;
import com.zallador.events.generator.ui.helper.EventTypesHelper;
import com.zallador.events.generator.ui.helper.ProjectManager;
import com.zallador.events.generator.ui.helper.ProjectRuleResolver;
import com.zallador.events.generator.ui.util.log.Logger;
import com.zallador.events.generator.ui.util.log.LoggerFactory;

import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;

public class GeneratorProjectBuilder extends IncrementalProjectBuilder {

    private static final Logger logger = LoggerFactory.getInstance();

    /** unique id */
    public static final String BUILDER_ID = "com.zallador.events.generator.builder";
    public static final String CONFIGURATION_MARKER_ID = "com.zallador.events.generator.configurationmarker";
    public static final String UNUSED_RESOURCE_MARKER_ID = "com.zallador.events.generator.unusedmarker";
    
    /**
     * This field is created once per builder instance and reused by every build, so its local
     * state carries over between incremental builds until it is cleaned.
     */
    private BuilderValidator validator;

    public GeneratorProjectBuilder() {
        super();
        validator = new BuilderValidator(EventTypesHelper.getTypeFactory(), logger);
    }

    @Override
    protected IProject [] build(final int kind, final Map args, final IProgressMonitor monitor) throws CoreException {
        // The collaborators are set again at the start of each build so that they always match the
        // current project and type repository.
        validator.setProjectManager(ProjectManager.managerFor(getProject()));
        validator.setRuleResolver(new ProjectRuleResolver(getProject()));
        validator.setTypeRepos(EventTypesHelper.getTypeRepo());

        // Performs the actual build as a workspace operation.
        final IWorkspaceRunnable job = new IWorkspaceRunnable() {
            @Override
            public void run(final IProgressMonitor monitor) throws CoreException {
                buildGeneratorProject(kind, monitor);
            }

        };
        // Returning null asks for no other projects' deltas on the next build.
        ResourcesPlugin.getWorkspace().run(job, monitor);
        return null;
    }

    private void buildGeneratorProject(final int kind, final IProgressMonitor monitor) throws CoreException {
        // The whole build counts as a single unit of work on the monitor.
        startMonitor(monitor, 1);
        if (kind == FULL_BUILD) {
            fullBuild(monitor);
        } else {
            final IResourceDelta delta = getDelta(getProject());
            // The incremental visitor skips removed resources, so a deletion anywhere in the delta
            // leads to a full rebuild that resets the validator's state. A null delta also leads
            // to a full rebuild. A null delta is what follows forgetLastBuiltState after a cancel.
            if (delta == null || containsDelete(delta)) {
                // no delta or a deleted resource: rebuild everything
                fullBuild(monitor);
            } else {
                incrementalBuild(delta, monitor);
            }
        }
        stopMonitor(monitor);
    }

    /**
     * This is a depth-first search. It returns true at the first REMOVED delta it finds, even when
     * that delta is deeply nested.
     */
    private boolean containsDelete(final IResourceDelta delta) {
        if (delta.getKind() == IResourceDelta.REMOVED) {
            return true;
        }
        for (final IResourceDelta childDelta : delta.getAffectedChildren()) {
            if (containsDelete(childDelta)) {
                return true;
            }
        }
        return false;
    }

    private void incrementalBuild(final IResourceDelta delta, final IProgressMonitor monitor) throws CoreException {
        // The visitor does the work.
        delta.accept(new IResourceDeltaVisitor() {
            @Override
            public boolean visit(final IResourceDelta delta) throws CoreException {
                final IResource resource = delta.getResource();
                if (delta.getKind() == IResourceDelta.REMOVED) {
                    // Returning false stops the visitor from going into a removed resource's
                    // children.
                    return false;
                }
                return doVisit(resource, monitor);
            }
        });
        // The unused-resource check runs only after every changed resource has been visited.
        validator.checkUnusedResources();
    }

    private void fullBuild(final IProgressMonitor monitor) throws CoreException {
        // State is reset before the walk, so a full build sees only the resources that currently
        // exist.
        validator.cleanLocalState();
        getProject().accept(new IResourceVisitor() {
            @Override
            public boolean visit(final IResource resource) throws CoreException {
                return doVisit(resource, monitor);
            }
        });
        validator.checkUnusedResources();
    }

    /**
     * The return value controls descent. Known project folders and the root are descended into.
     * Other directories are skipped with their whole subtree. Files are validated by kind, and
     * unmatched files are ignored without failing.
     */
    private boolean doVisit(final IResource resource, final IProgressMonitor monitor) throws CoreException {
        if (checkCancel(monitor)) {
            return false;
        }

        final IPath path = resource.getProjectRelativePath();
        if (ProjectManager.isKnownProjectFolder(path)) {
            return true;
        }
        // The project root has an empty path, so it gets past this check and is validated below as
        // the project itself.
        if (!path.isEmpty() && resource.getLocation().toFile().isDirectory()) {
            return false;
        }

        if (path.isEmpty()) {
            validator.validateProject(resource);
        } else if (ProjectManager.isGeneratorResource(path)) {
            validator.validateGenerator(resource);
        } else if (ProjectManager.isRuleResource(path)) {
            validator.validateRule(resource);
        } else if (ProjectManager.isRateResource(path)) {
            validator.validateRate(resource);
        } else if (ProjectManager.isSeqfileResource(path)) {
            validator.validateSeqfile(resource);
        }
        return true;
    }

    @Override
    protected void clean(final IProgressMonitor monitor) throws CoreException {
        // Passing false for subtypes removes only markers with these exact ids, at every depth of
        // the project.
        getProject().deleteMarkers(CONFIGURATION_MARKER_ID, false, IResource.DEPTH_INFINITE);
        getProject().deleteMarkers(UNUSED_RESOURCE_MARKER_ID, false, IResource.DEPTH_INFINITE);
        // remove errors from the classpath validation
        getProject().deleteMarkers("org.eclipse.jdt.core.buildpath_problem", false, IResource.DEPTH_INFINITE);
        // Clearing the validator's state here means the build after a clean starts without
        // leftover data.
        validator.cleanLocalState();
        super.clean(monitor);
    }

    private void startMonitor(final IProgressMonitor monitor, final int nrTasks) {
        if (monitor != null) {
            // The task label comes from a message key with the project name as its argument.
            monitor.beginTask(Messages.getMessage("DEVDEGM1164", getProject().getName()), nrTasks);
        }

    }

    private void stopMonitor(final IProgressMonitor monitor) {
        if (monitor != null) {
            monitor.done();
        }
    }

    /**
     * Throws on cancellation; returns true if the build was interrupted.
     */
    private boolean checkCancel(final IProgressMonitor monitor) {
        // On cancel, the validator is cleared and the last built state is forgotten before
        // throwing. The next build therefore gets a null delta and takes the full-build path.
        if (monitor != null && monitor.isCanceled()) {
            validator.cleanLocalState();
            // force the next build to be a full build
            forgetLastBuiltState();
            throw new OperationCanceledException();
        }

        // When the build is interrupted, every later doVisit call returns false, so the walk goes
        // no deeper; nothing is cleared in this case.
        if (isInterrupted()) {
            // stop visiting further resources
            return true;
        }
        return false;
    }

}
