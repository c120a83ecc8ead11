package com.zallador.events.routing.impl;

import com.zallador.events.routing.subscriber.AnyOrderAckListener;
import com.zallador.events.routing.subscriber.ExclusiveDurableParams;

import java.nio.file.Path;
import java.util.function.Function;

/**
 * Run by {@link MonitoringTest} in a class loader of its own, so that the routing reads
 * com.zallador.events.routing.enable.jmx afresh: starts the routing, subscribes the exclusive durable d1, which does
 * not acknowledge, and emits two events to it. Returns what stops the routing.
 */
class JmxScenario implements Function<Path, AutoCloseable> {

    @Override
    public AutoCloseable apply(Path root) {
        try {
            RoutingFixture fixture = new RoutingFixture(root);
            fixture.start();
            EventTypeUsage usage = fixture.usage();
            RoutingFixture.Received<Integer> received = new RoutingFixture.Received<>();
            usage.subscribeExclusiveDurable((AnyOrderAckListener) (event, info, handler) -> received.add(RoutingFixture.value(event)),
                    ExclusiveDurableParams.create(fixture.type, "d1"));
            usage.send(fixture.event(0), true);
            usage.send(fixture.event(1), true);
            // Waits until both events are delivered, so both are outstanding and not acknowledged
            // when the caller inspects the routing.
            received.next(2);
            // The routing stays running until the caller closes what is returned.
            return fixture::stop;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
