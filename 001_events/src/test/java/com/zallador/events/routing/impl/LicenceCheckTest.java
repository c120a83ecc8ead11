package com.zallador.events.routing.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zallador.events.Event;
import com.zallador.events.routing.DeliveryCompleteHandler;
import com.zallador.events.routing.EventRouting;
import com.zallador.events.routing.EventRoutingStoppedException;
import com.zallador.events.routing.InvalidLicenseException;
import com.zallador.events.routing.StreamId;
import com.zallador.events.routing.subscriber.AnyOrderAckListener;
import com.zallador.events.routing.subscriber.ExclusiveDurableParams;
import com.zallador.events.routing.subscriber.ExclusiveNonDurableParams;
import com.zallador.events.routing.subscriber.InOrderAckListener;
import com.zallador.events.routing.subscriber.SerialDurableParams;
import com.zallador.events.routing.subscriber.SharedDurableParams;
import com.zallador.events.type.EventType;

import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

/**
 * No licence key exists: emit, tryEmit and subscribe* through {@link EventRouting} end in
 * {@link InvalidLicenseException}.
 */
class LicenceCheckTest {

    private static final InOrderAckListener IN_ORDER = (event, info, handler) -> { };
    private static final AnyOrderAckListener ANY_ORDER = (event, info, handler) -> { };

    @TempDir
    Path root;

    private RoutingFixture fixture;
    private EventRouting routing;
    private EventType type;
    private Event event;

    @BeforeEach
    void start() throws Exception {
        fixture = new RoutingFixture(root);
        // The routing is running, so each refusal below is due to the licence, not a stopped
        // state.
        routing = fixture.start();
        type = fixture.type;
        event = fixture.event(1);
    }

    @AfterEach
    void stop() {
        fixture.stop();
    }

    @Test
    void emitsAndSubscriptionsEndInInvalidLicenseException() throws Exception {
        StreamId stream = StreamId.from("s1");
        // Each synchronous call must throw. Subscribing "d1" again and again is possible only
        // because every attempt is refused.
        for (Executable call : List.<Executable>of(() -> routing.emit(event), () -> routing.emit(event, stream),
                () -> routing.tryEmit(event), () -> routing.tryEmit(event, stream),
                () -> routing.subscribeExclusiveDurable(IN_ORDER, ExclusiveDurableParams.create(type, "d1")),
                () -> routing.subscribeExclusiveDurable(ANY_ORDER, ExclusiveDurableParams.create(type, "d1")),
                () -> routing.subscribeSharedDurable(ANY_ORDER, SharedDurableParams.create(type, "d1")),
                () -> routing.subscribeSerialDurable(ANY_ORDER, SerialDurableParams.create(type, "d1")),
                () -> routing.subscribeExclusiveNonDurable(e -> { }, ExclusiveNonDurableParams.create(type)))) {
            assertThrows(InvalidLicenseException.class, call);
        }
        // The handler variants do not throw: the failure must arrive through onFailure.
        for (Consumer<DeliveryCompleteHandler> call : List.<Consumer<DeliveryCompleteHandler>>of(
                handler -> routing.emit(event, handler), handler -> routing.emit(event, stream, handler),
                handler -> routing.tryEmit(event, handler), handler -> routing.tryEmit(event, stream, handler))) {
            assertInstanceOf(InvalidLicenseException.class, failureOf(call));
        }
        // nothing was routed
        assertTrue(((EventRoutingImpl) routing).getEventTypeInfrastructures().isEmpty());
    }

    @Test
    void emitChecksTheStateBeforeTheLicenceAndSubscribeAfterIt() throws Exception {
        // Once stopped, emit and tryEmit report the stopped state, while subscribe still reports
        // the licence. The two check in different orders.
        fixture.stop();

        assertThrows(EventRoutingStoppedException.class, () -> routing.emit(event));
        assertThrows(EventRoutingStoppedException.class, () -> routing.tryEmit(event));
        assertInstanceOf(EventRoutingStoppedException.class, failureOf(handler -> routing.emit(event, handler)));
        assertThrows(InvalidLicenseException.class,
                () -> routing.subscribeExclusiveNonDurable(e -> { }, ExclusiveNonDurableParams.create(type)));
    }

    @Test
    void argumentsAreCheckedAfterTheLicenceExceptOnAsyncEmit() {
        // A null event or null parameters still give the licence exception, so arguments are
        // checked after the licence.
        assertThrows(InvalidLicenseException.class, () -> routing.emit(null));
        assertThrows(InvalidLicenseException.class, () -> routing.subscribeSharedDurable(null, null));

        // On asynchronous emit the handler is checked first. A null handler throws
        // IllegalArgumentException with [DEVDERE0003] instead of going to onFailure.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> routing.emit(event, (DeliveryCompleteHandler) null));
        assertTrue(e.getMessage().contains("[DEVDERE0003]"), e.getMessage());
        // A null event with a handler is also thrown directly, not passed to onFailure.
        assertThrows(IllegalArgumentException.class, () -> routing.tryEmit(null, new Handler()));
    }

    private static Exception failureOf(Consumer<DeliveryCompleteHandler> call) throws InterruptedException {
        Handler handler = new Handler();
        call.accept(handler);
        // Waits for the failure. successes must still be 0, so no call both fails and succeeds.
        Exception failure = handler.outcome.next();
        assertEquals(0, handler.successes);
        return failure;
    }

    private static final class Handler implements DeliveryCompleteHandler {
        final RoutingFixture.Received<Exception> outcome = new RoutingFixture.Received<>();
        /**
         * Volatile because onSuccess may run on a thread other than the test thread that reads the
         * count.
         */
        volatile int successes;

        @Override
        public void onSuccess() {
            successes++;
        }

        @Override
        public void onFailure(Exception exception) {
            outcome.add(exception);
        }
    }
}
