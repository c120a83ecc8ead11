package com.zallador.events.console.core;

import com.zallador.events.console.messages.Messages;

/**
 * Additional Console Message format to show on the console.
 *
 */
public enum MessageFormatSetting {
  /** Show the messages without type. */
  SHOW_NO_TYPE(Messages.getMessage("DEVDECOM0019"), "none"), //$NON-NLS-1$ //$NON-NLS-2$

  /** Show the messages with their local type name. */
  SHOW_LOCAL_NAME(Messages.getMessage("DEVDECOM0020"), "local"), //$NON-NLS-1$ //$NON-NLS-2$

  /** Show the messages with the full type name. */
  SHOW_FULL_NAME(Messages.getMessage("DEVDECOM0021"), "full"), //$NON-NLS-1$ //$NON-NLS-2$

  /** Show just every hundredth event. */
  SHOW_HUNDREDTH_EVENT_ONLY(Messages.getMessage("DEVDECOM0022"), "100"), //$NON-NLS-1$ //$NON-NLS-2$

  /** Show an event pretty printed not in one line. */
  SHOW_EVENT_PRETTY(Messages.getMessage("DEVDECOM0023"), "formatted"); //$NON-NLS-1$ //$NON-NLS-2$

  /**
   * Localised label, shown by showMessageFormats.
   */
  private final String messageText;

  /**
   * toInternalJvmArguments writes the constant name, not this parameter.
   */
  private final String commandLineParameter;

  /**
   * Labels are looked up once, when the enum is initialised.
   */
  MessageFormatSetting(final String messageText, final String commmandLineParameter) {
    this.messageText = messageText;
    this.commandLineParameter = commmandLineParameter;
  }

  /**
   * @return the message text.
   */
  public String getMessageText() {
    return messageText;
  }

  /**
   * @return the command line parameter for that string.
   */
  public String getCommandLineParameter() {
    return commandLineParameter;
  }
}
