/*
 * JMX action that stops a running generator: shutdown logs a stop message, tells the operation to
 * terminate, then interrupts the thread running it so a sleep or wait there ends early.
 */
package com.zallador.events.generator.runtime;

import com.zallador.events.generator.messages.Messages;
import com.zallador.events.generator.runtime.operation.GeneratorOperation;

public class CommandLineAction implements CommandLineActionMBean {

    private GeneratorOperation operation;
    private Thread operationThread;

    public CommandLineAction(GeneratorOperation operation, Thread operationThread) {
        this.operation = operation;
        this.operationThread = operationThread;
    }

    @ Override
    public void shutdown() {
        CommandLineInterface.writeMessage(Messages.getMessage("DEVDEGM1180"));
        operation.terminate();
        operationThread.interrupt();
    }
}
