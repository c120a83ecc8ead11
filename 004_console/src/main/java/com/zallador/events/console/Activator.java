/*
 * Eclipse UI plugin activator that keeps the running instance and its bundle context in static
 * fields, so static helpers can reach them. getService depends on the stored context, so start
 * must have run first.
 */
package com.zallador.events.console;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;

public class Activator extends AbstractUIPlugin
{
	public static final String PLUGIN_ID = "com.zallador.events.console";
	private static Activator plugin;
	private static BundleContext bundleContext;

	public Activator()
	{
	}

	@Override
	public synchronized void start(BundleContext context) throws Exception
	{
		super.start(context);
		plugin = this;
		bundleContext = context;
	}

	@Override
	public synchronized void stop(BundleContext context) throws Exception
	{
		plugin = null;
		super.stop(context);
	}

	public static Activator getDefault()
	{
		return plugin;
	}

	/**
	 * Opens a temporary tracker for the type, waits up to 5000 ms, and returns null on timeout or
	 * interruption; the tracker is closed before returning.
	 */
	public static <T> T getService(Class<T> type)
	{
		T service = null;
		ServiceTracker<T, T> serviceTracker = null;
		try
		{
			serviceTracker = new ServiceTracker<T, T>(bundleContext, type, null);
			serviceTracker.open();
			service = (T) serviceTracker.waitForService(5000);
		}
		catch (InterruptedException e)
		{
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

}
