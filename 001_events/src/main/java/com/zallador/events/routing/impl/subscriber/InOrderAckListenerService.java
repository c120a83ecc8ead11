package com.zallador.events.routing.impl.subscriber;

import com.zallador.events.Event;
import com.zallador.events.routing.monitoring.SubscriberMBean;
import com.zallador.events.routing.subscriber.InOrderAckHandler;
import com.zallador.events.routing.subscriber.InOrderAckListener;
import com.zallador.events.routing.subscriber.ReceiveInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

/**
 * Instances of this class are created to wrap all inOrderAckListeners. These wrappers collect statistics and handle
 * inOrderAckHandlers.
 */
public class InOrderAckListenerService extends ListenerService implements InOrderAckListener {

	private InOrderAckListener inOrderAckListener;
	/**
	 * Wrappers in arrival order, one per delivered event. All access synchronizes on this list,
	 * because acks may arrive on threads other than onEvent's.
	 */
	private List<InOrderAckHandlerWrapper> handlerWrappers = new ArrayList<InOrderAckHandlerWrapper>();

	/**
	 * Wraps original inOrderAckHandler to notice acknowledged events for subscriberMBean
	 */
	private class InOrderAckHandlerWrapper implements InOrderAckHandler {

		private InOrderAckHandler originalInOrderAckHandler;

		public InOrderAckHandlerWrapper(InOrderAckHandler originalInOrderAckHandler) {
			this.originalInOrderAckHandler = originalInOrderAckHandler;
		}

		@Override
		public void ackUpToEvent() {
			// The original handler is acknowledged first; the counting follows.
			originalInOrderAckHandler.ackUpToEvent();

			// An in-order ack also covers every earlier event, so all wrappers up to this one are
			// counted.
			increaseAcknowledgedEventsCountForAffectedHandlers(this);
		}

	}

	public InOrderAckListenerService(InOrderAckListener inOrderAckListener) {
		this.inOrderAckListener = inOrderAckListener;
	}

	@Override
	public void onEvent(final Event event, ReceiveInfo receiveInfo, final InOrderAckHandler completeHandler) {
		updateReceivedEventsInServiceMBean();

		final SubscriberMBean subscriberMBean = getSubscriberMBean();
		if (subscriberMBean != null) {
			updateReceivedEventsInSubscriberMBean(subscriberMBean, receiveInfo);

			InOrderAckHandlerWrapper inOrderAckHandlerWrapper = new InOrderAckHandlerWrapper(completeHandler);
			// The wrapper is added before the listener runs, so an ack made inside onEvent already
			// finds it.
			synchronized (handlerWrappers) {
				handlerWrappers.add(inOrderAckHandlerWrapper);
			}
			inOrderAckListener.onEvent(event, receiveInfo, inOrderAckHandlerWrapper);
		} else {
			inOrderAckListener.onEvent(event, receiveInfo, completeHandler);
		}
	}

	/**
	 * Increases acknowledged events count in subscriberMBean for all inOrderAckHandlerWrappers in handlerWrappers
	 * which were appended before or equal with given inOrderAckHandler.
	 * The inOrderAckHandlerWrappers for the accordingly events are removed from the handlerWrappers list afterwards.
	 * 
	 * @param inOrderAckHandler
	 *            the acknowledged InOrderAckHandler
	 */
	private void increaseAcknowledgedEventsCountForAffectedHandlers(
			InOrderAckHandler inOrderAckHandler) {
		SubscriberMBean subscriberMBean = getSubscriberMBean();

		synchronized (handlerWrappers) {
			// The list is walked from the end. Once the acknowledged wrapper is found, it and all
			// earlier ones are counted and removed. For example, [A, B, C] with B acknowledged
			// counts 2 and leaves [C]. A wrapper already removed by a later ack matches nothing,
			// so a repeated ack counts zero.
			ListIterator<InOrderAckHandlerWrapper> iterator = handlerWrappers.listIterator(handlerWrappers.size());
			boolean processHandlers = false;
			while (iterator.hasPrevious()) {
				InOrderAckHandler currentHandler = iterator.previous();
				if (currentHandler == inOrderAckHandler) {
					// All handlers with lower list indexes are acknowledged together with this one, so from here on
					// they are counted and removed without further comparison.
					processHandlers = true;
				}
				if (processHandlers) {
					// The MBean is read again at ack time; if it is null, the wrappers are still
					// removed but not counted.
					if (subscriberMBean != null) {
						subscriberMBean.increaseAcknowledgedEventsCount();
					}
					iterator.remove();
				}
			}
		}
	}
}
