package com.zallador.events.console.ui;

import com.zallador.events.console.Activator;
import com.zallador.events.console.core.EventsConsoleLaunchConfiguration;
import com.zallador.events.console.messages.Messages;

import java.net.URL;
import java.util.HashMap;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleManager;
import org.eclipse.ui.console.MessageConsole;

/**
 * The utility class related to the <code>MessageConsole</code> package. It is provide methods for
 * creating or finding an EventsConsole console view.
 *
 */
public final class MessageConsoleUtil {

  private MessageConsoleUtil() {
    // helper
  }

  /**
   * This static method will locate an exiting EventsConsole console view.
   *
   * @param configuration launch configuration whose name identifies the console
   * @return found <code>MessageConsole</code> instance for name of configuration, and <code>null</code> otherwise.
   *
   */
  public static MessageConsole findMessageConsole(EventsConsoleLaunchConfiguration configuration) {

    // Only an exact name match counts. Launch configurations with the same name therefore share
    // one console.
    String consoleName = getConsoleName(configuration);
    ConsolePlugin plugin = ConsolePlugin.getDefault();
    IConsoleManager consoleManager = plugin.getConsoleManager();
    IConsole[] existing = consoleManager.getConsoles();
    for (IConsole element : existing) {
      if (consoleName.equals(element.getName())) {
        // Any console with this name is expected to be a MessageConsole; a console of another type
        // would throw ClassCastException here.
        return (MessageConsole) element;
      }
    }
    return null;
  }

  /**
   * This static method is used to create an EventsConsole console view.And if this console was allready
   * created in console manager, this method just return it.
   *
   * @param configuration launch configuration whose name identifies the console
   * @param pluginId wrapper plugin this is called from
   * @param imageName the file name of the message console's icon
   * @return the <code>MessageConsole</code> instance for name of configuration.
   *
   */
  public static MessageConsole createMessageConsole(EventsConsoleLaunchConfiguration configuration, String pluginId,
      String imageName) {

    String consoleName = getConsoleName(configuration);
    ConsolePlugin plugin = ConsolePlugin.getDefault();
    IConsoleManager consoleManager = plugin.getConsoleManager();
    IConsole[] existing = consoleManager.getConsoles();
    // An existing console is returned as it is: no new icon, no water marks, and it is not added
    // again.
    for (IConsole element : existing) {
      if (consoleName.equals(element.getName())) {
        return (MessageConsole) element;
      }
    }
    URL url = FileLocator.find(Platform.getBundle(pluginId), new Path(imageName), new HashMap<>());
    new EventsConsolePreferencePage();
    MessageConsole myConsole = new MessageConsole(consoleName, ImageDescriptor.createFromURL(url));
    IPreferenceStore store = Activator.getDefault().getPreferenceStore();
    boolean limit = store.getBoolean("com.zallador.events.console.limitation");
    int lowWaterMark = store.getInt("com.zallador.events.console.lowwatermark");
    // The high mark is always 8000 characters above the low mark. For example, a low mark of 80000
    // gives 88000: output past 88000 is trimmed back to about 80000.
    int highWaterMark = lowWaterMark + 8000;

    // With the limitation preference off, no water marks are set and the output is not trimmed.
    if (limit) {
      myConsole.setWaterMarks(lowWaterMark, highWaterMark);
    }
    // Once registered, findMessageConsole and the check above return this console for the same
    // name.
    consoleManager.addConsoles(new IConsole[] {myConsole});
    return myConsole;
  }

  /**
   * Returns string for naming console plus uniquity of name by adding extra string at the end for
   * the specified launch configuration.
   *
   * @param configuration the configuration for which we would like to get uniquity of name.
   * @return uniquity name.
   */
  public static String getConsoleName(EventsConsoleLaunchConfiguration configuration) {

    StringBuilder sb = new StringBuilder(20);
    // The result is message DEVDECOM0030 followed by " [name]". A configuration named "Local" ends
    // in " [Local]". This string also serves as the process key in JvmProcessStorage.
    sb.append(Messages.getMessage("DEVDECOM0030")).append(" [").append(configuration.getName()).append(']');
    return sb.toString();
  }

}
