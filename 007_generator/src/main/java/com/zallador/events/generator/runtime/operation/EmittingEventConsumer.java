package com.zallador.events.generator.runtime.operation;

import com.zallador.events.generator.messages.Messages;
import com.zallador.events.generator.runtime.RuntimeParameters;
import com.zallador.events.routing.DeliveryCompleteHandler;
import com.zallador.events.routing.EventRouting;
import com.zallador.events.routing.configuration.EventRoutingConfiguration;
import com.zallador.events.routing.configuration.RuntimeConfiguration;
import com.zallador.events.routing.configuration.nonosgi.EventRoutingConfigurationProvider;
import com.zallador.events.routing.nonosgi.EventRoutingProvider;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * An implementation of EventConsumer, used to emit events at the time given by their timestamp. The events will be sent to
 * the event routing.
 * </p>
 * <p>
 * The event routing configuration is copied to a temporary directory (without *.mem files) and the encryption location is
 * taken from the installation. A delivery handler records the first delivery failure, which aborts further consumption.
 * On termination the temporary directory is deleted.
 * </p>
 * 
 */

public class EmittingEventConsumer extends EventConsumer {

    /**
     * Use Logger object provided by slf api for logging.
     */

    private static final Logger log = LoggerFactory.getLogger(EmittingEventConsumer.class);

    /**
     * Use RuntimeParameters provided through the constructor.
     */
    private RuntimeParameters runtimeParameters;

    /**
     * Use EventRouting to emit events to the event routing.
     */
    private EventRouting eventRouting;

    /**
     * Use DeliveryCompleteHandler during start for failure if any.
     */
    private DeliveryCompleteHandler handler;

    /**
     * Stores the first delivery failure (if any), to abort consumption.
     */
    private Exception exception;

    /**
     * Get Temporary Config path in order to delete it later on.
     */
    private Path tempConfig;

   
    /**
     * Constructor creates an instance with given parameters 'runtimeParameters'.
     * 
     * @param runtimeParameters
     */
    public EmittingEventConsumer(RuntimeParameters runtimeParameters) {
	super();
        this.runtimeParameters = runtimeParameters;
    }
    
