package com.zallador.events.type.repository;

import java.io.File;

/**
 * Interface that allows for retrieving the type repository and annotation type repository.
 * 
 * @see #getTypeRepository()
 * @see #getAnnotationTypeRepository()
 */
public interface Repositories {
	
	/**
	 * Relative path built with the platform separator, e.g.
	 * common/DigitalEventServices/TypeRepository on Unix-like systems. It has no root, so it must
	 * be resolved against a base directory.
	 */
	String REPOSITORY_LOCATION = "common" + File.separator + "DigitalEventServices" + File.separator + "TypeRepository";
	
	/**
	 * Returns the type repository instance of this repository service.
	 * 
	 * @return the type repository instance of this repository service
	 * @throws RepositoryException
	 *           if a critical error occurs accessing the repository
	 */
	TypeRepository getTypeRepository() throws RepositoryException;

	/**
	 * Returns the annotation type repository instance of this repository service.
	 * 
	 * @return the annotation type repository instance of this repository service
	 * @throws RepositoryException
	 *           if a critical error occurs accessing the repository
	 */
	AnnotationTypeRepository getAnnotationTypeRepository() throws RepositoryException;
	
}
