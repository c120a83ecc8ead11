/*
 * Wraps another TypeRepository with an in-memory cache of event types. Lookups read a synchronized
 * map first and fall back to the wrapped repository, caching whatever it returns. Every cached
 * type is rebuilt with a CachingTypeProvider pointing back at this cache, so types resolved
 * through such a type go through the cache too. Unique types are keyed by fully qualified name,
 * all others by name, underscore and variant key. Writes pass through to the wrapped repository,
 * while removals, resets and clears only empty the map.
 */
package com.zallador.events.routing.impl;

import com.zallador.events.common.EventException;
import com.zallador.events.type.EventType;
import com.zallador.events.type.EventTypeProvider;
import com.zallador.events.type.info.EventTypeInfo;
import com.zallador.events.type.repository.NameVariantKeyPair;
import com.zallador.events.type.repository.RepositoryException;
import com.zallador.events.type.repository.TypeRepository;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TypeRepositoryCacheImpl implements TypeRepository {

	private TypeRepository typeRepository;
	/**
	 * Maps a name (unique types) or a "name_variantKey" string to the cached, rebuilt type.
	 */
	private Map<String, EventType> nameKeyMapping = new HashMap<String, EventType>();
	private EventTypeProvider cachingProvider;
	
	public TypeRepositoryCacheImpl(TypeRepository typeRepository) {
		this.typeRepository = typeRepository; 
		cachingProvider = new CachingTypeProvider(this);
	}
	
	@Override
	public EventType getEventType(String name, String variantKey) throws RepositoryException {
		// Tries the composite key first, then the unique-name entry, which is accepted only if its
		// variant key matches. Last it asks the wrapped repository. For example, name "A" and
		// variant "v1" look up "A_v1", then "A". A null result from the wrapped repository is not
		// cached, so repeated misses query it again.
		EventType eventType = get(name, variantKey);
		if (eventType == null) {
			EventType uniqueEventType = get(name);
			if (uniqueEventType != null && uniqueEventType.getVariantKey().equals(variantKey)) {
				eventType = uniqueEventType;
			}
		}
		if (eventType == null) {
			eventType = setCachedProvider( typeRepository.getEventType(name, variantKey) );
			put(eventType);
		}
		return eventType;
	}

	@Override
	public EventType getUniqueEventType(String name) throws RepositoryException {
		EventType eventType = get(name);
		if (eventType == null) {
			eventType = setCachedProvider(typeRepository.getUniqueEventType(name));
			put(eventType);
		}
		return eventType;
	}
	
	@Override
	public void putEventType(EventType ... eventTypeDefinitions) throws RepositoryException {
		// For each type, stores its info and then the type in the wrapped repository. Only a
		// rebuilt copy carrying the caching provider is cached, not the passed-in object.
		for (EventType eventType : eventTypeDefinitions) {
			typeRepository.setEventTypeInfo(eventType.getEventTypeInfo());
			typeRepository.putEventType(eventType);
			put(setCachedProvider(eventType));
		}
	}
	
	/**
	 * Rebuilds through the builder to attach the caching provider, turning a builder
	 * EventException into a RepositoryException. A null type passes through as null.
	 */
	private EventType setCachedProvider(EventType eventType) throws RepositoryException {
		try {
			return (eventType == null ? null : eventType.toBuilder().setEventTypeProvider(cachingProvider).build() );
		} catch (EventException e) {
			throw new RepositoryException(e);
		}
	}
	
	/**
	 * The plain delegations below bypass the cache, and the types they return are not rebuilt with
	 * the caching provider.
	 */
	@Override
	public List<EventType> getEventTypeVariants(String name) throws RepositoryException {
		return typeRepository.getEventTypeVariants(name);
	}

	@Override
	public List<String> getEventTypeNames() throws RepositoryException {
		return typeRepository.getEventTypeNames();
	}

	@Override
	public EventTypeInfo getEventTypeInfo(String eventTypeName) throws RepositoryException {
		return typeRepository.getEventTypeInfo(eventTypeName);
	}

	@Override
	public void setEventTypeInfo(EventTypeInfo eventTypeInfo) throws RepositoryException {
		typeRepository.setEventTypeInfo(eventTypeInfo);
	}

	@Override
	public EventType parseEventType(String source) throws RepositoryException {
		return typeRepository.parseEventType(source);
	}

	@Override
	public EventTypeInfo parseEventTypeInfo(String source) throws RepositoryException {
		return typeRepository.parseEventTypeInfo(source);
	}
	
	private synchronized void put(EventType eventType) {
		if (eventType != null) {
			String nameKey = computeNameKey(eventType);
			nameKeyMapping.put(nameKey, eventType);
		}
	}

	private String computeNameKey(EventType eventType) {

		// Uniqueness comes from the type's EventTypeInfo, so lookups by the matching get overload
		// find it.
		String nameKey = eventType.getEventTypeInfo().isUnique() ?
				eventType.getFullyQualifiedName() :
					computeKey(eventType.getFullyQualifiedName(), eventType.getVariantKey());
		
		return nameKey;
	}
	
	private synchronized EventType get(String name, String variantKey)  {
		return nameKeyMapping.get(computeKey(name, variantKey));
	}
	
	private synchronized EventType get(String name)  {
		return nameKeyMapping.get(name);
	}

	/**
	 * Plain concatenation; ("A", "v1") gives "A_v1", and a null variant key gives "A_null".
	 */
	private String computeKey(String name, String variantKey) {
		return name + "_" + variantKey;
	}
	
	public EventTypeProvider getEventTypeProvider() {
		return cachingProvider;
	}
	
	public static class	CachingTypeProvider implements EventTypeProvider {

		private TypeRepositoryCacheImpl cachingRepository;
		
		public CachingTypeProvider(TypeRepositoryCacheImpl cachingRepository) {
			this.cachingRepository = cachingRepository;
		}
		
		/**
		 * A null variant key means a unique-type lookup. Any failure is wrapped in an
		 * EventException.
		 */
		public EventType getEventTypeByName(String name, String variantKey) throws EventException {
			EventType eventType = null;
			try {
				eventType = variantKey != null  ?
						cachingRepository.getEventType(name, variantKey) :
							cachingRepository.getUniqueEventType(name);
			} catch (Exception e) {
				throw new EventException(e);
			}
			return eventType;
		}
	}
	
	// Removals and resets only clear the local cache.
	
	public void removeEventType(NameVariantKeyPair ... variants) throws RepositoryException {
		// The arguments are ignored, and the whole cache is dropped even when a single type is
		// named.
		clearCache();
	}
	
	public void removeEventTypeForced(NameVariantKeyPair ... variants) throws RepositoryException {
		clearCache();
	}
	
	public void removeUniqueEventType(String ... typeNames)  throws RepositoryException {
		clearCache();
	}
	
	public void removeUniqueEventTypeForced(String ... typeNames) throws RepositoryException {
		clearCache();
	}
	
	public void reset() throws RepositoryException {
		clearCache();
	}
	
	@Override
	public void clearEventType(String ... typeNames) throws RepositoryException {
		clearCache();
	}
	
	private synchronized void clearCache() {
		nameKeyMapping.clear();
	}
}
