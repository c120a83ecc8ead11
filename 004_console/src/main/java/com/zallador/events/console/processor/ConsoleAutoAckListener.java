package com.zallador.events.console.processor;

import com.zallador.events.Event;
import com.zallador.events.console.core.EventsConsoleInternalLaunchConfiguration;
import com.zallador.events.console.messages.Messages;
import com.zallador.events.console.runtime.json.EventConsoleSerializer;
import com.zallador.events.json.api.impl.DesEventSerializer;
import com.zallador.events.routing.subscriber.AutoAckListener;

import java.io.PrintStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes received events in JSON format to the given stream.
 * 
 */
public class ConsoleAutoAckListener implements AutoAckListener {

  /**
   * Stream to write out the monitored events.
   */
  private PrintStream out;

  private Logger log = LoggerFactory.getLogger(ConsoleAutoAckListener.class);
  /**
   * Variable holding value for show every Nth events of the monitored type.
   */
  private long everyEventShown = 1;
  /**
   * Counting events.
   * the counter is occasionally reset depending on everyEventShown value.
   */
  private long eventsCounter = 0;
  /**
   * Variable to select the serialization type.
   */
  private DesEventSerializer.Option jsonSerializerOption = DesEventSerializer.Option.NOTYPE_INFO;
  /**
   * ECSerializer holding the launch configuration necessary for the serialization process.
   */
  private EventConsoleSerializer ecSerializer;

  /**
   * 
   * @param out stream
   * @param launchConfig given by the caller
   */
  public ConsoleAutoAckListener(final PrintStream out, final EventsConsoleInternalLaunchConfiguration launchConfig) {
    this.out = out;

    // With this option set, only the 1st, 101st, 201st… events are printed.
    if (launchConfig.showEveryHundredthEvent()) {
      everyEventShown = 100;
    }

    // Local name wins when both options are set. When neither is set, NOTYPE_INFO stays in effect.
    if (launchConfig.showLocalName()) {
      jsonSerializerOption = DesEventSerializer.Option.LOCAL_NAME_ONLY;
    } else if (launchConfig.showFullName()) {
      jsonSerializerOption = DesEventSerializer.Option.FULL_TYPE_INFO;
    }

    ecSerializer = new EventConsoleSerializer(launchConfig.showEventPretty());
  }

  /**
   * 
   * @param event the event to be processed
   */
  @Override
  public void onEvent(final Event event) {
    // Null events are skipped and do not advance the counter.
    if (event != null) {
      // A counter of zero marks an event to print. With everyEventShown 1 the counter resets after
      // every event, so every event is printed.
      if (eventsCounter == 0) {
        final String result = jsonDisplay(event);
        // An empty result follows a failed serialization, and nothing is printed for it. That
        // event still counts toward the sampling.
        if (!result.isEmpty()) {
          out.println(result);
        }
      }
      eventsCounter++;
      if (eventsCounter == everyEventShown) {
        eventsCounter = 0;
      }
    }
  }

  /**
   * 
   * @param event event to be processed
   * @return String object with the event in JSON format
   */
  private String jsonDisplay(final Event event) {
    String strSerializer = "";

    try {
      strSerializer = ecSerializer.serialize(event, jsonSerializerOption);
    } catch (Exception e) {
      log.error(Messages.getMessage(Messages.DEV_DECO_E_0038), e);
      // The stack trace goes to the same stream as the events, interleaved with them.
      e.printStackTrace(out);
    }

    return strSerializer;
  }

}
