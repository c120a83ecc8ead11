package com.zallador.events.console.runtime;

import com.zallador.events.console.core.EventsConsoleInternalLaunchConfiguration;
import com.zallador.events.console.messages.Messages;
import com.zallador.events.console.processor.ConsoleAutoAckListener;
import com.zallador.events.routing.EventRouting;
import com.zallador.events.routing.EventRoutingException;
import com.zallador.events.routing.nonosgi.EventRoutingProvider;
import com.zallador.events.routing.subscriber.ExclusiveNonDurableParams;
import com.zallador.events.type.EventType;
import com.zallador.events.type.repository.Repositories;
import com.zallador.events.type.repository.TypeRepository;

import java.io.PrintStream;
import java.util.List;

/**
 * Starts and stops monitoring of event types.
 * 
 */
public class MonitoringExecution {

  private final EventsConsoleInternalLaunchConfiguration launchConfig;

  private TypeRepository typeRepository;

  private EventRouting eventRouting;
  /**
   * Stream to write out the monitored events.
   */
  private PrintStream printStream;

  /**
   * 
   * @param launchConfig given by the caller
   * @param repositories holding related type repository
   * @param eventRouting created by caller
   * @param printStream to write out the monitored events
   * @throws Exception in case of failure
   */
  public MonitoringExecution(final EventsConsoleInternalLaunchConfiguration launchConfig, final Repositories repositories, final EventRouting eventRouting,
      final PrintStream printStream) throws Exception {
    this.launchConfig = launchConfig;
    this.printStream = printStream;
    // The type repository is read once here; later changes to repositories are not seen.
    this.typeRepository = repositories.getTypeRepository();
    this.eventRouting = eventRouting;

  }

  /**
   * Starts monitoring of the configured event types. The output is written to the print stream.
   * 
   * @throws Exception in case of failure
   */
  public void startMonitoring() throws Exception {
    List<String> lsOfEventType = launchConfig.getEventTypes();

    // These header lines are printed before any subscription is made.
    printStream.println(Messages.getMessage(Messages.DEV_DECO_M_0045, launchConfig.getConfigurationLocation()));
    printStream.println(Messages.getMessage(Messages.DEV_DECO_M_0046, launchConfig.showMessageFormats()));

    for (String eventTypeName : lsOfEventType) {
      // Each type gets its own listener, so every type keeps its own sampling counter.
      ConsoleAutoAckListener consoleListener = new ConsoleAutoAckListener(printStream, launchConfig);

      EventType eventType = typeRepository.getUniqueEventType(eventTypeName);
      if (eventType != null) {
        eventRouting.subscribeExclusiveNonDurable(consoleListener, ExclusiveNonDurableParams.create(eventType));
        printStream.println(Messages.getMessage(Messages.DEV_DECO_M_0047, eventTypeName));
      } else {
        // An unknown type name aborts the loop. Types earlier in the list stay subscribed, and
        // later ones are never subscribed.
        throw new EventRoutingException(Messages.getMessage(Messages.DEV_DECO_E_0048, eventTypeName));
      }
    }
  }

  /**
   * Closes event routing.
   */
  public void stopMonitoring() {
    // This closes routing through the static provider, not through the eventRouting instance held
    // by this object.
    EventRoutingProvider.closeEventRouting();
  }

}
