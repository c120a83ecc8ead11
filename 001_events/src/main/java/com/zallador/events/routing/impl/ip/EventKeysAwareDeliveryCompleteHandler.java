/*
 * Delivery-complete callback that also exposes the storage keys of its destination and data
 * events.
 */
package com.zallador.events.routing.impl.ip;

import com.zallador.events.routing.DeliveryCompleteHandler;

public interface EventKeysAwareDeliveryCompleteHandler extends DeliveryCompleteHandler
{
  public long getDestEventKey();

  public long getDataEventKey();
}
