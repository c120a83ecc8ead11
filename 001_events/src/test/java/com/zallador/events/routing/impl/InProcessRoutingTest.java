/*
 * Events are sent through an event type usage on the In-Process service and checked as they reach
 * each kind of subscriber. Tests cover plain delivery, redelivery after a durable subscriber
 * reconnects under in-order and any-order acknowledgement, round-robin delivery limited by a
 * window for shared subscribers, and the refusal of serial durable subscribers and of persistent
 * events without an id. Others cover what happens when the queue is full and when an asynchronous
 * persistent send completes. The fixture is created before each test but not started, so a test
 * can write settings first. Listeners wrap each event in a Delivery, and the assertions compare
 * the text forms.
 */
package com.zallador.events.routing.impl;

import static com.zallador.events.routing.impl.RoutingFixture.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zallador.events.routing.DeliveryCompleteHandler;
import com.zallador.events.routing.InvalidEventException;
import com.zallador.events.routing.QueueFullException;
import com.zallador.events.routing.UnsupportedSubscriberException;
import com.zallador.events.routing.subscriber.AnyOrderAckHandler;
import com.zallador.events.routing.subscriber.AnyOrderAckListener;
import com.zallador.events.routing.subscriber.DurableSubscriber;
import com.zallador.events.routing.subscriber.ExclusiveDurableParams;
import com.zallador.events.routing.subscriber.ExclusiveNonDurableParams;
import com.zallador.events.routing.subscriber.InOrderAckHandler;
import com.zallador.events.routing.subscriber.InOrderAckListener;
import com.zallador.events.routing.subscriber.NonDurableSubscriber;
import com.zallador.events.routing.subscriber.SerialDurableParams;
import com.zallador.events.routing.subscriber.SharedDurableParams;
import com.zallador.events.routing.subscriber.SubscriberObserver;
import com.zallador.events.routing.subscriber.SubscriberStatus;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Events routed through the In-Process service, behind the licence check.
 */
class InProcessRoutingTest {

    @TempDir
    Path root;

    private RoutingFixture fixture;

    @BeforeEach
    void createFixture() throws Exception {
        // The fixture is not started here, so that a test such as the full-queue one can write its
        // settings before the start.
        fixture = new RoutingFixture(root);
    }

    @AfterEach
    void stop() {
        fixture.stop();
    }

    @Test
    void emittedEventsReachANonDurableSubscriber() throws Exception {
        fixture.start();
        EventTypeUsage usage = fixture.usage();
        RoutingFixture.Received<Integer> received = new RoutingFixture.Received<>();
        NonDurableSubscriber subscriber = usage.subscribeExclusiveNonDurable(event -> received.add(value(event)),
                ExclusiveNonDurableParams.create(fixture.type));

        for (int i = 0; i < 3; i++) {
            usage.send(fixture.event(i), true);
        }

        // The three events must arrive in the order they were sent.
        assertEquals(Arrays.asList(0, 1, 2), received.next(3));
        subscriber.close();
    }

    @Test
    void exclusiveInOrderAckRedeliversTheEventsNotAckedWhenSubscribedAgain() throws Exception {
        fixture.start();
        EventTypeUsage usage = fixture.usage();
        RoutingFixture.Received<Delivery<InOrderAckHandler>> received = new RoutingFixture.Received<>();
        // The handler is kept with each delivery so that the test can acknowledge events later.
        InOrderAckListener listener = (event, info, handler) -> received.add(new Delivery<>(event, info.isRedelivered(), handler));
        ExclusiveDurableParams params = ExclusiveDurableParams.create(fixture.type, "d1");
        DurableSubscriber subscriber = usage.subscribeExclusiveDurable(listener, params);
        for (int i = 0; i < 3; i++) {
            usage.send(fixture.event(i), true);
        }
        List<Delivery<InOrderAckHandler>> first = received.next(3);
        // acknowledges events 0 and 1
        first.get(1).handler.ackUpToEvent();
        // Closing without unsubscribing keeps the durable subscription, so event 3, sent while the
        // subscriber is closed, has to wait for it.
        subscriber.close();
        usage.send(fixture.event(3), true);

        subscriber = usage.subscribeExclusiveDurable(listener, params);

        // Event 2 was delivered before and comes back marked redelivered; event 3 was never
        // delivered, so it is not marked.
        assertEquals(Arrays.asList("2 redelivered", "3"), describe(received.next(2)));
        subscriber.closeAndUnsubscribe();
    }

