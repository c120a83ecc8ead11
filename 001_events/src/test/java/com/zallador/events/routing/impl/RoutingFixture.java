/*
 * Builds the routing's configuration files and a type repository with two event types under a
 * given folder, points the routing at them through system properties, and starts and stops it
 * through EventRoutingProvider. The constructor must run before start, and configuration changes
 * are written before the start that should see them, as RestartTest does. Start reads the private
 * clean-up thread by reflection and joins it, so callers see the events replayed from storage.
 * usage reuses the routing's own infrastructure map, and Received and await cap every wait for
 * asynchronous work at TIMEOUT_SECONDS.
 */
package com.zallador.events.routing.impl;

import com.zallador.events.Event;
import com.zallador.events.common.EventException;
import com.zallador.events.routing.StreamId;
import com.zallador.events.routing.internal.impl.StreamIdHelper;
import com.zallador.events.routing.nonosgi.EventRoutingProvider;
import com.zallador.events.type.EventType;
import com.zallador.events.type.repository.Repositories;
import com.zallador.events.type.repository.TypeRepository;
import com.zallador.events.type.repository.api.impl.InternalAnnotationTypeRepository;
import com.zallador.events.type.repository.nonosgi.RepositoriesFactory;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * A configuration folder routing all event types through the In-Process service of the "Default" service group, a type
 * repository holding test.Reading (persistent, with an event id) and test.Plain (no event id), and the routing started
 * on them through {@link EventRoutingProvider}. The tests drive the routing behind its licence check, through the event
 * type usage as {@link EventRoutingImpl} itself does.
 */
final class RoutingFixture {

    static final String TYPE = "test.Reading";
    static final String PLAIN_TYPE = "test.Plain";

    /**
     * Keys of the system properties set in the constructor; they stay set for the JVM until the
     * next fixture overwrites them.
     */
    static final String CONFIGURATION_DIRECTORY = "com.zallador.events.routing.configuration.directory";
    static final String REPOSITORY_LOCATION = "com.zallador.events.repository.location";
    static final String GRACE_PERIOD = "com.zallador.events.routing.internal.testing.grace.period";
    static final String ENCRYPTION_LOCATION = "com.zallador.events.encryption.configuration.location";

    /**
     * The cap on each join, poll and await; a wait that runs past it fails the test with an
     * AssertionError, except the join in start.
     */
    static final long TIMEOUT_SECONDS = 10;

    /**
     * The layout is root/configuration/DigitalEventServices, with the .mem storage files under
     * runtime/storage.
     */
    final Path desDirectory;
    final Path storageDirectory;
    final EventType type;
    final EventType plainType;
    final TypeRepository types;

    /**
     * Set by start and reset to null by stop; usage dereferences it, so it must only be called
     * while the routing is running.
     */
    EventRoutingImpl routing;

    RoutingFixture(Path root) throws Exception {
        Path configDirectory = root.resolve("configuration");
        desDirectory = configDirectory.resolve("DigitalEventServices");
        storageDirectory = desDirectory.resolve("runtime/storage");
        Files.createDirectories(desDirectory.resolve("services"));
        // An in-memory capacity of 1000 by default; tests may rewrite the file with another value
        // before start.
        writeRuntimeConfiguration("1000");
        writeServiceGroups("Yes", "SourceAndDestination");
        writeEventTypes("{}");

        Path repository = root.resolve("TypeRepository");
        Files.createDirectories(repository);
        Repositories repositories = RepositoriesFactory.getRepositories(repository);
        InternalAnnotationTypeRepository annotations = (InternalAnnotationTypeRepository) repositories
                .getAnnotationTypeRepository();
        // EventId is registered before test.Reading is parsed, because that type's definition uses
        // @EventId.
        annotations.putAnnotationType(
                annotations.parseAnnotationType("EventId : annotation\nflags (eventApplicable)\n{\n  path : string;\n}"));
        types = repositories.getTypeRepository();
        // The annotation's path names the string field id as the event id; test.Plain has no such
        // annotation.
        type = types.parseEventType(TYPE + " : event\n    @EventId(path = \"id\")\n{\n    id : string\n    value : int32\n}");
        types.putEventType(type);
        plainType = types.parseEventType(PLAIN_TYPE + " : event\n{\n    value : int32\n}");
        types.putEventType(plainType);

        // These are set after the files exist and are only read when the routing is started.
        System.setProperty(CONFIGURATION_DIRECTORY, configDirectory.toString());
        System.setProperty(REPOSITORY_LOCATION, repository.toString());
        System.setProperty(GRACE_PERIOD, "200");
        System.setProperty(ENCRYPTION_LOCATION, root.resolve("passman").toString());
    }

    /**
     * Starts the routing and waits until its clean-up thread is done, as emit does.
     */
    EventRoutingImpl start() throws Exception {
        routing = (EventRoutingImpl) EventRoutingProvider.getEventRouting();
        // The field is private, so it is read by reflection; null means no clean-up thread was
        // started.
        Field field = EventRoutingImpl.class.getDeclaredField("cleanUpThread");
        field.setAccessible(true);
        Thread cleanUpThread = (Thread) field.get(routing);
        if (cleanUpThread != null) {
            // join returns as soon as the thread ends, or silently after 10 s if it is still
            // running.
            cleanUpThread.join(TimeUnit.SECONDS.toMillis(TIMEOUT_SECONDS));
        }
        return routing;
    }

    void stop() {
        EventRoutingProvider.closeEventRouting();
        routing = null;
    }

    /**
     * Returns the usage of test.Reading, created and kept the way the routing does it.
     */
    EventTypeUsage usage() {
        return usage(TYPE);
    }

