/*
 * An Eclipse incremental project builder: build runs a full pass for full builds or when no
 * resource delta exists, and an incremental pass otherwise. Static helpers create and delete
 * markers of the builder's own marker type on any resource.
 */
package com.zallador.events.generator.configuration.model.builder;

import java.util.Map;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public class EventGeneratorBuilder extends IncrementalProjectBuilder {
    /**
     * Marker type id given to every marker made by createMarker.
     */
    private static final String MARKER_TYPE = "EventGeneratorBuilderProjectBuilder.generatorProblem"; //$NON-NLS-1$

    @SuppressWarnings("rawtypes")
    @Override
    protected IProject[] build(int kind, Map args, IProgressMonitor monitor) throws CoreException {
        if (kind == IncrementalProjectBuilder.FULL_BUILD) {
            fullBuild(monitor);
        }
        else {
            // getDelta yields null when the platform has no recorded delta, for example on the
            // first build, so that case falls back to a full pass.
            IResourceDelta delta = getDelta(getProject());
            if (delta == null) {
                fullBuild(monitor);
            }
            else {
                incrementalBuild(delta, monitor);
            }
        }
        // Returning null tells the platform this builder needs deltas for no other projects.
        return null;
    }

    private void incrementalBuild(IResourceDelta delta, IProgressMonitor monitor) {
    }

    private void fullBuild(IProgressMonitor monitor) {
    }

    public static IMarker createMarker(IResource resource, int severity, String message, String locationLabelName) {
        IMarker result = null;

        try {
            // A CoreException from creating or filling the marker is caught, so the caller gets
            // null if creation failed, or the marker with whatever attributes were set.
            result = resource.createMarker(EventGeneratorBuilder.MARKER_TYPE);

            result.setAttribute(IMarker.SEVERITY, severity);
            result.setAttribute(IMarker.MESSAGE, message);
            result.setAttribute(IMarker.SOURCE_ID, "DES");
        } catch (CoreException e) {

        }
        return result;
    }

    public static void deleteMarker(IResource resource, String type, boolean includeSubtypes, int depth)
            throws CoreException {
        resource.deleteMarkers(type, includeSubtypes, depth);
    }

}
