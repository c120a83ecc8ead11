/*
 * Checks that a set of name and variant pairs can be removed without leaving a type that lists a
 * removed type as its child. For each pair it collects every variant of every name the repository
 * reports and resolves the type to remove. It then walks each type's child list. When the type to
 * remove appears there, that parent must resolve from one of the requested pairs, or a
 * RepositoryException is thrown. Two helpers build pairs from plain names: one keeps only the
 * unique variant, the other keeps every variant.
 */
package com.zallador.events.type.repository.api.impl;

import com.zallador.events.type.EventType;
import com.zallador.events.type.repository.NameVariantKeyPair;
import com.zallador.events.type.repository.RepositoryException;
import com.zallador.events.type.repository.TypeRepository;
import com.zallador.events.type.repository.messages.impl.Messages;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InternalEventTypeRemoveChecker {
	private TypeRepository typeRepo;
	private static Logger log = LoggerFactory.getLogger(InternalEventTypeRemoveChecker.class);
	
	public InternalEventTypeRemoveChecker(TypeRepository typeRepo) {
		super();
		this.typeRepo = typeRepo;
	}

	public void checkEventTypeVariants(NameVariantKeyPair... variants) throws RepositoryException {
		for (NameVariantKeyPair pair :  variants) {
			String typeName = pair.getName();
			String variantKey = pair.getVariantKey();
			
			log.debug("[start] removeEventType({}, {})", typeName, variantKey);
			// Every pair is checked against the whole array, so a parent listed anywhere in the
			// same call counts as removed too.
			checkRepoConsistencyOnRemove(typeName, variantKey, variants);
		}
	}
	
	/**
	 * Names with no unique event type (null result) are skipped, so the array can be shorter than
	 * the input.
	 */
	public NameVariantKeyPair[] uniqueToVariants(String ... typeNames) throws RepositoryException {
		List<NameVariantKeyPair> uniqPairs = new ArrayList<>();
		for (String typeName : typeNames) {
			EventType uniqueEventType = typeRepo.getUniqueEventType(typeName);
			if (uniqueEventType != null) {
				uniqPairs.add(NameVariantKeyPair.of(typeName, uniqueEventType.getVariantKey()));
			}
		}
		NameVariantKeyPair[] variants = new NameVariantKeyPair[uniqPairs.size()];
		variants = uniqPairs.toArray(variants);
		return variants;
	}
	
	/**
	 * A name with several variants yields one pair per variant.
	 */
	public NameVariantKeyPair[] typeNamesToVariants(String[] typeNames) throws RepositoryException {
		List<NameVariantKeyPair> uniqPairs = new ArrayList<>();
		for (String typeName : typeNames) {
			List<EventType> eventTypeVariants = typeRepo.getEventTypeVariants(typeName);
			for (EventType eventType : eventTypeVariants) {
				uniqPairs.add(NameVariantKeyPair.of(typeName, eventType.getVariantKey()));
			}
		}
		NameVariantKeyPair[] variants = new NameVariantKeyPair[uniqPairs.size()];
		variants = uniqPairs.toArray(variants);
		return variants;
	}
	
	private void checkRepoConsistencyOnRemove(String typeName, String variantKey, NameVariantKeyPair[] variants) throws RepositoryException {
		List<EventType> allEventTypes = new ArrayList<>();
		// The full type list is rebuilt for each pair checked, so the cost grows with pairs times
		// repository size.
		for (String eventTypeName : typeRepo.getEventTypeNames()) {
			allEventTypes.addAll(typeRepo.getEventTypeVariants(eventTypeName));
		}

		EventType eventTypeToRemove = typeRepo.getEventType(typeName, variantKey);
		
		for (EventType parentEventType : allEventTypes) {
			List<EventType> childEventTypes = parentEventType.getChildEventTypes();
			for (EventType childEventType : childEventTypes) {
				checkEventTypeinRemoveSet(variants, eventTypeToRemove, parentEventType, childEventType);
			}
		}
	}

	private void checkEventTypeinRemoveSet(NameVariantKeyPair[] variants, EventType eventTypeToRemove,
			EventType parentEventType, EventType childEventType) throws RepositoryException {
		/*
		 * compare the event type objects, not their names
		 */
		if (childEventType.equals(eventTypeToRemove)) {
			// Built only after a match is found. Each pair resolves through the repository, so
			// membership is tested with EventType equality, not by names.
			Set<EventType> removeSet = new HashSet<>();
			for (NameVariantKeyPair pair :  variants) {
				removeSet.add(typeRepo.getEventType(pair.getName(), pair.getVariantKey()));	
			}
			// The type to remove is a child of this parent. Removal is refused unless the parent
			// is removed in the same call.
			if (!removeSet.contains(parentEventType)) {
				throw new RepositoryException(Messages.getMessage("DEVDRE0044",
								eventTypeToRemove.getFullyQualifiedName(), eventTypeToRemove.getVariantKey(),
								parentEventType.getFullyQualifiedName(),
								parentEventType.getVariantKey()));
			}
		}
	}
}
