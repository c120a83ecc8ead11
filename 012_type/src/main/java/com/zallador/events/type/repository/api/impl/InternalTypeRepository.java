package com.zallador.events.type.repository.api.impl;

import com.zallador.events.type.EventType;
import com.zallador.events.type.repository.RepositoryException;
import com.zallador.events.type.repository.TypeRepository;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

/**
 * Interface for the persistent event repository.
 */
public interface InternalTypeRepository extends TypeRepository {

	/**
	 * Returns the source representation of the event type object with the given name and variant key.
	 * 
	 * @param typeName the qualified name of the event type
	 * @param variantKey the variant key
	 * @return the unresolved JSON source representation of the event type
	 * @throws RepositoryException if a critical error occurs accessing the event type information
	 */
	String getEventTypeSource(String typeName, String variantKey) throws RepositoryException;
	
	/**
	 * Returns the source representation of an event type information object with the given name.
	 * 
	 * @param typeName the qualified name of the event type
	 * @return the unresolved JSON source representation of an event type information or <code>null</code> if the event type information is undefined
	 */
	String getEventTypeInfoSource(String typeName) throws RepositoryException;
	
	/**
	 * Returns a map of event type names and their event type information paths.
	 * 
	 * @return a map of event types and their paths
	 * @throws RepositoryException if a critical error occurs accessing the repository
	 */
	Map<String, Path> getEventTypeInfoPaths() throws RepositoryException;

	/**
	 * Adds the given event types to the repository. User types may overwrite existing user
	 * types, on the fly event types may overwrite existing on the fly types.
	 * <p>
	 * If the ‘checkConsistency’ flag is set to ‘true’ it is checked, that an event type
	 * extends an event type (a “parent” type) then the parent type must exist in the
	 * event type repository. If the parent type is defined on the fly the parent
	 * type must be equal to the corresponding repository version.
	 * <p>
	 * Additionally, if the ‘checkConsistency’ flag is set to ‘true’ and event type relations
	 * (EDA to EDA) define an “aggregation collection element” then the referenced
	 * event type must exist in the repository. If the event type is defined on the fly the
	 * referenced type must be equal to the corresponding repository version.
	 * <p>
	 * If any restriction of this contract is violated an EventException is thrown. In this case no
	 * new event type is added to the repository.
	 * <p>
	 * If the ‘checkConsistency’ flag is set to ‘true’, in the case that the parameter array
	 * contains new types equal to other, previously registered variants of these types and new
	 * types with a new inheritance structure, a correct event type registration cannot be guaranteed.
	 * To ensure a correct type registration you are advised to register the types in a sequential order.
	 */
	void putEventType(boolean checkConsistency, EventType... eventTypes) throws RepositoryException;

	// Following methods are similar to the methods inherited from TypeRepository
	EventType getEventType(String name, String variantKey, boolean checkConsistency) throws RepositoryException;
	/**
	 * Same as getUniqueEventType(String), with consistency checking chosen by the caller as in
	 * putEventType(boolean, EventType...).
	 */
	EventType getUniqueEventType(String name, boolean checkConsistency) throws RepositoryException;
	/**
	 * Variant lookup with separate switches for including parent types, child types and
	 * consistency checking.
	 */
	List<EventType> getEventTypeVariants(String simpleOrFullyQualifiedName, boolean includeParents,
            boolean includeChildren, boolean checkConsistency) throws RepositoryException;

	/**
	 * Remove the eventTypeInfoFile for the given eventTypeName
	 * @param typeName
	 * @throws RepositoryException
	 */
	void removeEventTypeInfo(String typeName) throws RepositoryException;
 }
