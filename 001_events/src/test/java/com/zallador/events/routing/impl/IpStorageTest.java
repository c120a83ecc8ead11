/*
 * Tests for the per-type in-process store that cover three cases: persistent storage, which writes
 * a ".mem" file under the fixture's storage directory on stop and reads it back on restart;
 * in-memory storage, which never writes that file; and a reader that stops polling for a while
 * when its queue keeps throwing. Each test starts storage through start(), registers readers with
 * reader(), sends events and then inspects the stored keys. describe() reads those keys by walking
 * from the first key to the last and pairing destination events with the data event that follows
 * them.
 */
package com.zallador.events.routing.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zallador.events.routing.DeliveryCompleteHandler;
import com.zallador.events.routing.impl.ip.DataEvent;
import com.zallador.events.routing.impl.ip.DestinationEvent;
import com.zallador.events.routing.impl.ip.InactiveDurableSubscriberIpStorageReader;
import com.zallador.events.routing.impl.ip.IpQueue;
import com.zallador.events.routing.impl.ip.IpStorage;
import com.zallador.events.routing.impl.ip.IpStorageReader;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The In-Process store-and-forward queue of an event type.
 */
class IpStorageTest {

    /**
     * JUnit supplies a fresh temporary directory for every test, so each test gets a new fixture
     * and an empty storage directory.
     */
    @TempDir
    Path root;

    private RoutingFixture fixture;
    private Path file;

    @BeforeEach
    void createFixture() throws Exception {
        fixture = new RoutingFixture(root);
        // The storage file expected for RoutingFixture.TYPE: it must exist after a persistent stop
        // and be gone once the storage has been emptied.
        file = fixture.storageDirectory.resolve(RoutingFixture.TYPE + ".mem");
    }

    @Test
    void persistentEventsAreReadBackForTheReadersThatComeBack() throws Exception {
        IpStorage storage = start(true);
        storage.addIpStorageReader(reader("In-Process-d1"));
        storage.addIpStorageReader(reader("In-Process-d2"));
        storage.send(fixture.event(0), true);
        storage.send(fixture.event(1), true);
        storage.stop();
        assertTrue(Files.exists(file));

        storage = start(true);
        // Six entries after the restart: two data events, each preceded by one destination event
        // for each of the two readers, which gives 2 × (2 + 1).
        assertEquals(6, storage.size());
        // Only In-Process-d1 is kept as a reliable reader, so afterwards describe lists only its
        // entries and In-Process-d2 has no last data key.
        storage.update(Collections.singletonMap("reliableIpStorageReaders", Collections.singletonList("In-Process-d1")));

        assertEquals("In-Process-d1:0 In-Process-d1:1", describe(storage));
        // The data event for event 1 is the final stored entry, so d1's last data key equals the
        // storage's last key.
        assertEquals(storage.getLastKey(), storage.getLastDataEventKey("In-Process-d1"));
        // -1 is what a reader with no stored data event gets back.
        assertEquals(-1, storage.getLastDataEventKey("In-Process-d2"));
        // getCurrentSize(true) reports 2 here, the data events, not the six entries that size()
        // counted before the update.
        assertEquals(2, storage.getCurrentSize(true));
        // Cleaning up the only remaining reader empties the storage, and the stop that follows
        // then leaves no file behind.
        storage.cleanUpStorage("In-Process-d1");
        assertEquals(0, storage.size());
        storage.stop();
        assertFalse(Files.exists(file));
    }

