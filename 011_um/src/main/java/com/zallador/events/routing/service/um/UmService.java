/*
 * Keeps one shared Universal Messaging session for a routing service and hands this object to
 * every sender, receiver and durable-subscriptions manager it creates. The session is opened
 * lazily, the first time a caller needs it. All code that touches the session, the stored failure
 * or the reconnect thread holds one ReentrantLock. If opening fails with a connection error, the
 * failure is stored and a background thread retries. If an open session reports a disconnect, it
 * is closed and that same thread is started. After each change, the connected state and last
 * failure are published through sendServiceUpdate.
 */
package com.zallador.events.routing.service.um;

import com.pcbsys.nirvana.client.nBaseClientException;
import com.pcbsys.nirvana.client.nRealmUnreachableException;
import com.pcbsys.nirvana.client.nReconnectHandler;
import com.pcbsys.nirvana.client.nSession;
import com.pcbsys.nirvana.client.nSessionAttributes;
import com.pcbsys.nirvana.client.nSessionNotConnectedException;
import com.zallador.events.routing.StreamId;
import com.zallador.events.routing.service.AbstractServiceImpl;
import com.zallador.events.routing.service.DurableSubscriptionsManager;
import com.zallador.events.routing.service.Receiver;
import com.zallador.events.routing.service.Sender;
import com.zallador.events.routing.service.SubscriberInfo;
import com.zallador.events.routing.service.um.management.UniversalMessagingMBean;
import com.zallador.events.routing.service.um.util.EventRoutingUmLoggingUtil;
import com.zallador.events.routing.service.um.util.UmUtils;

import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Universal Messaging service. */
public class UmService extends AbstractServiceImpl implements UmSessionManager{

    private static final Logger log = LoggerFactory.getLogger(UmService.class);

    public static final String COM_ZALLADOR_EVENTS_VARIANTKEY = "com.zallador.events.variantkey";
    public static final String COM_ZALLADOR_EVENTS_FORMAT = "com.zallador.events.format";

    private UmConfiguration configuration;
    private UmReconnectThread reconnectThread;

    /**
     * Null until a connection succeeds and set back to null by closeSession. It is read and
     * written under the lock.
     */
    protected nSession session;
    /**
     * Reentrant because locked paths nest. For example, getSession holds the lock while
     * initSessionWithReconnect and startReconnectThread run, and the handler callbacks and
     * reconnect thread take the same lock.
     */
    private final ReentrantLock lock = new ReentrantLock();
    /**
     * Volatile because getSession and the disconnect handler read it before taking the lock.
     */
    private volatile boolean running = true;

    /**
     * Last connection failure. initSession clears it on success, and getSession throws it when no
     * session exists.
     */
    private Exception exception;

    public UmService(UmConfiguration configuration) {
        if (log.isDebugEnabled()) log.debug("[start] UmService constructor");

        this.configuration = configuration;

        if (log.isDebugEnabled()) log.debug("[end] UmService constructor");
    }

    public UmConfiguration getConfiguration() { return this.configuration; }

    @Override
    public UniversalMessagingMBean createMBean() {
        return new UniversalMessagingMBean(this.getName(), this.configuration.getProviderUrl());
    }

    /**
     * Does not connect. The session is first opened by initializeConnection, getSession or
     * onServiceMBeanAdded.
     */
    public void onInitialize() throws Exception {
        EventRoutingUmLoggingUtil.logStarting(log, this);

        // fails early if the provider URL cannot be turned into session attributes
        new nSessionAttributes(this.configuration.getProviderUrl());

        // Setting running again lets getSession work after an earlier onDestroy had cleared it.
        this.running = true;

        EventRoutingUmLoggingUtil.logStarted(log, this);
    }

    public void onDestroy() {
        EventRoutingUmLoggingUtil.logStopping(log, this);

        // Cleared before locking so that disconnect notifications raised while closing are ignored
        // and do not start a new reconnect thread.
        this.running = false;

        this.lock.lock();
        try {
            if (this.reconnectThread != null) {
                // Shut down while the lock is held, so a retry cannot run initSession between this
                // step and closeSession.
                this.reconnectThread.shutdown();
            }
            closeSession();

            if (log.isDebugEnabled()) {
                log.debug(
                    "Closed session with Universal Messaging server at '{}' for service '{}'.",
                    this.configuration.getProviderUrl(),
                    this.getName());
            }
        }finally{
            this.lock.unlock();
        }

        EventRoutingUmLoggingUtil.logStopped(log, this);
    }

    /**
     * Connection failures are handled inside initSessionWithReconnect and do not reach the caller.
     * Other nBaseClientExceptions do, but the status update in the finally block is published
     * either way.
     */
    public void initializeConnection() throws nBaseClientException {
        this.lock.lock();
        try{
            try {
                this.initSessionWithReconnect();
            } finally{
                this.sendServiceUpdate();
            }
        } finally{
            this.lock.unlock();
        }
    }

    /**
     * Returns a new sender on every call, built with this service and its configuration.
     */
    public Sender createSender(String eventTypeName) throws Exception {
        return new UmSender(this, this.configuration, eventTypeName);
    }

    public Receiver createReceiver(SubscriberInfo subscriberInfo) throws Exception {
        return new UmReceiver(
            this.configuration,
            this,
            this.getTypeRepository(),
            subscriberInfo);
    }

    public DurableSubscriptionsManager createDurableSubscriptionsManager(
            String eventTypeName,
            StreamId durableSubscriptionStreamId) throws Exception {
        return new UmDurableSubscriptionsManager(
            this.configuration,
            this,
            this.getTypeRepository(),
            eventTypeName,
            durableSubscriptionStreamId);
    }

