package com.zallador.events.generator.ui.util.log;

/**
 * Logging facade for the generator plugin UI. Each level has a plain and a Throwable variant; the
 * implementation decides how levels map onto the underlying log, and isDebugEnabled lets callers
 * skip building costly debug messages.
 */
public interface Logger
{

    /**
     * This method tells whether debug logging is enabled
     */
    boolean isDebugEnabled();

    /**
     * This method writes a debug log entry with the given message
     */
    public void debug(String message);
    
    /**
     * This method writes a debug log entry with the given message and exception
     */
    public void debug(String message, Throwable t);
    
    /**
     * This method writes an info log entry with the given message
     */
    public void info(String message);
    
    /**
     * This method writes an info log entry with the given message and exception
     */
    public void info(String message, Throwable t);
    
    /**
     * This method writes a warning log entry with the given message
     */
    public void warn(String message);
    
    /**
     * This method writes a warning log entry with the given message and exception
     */
    public void warn(String message, Throwable t);
    
    /**
     * This method writes an error log entry with the given message
     */
    public void error(String message);
    
    /**
    * This method writes an error log entry with the given message and exception
    */
    public void error(String message, Throwable t);
}
