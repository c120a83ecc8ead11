/*
 * Plug-in activator that holds the running instance and its BundleContext in static fields between
 * start and stop. Static helpers use that context to look up OSGi services and to share one lazily
 * created JFace ResourceManager tied to the workbench display.
 */
package com.zallador.events.generator.ui;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;

public class Activator extends AbstractUIPlugin
{
    // The plug-in ID
    public static final String PLUGIN_ID = "com.zallador.events.generator"; //$NON-NLS-1$

    // The shared instance
    private static Activator eventGeneratorPlugin;

    private static BundleContext bundleContext;

    private static ResourceManager resourceManager;

    /**
     * The constructor
     */
    public Activator()
    {
    }

    public static Activator getEventGeneratorPlugin()
    {
        return eventGeneratorPlugin;
    }

    @Override
    public synchronized void start(BundleContext context) throws Exception
    {
        super.start(context);
        // Set only after super.start succeeds and cleared in stop, so getService needs the bundle
        // to be active.
        bundleContext = context;
        eventGeneratorPlugin = this;
    }

    @Override
    public synchronized void stop(BundleContext context) throws Exception
    {
        super.stop(context);
        bundleContext = null;
        eventGeneratorPlugin = null;
    }

    /**
     * Opens a tracker for the type and waits up to 5000 ms for a matching service. Returns the
     * service, or null on timeout or interrupt; the finally block closes the tracker on every
     * path.
     */
    public static <T> T getService(Class<T> type)
    {
        T service = null;
        ServiceTracker<T, T> serviceTracker = null;
        try
        {
            serviceTracker = new ServiceTracker<T, T>(bundleContext, type, null);
            serviceTracker.open();
            service =  serviceTracker.waitForService(5000);
        }
        catch (final InterruptedException ie)
        {
            // Restores the interrupt flag so callers can still see it; the result stays null.
            Thread.currentThread().interrupt();
        }
        finally
        {
            if (serviceTracker != null)
            {
                serviceTracker.close();
            }
        }

        return service;
    }

    /**
     * Synchronized, so concurrent first calls create only one manager. The first call needs a
     * running workbench to get the display.
     */
    public synchronized static ResourceManager getResourceManager()
    {
        if (resourceManager == null)
        {
            resourceManager = new LocalResourceManager(JFaceResources.getResources(PlatformUI.getWorkbench().getDisplay()));
        }
        return resourceManager;
    }


}