    EventTypeUsage usage(String typeName) {
        return usage(typeName, null);
    }

    EventTypeUsage usage(String typeName, StreamId streamId) {
        // The key is type and stream id joined by StreamIdHelper, e.g. test.Reading-s1. An entry
        // the routing already holds, such as one replayed after a restart, is returned and cast
        // instead of being replaced.
        return (EventTypeUsage) routing.getEventTypeInfrastructures().computeIfAbsent(
                StreamIdHelper.concat(typeName, streamId), key -> {
                    EventTypeUsage usage = new EventTypeUsage(typeName, streamId, routing);
                    // init runs inside computeIfAbsent, before the usage becomes visible in the
                    // map.
                    usage.init();
                    return usage;
                });
    }

    Event event(int value) throws EventException {
        // Only value is set; the id field is left unset.
        return type.createEventBuilder().setValue("value", value).build();
    }

    /**
     * Turns the checked EventException into an IllegalStateException so the method can be used in
     * lambdas and streams.
     */
    static int value(Event event) {
        try {
            return event.getValue("value");
        } catch (EventException e) {
            throw new IllegalStateException(e);
        }
    }

    void writeRuntimeConfiguration(String inMemoryCapacity) throws Exception {
        // Besides the given in-memory capacity, this fixes the on-disk capacity at 1000000, the
        // sync batch at 100 and the sync timeout at 500.
        write(desDirectory.resolve("configuration.json"), "{\"storage-location\":\"Default\","
                + "\"default-on-disk-capacity\":\"1000000\",\"default-in-memory-capacity\":\"" + inMemoryCapacity + "\","
                + "\"sync-batch-size\":100,\"sync-timeout\":500}");
    }

    /**
     * Writes the "Default" service group with the In-Process service in the given usage, or none if the usage is null.
     */
    void writeServiceGroups(String useLocalStoreAndForwardQueue, String inProcessUsage) throws Exception {
        // A null usage gives a group with an empty services list.
        writeServiceGroup(useLocalStoreAndForwardQueue, inProcessUsage == null ? "" : service("In-Process", inProcessUsage));
    }

    /**
     * Writes the "Default" service group with the given service entries.
     */
    void writeServiceGroup(String useLocalStoreAndForwardQueue, String services) throws Exception {
        // Overwrites the whole file with the single group Default; the services string is inserted
        // as raw JSON.
        write(desDirectory.resolve("servicegroups/service-groups.json"), "{\"service-groups\":[{"
                + "\"service-group-name\":\"Default\",\"service-group-description\":\"Default service group\","
                + "\"use-local-store-and-forward-queue\":\"" + useLocalStoreAndForwardQueue + "\","
                + "\"services\":[" + services + "]}]}");
    }

    static String service(String name, String usage) {
        // Names are inserted without escaping, so a name must not contain a quote.
        return "{\"service-name\":\"" + name + "\",\"service-usage\":\"" + usage + "\"}";
    }

    /**
     * Writes a service of the type of {@link RecordingService}.
     */
    void writeRecordingService(String name) throws Exception {
        // Gives services/<TYPE_NAME>/service-<name>.json; the folder is created by write.
        write(desDirectory.resolve("services/" + RecordingService.TYPE_NAME + "/service-" + name + ".json"),
                "{\"description\":\"records the events sent\"}");
    }

    void writeEventTypes(String json) throws Exception {
        write(desDirectory.resolve("servicegroups/eventtypes.json"), json);
    }

    /**
     * Writes the settings of test.Reading in eventtypes.json.
     */
    void writeEventTypeSettings(String inMemoryCapacity, String onDiskCapacity, String deliveryMode) throws Exception {
        // Replaces eventtypes.json with a single entry for test.Reading.
        writeEventTypes("{\"event-types\":[{\"event-type-name\":\"" + TYPE + "\",\"event-type-settings\":{"
                + "\"in-memory-capacity\":\"" + inMemoryCapacity + "\",\"on-disk-capacity\":\"" + onDiskCapacity + "\","
                + "\"deliverymode\":\"" + deliveryMode + "\"}}]}");
    }

    private static void write(Path file, String text) throws Exception {
        Files.createDirectories(file.getParent());
        // Creates the file or truncates it if it already exists.
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    static void await(BooleanSupplier condition, String what) throws InterruptedException {
        // Uses a nanoTime deadline, which wall-clock changes do not affect, and polls every 20 ms.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(TIMEOUT_SECONDS);
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /**
     * Collects what a listener or observer is given.
     */
    static final class Received<T> {
        /**
         * Unbounded, so add never blocks the listener thread; the queue rejects null items.
         */
        private final BlockingQueue<T> queue = new LinkedBlockingQueue<>();

        void add(T item) {
            queue.add(item);
        }

        T next() throws InterruptedException {
            // A null result can only mean the timeout, because null is never queued.
            T item = queue.poll(TIMEOUT_SECONDS, TimeUnit.SECONDS);
            if (item == null) {
                throw new AssertionError("Nothing received within " + TIMEOUT_SECONDS + " s");
            }
            return item;
        }

        /**
         * Each item gets its own 10 s wait, so the total can reach count times 10 s; a count of 0
         * returns an empty list.
         */
        List<T> next(int count) throws InterruptedException {
            List<T> items = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                items.add(next());
            }
            return items;
        }

        T poll(long millis) throws InterruptedException {
            // Returns null on timeout instead of failing, for checks that nothing arrives.
            return queue.poll(millis, TimeUnit.MILLISECONDS);
        }
    }
}
