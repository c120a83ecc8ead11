/*
 * Adapts the Logger interface onto an Eclipse ILog. Each level method wraps its message, and
 * optionally a throwable, in a Status tagged with the plugin id, and passes it to the log given to
 * the constructor. Debug and info both map to INFO severity, warn maps to WARNING and error maps
 * to ERROR. The debug flag is read once from a system property when the instance is built, and it
 * is only reported through isDebugEnabled.
 */
package com.zallador.events.generator.ui.util.log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class PluginLoggerImpl implements Logger
{

    private ILog log;

    private boolean isDebug;

    public PluginLoggerImpl(ILog log)
    {
        this.log = log;
        // Boolean.getBoolean is true only when the system property exists and equals "true",
        // ignoring case. A later change to the property is not seen by this instance.
        isDebug = Boolean.getBoolean("com.zallador.events.debug");
    }

    private IStatus buildStatus(int severity, String message)
    {
        return new Status(severity, "com.zallador.events.generator", message);
    }

    private IStatus buildStatus(int severity, String message, Throwable t)
    {
        return new Status(severity, "com.zallador.events.generator", message, t);
    }
    
    /**
     * This method takes in a {@link Throwable} and obtains its complete stack trace.
     * @param t {@link Throwable}
     * @return {@link String} representation that is the exception's stack trace.
     */
    public static String getStackTrace(final Throwable t) {
        // Printing into a StringWriter captures the whole trace, including its causes, as one
        // string instead of sending it to stderr; t must be non-null.
        final Writer result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        t.printStackTrace(printWriter);
        return result.toString();
    }  

    @Override
    public boolean isDebugEnabled()
    {
        return this.isDebug;
    }

    @Override
    public void debug(String message)
    {
        // Uses INFO severity, the same as info. The isDebug flag is not consulted here, so the
        // entry is written whether or not debug is enabled.
        IStatus status = buildStatus(IStatus.INFO, message);
        this.log.log(status);
    }

    @Override
    public void debug(String message, Throwable t)
    {
        IStatus status = buildStatus(IStatus.INFO, message, t);
        this.log.log(status);
    }

    @Override
    public void info(String message)
    {
        IStatus status = buildStatus(IStatus.INFO, message);
        this.log.log(status);
    }

    @Override
    public void info(String message, Throwable t)
    {
        IStatus status = buildStatus(IStatus.INFO, message, t);
        this.log.log(status);
    }

    @Override
    public void warn(String message)
    {
        IStatus status = buildStatus(IStatus.WARNING, message);
        this.log.log(status);

    }

    @Override
    public void warn(String message, Throwable t)
    {
        IStatus status = buildStatus(IStatus.WARNING, message, t);
        this.log.log(status);
    }

    @Override
    public void error(String message)
    {
        IStatus status = buildStatus(IStatus.ERROR, message);
        this.log.log(status);
    }

    @Override
    public void error(String message, Throwable t)
    {
        IStatus status = buildStatus(IStatus.ERROR, message, t);
        this.log.log(status);
    }

}
