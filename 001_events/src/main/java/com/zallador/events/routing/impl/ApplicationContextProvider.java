/*
 * Holds the Spring ApplicationContext that the container hands to setApplicationContext and
 * returns it from getApplicationContext; it is null until that callback runs.
 */
package com.zallador.events.routing.impl;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class ApplicationContextProvider implements ApplicationContextAware {

    private ApplicationContext ctx;

    public ApplicationContext getApplicationContext() {
        return ctx;
    }

    public void setApplicationContext(ApplicationContext applicationContext) {
        this.ctx = applicationContext;
    }
}