    @Test
    void exclusiveAnyOrderAckRedeliversOnlyTheEventsNotAcked() throws Exception {
        fixture.start();
        EventTypeUsage usage = fixture.usage();
        RoutingFixture.Received<Delivery<AnyOrderAckHandler>> received = new RoutingFixture.Received<>();
        AnyOrderAckListener listener = (event, info, handler) -> received.add(new Delivery<>(event, info.isRedelivered(), handler));
        ExclusiveDurableParams params = ExclusiveDurableParams.create(fixture.type, "d1");
        DurableSubscriber subscriber = usage.subscribeExclusiveDurable(listener, params);
        for (int i = 0; i < 3; i++) {
            usage.send(fixture.event(i), true);
        }
        List<Delivery<AnyOrderAckHandler>> first = received.next(3);
        // Events 0 and 2 are acknowledged out of order, leaving only event 1 unacknowledged.
        first.get(0).handler.ackEvent();
        first.get(2).handler.ackEvent();
        subscriber.close();

        subscriber = usage.subscribeExclusiveDurable(listener, params);

        assertEquals(Arrays.asList("1 redelivered"), describe(received.next(1)));
        // The 300 ms poll shows that the acknowledged events do not come back.
        assertNull(received.poll(300));
        subscriber.closeAndUnsubscribe();
    }

    @Test
    void sharedDurableGivesEventsRoundRobinWithinTheWindow() throws Exception {
        fixture.start();
        EventTypeUsage usage = fixture.usage();
        RoutingFixture.Received<Delivery<AnyOrderAckHandler>> received = new RoutingFixture.Received<>();
        DurableSubscriber[] subscribers = new DurableSubscriber[2];
        for (int s = 0; s < 2; s++) {
            // The name is copied into a local variable for the lambda, so each delivery records
            // which subscriber got it.
            String name = "s" + s;
            // Both subscribers share one subscription name. The assertions below show that each
            // one holds at most two unacknowledged events, matching the last argument.
            subscribers[s] = usage.subscribeSharedDurable(
                    (event, info, handler) -> received.add(new Delivery<>(event, info.isRedelivered(), handler, name)),
                    SharedDurableParams.create(fixture.type, "shared", null, 2));
        }
        for (int i = 0; i < 5; i++) {
            usage.send(fixture.event(i), true);
        }

        List<Delivery<AnyOrderAckHandler>> first = received.next(4);
        // The two subscribers deliver on their own, so arrival order is not fixed; sorting by
        // value makes the comparison stable.
        first.sort(Comparator.comparingInt(delivery -> delivery.value));
        assertEquals(Arrays.asList("0 to s0", "1 to s1", "2 to s0", "3 to s1"), describe(first));
        // each subscriber has two events not acknowledged: the windows are full
        assertNull(received.poll(300));
        // Acknowledging event 0, which went to s0, frees one place in s0's window, so event 4 goes
        // to s0.
        first.get(0).handler.ackEvent();
        assertEquals("4 to s0", received.next().toString());
        for (DurableSubscriber subscriber : subscribers) {
            subscriber.closeAndUnsubscribe();
        }
    }

    @Test
    void serialDurableWithAnInProcessSourceIsRefused() throws Exception {
        fixture.start();
        EventTypeUsage usage = fixture.usage();
        CompletableFuture<SubscriberStatus> status = new CompletableFuture<>();
        RoutingFixture.Received<Integer> received = new RoutingFixture.Received<>();

        DurableSubscriber subscriber = usage.subscribeSerialDurable((event, info, handler) -> received.add(value(event)),
                SerialDurableParams.create(fixture.type, "serial", observer(status)));
        // The subscribe call itself returns, and the refusal is reported only through the
        // observer.
        usage.send(fixture.event(1), true);

        SubscriberStatus refused = status.get(RoutingFixture.TIMEOUT_SECONDS, TimeUnit.SECONDS);
        assertEquals(SubscriberStatus.Status.NOT_CONFIGURED, refused.getStatus());
        assertInstanceOf(UnsupportedSubscriberException.class, refused.getException());
        // The observer takes only the first status; once refused, the subscriber gets no events.
        assertTrue(refused.getException().getMessage().contains("[DEVDERE0108]"));
        assertNull(received.poll(300));
        subscriber.close();
    }