    /**
     * Creates and returns a valid nSession object. Uses the corresponding Universal Messaging connection parameters and credentials.
     * @return a valid nSession object
     * @throws Exception the last connection failure if no session is available
     */
    @Override
    public nSession getSession() throws Exception {

        // Checked before locking. After onDestroy, callers get an IllegalStateException instead of
        // opening a new session.
        if (!this.running) {
            throw new IllegalStateException(Messages.getMessage("DEVDERUE0011", this));
        }
        this.lock.lock();
        try{
            this.initSessionWithReconnect(); // either establishes a session or records the failure and starts reconnecting
            if( this.session == null ){ // no session available: report the recorded failure
                // While a reconnect thread is alive, initSessionWithReconnect makes no attempt, so
                // this throws the failure recorded most recently by that thread or the handler.
                throw this.exception;
            }
            return this.session;
        } finally{
            this.lock.unlock();
        }
    }

    /**
     * Works like initializeConnection, except that client errors other than connection failures
     * are logged rather than thrown.
     */
    protected void onServiceMBeanAdded(String eventTypeName) {
        this.lock.lock();
        try {
            try {
                this.initSessionWithReconnect();
            } catch (nBaseClientException e) {
                log.error(Messages.getMessage("DEVDERUE0000"), e);
            } finally{
                this.sendServiceUpdate();
            }
        }finally{
            this.lock.unlock();
        }
    }

    /**
     * Checks in order: an existing session, then a live reconnect thread, then a fresh attempt.
     * Only the two connection exceptions caught below lead to a reconnect thread; any other client
     * exception propagates to the caller.
     */
    private void initSessionWithReconnect() throws nBaseClientException {
        try{
            // reuse an already established session
            if( this.session != null ){
                return;
            }
            // a reconnect is already in progress
            if( this.isReconnecting() ){
                return;
            }
            this.initSession(); // connection failures are handled below, other nBaseClientExceptions propagate
        } catch (nSessionNotConnectedException | nRealmUnreachableException e) {
            log.error(
                Messages.getMessage("DEVDERUE0022", this.configuration.getProviderUrl(), this.getName()),
                e);
            this.exception = e;
            this.startReconnectThread(); // try to (re-)connect session later
        }
    }

    /**
     * If createSession throws, session and exception keep their previous values. The handler is
     * attached so this session's disconnects reach NotifyingReconnectHandler.
     */
    private void initSession() throws nBaseClientException{
        this.session = UmUtils.createSession(this.configuration);
        this.session.addReconnectHandler(new NotifyingReconnectHandler());
        this.exception = null;
    }

    /**
     * The isReconnecting guard keeps at most one live reconnect thread, while a thread that has
     * ended is replaced by a new one. Both callbacks take the outer lock, so retries are
     * serialized with getSession and onDestroy. reconnect opens a session and publishes the
     * result; disconnected stores the failure it is given and publishes it.
     */
    private void startReconnectThread() {
        if( !this.isReconnecting() ){
            this.reconnectThread =
                    new UmReconnectThread(this.toString(), true){
                @Override
                public void reconnect( boolean sleep ) throws Exception{
                    lock.lock();
                    try{
                        initSession();
                        sendServiceUpdate();
                    }finally{
                        lock.unlock();
                    }
                }
                @Override
                public void disconnected( Exception e ){
                    lock.lock();
                    try{
                        exception = e;
                        sendServiceUpdate();
                    }finally{
                        lock.unlock();
                    }
                }
            };
            this.reconnectThread.start();
            if (log.isDebugEnabled()) log.debug("Started {}.", this.reconnectThread);
        }
    }

    private boolean isReconnecting(){
        // A thread that has ended counts as not reconnecting.
        return this.reconnectThread != null && this.reconnectThread.isAlive();
    }

    private class NotifyingReconnectHandler implements nReconnectHandler {

        /**
         * Always answers false. Recovery here goes through closeSession and startReconnectThread
         * in disconnected.
         */
        public boolean tryAgain( nSession anSession ){
            if (log.isDebugEnabled()) log.debug("Trying to reconnect session of {}...", this);
            return false;
        }

        public void reconnected( nSession anSession ){
            if (log.isDebugEnabled()) log.debug("Reconnected session of {}.", this);
        }

        public void disconnected( nSession anSession ) {
            if (log.isDebugEnabled()) log.debug("The sender session got disconnected: {}", anSession);
            // Checked before locking so that disconnects during onDestroy return at once.
            if( !running ){
                if (log.isDebugEnabled()) log.debug("{} received a session disconnection event, but it is being stopped, so this event will be ignored", this);
                return;
            }
            lock.lock();
            try{
                // The order is: record the failure, publish the state, drop the session, then
                // start retries. Once the session is null, getSession throws this exception until
                // a retry succeeds.
                exception = new SessionDisconnectedException( Messages.getMessage("DEVDERUE0018", this) );
                sendServiceUpdate();
                closeSession();
                startReconnectThread();
            } finally {
                lock.unlock();
            }
        }

    }

    /**
     * Calling this again does nothing, because the field is already null.
     */
    private void closeSession(){
        if (this.session != null) {
            session.close();
            this.session = null;
        }
    }

    @Override
    public String toString() {
        return "UmService [configuration=" + this.configuration + "]";
    }

    /**
     * Reports connected only when a session exists and says it is connected, and passes the last
     * failure along, which may be null.
     */
    private void sendServiceUpdate() {
        sendServiceUpdate(this.session != null && this.session.isConnected(), this.exception);
    }
}
