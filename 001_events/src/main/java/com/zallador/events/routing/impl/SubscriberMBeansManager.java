/*
 * Keeps the JMX management beans for the subscribers of one event type, and reuses the beans of
 * durable subscribers that go inactive. When a durable subscriber stops, its bean is reset, marked
 * INACTIVE and parked in one of three maps (exclusive, shared, serial) keyed by durable subscriber
 * id. When a subscriber of the same kind and id starts again with a non-INACTIVE status, the
 * oldest parked bean is taken back instead of a new one being registered. Source-service changes
 * are pushed to both live and parked beans, and unregisterInactiveSubscriberMBeans unregisters and
 * drops every parked bean. The maps are plain HashMaps with no locking, and all these methods
 * share them.
 */
package com.zallador.events.routing.impl;

import com.zallador.events.routing.StreamId;
import com.zallador.events.routing.configuration.ServiceEntry;
import com.zallador.events.routing.impl.subscriber.SubscriberImpl;
import com.zallador.events.routing.internal.impl.StreamIdHelper;
import com.zallador.events.routing.monitoring.SubscriberMBean;
import com.zallador.events.routing.monitoring.SubscriberMBean.SubscriberMBeanType;
import com.zallador.events.routing.monitoring.SubscriberMBean.SubscriberStatus;
import com.zallador.events.routing.service.SubscriberInfo.SubscriberType;
import com.zallador.events.routing.subscriber.ExclusiveDurableParams;
import com.zallador.events.routing.subscriber.SerialDurableParams;
import com.zallador.events.routing.subscriber.SharedDurableParams;
import com.zallador.events.routing.subscriber.Subscriber;
import com.zallador.events.routing.subscriber.SubscriberParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SubscriberMBeansManager {
	/**
	 * Parked beans per durable subscriber id, used first-in first-out: beans are appended at the
	 * end and taken from index 0. An emptied list stays in the map.
	 */
	private Map<String, List<SubscriberMBean>> inactiveExclusiveDurableSubscriberMBeans = new HashMap<String, List<SubscriberMBean>>();
	private Map<String, List<SubscriberMBean>> inactiveSharedDurableSubscriberMBeans = new HashMap<String, List<SubscriberMBean>>();
	private Map<String, List<SubscriberMBean>> inactiveSerialDurableSubscriberMBeans = new HashMap<String, List<SubscriberMBean>>();
	/**
	 * Joined with the stream id by StreamIdHelper.concat to label each newly created bean.
	 */
	private String eventTypeName;
	
	public SubscriberMBeansManager(String eventTypeName) {
		this.eventTypeName = eventTypeName;
	}
	
	/**
	 * Takes the durable subscriber id and stream id from the params and delegates to the id-based
	 * overload.
	 */
	SubscriberMBean initSubscriberMBean(SubscriberParams subscriberParams, SubscriberType subscriberType, 
			SubscriberStatus subscriberStatus, ServiceEntry sourceService) {
		String subscriberId = ReceivingInfrastructureUtils.getDurableSubscriberId(subscriberParams); 
		StreamId streamId = subscriberParams.getStreamId();

		return initSubscriberMBean(subscriberId, subscriberType, streamId, subscriberStatus, sourceService);
	}
	
	/**
	 * Returns null when JMX is disabled or registration fails. For a non-INACTIVE status, a parked
	 * bean of the matching kind and id is reused, keeping its earlier registration and label.
	 * Otherwise a new bean is created, labelled and registered. For example, a SHARED_DURABLE
	 * subscriber "s1" restarting as ACTIVE gets the bean parked under "s1" in the shared map.
	 * Either way the status is then set, and the source service name is set when a source is
	 * given.
	 */
	SubscriberMBean initSubscriberMBean(String subscriberId, SubscriberType subscriberType, 
			StreamId streamId, SubscriberStatus subscriberStatus, ServiceEntry sourceService) {

		SubscriberMBean subscriberMBean = null;
		
		if (EventRoutingInternal.isJmxEnabled()) {
			// An INACTIVE request never takes a parked bean, so it always creates and registers a
			// fresh one.
			if (!SubscriberStatus.INACTIVE.equals(subscriberStatus))
				subscriberMBean = getInactiveSubscriberMBean(subscriberId, subscriberType);
			
			if (subscriberMBean == null) {
				subscriberMBean = createSubscriberMBean(subscriberId, subscriberType);
				subscriberMBean.setEventTypeName(StreamIdHelper.concat(eventTypeName, streamId));
				
				// On a failed registration the bean is dropped and null is returned, so callers
				// must accept a null bean.
				if (!subscriberMBean.register()) {
					subscriberMBean = null;
				}
			}
			
			if (subscriberMBean != null) {
				subscriberMBean.setStatus(subscriberStatus);
				if (sourceService != null) {
					subscriberMBean.setSourceService(sourceService.getServiceName());
				}
			}
		}
		
		return subscriberMBean;
	}
	
	/**
	 * Picks the map from the concrete params class. It removes and returns the oldest parked bean
	 * for the id, or null for non-durable params, an unmatched class or no parked bean.
	 */
	SubscriberMBean getInactiveSubscriberMBean(SubscriberParams subscriberParams) {

		SubscriberMBean subscriberMBean = null;
		
		if (ReceivingInfrastructureUtils.isSubscriberDurable(subscriberParams)) {

			Map<String, List<SubscriberMBean>> inactiveSubscriberMBeans = null;
			
			if (ExclusiveDurableParams.class.isInstance(subscriberParams)) {
				inactiveSubscriberMBeans = inactiveExclusiveDurableSubscriberMBeans;
			} else if (SharedDurableParams.class.isInstance(subscriberParams)) {
				inactiveSubscriberMBeans = inactiveSharedDurableSubscriberMBeans;
			} else if (SerialDurableParams.class.isInstance(subscriberParams)) {
				inactiveSubscriberMBeans = inactiveSerialDurableSubscriberMBeans;
			}
			
			String subscriberId = ReceivingInfrastructureUtils.getDurableSubscriberId(subscriberParams);
			
			if (inactiveSubscriberMBeans != null && inactiveSubscriberMBeans.containsKey(subscriberId)) {
				
				List<SubscriberMBean> subscriberMBeans = inactiveSubscriberMBeans.get(subscriberId);
				
				if (subscriberMBeans != null && !subscriberMBeans.isEmpty()) {
					subscriberMBean = subscriberMBeans.remove(0);
				}
			}
		}
		return subscriberMBean;
	}

	/**
	 * Works like the params-based lookup but picks the map from the subscriber type. Both
	 * exclusive ack orders share one map. EXCLUSIVE_NON_DURABLE and any unlisted type yield null.
	 */
	SubscriberMBean getInactiveSubscriberMBean(String subscriberId, SubscriberType subscriberType) {
		
		SubscriberMBean subscriberMBean = null;
		
		if (!SubscriberType.EXCLUSIVE_NON_DURABLE.equals(subscriberType)) {
			
			Map<String, List<SubscriberMBean>> inactiveSubscriberMBeans = null;

			if (SubscriberType.EXCLUSIVE_DURABLE_ANY_ORDER_ACK.equals(subscriberType) ||
					SubscriberType.EXCLUSIVE_DURABLE_IN_ORDER_ACK.equals(subscriberType))
				inactiveSubscriberMBeans = inactiveExclusiveDurableSubscriberMBeans;
			else if (SubscriberType.SHARED_DURABLE.equals(subscriberType))
				inactiveSubscriberMBeans = inactiveSharedDurableSubscriberMBeans;
			else if (SubscriberType.SERIAL_DURABLE.equals(subscriberType))
				inactiveSubscriberMBeans = inactiveSerialDurableSubscriberMBeans;
			
			if (inactiveSubscriberMBeans != null && inactiveSubscriberMBeans.containsKey(subscriberId)) {
				
				List<SubscriberMBean> subscriberMBeans = inactiveSubscriberMBeans.get(subscriberId);
				
				if (subscriberMBeans != null && !subscriberMBeans.isEmpty()) {
					subscriberMBean = subscriberMBeans.remove(0);
				}
			}
		}
		
		return subscriberMBean;
	}
	
	/**
	 * Takes a SubscriberType despite its name, and returns null for any type outside the three
	 * durable groups.
	 */
	private SubscriberMBeanType getSubscriberTypeFromSubscriberParams(SubscriberType subscriberType) {
		if (SubscriberType.EXCLUSIVE_DURABLE_ANY_ORDER_ACK.equals(subscriberType) ||
						SubscriberType.EXCLUSIVE_DURABLE_IN_ORDER_ACK.equals(subscriberType))
			return SubscriberMBeanType.EXCLUSIVE_DURABLE;
		else if (SubscriberType.SHARED_DURABLE.equals(subscriberType))
			return SubscriberMBeanType.SHARED_DURABLE;
		else if (SubscriberType.SERIAL_DURABLE.equals(subscriberType))
			return SubscriberMBeanType.SERIAL_DURABLE;
		return null;
	}
	
	/**
	 * Durable types get a bean carrying the mapped kind and id; all other types get a bean from
	 * the no-argument constructor.
	 */
	SubscriberMBean createSubscriberMBean(String subscriberId, SubscriberType subscriberType){
		if (ReceivingInfrastructureUtils.isSubscriberDurable(subscriberType)) {
			return new SubscriberMBean(getSubscriberTypeFromSubscriberParams(subscriberType), subscriberId);
		} else {
			return new SubscriberMBean();
		}
	}
	
	SubscriberMBean createSubscriberMBean(SubscriberParams subscriberParams, SubscriberType subscriberType) {
		if (ReceivingInfrastructureUtils.isSubscriberDurable(subscriberParams)) {
			return new SubscriberMBean(getSubscriberTypeFromSubscriberParams(subscriberType), 
					ReceivingInfrastructureUtils.getDurableSubscriberId(subscriberParams));
		} else {
			return new SubscriberMBean();
		}
	}
	
	/**
	 * Parks the bean by params class. The bean is reset and marked INACTIVE even when the params
	 * match none of the three durable classes, in which case it is stored nowhere and cannot be
	 * reused.
	 */
	void addInactiveSubscriberMBeanToList(SubscriberMBean subscriberMBean, SubscriberParams subscriberParams) {
		if (subscriberMBean != null) {

			String subscriberId = ReceivingInfrastructureUtils.getDurableSubscriberId(subscriberParams);
			
			if (ExclusiveDurableParams.class.isInstance(subscriberParams)) {
				addInactiveDurableSubscriberMBeanToList(subscriberMBean, subscriberId,
						inactiveExclusiveDurableSubscriberMBeans);
			} else if (SharedDurableParams.class.isInstance(subscriberParams)) {
				addInactiveDurableSubscriberMBeanToList(subscriberMBean, subscriberId,
						inactiveSharedDurableSubscriberMBeans);
			} else if (SerialDurableParams.class.isInstance(subscriberParams)) {
				addInactiveDurableSubscriberMBeanToList(subscriberMBean, subscriberId,
						inactiveSerialDurableSubscriberMBeans);
			}

			subscriberMBean.resetReceivedEventsAttributes();
			subscriberMBean.setStatus(SubscriberStatus.INACTIVE);
		}
	}
	
	/**
	 * Same as the params-based overload but keyed by subscriber type. Unlisted types are reset and
	 * marked INACTIVE without being stored.
	 */
	void addInactiveSubscriberMBeanToList(SubscriberMBean subscriberMBean, 
			String subscriberId, SubscriberType subscriberType) {

		if (subscriberMBean != null) {
			
			if (SubscriberType.EXCLUSIVE_DURABLE_ANY_ORDER_ACK.equals(subscriberType)
					|| SubscriberType.EXCLUSIVE_DURABLE_IN_ORDER_ACK.equals(subscriberType))
				addInactiveDurableSubscriberMBeanToList(subscriberMBean, subscriberId,
						inactiveExclusiveDurableSubscriberMBeans);
			else if (SubscriberType.SHARED_DURABLE.equals(subscriberType))
				addInactiveDurableSubscriberMBeanToList(subscriberMBean, subscriberId,
						inactiveSharedDurableSubscriberMBeans);
			else if (SubscriberType.SERIAL_DURABLE.equals(subscriberType))
				addInactiveDurableSubscriberMBeanToList(subscriberMBean, subscriberId,
						inactiveSerialDurableSubscriberMBeans);
			
			subscriberMBean.resetReceivedEventsAttributes();
			subscriberMBean.setStatus(SubscriberStatus.INACTIVE);
		}
	}
	
	/**
	 * Creates the list for an id the first time a bean is parked under it.
	 */
	private void addInactiveDurableSubscriberMBeanToList(SubscriberMBean subscriberMBean, String subscriberId,
			Map<String, List<SubscriberMBean>> inactiveDurableSubscriberMBeans) {
			
		List<SubscriberMBean> subscriberMBeans = inactiveDurableSubscriberMBeans.get(subscriberId);
		
		if (subscriberMBeans == null) {
			subscriberMBeans = new ArrayList<SubscriberMBean>();
			inactiveDurableSubscriberMBeans.put(subscriberId, subscriberMBeans);
		}
		
		subscriberMBeans.add(subscriberMBean);
	}
	
	/**
	 * Does nothing when JMX is disabled. Otherwise it updates live beans with a status and source,
	 * and parked beans with the source only.
	 */
	void updateSubscriberMBeansOnSourceServiceChange(List<Subscriber> subscribers, ServiceEntry sourceService) {

		if (EventRoutingInternal.isJmxEnabled()) {
			updateSubscriberMBeansSourceService(subscribers, sourceService);
			updateInactiveSubscriberMBeansSourceService(inactiveExclusiveDurableSubscriberMBeans, sourceService);
			updateInactiveSubscriberMBeansSourceService(inactiveSharedDurableSubscriberMBeans, sourceService);
			updateInactiveSubscriberMBeansSourceService(inactiveSerialDurableSubscriberMBeans, sourceService);
		}
	}
	
	/**
	 * Status rules: no source gives NOT_CONFIGURED_NO_SOURCE and a null name. An in-process source
	 * with a SERIAL_DURABLE subscriber gives NOT_CONFIGURED_UNSUPPORTED_SUBSCRIBER. Anything else
	 * gives ACTIVE. Every subscriber must be a SubscriberImpl, or the cast throws
	 * ClassCastException.
	 */
	private void updateSubscriberMBeansSourceService(List<Subscriber> subscribers, ServiceEntry sourceService) {

		subscribers.forEach(subscriber -> {

			SubscriberImpl subscriberImpl = SubscriberImpl.class.cast(subscriber);
			SubscriberMBean subscriberMBean = subscriberImpl.getSubscriberMBean();

			if (subscriberMBean != null) {
				
				SubscriberStatus status = SubscriberStatus.ACTIVE;
				String sourceServiceName = null;

				if (sourceService != null) {
					sourceServiceName = sourceService.getServiceName();

					if (sourceService.isInProcess()) {
						SubscriberType type = subscriberImpl.getSubscriberInfo().getSubscriberType();
						if (type == SubscriberType.SERIAL_DURABLE) {
							status = SubscriberStatus.NOT_CONFIGURED_UNSUPPORTED_SUBSCRIBER;
						}
					}
				} else {
					status = SubscriberStatus.NOT_CONFIGURED_NO_SOURCE;
				}

				subscriberMBean.setStatus(status);
				subscriberMBean.setSourceService(sourceServiceName);
			}
		});
	}
	
	private void updateInactiveSubscriberMBeansSourceService(Map<String,
			List<SubscriberMBean>> inactiveDurableSubscriberMBeans, ServiceEntry sourceService) {

		// Parked beans get only the new source name; their INACTIVE status is left as it is.
		inactiveDurableSubscriberMBeans.values().forEach(subscriberMBeans ->
			subscriberMBeans.forEach(subscriberMBean ->
				subscriberMBean.setSourceService(sourceService != null ? sourceService.getServiceName() : null)
			)
		);
	}
	
	void unregisterSubscriberMBean(SubscriberMBean subscriberMBean) {
		if (subscriberMBean != null) {
			subscriberMBean.unregister();
		}
	}
	
	void unregisterInactiveSubscriberMBeans() {
		unregisterInactiveSubscriberMBeans(inactiveExclusiveDurableSubscriberMBeans);
		unregisterInactiveSubscriberMBeans(inactiveSharedDurableSubscriberMBeans);
		unregisterInactiveSubscriberMBeans(inactiveSerialDurableSubscriberMBeans);
	}
	
	/**
	 * The map is cleared after unregistering, so later lookups create new beans instead of handing
	 * out unregistered ones.
	 */
	private void unregisterInactiveSubscriberMBeans(Map<String, List<SubscriberMBean>> inactiveSubscriberMBeans) {
		inactiveSubscriberMBeans.values().forEach(subscriberMBeans -> subscriberMBeans.forEach(subscriberMBean ->
				subscriberMBean.unregister())
		);
		inactiveSubscriberMBeans.clear();
	}
}