    @Test
    void tryEmitOnAFullQueueThrowsQueueFullException() throws Exception {
        // With an in-memory capacity of 2 and non-persistent events, IpStorage.store admits an
        // event only while inMemorySize < 2. The sizes go 0 to 1 to 2, so the third event fails
        // the check.
        fixture.writeEventTypeSettings("2", "1000", "Non-Persistent");
        fixture.start();
        EventTypeUsage usage = fixture.usage();
        RoutingFixture.Received<Delivery<AnyOrderAckHandler>> received = new RoutingFixture.Received<>();
        DurableSubscriber subscriber = usage.subscribeExclusiveDurable(
                (AnyOrderAckListener) (event, info, handler) -> received.add(new Delivery<>(event, false, handler)),
                ExclusiveDurableParams.create(fixture.type, "d1"));
        // Sending with false means a full queue fails at once instead of waiting.
        usage.send(fixture.event(0), false);
        usage.send(fixture.event(1), false);

        assertThrows(QueueFullException.class, () -> usage.send(fixture.event(2), false));
        CompletableFuture<Void> tryEmit = new CompletableFuture<>();
        // The asynchronous variant does not throw; it reports the full queue through onFailure,
        // which fails the future.
        usage.send(fixture.event(2), new DeliveryCompleteHandler() {
            @Override
            public void onSuccess() {
                tryEmit.complete(null);
            }

            @Override
            public void onFailure(Exception exception) {
                tryEmit.completeExceptionally(exception);
            }
        }, false);
        ExecutionException failure = assertThrows(ExecutionException.class, tryEmit::get);
        assertInstanceOf(QueueFullException.class, failure.getCause());

        // emit waits for the space that an acknowledgement frees
        CompletableFuture<Void> emit = CompletableFuture.runAsync(() -> {
            try {
                // Sending with true on a full queue makes IpStorage.store wait on its not-full
                // condition, checking again every 100 ms, so this call blocks.
                usage.send(fixture.event(3), true);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        Delivery<AnyOrderAckHandler> delivery = received.next();
        // Event 0 has been delivered but not yet acknowledged, so the queue is still full and the
        // send is still waiting.
        assertFalse(emit.isDone());
        // With a single reader, acknowledging event 0 removes its destination event and its data
        // event. This brings the in-memory count down to 1 and wakes the waiting sender.
        delivery.handler.ackEvent();
        emit.get(RoutingFixture.TIMEOUT_SECONDS, TimeUnit.SECONDS);
        // Event 2 was refused both times and never stored, so after event 1 comes event 3.
        assertEquals(Arrays.asList("1", "3"), describe(received.next(2)));
        subscriber.closeAndUnsubscribe();
    }

    @Test
    void asyncEmitOfAPersistentEventCompletesOnceItIsWrittenToTheStorageFile() throws Exception {
        fixture.start();
        EventTypeUsage usage = fixture.usage();
        DurableSubscriber subscriber = usage.subscribeExclusiveDurable((AnyOrderAckListener) (event, info, handler) -> { },
                ExclusiveDurableParams.create(fixture.type, "d1"));
        CompletableFuture<Boolean> sent = new CompletableFuture<>();

        // For a persistent event, IpStorage.sendAsync holds the handler until the sync thread or a
        // full batch has synced the file. So when onSuccess runs, the .mem file named after the
        // type already exists.
        usage.send(fixture.event(1), new DeliveryCompleteHandler() {
            @Override
            public void onSuccess() {
                sent.complete(Files.exists(fixture.storageDirectory.resolve(RoutingFixture.TYPE + ".mem")));
            }

            @Override
            public void onFailure(Exception exception) {
                sent.completeExceptionally(exception);
            }
        }, true);

        assertTrue(sent.get(RoutingFixture.TIMEOUT_SECONDS, TimeUnit.SECONDS));
        // The listener never acknowledges, so the one persistent data event is still stored and
        // counted on disk.
        assertEquals(1, usage.getIpStorage().getCurrentSize(true));
        subscriber.closeAndUnsubscribe();
        // size counts destination and data events together, so zero means unsubscribing left
        // neither behind.
        assertEquals(0, usage.getIpStorage().size());
    }

    @Test
    void persistentEventWithoutEventIdIsRefused() throws Exception {
        fixture.start();
        EventTypeUsage usage = fixture.usage(RoutingFixture.PLAIN_TYPE);

        InvalidEventException e = assertThrows(InvalidEventException.class,
                () -> usage.send(fixture.plainType.createEventBuilder().setValue("value", 1).build(), true));
        assertTrue(e.getMessage().contains("[DEVDERE0043]"), e.getMessage());
    }

    private static SubscriberObserver observer(CompletableFuture<SubscriberStatus> status) {
        return new SubscriberObserver() {
            @Override
            public void notify(SubscriberStatus subscriberStatus) {
                // A CompletableFuture completes only once, so only the first status reported is
                // kept.
                status.complete(subscriberStatus);
            }

            @Override
            public void onEventProcessingException(Exception exception) {
            }
        };
    }

    private static List<String> describe(List<? extends Delivery<?>> deliveries) {
        return deliveries.stream().map(Delivery::toString).collect(Collectors.toList());
    }

    /**
     * An event given to a durable subscriber.
     */
    static final class Delivery<H> {
        final int value;
        final boolean redelivered;
        final H handler;
        final String subscriber;

        Delivery(com.zallador.events.Event event, boolean redelivered, H handler) {
            // A null subscriber leaves out the " to" part of the text.
            this(event, redelivered, handler, null);
        }

        Delivery(com.zallador.events.Event event, boolean redelivered, H handler, String subscriber) {
            this.value = value(event);
            this.redelivered = redelivered;
            this.handler = handler;
            this.subscriber = subscriber;
        }

        @Override
        public String toString() {
            // For example, value 2 redelivered with no subscriber gives "2 redelivered", and value
            // 4 given to s0 gives "4 to s0".
            return value + (redelivered ? " redelivered" : "") + (subscriber == null ? "" : " to " + subscriber);
        }
    }
}
