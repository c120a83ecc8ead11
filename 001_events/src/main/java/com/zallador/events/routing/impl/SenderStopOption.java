/*
 * Defines the sender stop option that removes the service completely.
 */
package com.zallador.events.routing.impl;

import com.zallador.events.routing.service.StopOption;

public enum SenderStopOption implements StopOption {

    /** Completely remove the service. */
    COMPLETELY_REMOVE_SERVICE;
}