    @Test
    void inMemoryEventsAreNotWrittenAndNothingIsStoredWithoutReaders() throws Exception {
        IpStorage storage = start(false);
        List<String> outcomes = new ArrayList<>();
        // No reader is registered yet, so nothing is stored, yet the handler is still told of
        // success.
        storage.sendAsync(fixture.event(0), handler(outcomes), true);
        assertEquals(0, storage.size());
        assertEquals(Collections.singletonList("success"), outcomes);

        storage.addIpStorageReader(reader("In-Process-d1"));
        // Only sends made after a reader is registered are kept, so event 0 never appears and
        // event 1 does.
        storage.sendAsync(fixture.event(1), handler(outcomes), true);

        assertEquals("In-Process-d1:1", describe(storage));
        assertEquals(1, storage.getCurrentSize(false));
        // The handler is called once for each of the two sends, whether or not the event was
        // stored.
        assertEquals(2, outcomes.size());
        storage.stop();
        // Non-persistent storage never creates the ".mem" file.
        assertFalse(Files.exists(file));
    }

    @Test
    void aReaderPausesWhileTheStorageKeepsFailing() throws Exception {
        AtomicInteger reads = new AtomicInteger();
        AtomicBoolean failing = new AtomicBoolean(true);
        // The proxy queue reports one entry and a last key of -1. getFirstKey counts each call and
        // throws while failing is set, and every other method returns null.
        IpQueue storage = (IpQueue) Proxy.newProxyInstance(IpQueue.class.getClassLoader(), new Class<?>[] {IpQueue.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                    case "size":
                        return 1L;
                    case "getFirstKey":
                        reads.incrementAndGet();
                        if (failing.get()) {
                            throw new IOException("storage failed");
                        }
                        return 0L;
                    case "getLastKey":
                        return -1L;
                    default:
                        return null;
                    }
                });
        // The reader is built directly on the proxy queue, with null as its first argument.
        IpStorageReader reader = new IpStorageReader(null, storage);
        reader.setId("In-Process-d1");
        reader.start();
        // Wait until the reader has made its first read attempt, so the pause below is measured
        // from that failure.
        while (reads.get() == 0) {
            Thread.sleep(10);
        }
        // After 300 ms the count must still be 1, meaning the reader waits longer than that after
        // a failed read instead of retrying at once.
        Thread.sleep(300);
        assertEquals(1, reads.get());
        failing.set(false);
        reader.stop();
    }

    /**
     * Builds the storage for RoutingFixture.TYPE in the fixture directory with the given
     * persistence flag and a new lock, and starts it before returning.
     */
    private IpStorage start(boolean persistent) throws Exception {
        IpStorage storage = new IpStorage(fixture.storageDirectory.toString(), fixture.types, RoutingFixture.TYPE, null,
                persistent, new ReentrantLock());
        storage.start();
        return storage;
    }

    private static InactiveDurableSubscriberIpStorageReader reader(String id) {
        InactiveDurableSubscriberIpStorageReader reader = new InactiveDurableSubscriberIpStorageReader();
        reader.setId(id);
        return reader;
    }

    /**
     * Lists each stored destination event as reader:value of the data event it precedes.
     */
    private static String describe(IpStorage storage) throws Exception {
        List<String> entries = new ArrayList<>();
        List<String> readers = new ArrayList<>();
        // Keys are read inclusively. Destination events collect until a data event arrives; that
        // data event then yields one entry per collected reader, and the list is cleared. For
        // example d1, d2, data 0 gives "In-Process-d1:0 In-Process-d2:0".
        for (long key = storage.getFirstKey(); key <= storage.getLastKey(); key++) {
            Object event = storage.getEvent(key);
            if (event instanceof DestinationEvent) {
                readers.add(((DestinationEvent) event).getConsumerId());
            } else if (event instanceof DataEvent) {
                for (String reader : readers) {
                    entries.add(reader + ":" + RoutingFixture.value(((DataEvent) event).getErEvent()));
                }
                readers.clear();
            }
        }
        return String.join(" ", entries);
    }

    /**
     * Records each outcome as a string, so the tests can check both the order and the number of
     * callbacks.
     */
    private static DeliveryCompleteHandler handler(List<String> outcomes) {
        return new DeliveryCompleteHandler() {
            @Override
            public void onSuccess() {
                outcomes.add("success");
            }

            @Override
            public void onFailure(Exception exception) {
                outcomes.add("failure");
            }
        };
    }
}
