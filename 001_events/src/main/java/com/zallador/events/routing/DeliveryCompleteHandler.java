package com.zallador.events.routing;

/**
 * Provides an interface for delivery completion handling.<br>
 * Instances of DeliveryCompleteHandler can be passed to {@link EventRouting#emit(com.zallador.events.Event, DeliveryCompleteHandler) EventRouting.emit()}.<br>
 * <br>
 * If event distribution could be accomplished a call to {@link #onSuccess()} indicates success.<br>
 * If event distribution could not be accomplished a call to {@link #onFailure(Exception)} indicates failed delivery.<br>
 */
public interface DeliveryCompleteHandler {

	/**
	 * Indicates the successful message processing.
	 */
	void onSuccess();
	
	/**
	 * Indicates the unsuccessful message processing.
	 * @param exception the exception that caused the failure
	 */
	void onFailure(Exception exception);
}
