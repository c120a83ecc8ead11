/*
 * Defines a callback that receives each newly created Sender.
 */
package com.zallador.events.routing.impl;

import com.zallador.events.routing.service.Sender;

public interface SenderCreatedListener {
    void onSenderCreated(Sender entry);
}
