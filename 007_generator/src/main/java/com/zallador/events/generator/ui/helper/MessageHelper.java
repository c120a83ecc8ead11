package com.zallador.events.generator.ui.helper;

/**
 * Static helpers to deal with messages and exceptions.
 *
 */
public final class MessageHelper {

  private MessageHelper() { }

  /**
   * If string is a message and contains a message code at the beginning, remove it. Otherwise return
   * string unchanged.
   *
   * @param message
   *          message to handle.
   * @return message without prefix.
   */
  public static String stripPrefix(String message) {
    // For example, "[DEVDEGE0014] Failed" becomes "Failed". Null, text without the prefix, and
    // text with no "] " are returned unchanged.
    if (message != null && message.startsWith("[DEVDEG")) {
      int index = message.indexOf("] ");
      if (index >= 0) {
        return message.substring(index + 2);
      }
    }
    return message;
  }
}
