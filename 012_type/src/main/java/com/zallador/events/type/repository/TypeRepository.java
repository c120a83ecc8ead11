package com.zallador.events.type.repository;

import com.zallador.events.type.EventType;
import com.zallador.events.type.info.EventTypeInfo;

import java.util.List;

/**
 * Interface for the persistent event repository.
 */
public interface TypeRepository {

	/**
	 * Returns all variants of the event type resolving against this event type
	 * repository, including on the fly variants, or an empty list if none exist.
	 * 
	 * @param simpleOrFullyQualifiedName
	 *          the qualified name of the event type
	 * @return a list of resolvable variants of this event type or an empty list if none can be resolved
	 * @throws RepositoryException
	 *           if a critical error occurs accessing the event repository
	 */
	List<EventType> getEventTypeVariants(String simpleOrFullyQualifiedName) throws RepositoryException;

	/**
	 * Returns the event type object with the given name and variant key.
	 * 
	 * @param simpleOrFullyQualifiedName
	 *          the qualified name of the event type
	 * @param variantKey
	 *          the variant key
	 * @return the resolved event type object with the given name and variant key or <code>null</code> if the event type is unknown
	 * 
	 * @throws RepositoryException
	 *           if a critical error occurs accessing the event repository
	 */
	EventType getEventType(String simpleOrFullyQualifiedName, String variantKey) throws RepositoryException;

	/**
	 * Returns the unique event type object with the given name.
	 * 
	 * @param simpleOrFullyQualifiedName
	 *          the qualified name of the event type
	 * 
	 * @return the unique event type or <code>null</code> if the event type is unknown
	 * @throws RepositoryException
	 *           if a critical error occurs accessing the event repository
	 */
	EventType getUniqueEventType(String simpleOrFullyQualifiedName) throws RepositoryException;

	/**
	 * Adds the given event types to the repository. User types may overwrite existing user
	 * types, on the fly event types may overwrite existing on the fly types.
	 * <p>
	 * If an event type extends an event type (a “parent” type) then the parent type must exist
	 * in the event type repository. If the parent type is defined on the fly the parent
	 * type must be equal to the corresponding repository version.
	 * <p>
	 * Additionally, if event type relations (EDA to EDA) define an “aggregation
	 * collection element” then the referenced event type must exist in the repository. If
	 * the event type is defined on the fly the referenced type must be equal to the
	 * corresponding repository version.
	 * <p>
	 * If any restriction of this contract is violated an EventException is thrown. In this
	 * case no new event type is added to the repository.
	 * <p>
	 * In the case that the parameter array contains new types equal to other, previously
	 * registered variants of these types and new types with a new inheritance structure, a
	 * correct event type registration cannot be guaranteed. To ensure a correct type
	 * registration you are advised to register the types in a sequential order.
	 * 
	 * @param eventTypes the event type objects
	 * @throws RepositoryIoException if an I/O error occurs when writing the
	 *                               event property map to the repository
	 * @throws RepositoryParserException if the event type input data cannot be
	 *                               parsed correctly
	 * @throws RepositoryInconsistentException if an inconsistency between new
	 *                               event types and existing repository content
	 *                               is detected
	 * @throws RepositoryException
	 *           if a critical error occurs accessing the event repository
	 */
	void putEventType(EventType... eventTypes) throws RepositoryException;
	
	/**
	 * Returns a list of all qualified names of all event types resolving against the event type repository, 
	 * but no on the fly types.
	 * 
	 * @return a list of names of resolvable event types or an empty list if none can be resolved
	 * @throws RepositoryException
	 *           if a critical error occurs accessing the event repository
	 */
	List<String> getEventTypeNames() throws RepositoryException;

	/**
	 * Returns the event type information object with the given name.<br/>
	 * 
	 * Notice that the state is changed by {@link #getUniqueEventType(String)}, {@link #putEventType(EventType...)}, calling 
	 * {@link #setEventTypeInfo(EventTypeInfo)} flushes all states.<br/>
	 * Notice that on the fly <code>EventTypeInfo</code>s are not allowed. Only object returned by
	 * {@link #getEventTypeInfo(String)} can be used to overwrite existing type information.<br/>
	 * Notice that changing an <code>EventTypeInfo</code> obtained by {@link #getEventTypeInfo(String)} derived from an
	 * on the fly event type, results in an exception.<br/>
	 * If the parameter fully qualified name contains a wildcard, this method returns <code>null</code>.
	 * 
	 * @param simpleOrFullyQualifiedName
	 *          the fully qualified name of the event type
	 * @return the event type information object or <code>null</code> if the event type information is undefined and the qualified name either represents two or more event types or cannot be resolved at all
	 * @throws RepositoryException
	 *           if a critical error occurs accessing the event repository
	 */
	EventTypeInfo getEventTypeInfo(String simpleOrFullyQualifiedName) throws RepositoryException;

