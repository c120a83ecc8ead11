package com.zallador.events.type.repository;

import com.zallador.events.type.annotation.AnnotationType;

import java.util.List;

/**
 * Declares lookups only; adding, removing and parsing are declared on
 * InternalAnnotationTypeRepository.
 */
public interface AnnotationTypeRepository {

	/**
	 * Returns the annotation type object with the given name.
	 * 
	 * @param name
	 *          the name of the annotation type
	 * @return the annotation type with the given name or <code>null</code> if it
	 *         cannot be resolved
	 * @throws RepositoryException
	 *           if a critical error occurs accessing the event type information
	 */
	AnnotationType getAnnotationType(String name) throws RepositoryException;

	/**
	 * Returns the annotation type objects available in this repository.
	 * 
	 * @return a list of annotation type objects
	 * @throws RepositoryException
	 *           if a critical error occurs accessing the event type information
	 */
	List<AnnotationType> getAnnotationTypes() throws RepositoryException;
}
