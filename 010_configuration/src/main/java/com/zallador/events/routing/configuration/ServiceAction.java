/*
 * Kinds of change reported for a service through ServiceStatus.
 */
package com.zallador.events.routing.configuration;

public enum ServiceAction
{
	CREATE, MODIFY, DELETE;
}