	/**
	 * Overwrites the event type information for the given event type information object.
	 * 
	 * Notice that the state is changed by {@link #getUniqueEventType(String)}, {@link #putEventType(EventType...)}, calling 
	 * {@link #setEventTypeInfo(EventTypeInfo)} flushes all states.<br/>
	 * The fully qualified name must be a valid Java identifier for the default word character set [a-zA-Z_0-9] for each name component.<br/>
	 * Notice that wildcards cause an exception to be thrown. Only object returned by {@link #getEventTypeInfo(String)} can be used to overwrite
	 * existing type information.<br/>
	 * Notice that changing an <code>EventTypeInfo</code> obtained by {@link #getEventTypeInfo(String)} derived from an
	 * on the fly event type, results in an exception.
	 * 
	 * @param eventTypeInfo the event type information object
	 * 
	 * @throws RepositoryException
	 *           if a critical error occurs accessing the event repository
	 */
	void setEventTypeInfo(EventTypeInfo eventTypeInfo) throws RepositoryException;

	/**
	 * Removes the event type variant (with the given qualified name and variant key).
	 * 
	 * Notice that the state is changed by {@link #getUniqueEventType(String)}, {@link #putEventType(EventType...)}, calling 
	 * {@link #removeEventType(NameVariantKeyPair...)} flushes all states.
	 * 
	 * @param eventTypes an array of event types to remove
	 * @throws RepositoryException
	 *           if a critical error occurs accessing the event repository
	 */
	void removeEventType(NameVariantKeyPair... eventTypes) throws RepositoryException;

/**
	 * Removes all event type variants (with the given qualified names and variants keys) including any reachable subtypes.
	 * 
	 * Notice that the state is changed by {@link #getUniqueEventType(String)}, {@link #putEventType(EventType...)}, calling 
	 * {@link #removeEventTypeForced(NameVariantKeyPair...)} flushes all states.
	 * 
	 * @param eventTypes an array of event types to remove
	 * @throws RepositoryException
	 *           if a critical error occurs accessing the event repository
	 */
	void removeEventTypeForced(NameVariantKeyPair... eventTypes) throws RepositoryException;
	
	/**
	 * Removes the unique event type variant (with the given name).
	 * 
	 * Notice that the state is changed by {@link #getUniqueEventType(String)}, {@link #putEventType(EventType...)}, calling 
	 * {@link #removeUniqueEventType(String...)} flushes all states.
	 * 
	 * @param eventTypeQualifiedNames an array of unique event types to remove
	 * @throws RepositoryException
	 *           if a critical error occurs accessing the event repository
	 */
	void removeUniqueEventType(String... eventTypeQualifiedNames) throws RepositoryException;

	/**
	 * Removes unique event type including any reachable subtypes.
	 * 
	 * Notice that the state is changed by {@link #getUniqueEventType(String)}, {@link #putEventType(EventType...)}, calling 
	 * {@link #removeUniqueEventTypeForced(String...)} flushes all states.
	 * 
	 * @param eventTypeQualifiedNames an array of unique event types to remove
	 * @throws RepositoryException
	 *           if a critical error occurs accessing the event repository
	 */
	void removeUniqueEventTypeForced(String... eventTypeQualifiedNames) throws RepositoryException;

	/**
	 * Removes all variants of event type in the repository (including its on the fly variants).
	 * 
	 * Notice that the state is changed by {@link #getUniqueEventType(String)}, {@link #putEventType(EventType...)}, calling 
	 * {@link #clearEventType(String...)} flushes all states.
	 * 
	 * @param eventTypeQualifiedNames an array of event types to remove
	 * 
	 * @throws RepositoryException
	 *           if a critical error occurs accessing the event repository
	 */
	void clearEventType(String... eventTypeQualifiedNames) throws RepositoryException;
	
	/**
	 * Removes all types from the repository and its root event type property map.
	 * 
	 * @throws RepositoryException
	 *           if a critical error occurs accessing the event repository
	 */
	void reset() throws RepositoryException;
	
	/**
	 * Still part of the interface, so every implementation must provide it.
	 */
	@Deprecated
	EventType parseEventType(String jsonString) throws RepositoryException;
	/**
	 * Still part of the interface, so every implementation must provide it.
	 */
	@Deprecated
	EventTypeInfo parseEventTypeInfo(String jsonString) throws RepositoryException;
}
