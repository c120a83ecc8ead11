package com.zallador.events.generator.ui.launch;

import com.zallador.events.generator.messages.Messages;
import com.zallador.events.generator.ui.launch.process.JvmCreator;
import com.zallador.events.generator.ui.launch.process.JvmProcessStorage;
import com.zallador.events.generator.ui.launch.process.MessageConsoleUtil;
import com.zallador.events.generator.ui.util.MessageDialogUtil;
import com.zallador.events.generator.ui.util.log.Logger;
import com.zallador.events.generator.ui.util.log.LoggerFactory;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.ILaunchConfigurationDelegate2;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchListener;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleManager;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.console.MessageConsoleStream;

/**
 * It controls the launch of an application. All steps and specifics are delegated to sub-classes.
 *
 */
public abstract class AbstractLaunchDelegate implements ILaunchConfigurationDelegate2 {
    /** Universal logger */
    protected static final Logger logger = LoggerFactory.getInstance();

    /**
     * Static, so a single workbench listener covers all delegate instances. It is read and written
     * only inside the synchronized `registerShutdownHook`.
     */
    private static boolean HOOK_REGISTERED = false;

    /**
     * Never assigned in this class. `launch` dereferences it, so it must be set before `launch`
     * runs.
     */
    protected AbstractLaunchConfig launchConfig;

    /**
     * Starts the generator process for the launch configuration and shows its output in a console.
     */
    @Override
    public void launch(ILaunchConfiguration configuration, String mode, ILaunch launch, IProgressMonitor monitor)
            throws CoreException {
        // Registered before any process starts, so every stored process gets stopped when the
        // workbench shuts down.
        registerShutdownHook();
        try {
            // prepare output
            MessageConsoleStream consoleStream = prepareConsoleView(launchConfig.getName());

            // run JVM and show log
            JvmCreator jvmCreater = new JvmCreator(consoleStream);
            Process monitoringProcess = jvmCreater.startCommandLineProcess(launchConfig);

            // storing process object, it is required for killing generation process at the end
            JvmProcessStorage.addProcess(MessageConsoleUtil.constructConsoleName(launchConfig.getName()), monitoringProcess, launchConfig);

            // show what the generator wrote (a sequence file) in the workspace
            final IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(launchConfig.getProjectName());
            // The callback runs after the process exits, whatever its exit code, on the thread
            // that completes `onExit` rather than the UI thread.
            monitoringProcess.onExit().thenRun(() -> {
                try {
                    project.refreshLocal(IResource.DEPTH_INFINITE, null);
                } catch (CoreException e) {
                    logger.error(e.getMessage(), e);
                }
            });
        } catch(Exception e) {
            // Failures are not rethrown. `launch` returns normally and the error dialog opens
            // asynchronously.
            logger.error(e.getMessage(), e);
            MessageDialogUtil.openErrorWithDetailsAsync(Messages.getMessage("DEVDEGM1161"), e);
        }
    }

    /**
     * Recreating the console drops the output of the previous run with the same name and brings
     * the console view to the front.
     */
    private MessageConsoleStream prepareConsoleView(String launchConfigName) {

        // If there is already a console for the given name, it is removed and recreated
        MessageConsole console = MessageConsoleUtil.findMessageConsole(launchConfigName);
        if(console != null) {
            IConsoleManager consoleManager = ConsolePlugin.getDefault().getConsoleManager();
            consoleManager.removeConsoles(new IConsole[] { console }); // destroy...
        }

        // create a new, empty console
        console = MessageConsoleUtil.createMessageConsole(launchConfigName);

        // Clear the console, just in case
        console.clearConsole();
        MessageConsoleStream consoleStream = console.newMessageStream();

        // activate console
        IConsoleManager consoleManager = ConsolePlugin.getDefault().getConsoleManager();
        consoleManager.showConsoleView(console);

        return consoleStream;
    }

    /**
     * Unused
     */
    @Override
    public ILaunch getLaunch(ILaunchConfiguration configuration, String mode) throws CoreException {
        // Returning null lets the debug framework create the launch object itself.
        return null;
    }

    /**
     * Unused
     */
    @Override
    public boolean buildForLaunch(ILaunchConfiguration configuration, String mode, IProgressMonitor monitor)
            throws CoreException {
        // Returning false means no workspace build is done before launching.
        return false;
    }

    /**
     * Synchronized so that concurrent launches register the listener only once.
     */
    protected static synchronized void registerShutdownHook() {
        if(!HOOK_REGISTERED) {
            // stop all started processes before the workbench shuts down
            PlatformUI.getWorkbench().addWorkbenchListener(new IWorkbenchListener() {
                @Override
                public boolean preShutdown(IWorkbench workbench, boolean forced) {
                    JvmProcessStorage.stopAll();
                    // Returning true never vetoes the shutdown.
                    return true;
                }

                @Override
                public void postShutdown(IWorkbench workbench) {
                }
            });

            HOOK_REGISTERED = true;
        }
    }
}
