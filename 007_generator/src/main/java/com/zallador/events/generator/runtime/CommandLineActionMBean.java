package com.zallador.events.generator.runtime;

/**
 * JMX shutdown interface to play a command action.
 */
public interface CommandLineActionMBean {

    /**
     * Fixed name under which prepareShutdownMbean registers the shutdown bean.
     */
    String COMMAND_OBJECT_NAME = "com.zallador.events.generator:type=GeneratorShutdown";

    /**
     * Shutdown the running generator binding. This method interrupts the running thread.
     */
    void shutdown();
}
