/*
 * Attaches the generator builder to a project's build spec when the nature is configured and
 * detaches it when the nature is deconfigured. Configuring also schedules a background full build
 * that runs only that builder. Both changes edit the project description and write it back, do
 * nothing for a closed project, and log a CoreException instead of throwing it.
 */
package com.zallador.events.generator.ui.core;

import com.zallador.events.generator.ui.util.log.Logger;
import com.zallador.events.generator.ui.util.log.LoggerFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class GeneratorProjectNature implements IProjectNature {

    private static final Logger logger = LoggerFactory.getInstance();

    /** uniquely identifies this nature */
    public static final String NATURE_ID = "com.zallador.events.generator.nature";

    /** project managed by this nature */
    private IProject project;

    public GeneratorProjectNature() {
        super();
    }

    /**
     * The builder is registered before the job is scheduled. If registration fails, the failure is
     * only logged and the build is still scheduled.
     */
    @Override
    public void configure() throws CoreException {
        // Add builder to the project.
        addBuilderToProject(project);

        // do initial build on the generator project
        new Job("Build project") {
            @Override
            protected IStatus run(final IProgressMonitor monitor) {
                try {
                    // Only this builder is run, with no arguments. A CoreException makes the job
                    // report a cancel status rather than an error.
                    project.build(IncrementalProjectBuilder.FULL_BUILD, GeneratorProjectBuilder.BUILDER_ID, null,
                            monitor);
                } catch (final CoreException e) {
                    return Status.CANCEL_STATUS;
                }
                return Status.OK_STATUS;
            }
        }.schedule();
    }

    @Override
    public void deconfigure() throws CoreException {
        // remove builder from project.
        removeBuilderFromProject(project);
    }

    @Override
    public IProject getProject() {
        return project;
    }

    @Override
    public void setProject(final IProject project) {
        this.project = project;
    }

    /**
     * A builder that is already present is not added a second time. A new one is appended after
     * the existing commands, so it runs after them.
     */
    private void addBuilderToProject(final IProject project) {
        try {
            if (!project.isOpen()) {
                return;
            }

            final IProjectDescription projectDescription = project.getDescription();
            final ICommand [] commands = projectDescription.getBuildSpec();
            for (int i = 0; i < commands.length; i++) {
                if (GeneratorProjectBuilder.BUILDER_ID.equals(commands[i].getBuilderName())) {
                    // builder already registered.
                    return;
                }
            }

            final ICommand command = projectDescription.newCommand();
            command.setBuilderName(GeneratorProjectBuilder.BUILDER_ID);

            final List<ICommand> newCommands = new ArrayList<ICommand>();
            newCommands.addAll(Arrays.asList(commands));
            newCommands.add(command);
            projectDescription.setBuildSpec(newCommands.toArray(new ICommand [newCommands.size()]));
            // The build spec changes only when the edited description is written back to the
            // project here.
            project.setDescription(projectDescription, null);
        } catch (final CoreException e) {
            logger.error(e.getMessage(), e);
        }
    }

    private void removeBuilderFromProject(final IProject project) {
        try {
            if (!project.isOpen()) {
                return;
            }

            // The value -1 marks that the builder was not found.
            int position = -1;
            final IProjectDescription projectDescription = project.getDescription();
            final ICommand [] commands = projectDescription.getBuildSpec();
            for (int i = 0; i < commands.length; i++) {
                if (GeneratorProjectBuilder.BUILDER_ID.equals(commands[i].getBuilderName())) {
                    position = i;
                    // Only the first matching command is removed, and the other commands keep
                    // their order.
                    break;
                }
            }
            if (position == -1) {
                // builder not installed.
                return;
            }

            final List<ICommand> newCommands = new ArrayList<ICommand>();
            newCommands.addAll(Arrays.asList(commands));
            newCommands.remove(position);
            projectDescription.setBuildSpec(newCommands.toArray(new ICommand [newCommands.size()]));
            project.setDescription(projectDescription, null);
        } catch (final CoreException e) {
            // A failure here is logged, so deconfigure completes without an exception.
            logger.error(e.getMessage(), e);
        }
    }

}
