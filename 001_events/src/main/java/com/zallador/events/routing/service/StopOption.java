package com.zallador.events.routing.service;

/**
 * Options for stopping a service provider.
 *
 */
public interface StopOption {
}
