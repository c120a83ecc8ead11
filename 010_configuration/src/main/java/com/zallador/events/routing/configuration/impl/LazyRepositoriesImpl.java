/*
 * Gets the Repositories from RepositoriesFactory only on the first getter call, keeps that
 * instance, and has both getters delegate to it.
 */
package com.zallador.events.routing.configuration.impl;

import com.zallador.events.type.repository.AnnotationTypeRepository;
import com.zallador.events.type.repository.Repositories;
import com.zallador.events.type.repository.RepositoryException;
import com.zallador.events.type.repository.TypeRepository;
import com.zallador.events.type.repository.nonosgi.RepositoriesFactory;

public class LazyRepositoriesImpl implements Repositories {
        private Repositories repositories;

        @Override
        public TypeRepository getTypeRepository() throws RepositoryException {
            return getRepositories().getTypeRepository();
        }

        @Override
        public AnnotationTypeRepository getAnnotationTypeRepository() throws RepositoryException {
            return getRepositories().getAnnotationTypeRepository();
        }

        private Repositories getRepositories() throws RepositoryException {
            // If the factory throws, the field stays null and the next call tries again.
            if (repositories == null) {
                repositories = RepositoriesFactory.getRepositories();
            }
            return repositories;
        }
    }
