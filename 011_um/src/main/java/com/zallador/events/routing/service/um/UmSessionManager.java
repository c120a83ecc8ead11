package com.zallador.events.routing.service.um;

import com.pcbsys.nirvana.client.nSession;

/**
 * Supplies the shared nSession. UmService implements it and throws when no session is available.
 */
public interface UmSessionManager {
    nSession getSession() throws Exception;
}