    /**
     * Copies the event routing configuration to a temporary directory, points the system properties for the encryption
     * location and the routing configuration directory to it, clears the storage location of the runtime configuration,
     * obtains the event routing and creates the delivery handler.
     * 
     * @see com.zallador.events.generator.runtime.operation.EventConsumer#start()
     */
    public void start() throws Exception {

        final Path installPath = runtimeParameters.getInstallPath();

        final Path passmanPath = installPath.resolve(EventRoutingConfiguration.ENCRYPTION_LOCATION);

        // before we get the EventRouting Config, lets copy our Configuration to a temp place
        final Path configPath = runtimeParameters.getEventRoutingConfigPath();

        // The directory is created empty on every start. It is removed in terminate() only after
        // the event routing is closed.
        tempConfig = Files.createTempDirectory("des-event-generator");
        final Path desSource = configPath.resolve("DigitalEventServices");
        // Only the DigitalEventServices subtree is copied. If it is missing, the routing
        // configuration directory set below points at an empty directory.
        if (desSource.toFile().exists()) {
            // The target is created here, so the first directory visit in copyConfig() maps onto
            // an existing directory. That visit relies on its FileAlreadyExistsException catch.
            final Path desTarget = Files.createDirectory(tempConfig.resolve("DigitalEventServices"));
            copyConfig(desSource, desTarget);
        }

        // now lets set the OS System property to find our passman
        System.setProperty("com.zallador.events.encryption.configuration.location", passmanPath.toAbsolutePath().toString());

        // change targetdir
        System.setProperty("com.zallador.events.routing.configuration.directory", tempConfig.toAbsolutePath().toString());

        EventRoutingConfiguration erc = EventRoutingConfigurationProvider.getEventRoutingConfiguration();

        RuntimeConfiguration rtc = erc.getRuntimeConfiguration();
        // The cleared storage location is saved through the configuration obtained after the
        // directory property pointed at the temporary copy.
        rtc.setStorageLocationPath(null);
        erc.saveRuntimeConfiguration(rtc);
        // The routing is obtained only after the changed runtime configuration has been saved.
        this.eventRouting = EventRoutingProvider.getEventRouting();
        
        // Delivery may complete asynchronously. Only the first failure is stored for consume() to
        // rethrow, and every failure is logged.
        this.handler = new DeliveryCompleteHandler() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure(Exception exc) {
                log.error("", exc);
                // The first failure wins, and later failures do not replace it.
                if (exception == null) {
                    exception = exc;
                }
            }
        };
    }
    
    /**
     * Closes the event routing and deletes the temporary configuration directory.
     * @see com.zallador.events.generator.runtime.operation.EventConsumer#terminate()
     */
    public void terminate() throws Exception {
        // The routing is closed before its configuration directory is deleted. Five attempts with
        // four 200 ms pauses wait at most about 800 ms before the last error is thrown.
        EventRoutingProvider.closeEventRouting();
        // Delete with retries and wait-time between retries of 200 ms:
        delete(tempConfig, 5, 200);
    }

    /**
     * <p>
     * Waits until the time of the event is reached and then emits the event to the event routing.
     * </p>
     * <p>
     * If an earlier delivery failed, that exception is thrown instead. If the wait is interrupted, the event is not emitted.
     * </p>
     * 
     * @see com.zallador.events.generator.runtime.operation.EventConsumer#consume(com.zallador.events.generator.runtime.operation.GeneratorEvent)
     */
    public void consume(GeneratorEvent event) throws Exception {

        // After one failed delivery, every later call throws that same exception, and no more
        // events are emitted.
        if (exception != null) {
            log.debug("aborting consume() due to previous exception");
            throw exception;
        }
        Date eventTime = event.getTime();

        log.debug("event time: {}", eventTime.getTime());

        // An interrupted wait drops the event but returns normally. Because the interrupt flag
        // stays set, later waits that sleep fail at once and drop their events too.
        boolean interrupted = waitUntil(eventTime);
        if (!interrupted) {
            eventRouting.emit(event.getDesEvent(), handler);
        }
    }

    /**
     * Waits until 'eventTime' is reached: sleeps for waits longer than a second, otherwise busy-waits.
     * @param eventTime
     * @return true if the wait was interrupted
     */
    private boolean waitUntil(Date eventTime) {
        long currentTime = System.currentTimeMillis();
        long delta = eventTime.getTime() - currentTime;
        // Events whose time has already passed are emitted at once, not skipped.
        if (delta > 0) {
            try {
                log.debug("sleeping for {} millisec", delta);
                // Waits over 1000 ms use sleep. Shorter ones spin the CPU for their whole length,
                // up to one second.
                if (delta > 1000)
                    Thread.sleep(delta);
                else
                    busyWait(delta);
                log.debug("woke up");
            } catch (InterruptedException e) {
                // This restores the interrupt status that sleep cleared, so the caller can still
                // see it.
                Thread.currentThread().interrupt();
                log.info(Messages.getMessage("DEVDEGI0012", EmittingEventConsumer.class.getSimpleName()));
                return true;
            }
        }
        return false;
    }

    /**
     * Since Thread.sleep is not exact for short times, this waits actively on System.nanoTime until the time is reached
     *
     * @param delta
     *            in millisec
     */
    private void busyWait(long delta) {

        // Milliseconds are converted to nanoseconds, for example 250 ms gives 250,000,000 ns. The
        // loop ignores interrupts.
        long busywait = System.nanoTime() + delta * 1000000;
        while (System.nanoTime() < busywait)
            ;
    }

    /**
     * <p>
     * Copies the directory tree, including hidden directories and files.
     * </p>
     * <p>
     * Files whose path ends with ".mem" are skipped.
     * </p>
     * 
     * @param fromDir
     * @param toDir
     * @throws IOException
     * 
     */
    private static void copyConfig( final Path fromDir, final Path toDir) throws IOException {
        // copy all but *.mem files
        Files.walkFileTree(fromDir, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult preVisitDirectory(final Path dir, final BasicFileAttributes attr) throws IOException {
                // Relativizing fromDir against itself gives an empty path, so the root directory
                // maps to toDir itself.
                Path newdir = toDir.resolve(fromDir.relativize(dir));
                try {
                    // Copying a directory creates only an empty directory; its entries are copied
                    // by their own visits.
                    Files.copy(dir, newdir);
                } catch (FileAlreadyExistsException e) {
                    // directory exists already
                }
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(final Path file, final BasicFileAttributes attr) throws IOException {
                // This is a case-sensitive suffix test on the whole path, so "x.MEM" is still
                // copied.
                if (!file.toString().endsWith(".mem")) {
                    // An existing file at the target is overwritten instead of causing a failure.
                    Files.copy(file, toDir.resolve(fromDir.relativize(file)),
                            StandardCopyOption.REPLACE_EXISTING);
                }
                return FileVisitResult.CONTINUE;
            }
        });
        
}

    /**
     * Tries up to 'attempts' times to delete an entry in the filesystem, sleeping 'sleep' milliseconds between attempts. If
     * the last attempt fails, its exception is thrown.
     * 
     * @param path
     * @param attempts
     * @param sleep
     * @throws IOException
     */
    public static void delete(final Path path, final int attempts, final int sleep) throws IOException {
        // With attempts of zero or less, nothing is deleted and no exception is thrown.
        for (int i = 0; i < attempts; ++i) {
            try {
                delete(path);
            } catch (IOException e) {
                // There is no pause after the final attempt. Only the last exception is thrown,
                // and earlier ones are discarded.
                if (i < attempts - 1) {
                    try {
                        Thread.sleep(sleep);
                    } catch (InterruptedException ie) {
                        // After an interrupt, later sleeps throw at once, so the remaining
                        // attempts run back to back.
                        Thread.currentThread().interrupt();
                    }

                    continue;
                } else {
                    throw e;
                }
            }

            // A successful delete ends the retries.
            break;
        }
    }

    /**
     * Deletes the given path recursively, if it exists.
     * 
     * @param path
     * @throws IOException
     */
    public static void delete(final Path path) throws IOException {
        // A null or missing path does nothing, so terminate() is harmless when start() never
        // created the directory.
        if (path != null && Files.exists(path)) {
            Files.walkFileTree(path, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    // Files are deleted during the walk and directories in postVisitDirectory, so
                    // each directory is already empty when it is deleted.
                    Files.delete(file);

                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult postVisitDirectory(Path dir, IOException e) throws IOException {
                    // directory iteration failed; propagate exception
                    if (e == null) {
                        Files.delete(dir);

                        return FileVisitResult.CONTINUE;
                    }

                    // The error ends the walk and reaches the retrying delete, which may try
                    // again.
                    throw e;
                }
            });
        }
    }
    /**
     * EventRouting will be returned
     * 
     * @return the eventRouting
     */
    public EventRouting getEventRouting() {
        return eventRouting;
    }

}
