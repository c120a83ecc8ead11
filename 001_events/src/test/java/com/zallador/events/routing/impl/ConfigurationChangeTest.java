/*
 * Each test starts a routing on a fresh temporary root through the fixture, writes a changed piece
 * of configuration through that same fixture, and then checks that the running objects pick up the
 * change. The changes cover the queue capacities, whether the event type usage is persistent, the
 * sequence of subscriber statuses, and whether events are queued or sent directly. Where the
 * change is not visible at once, the test waits with the fixture's await helper before asserting.
 * A new fixture is built before every test and stopped after it, so no routing carries over from
 * one test to the next.
 */
package com.zallador.events.routing.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.zallador.events.routing.NoSourceServiceException;
import com.zallador.events.routing.impl.ip.IpStorage;
import com.zallador.events.routing.subscriber.AnyOrderAckListener;
import com.zallador.events.routing.subscriber.ExclusiveDurableParams;
import com.zallador.events.routing.subscriber.ExclusiveNonDurableParams;
import com.zallador.events.routing.subscriber.SubscriberObserver;
import com.zallador.events.routing.subscriber.SubscriberStatus;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Changes written to the configuration folder reach the running routing through its listeners.
 */
class ConfigurationChangeTest {

    /**
     * This is an instance field, so JUnit gives every test method its own empty directory.
     */
    @TempDir
    Path root;

    private RoutingFixture fixture;

    @BeforeEach
    void start() throws Exception {
        // The fixture is started here and stopped in the after-each method, which JUnit runs even
        // when the test fails.
        fixture = new RoutingFixture(root);
        fixture.start();
    }

    @AfterEach
    void stop() {
        fixture.stop();
    }

    @Test
    void changedDefaultCapacityReachesTheQueue() throws Exception {
        EventTypeUsage usage = fixture.usage();
        // The listener never acknowledges anything; the subscription is only there so that the
        // usage has a queue to return.
        usage.subscribeExclusiveDurable((AnyOrderAckListener) (event, info, handler) -> { },
                ExclusiveDurableParams.create(fixture.type, "d1"));
        IpStorage storage = usage.getIpStorage();
        // 1000 is IpStorage's default in-memory capacity, so this shows that nothing has changed
        // the capacity before the write below.
        assertEquals(1000, storage.getCapacity(false));

        fixture.writeRuntimeConfiguration("5");

        // IpStorage.update replaces only the keys it is given, so only the in-memory capacity is
        // expected to change here.
        RoutingFixture.await(() -> storage.getCapacity(false) == 5, "the new in-memory capacity");
    }

    @Test
    void changedEventTypeSettingsReachTheQueueAndTheDeliveryMode() throws Exception {
        EventTypeUsage usage = fixture.usage();
        usage.subscribeExclusiveDurable((AnyOrderAckListener) (event, info, handler) -> { },
                ExclusiveDurableParams.create(fixture.type, "d1"));
        IpStorage storage = usage.getIpStorage();
        // The event type starts out persistent, so the switch written below can be seen flipping
        // this flag to FALSE.
        assertEquals(Boolean.TRUE, usage.isPersistent());

        // The condition below pairs the first value with the in-memory capacity and the second
        // with the on-disk capacity.
        fixture.writeEventTypeSettings("7", "8", "Non-Persistent");

        RoutingFixture.await(() -> storage.getCapacity(false) == 7 && storage.getCapacity(true) == 8
                && Boolean.FALSE.equals(usage.isPersistent()), "the new event type settings");
        // IpStorage reads its persistent mode when each event is stored, so this send comes after
        // the wait. A count of one here, with no on-disk event, shows the event went to memory
        // only.
        usage.send(fixture.event(0), true);
        assertEquals(1, storage.getCurrentSize(false));
    }

    @Test
    void serviceGroupChangesStopAndRestartTheSubscribers() throws Exception {
        EventTypeUsage usage = fixture.usage();
        RoutingFixture.Received<Integer> received = new RoutingFixture.Received<>();
        RoutingFixture.Received<SubscriberStatus> statuses = new RoutingFixture.Received<>();
        usage.subscribeExclusiveNonDurable(event -> received.add(RoutingFixture.value(event)),
                ExclusiveNonDurableParams.create(fixture.type, observer(statuses)));
        // The observer records statuses in the order they arrive, so each next() call reads the
        // following status.
        assertEquals(SubscriberStatus.Status.CONNECTED, statuses.next().getStatus());

        // With no second value, the subscriber is expected to report DISCONNECTED and then
        // NOT_CONFIGURED, carrying a NoSourceServiceException.
        fixture.writeServiceGroups("Yes", null);

        assertEquals(SubscriberStatus.Status.DISCONNECTED, statuses.next().getStatus());
        SubscriberStatus notConfigured = statuses.next();
        assertEquals(SubscriberStatus.Status.NOT_CONFIGURED, notConfigured.getStatus());
        assertInstanceOf(NoSourceServiceException.class, notConfigured.getException());
        usage.send(fixture.event(0), true);
        // Nothing may arrive within 300 ms, because there is no source while this event is sent.
        assertNull(received.poll(300));

        fixture.writeServiceGroups("Yes", "SourceAndDestination");

        assertEquals(SubscriberStatus.Status.CONNECTED, statuses.next().getStatus());
        usage.send(fixture.event(1), true);
        // The subscriber is non-durable, so event 0, sent while it had no source, is not delivered
        // later; only event 1 arrives.
        assertEquals(1, received.next());
    }

    /**
     * The flag applies to a single network destination service (the configuration refuses it "No" with In-Process).
     */
    @Test
    void changedStoreAndForwardFlagSwitchesBetweenTheQueueAndDirectSending() throws Exception {
        // The service setup has to be in place before the start, so the routing started in the
        // before-each method is stopped first and then restarted.
        fixture.stop();
        fixture.writeRecordingService("Recorder");
        fixture.writeServiceGroup("Yes", RoutingFixture.service("Recorder", "DestinationOnly"));
        fixture.start();
        EventTypeUsage usage = fixture.usage();
        usage.send(fixture.event(0), true);
        // The recording service labels each event by how it reached it, "queued" or "direct".
        assertEquals("0 queued", RecordingService.SENT.next());

        fixture.writeServiceGroup("No", RoutingFixture.service("Recorder", "DestinationOnly"));

        // Waiting for the queue to disappear makes sure event 1 cannot still go through the old
        // queue.
        RoutingFixture.await(() -> usage.getIpStorage() == null, "the queue to stop");
        usage.send(fixture.event(1), true);
        assertEquals("1 direct", RecordingService.SENT.next());

        fixture.writeServiceGroup("Yes", RoutingFixture.service("Recorder", "DestinationOnly"));

        // Waiting here makes sure the queue exists again before event 2 is sent.
        RoutingFixture.await(() -> usage.getIpStorage() != null, "the queue to start");
        usage.send(fixture.event(2), true);
        assertEquals("2 queued", RecordingService.SENT.next());
    }

    /**
     * The observer keeps every status, in order; processing exceptions are ignored.
     */
    private static SubscriberObserver observer(RoutingFixture.Received<SubscriberStatus> statuses) {
        return new SubscriberObserver() {
            @Override
            public void notify(SubscriberStatus subscriberStatus) {
                statuses.add(subscriberStatus);
            }

            @Override
            public void onEventProcessingException(Exception exception) {
            }
        };
    }
}
