/*
 * Checks what survives a stop and start of the routing: a durable exclusive subscription with its
 * unacknowledged and undelivered events, the events stored for a stream, and the events held for a
 * network service that does not acknowledge. Each test builds a fresh RoutingFixture in a
 * temporary folder, sends events, stops the routing, checks the storage file and starts it again.
 * Start waits for the clean-up thread, so the assertions after it see the replayed state.
 */
package com.zallador.events.routing.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zallador.events.routing.StreamId;
import com.zallador.events.routing.impl.InProcessRoutingTest.Delivery;
import com.zallador.events.routing.subscriber.DurableSubscriber;
import com.zallador.events.routing.subscriber.ExclusiveDurableParams;
import com.zallador.events.routing.subscriber.InOrderAckHandler;
import com.zallador.events.routing.subscriber.InOrderAckListener;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Durable In-Process subscriptions, inactive subscribers and stored persistent events across a restart of the
 * routing, behind the licence check.
 */
class RestartTest {

    /**
     * A new folder for each test, so no storage file from an earlier test is read back.
     */
    @TempDir
    Path root;

    private RoutingFixture fixture;

    @BeforeEach
    void createFixture() throws Exception {
        fixture = new RoutingFixture(root);
    }

    @AfterEach
    void stop() {
        fixture.stop();
    }

    @Test
    void durableSubscriptionAndItsStoredEventsSurviveARestart() throws Exception {
        EventRoutingImpl routing = fixture.start();
        EventTypeUsage usage = fixture.usage();
        RoutingFixture.Received<Delivery<InOrderAckHandler>> received = new RoutingFixture.Received<>();
        InOrderAckListener listener = (event, info, handler) -> received.add(new Delivery<>(event, info.isRedelivered(), handler));
        ExclusiveDurableParams params = ExclusiveDurableParams.create(fixture.type, "d1");
        DurableSubscriber subscriber = usage.subscribeExclusiveDurable(listener, params);
        usage.send(fixture.event(0), true);
        // Waits for event 0; the listener never acknowledges it, so after the restart it comes
        // back marked redelivered.
        received.next();
        // Closing without unsubscribing keeps d1 durable but inactive, so event 1, sent next, is
        // stored for it.
        subscriber.close();
        usage.send(fixture.event(1), true);

        fixture.stop();
        // The in-process storage is a file named after the type plus .mem, under runtime/storage.
        assertTrue(Files.exists(fixture.storageDirectory.resolve(RoutingFixture.TYPE + ".mem")));
        routing = fixture.start();

        // the clean-up thread has read the stored events back for the inactive subscriber
        assertEquals(Collections.singletonList("d1"), routing.getDurableIpSubscriptions(RoutingFixture.TYPE));
        assertEquals(Collections.singletonList("d1"),
                routing.getInactiveSubscriptionsManager().getExclusiveInOrderSubscriberIds(RoutingFixture.TYPE));
        EventTypeInfrastructure replayed = routing.getEventTypeInfrastructures().get(RoutingFixture.TYPE);
        // Two events: event 0, delivered but not acknowledged, and event 1, stored while d1 was
        // inactive.
        assertEquals(2, replayed.getIpStorage().getCurrentSize(true));

        subscriber = fixture.usage().subscribeExclusiveDurable(listener, params);

        // Reconnecting d1 delivers the stored events in order: the redelivered one first.
        assertEquals(Arrays.asList("0 redelivered", "1"),
                received.next(2).stream().map(Delivery::toString).collect(Collectors.toList()));
        assertTrue(routing.getInactiveSubscriptionsManager().getExclusiveInOrderSubscriberIds(RoutingFixture.TYPE).isEmpty());
        // Unlike close, this also drops the durable subscription, which the next line checks.
        subscriber.closeAndUnsubscribe();
        assertTrue(routing.getDurableIpSubscriptions(RoutingFixture.TYPE).isEmpty());
    }

    @Test
    void storedEventsOfAStreamAreReadBackIntoTheUsageOfThatStream() throws Exception {
        fixture.start();
        StreamId stream = StreamId.from("s1");
        EventTypeUsage usage = fixture.usage(RoutingFixture.TYPE, stream);
        // Subscribing and closing at once leaves an inactive durable d1 on stream s1, so the event
        // sent next is stored.
        usage.subscribeExclusiveDurable((InOrderAckListener) (event, info, handler) -> { },
                ExclusiveDurableParams.create(fixture.type, stream, "d1")).close();
        usage.send(fixture.event(0), true);

        fixture.stop();
        // For a stream, both the file name and the infrastructure key join the type name and the
        // stream id with a dash.
        assertTrue(Files.exists(fixture.storageDirectory.resolve(RoutingFixture.TYPE + "-s1.mem")));
        EventRoutingImpl routing = fixture.start();

        assertEquals(1, routing.getEventTypeInfrastructures().get(RoutingFixture.TYPE + "-s1").getIpStorage()
                .getCurrentSize(true));
    }

    @Test
    void eventsStoredForANetworkServiceAreSentAgainByTheCleanUpThread() throws Exception {
        // The recording service and a group that only sends to it (DestinationOnly) are written
        // before start.
        fixture.writeRecordingService("Recorder");
        fixture.writeServiceGroup("Yes", RoutingFixture.service("Recorder", "DestinationOnly"));
        fixture.start();
        EventTypeUsage usage = fixture.usage();
        // While this static flag is false the events stay stored; the finally restores it so later
        // tests are not affected.
        RecordingService.acknowledge = false;
        try {
            usage.send(fixture.event(0), true);
            usage.send(fixture.event(1), true);
            assertEquals(Arrays.asList("0 queued", "1 queued"), RecordingService.SENT.next(2));
        } finally {
            RecordingService.acknowledge = true;
        }

        fixture.stop();
        // The clean-up thread, which start waits for, sends both stored events again.
        fixture.start();

        assertEquals(Arrays.asList("0 queued", "1 queued"), RecordingService.SENT.next(2));
        // The events are removed asynchronously once the service acknowledges, so this polls
        // instead of asserting at once.
        RoutingFixture.await(() -> fixture.routing.getEventTypeInfrastructures().get(RoutingFixture.TYPE).getIpStorage()
                .getCurrentSize(true) == 0, "the sent events to be removed");
    }
}
