/*
 * Runs a monitoring execution against a proxy routing that records calls instead of connecting. It
 * checks that each configured type is subscribed in the order given, and that the listener handed
 * over prints events in the chosen format. The banner lines and the printed event are read from
 * one buffer.
 */
package com.zallador.events.console.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zallador.events.console.core.EventsConsoleInternalLaunchConfiguration;
import com.zallador.events.console.core.MessageFormatSetting;
import com.zallador.events.routing.EventRouting;
import com.zallador.events.routing.subscriber.AutoAckListener;
import com.zallador.events.routing.subscriber.ExclusiveNonDurableParams;
import com.zallador.events.type.repository.Repositories;
import com.zallador.events.type.repository.nonosgi.RepositoriesFactory;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MonitoringExecutionTest {

  @Test
  void subscribesEachTypeWithListenerThatPrintsItsEvents(@TempDir Path configuration) throws Exception {
    Repositories repositories = RepositoriesFactory.getRepositories(Path.of("../example/TypeRepository"));
    // routing behind the licence check: it records the subscriptions
    List<String> subscribed = new ArrayList<>();
    List<AutoAckListener> listeners = new ArrayList<>();
    EventRouting routing = (EventRouting) Proxy.newProxyInstance(EventRouting.class.getClassLoader(),
        new Class<?>[] {EventRouting.class}, (proxy, method, args) -> {
          // args[0] is taken as the listener and args[1] as the subscription parameters, with the
          // type read from them.
          subscribed.add(method.getName() + " " + ((ExclusiveNonDurableParams) args[1]).getEventType().getFullyQualifiedName());
          listeners.add((AutoAckListener) args[0]);
          return null;
        });
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Two types in this order with the local name format; the temporary folder appears again in
    // the banner line.
    EventsConsoleInternalLaunchConfiguration launchConfig = new EventsConsoleInternalLaunchConfiguration(
        List.of("com.acme.Location", "com.acme.Temperature"), configuration, List.of(MessageFormatSetting.SHOW_LOCAL_NAME), true);

    new MonitoringExecution(launchConfig, repositories, routing, new PrintStream(out, true)).startMonitoring();
    // The first listener belongs to the location subscription, so this event prints as the last
    // output line.
    listeners.get(0).onEvent(repositories.getTypeRepository().getUniqueEventType("com.acme.Location")
        .createEventBuilder().setValue("name", "Lab").build());

    assertEquals(List.of("subscribeExclusiveNonDurable com.acme.Location", "subscribeExclusiveNonDurable com.acme.Temperature"),
        subscribed);
    // The banner, the format line and one line per subscribed type all come before any event, in
    // that order.
    assertEquals(List.of("Monitoring events with the configuration in " + configuration + ". Press Enter to stop.",
        "Message format: Local event type name",
        "Listening to events of the type com.acme.Location.",
        "Listening to events of the type com.acme.Temperature.",
        "{\"type\":\"Location\",\"fields\":{\"name\":\"Lab\"}}"), out.toString().lines().toList());
  }
}
