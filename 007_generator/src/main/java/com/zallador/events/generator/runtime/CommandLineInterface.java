/*
 * Command-line entry point for the event generator. It parses the arguments with SyntaxChecker,
 * then either sends a stop request to a running generator or builds a GeneratorOperation and runs
 * it on the calling thread. For the run path it sets the license and type-repository locations
 * from the install root through system properties. It picks a producer (generator configuration or
 * sequence file) and a consumer (emitter or sequence-file writer), then wires two stop routes: a
 * JMX bean and a thread that watches stdin. Both routes hold the same operation and thread and
 * stop them the same way: terminate, then interrupt.
 */
package com.zallador.events.generator.runtime;

import com.zallador.events.generator.messages.Messages;
import com.zallador.events.generator.runtime.operation.EmittingEventConsumer;
import com.zallador.events.generator.runtime.operation.EventConsumer;
import com.zallador.events.generator.runtime.operation.EventProducer;
import com.zallador.events.generator.runtime.operation.FileReaderProducer;
import com.zallador.events.generator.runtime.operation.FileWriterConsumer;
import com.zallador.events.generator.runtime.operation.GeneratorEventProducer;
import com.zallador.events.generator.runtime.operation.GeneratorOperation;
import com.zallador.events.generator.runtime.operation.StopGenerator;
import com.zallador.events.json.api.impl.DateConverter;
import com.zallador.events.lic.LicenseManager;
import com.zallador.events.type.repository.nonosgi.RepositoriesFactory;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Path;
import java.util.Date;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public class CommandLineInterface {

    /**
     * Process exit codes; execute returns the literals -1 and 0, which have the same values.
     */
    private static final int FAILURE = -1;
    private static final int SUCCESS = 0;

    private RuntimeParameters runtimeParameters;

    public static void main(String[] args) throws Exception {
        // Sets a process-wide system property before any parsing or setup, so every later reader
        // in this JVM sees it.
        System.setProperty("LOGLEVEL", "7");
        int exitCode = SUCCESS;
        try {
            exitCode = new CommandLineInterface().execute(args);
        } catch (Throwable e) {
            exitCode = FAILURE;
            e.printStackTrace();
        } finally {
            // System.exit in finally runs on both outcomes, so an uncaught Throwable still ends
            // the process with FAILURE after its stack trace is printed, and no leftover thread
            // keeps the JVM alive.
            System.exit(exitCode);
        }
    }

    /**
     * Returns -1 when parsing fails, with the error on stderr and the usage on stdout, and 0 once
     * the chosen action returns; exceptions from the action propagate to main.
     */
    public int execute(String[] args) throws Exception {
        System.out.println();
        writeMessage(Messages.getMessage("DEVDEGM1178"));
        SyntaxChecker checker = new SyntaxChecker(args);
        if (checker.hasError()) {
            System.err.println(Messages.getMessage("DEVDEGE0001"));
            System.err.println(checker.getErrorMessage());
            usage();
            return -1;
        }
        runtimeParameters = checker.getRuntimeParameters();
        performAction();
        return 0;
    }

    private void performAction() throws Exception {
        // stop-generator needs no license, repository, producer or consumer setup, so it branches
        // off before any of that happens.
        if (runtimeParameters.getCommand().equals(RuntimeParameters.Command.STOP_GENERATOR)) {
            StopGenerator stopGenerator = new StopGenerator(runtimeParameters);
            stopGenerator.execute();
        } else {
            // The thread calling performAction runs the operation itself, so this is the thread
            // that the JMX bean and the stdin watcher interrupt.
            Thread mainThread = Thread.currentThread();
            GeneratorOperation operation = setupGeneratorOperation();
            // The bean and the watcher are created after the operation exists because both hold
            // it, and before run() because run() blocks this thread until the operation ends.
            prepareShutdownMbean(operation, mainThread);
            setupShutdownThread(operation, mainThread);
            writeMessage(Messages.getMessage("DEVDEGM1181"));
            operation.run();
            writeMessage(Messages.getMessage("DEVDEGM1179"));
        }

    }

    private GeneratorOperation setupGeneratorOperation() throws Exception {
        // Both system properties are set before the producer and consumer are constructed, so any
        // of their setup that reads those properties sees the install-relative locations.
        setupLicense();
        setupTypeRepo();
        EventProducer eventProducer = createProducer();
        EventConsumer eventConsumer = createConsumer();
        return new GeneratorOperation(eventProducer, eventConsumer, runtimeParameters);
    }

    private void setupLicense() {
        // The install path is not null here because SyntaxChecker requires -i for both commands
        // that reach this method.
        Path installPath = runtimeParameters.getInstallPath();
        Path licensePath = installPath.resolve(LicenseManager.LICENSE_LOCATION);
        System.setProperty("com.zallador.events.license.location", licensePath.toAbsolutePath().toString());
    }

    private void setupTypeRepo() {
        Path installPath = runtimeParameters.getInstallPath();
        Path repoPath = installPath.resolve(RepositoriesFactory.REPOSITORY_LOCATION);
        System.setProperty("com.zallador.events.repository.location", repoPath.toAbsolutePath().toString());
    }

    private EventProducer createProducer() throws Exception {
        Path generatorConfigPath = runtimeParameters.getGeneratorConfigPath();
        // A -g path selects the generator; otherwise the input is the sequence file that
        // SyntaxChecker requires for emit-events when -g is absent. create-sequence-file always
        // has -g, so it always gets a GeneratorEventProducer.
        if (generatorConfigPath != null)
            return new GeneratorEventProducer(runtimeParameters);
        return new FileReaderProducer(runtimeParameters);
    }

    private EventConsumer createConsumer() {
        switch (runtimeParameters.getCommand()) {
        case EMIT_EVENTS:
            return new EmittingEventConsumer(runtimeParameters);
        case CREATE_SEQUENCE_FILE:
            return new FileWriterConsumer(runtimeParameters);
        // STOP_GENERATOR never reaches this switch because performAction handles it before any
        // consumer is built; this branch only fires for a command value not handled above.
        default:
            throw new IllegalArgumentException("operation not yet implemented");
        }
    }

    /**
     * Prefixes the message with the current time of day and is shared by the stop paths, so all
     * progress lines look alike. It formats now as an XML dateTime string, keeps the text after
     * 'T' and drops the last six characters as the zone offset, so a string of the form
     * dateTtime+hh:mm becomes time. If there is no 'T', indexOf gives -1 and the cut starts at
     * index 0.
     */
    public static void writeMessage(String message) {
        String startTime = DateConverter.toXMLFormat(new Date());
        int t = startTime.indexOf('T');
        int zone = startTime.length() - 6;
        startTime = startTime.substring(t + 1, zone);
        System.out.println(startTime + " " + message);
    }

    /**
     * Printed only after a parse error; it describes the commands and options that SyntaxChecker
     * accepts.
     */
    private void usage() {
        System.out.println();
        System.out.println("Usage:");
        System.out.println();
        System.out.println("command option, ...");
        System.out.println();
        System.out.println("command: emit-events | create-sequence-file | stop-generator");
        System.out.println();
        System.out.println("  emit-events");
        System.out.println("    -g  <generator configuration file> | -s <sequence file>");
        System.out.println("    -c  <DES configuration location>");
        System.out.println("    -i  <installation root>");
        System.out.println("  [ -u | -d <duration in seconds> | -n <number of events> | -t <iterations> ]");
        System.out.println();
        System.out.println("or:");
        System.out.println("  create-sequence-file");
        System.out.println("    -g  <generator configuration file>");
        System.out.println("    -o  <sequence file>");
        System.out.println("    -i  <installation root>");
        System.out.println("    -d  <duration in seconds> | -n <number of events> ");
        System.out.println();
        System.out.println("or:");
        System.out.println("  stop-generator");
        System.out.println("    -p  <jmxport>");
        System.out.println();
        System.out.println("where:");
        System.out.println("    -g  full path of generator configuration file");
        System.out.println("    -s  full path of event sequence file to be replayed");
        System.out.println("    -c  Digital Event Services configuration folder location");
        System.out.println("    -o  full path of event sequence file for event recording");
        System.out.println("    -i  full path of Software AG installation root");
        System.out
                .println("    -u  unlimited, event generator runs infinitely. This is the default for 'emit-events'");
        System.out.println("    -d  duration in seconds, event generator runs until the duration is reached");
        System.out.println("    -n  number of events, event generator runs until the number of events have been emitted");
        System.out.println("    -t  number of iterations, event generator replays the sequence file <iterations> times");
        System.out.println("        only applicable if <sequence file> specified");
        System.out
                .println("    -p  jmxport specifies the jmx port used in starting the event-generator process with ");
        System.out
                .println("        'java -Dcom.sun.management.jmxremote.port=jmxport events-generator.jar' See https://docs.oracle.com/javase/8/docs/technotes/guides/management/agent.html.");
        System.out.println();
        System.out.println("The Event Generator command line tool can be stopped by pressing the <return> key.");
        System.out.println("It can be also be stopped using operating system support like \"^C\".");
        System.out.println();
        System.out.println("Example usage:");
        System.out.println("  emit events for 1.5 h using a generator configuration:");
        System.out
                .println("  java -jar events-generator.jar emit-events -g C:/EventGenerator.json -c C:/ZallaDor/profiles/IS_default/configuration -i C:/ZallaDor -d 5400");
        System.out.println();
        System.out.println("  emit events by replaying a sequence file 3 times:");
        System.out
                .println("  java -jar events-generator.jar emit-events -s C:/EventSequenceFile.seq -c C:/ZallaDor/profiles/IS_default/configuration -i C:/ZallaDor -t 3");
        System.out.println();
        System.out.println("  generate 10000 events into a sequence file based on a generator configuration:");
        System.out
                .println("  java -jar events-generator.jar create-sequence-file -g C:/EventGenerator.json -o C:/EventSequenceFile.seq -i C:/ZallaDor -n 10000");
    }

    /**
     * Registers a CommandLineAction under the fixed COMMAND_OBJECT_NAME on the platform MBean
     * server so a JMX client can call shutdown. Only one bean per JVM can hold that name, so a
     * second registration throws the JMX already-exists exception.
     */
    static CommandLineActionMBean prepareShutdownMbean(GeneratorOperation operation, Thread mainThread)
            throws Exception {
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        ObjectName mxbeanName = new ObjectName(CommandLineActionMBean.COMMAND_OBJECT_NAME);
        CommandLineAction mxbean = new CommandLineAction(operation, mainThread);
        mbs.registerMBean(mxbean, mxbeanName);
        return mxbean;
    }

    /**
     * As a daemon, this thread, still blocked on stdin, does not by itself keep the JVM running
     * once the operation has finished.
     */
    private void setupShutdownThread(GeneratorOperation operation, Thread operationThread) {
        ShutdownThread shut = new ShutdownThread(operation, operationThread);
        shut.setName("ShutdownThread");
        shut.setDaemon(true);
        shut.start();
    }

    /**
     * Stops the operation when a byte arrives on standard input, for example when the user presses
     * return.
     */
    private static class ShutdownThread extends Thread {

        private GeneratorOperation operation;
        private Thread operationThread;

        public ShutdownThread(GeneratorOperation operation, Thread operationThread) {
            this.operation = operation;
            this.operationThread = operationThread;
        }

        @ Override
        public void run() {
            try {
                // read() blocks until input arrives; -1 means stdin is at end of stream, such as
                // when it is closed or redirected from an empty source, and the thread then exits
                // without stopping anything.
                if (System.in.read() < 0)
                    return;
            } catch (IOException e) {
                // After an IOException the catch falls through, so the operation is stopped just
                // as if input had arrived.
                e.printStackTrace();
            }
            writeMessage(Messages.getMessage("DEVDEGM1180"));
            // Same order as CommandLineAction.shutdown: terminate first, then interrupt so a
            // thread blocked in sleep or wait notices promptly.
            operation.terminate();
            operationThread.interrupt();
        }
    }
}
