/*
 * Accumulates per-channel counters for a sender and writes them as one indented report to a
 * dedicated logger. Callers raise the counters through the increment and add methods as sends and
 * transactions happen, record the range of EIDs they use, and call logStatistics to print the
 * current totals. Nothing is reset after logging, so each report shows totals since construction.
 */
package com.zallador.events.routing.service.um;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class UmSenderStatistics{

    /**
     * The logger name is UmSender's class name plus ".statistics", so this report can be switched
     * on or routed apart from UmSender's own log.
     */
    private static final Logger um_stat_log = LoggerFactory.getLogger(UmSender.class.getName() + ".statistics");

    // Number of doSend calls, split by reliability and synchronicity
    private long reliableSynchronousDoSendCalls;
    /**
     * Transaction attempts and failures are counted apart from the doSend calls above and are
     * printed under "transactions".
     */
    private long transactionsTried;
    private long failedTransactions;
    private long reliableAsynchronousDoSendCalls;
    private long bestEffortSynchronousDoSendCalls;
    private long bestEffortAsynchronousDoSendCalls;

    // Number of committed transactions, split by reliability and synchronicity
    private long committedReliableSynchronousTransactions;
    private long committedReliableAsynchronousTransactions;
    private long committedBestEffortSynchronousTransactions;
    private long committedBestEffortAynchronousTransactions;	

    // Number of events, which have been batched and sent. This is a pure count without differentiating 
    // between reliable and not reliable.
    private long batchedEvents;

    // Number of batched events, which have been sent in transactions
    private long batchedEventsForTransactions;

    // Number of events, which have been sent as single events in transactions
    private long singleEventsInTransactions;

    // EID Tracking
    private long highestUsedEid;
    /**
     * Starts true so that only the first setFirstUsedUid call stores its eid.
     */
    private boolean firstUid = true;
    /**
     * Stays 0 until setFirstUsedUid has run, so a report before any send shows 0 here.
     */
    private long firstUsedEid;

    /**
     * Used only to label the report header.
     */
    private String channelName;

    public UmSenderStatistics(String channelName) {
        this.channelName = channelName;
    }

    public void incrementReliableSynchronousdoSendCalls() {
        reliableSynchronousDoSendCalls += 1;
    }

    public void incrementTransactionsTried() {
        transactionsTried += 1;
    } 

    public void incrementFailedTransactions() {
        failedTransactions += 1;
    }

    public void incrementReliableAsynchronousDoSendCalls() {
        reliableAsynchronousDoSendCalls += 1;
    }

    public void incrementBestEffortSynchronousDoSendCalls() {
        bestEffortSynchronousDoSendCalls += 1;
    }

    public void incrementBestEffortAsynchronousDoSendCalls() {
        bestEffortAsynchronousDoSendCalls += 1;
    }

    public void incrementCommittedReliableSynchronousTransactions() {
        committedReliableSynchronousTransactions += 1;
    }

    public void incrementCommittedReliableAsynchronousTransactions() {
        committedReliableAsynchronousTransactions += 1;
    }

    public void incrementCommittedBestEffortSynchronousTransactions() {
        committedBestEffortSynchronousTransactions += 1;
    }

    public void incrementBatchedEvents() {
        batchedEvents += 1;
    }

    /**
     * Adds a whole batch at once rather than stepping by one: a batch of 5 events raises the total
     * by 5. The size is added as given, with no check.
     */
    public void addBatchedEventsForTransactions(int size) {
        batchedEventsForTransactions += size;
    }

    public void incrementSingleEventsInTransactions() {
        singleEventsInTransactions += 1; 
    }

    /**
     * Keeps a running maximum. With highestUsedEid at 10, endEID 7 leaves 10 and endEID 12 stores
     * 12. Because the field starts at 0, zero or negative values never change it.
     */
    public void setHighestUsedEid(long endEID) {
        if (highestUsedEid < endEID) {
            highestUsedEid = endEID;
        }
    }

    /**
     * Only the first call takes effect: calls with 4 and then 9 leave firstUsedEid at 4. A first
     * eid of 0 is stored like any other value.
     */
    public void setFirstUsedUid(long eid) {
        if (firstUid) {
            firstUid = false;
            firstUsedEid = eid;
        }
    }


    /**
     * Reads the counters as they stand at call time and writes one info line per value. If the
     * logger is set above info, the whole report is suppressed.
     */
    void logStatistics() {
        um_stat_log.info ("UmSender Statistics for channel {}", channelName);
        um_stat_log.info ("    UmSender.doSend");
        um_stat_log.info ("        reliable");
        um_stat_log.info ("            synchronous:  {}", reliableSynchronousDoSendCalls);
        um_stat_log.info ("            asynchronous: {}", reliableAsynchronousDoSendCalls);
        um_stat_log.info ("        bestEffort");
        um_stat_log.info ("            synchronous:  {}", bestEffortSynchronousDoSendCalls);
        um_stat_log.info ("            asynchronous: {}", bestEffortAsynchronousDoSendCalls);
        um_stat_log.info ("    transactions");
        um_stat_log.info ("        tried:     {}", transactionsTried);
        um_stat_log.info ("        failed:    {}", failedTransactions);    
        um_stat_log.info ("        committed/synchronous/reliable:    {}", committedReliableSynchronousTransactions);
        um_stat_log.info ("        committed/synchronous/bestEffort:  {}", committedBestEffortSynchronousTransactions);
        um_stat_log.info ("        committed/asynchronous/reliable:   {}", committedReliableAsynchronousTransactions);
        um_stat_log.info ("        committed/asynchronous/bestEffort: {}", committedBestEffortAynchronousTransactions);
        um_stat_log.info ("    batched events: {}", batchedEvents);
        um_stat_log.info ("    batched events for multiple events in transaction: {}", batchedEventsForTransactions);	
        um_stat_log.info ("    events for single events in transaction:           {}", singleEventsInTransactions);
        um_stat_log.info ("    first used EID:   {}", firstUsedEid);
        um_stat_log.info ("    highest used EID: {}", highestUsedEid);
    }
}
