/*
 * Extends the read-only annotation type lookup with raw source access, removal, parsing from a
 * JSON string and storing of annotation types.
 */
package com.zallador.events.type.repository.api.impl;

import com.zallador.events.type.annotation.AnnotationType;
import com.zallador.events.type.repository.AnnotationTypeRepository;
import com.zallador.events.type.repository.RepositoryException;

public interface InternalAnnotationTypeRepository extends AnnotationTypeRepository {
	String getAnnotationTypeSource(String name) throws RepositoryException;
	void removeAnnotationType (String name) throws RepositoryException;
	AnnotationType parseAnnotationType(String json) throws RepositoryException;
	void putAnnotationType(AnnotationType annotationType) throws RepositoryException;
}
