package com.zallador.events.routing.configuration;

/**
 * <p>
 * The interface for the event type settings object of a certain event type. This object can be retrieved, modified and
 * stored with {@link EventRoutingConfiguration#getEventTypeSettings(String)} and
 * {@link EventRoutingConfiguration#saveEventTypeSettings(String, EventTypeSettings)}. You can also create an empty
 * settings object with the {@link EventRoutingConfiguration#createEventTypeSettings()} method.
 *</p>
 *  <p>
 * You can configure event type storage settings (most relevant for replay logic - see javadoc for names of storage
 * concepts in the EventItemStore interface) and reliability preferences.
 *</p>
 *  <p>
 * Defaults from ServerSettings are used, if some fields in this class are left blank (in case of reliability
 * FollowPreference will be used, which can also be configured in the ServerSettings).
 *</p>
 *  <p>
 * <em>Attention</em>: Note that this is NOT the source of truth for the Java API to the Rest API. Instead consult the
 * Rest API xsd, which has e.g. a constrained onDiskCapacity field in line with the native DES definition in
 * EventItemStore interface's metrics globCapacity.
 *</p>
 *
 */
public interface EventTypeSettings {

	/**
	 * Defines how reliable events of a particular event type should be processed/stored. To be used via:
	 * EventTypeSettings.setReliability()
	 */
	public enum EventTypeReliabilityPreference { Reliable, BestEffort };
	/**
	 * Adds FollowPreference to the two values of EventTypeReliabilityPreference; a preference
	 * itself can only be Reliable or BestEffort, so it never points back to FollowPreference.
	 * FollowPreference defers to the preference configured in ServerSettings and is also what
	 * applies when no reliability is set. When onDiskCapacity is zero, In-Process storage is used
	 * for local replay, so only Reliable can satisfy FollowPreference and any other reliability
	 * setting is ignored. The value that actually applies is reported as
	 * EffectiveEventTypeReliability by
	 * EventRoutingConfiguration.getEffectiveDeliveryQualityOfService.
	 */
	public enum EventTypeReliability { Reliable, BestEffort, FollowPreference };

	/**
	 * <p>
	 * gets the maximum disk space to use as a string value i.e. '100MB'. For a more detailed info see the standard
	 * ServerSettings preference page, which allows switching between different types of units.
	 *</p>
	 * 
	 * @return the on disk capacity as string.
	 *
	 */
	public String getOnDiskCapacity();

	/**
	 * gets onDiskCapacity as long value in raw bytes.
	 */
	public long getOnDiskCapacityAsLong();

	/**
	 * <p>
	 * sets the maximum disk space to use. Allowed format is 5KB, 200MB, 1.4GB etc. The value 0 means, that no data is
	 * stored on disk before delivery to the service. This is realized with an In-Process storage, which tries to deliver
	 * the data directly to the service or discards the data when the service is busy! This value must be not set
	 * negative. null or blank strings are allowed, which means the field is not set and ServerSettings are used.
	 *</p>
	 *  <p>
	 * Note that settings an explicit capacity for the onDiskCapacity is enforced by softlimiting the number of local
	 * event handlers for the server and you get an error if you try to exceed that number.
	 *</p>
	 * 
	 * @param onDiskCapacity the value as string.
	 */
	public void setOnDiskCapacity(String onDiskCapacity);

	/**
	 * <p>
	 * returns the maximum memory space to use as a string value i.e. '100MB'. For a more detailed info see the standard
	 * ServerSettings preference page, which allows switching between different types of units.
	 *</p>
	 * 
	 * @return the in memory space to use as string.
	 *
	 */
	public String getInMemoryCapacity();

	/**
	 * getInMemoryCapacity as long value in raw bytes.
	 */
	public long getInMemoryCapacityAsLong();
	
	/**
	 * <p>
	 * sets the maximum memory space to use. Allowed format is 5KB, 200MB, 1.4GB etc. The value 0 means, that the data is
	 * stored only in a local cache before delivery to the service, which is smaller then the one for the disk buffer.
	 * This value must be not set negative. null or blank strings are allowed, which means the field is not set and
	 * ServerSettings are used.
	 *</p>
	 *  <p>
	 * Note that settings an explicit inMemoryCapacity larger than 0 byte for the onDiskBuffer is enforced by softlimiting the
	 * number of local event handlers for the server and you get an error if you try to exceed that number.
	 *</p>
	 * 
	 * @param inMemoryCapacity the value as string.
	 */
	public void setInMemoryCapacity(String inMemoryCapacity);

	/**
	 * <p>
	 * gets the reliability set for the event type. If no reliability is set the default reliability from the
	 * event routing configuration is taken.
	 *</p>
	 *  <p>
	 * @return the reliability of the event type.
	 *
	 *</p>
	 */
	public EventTypeReliability getReliability();

	/**
	 * <p>
	 * sets the reliability explicitly.
	 *</p>
	 * 
	 * @param reliability the reliability to set to the event type.
	 */
	public void setReliability(EventTypeReliability reliability);

}
