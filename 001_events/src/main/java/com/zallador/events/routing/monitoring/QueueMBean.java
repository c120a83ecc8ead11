/*
 * Builds a queue's status from the capacity and size pushed in through the two setters: a green,
 * yellow or red status, a running average utilization, and how often the queue became full. These
 * values and live memory and disk figures read from the IpQueue are published as read-only JMX
 * attributes. Each setter first updates the full count and then the average and status, so all
 * three always reflect the latest pair of values. The object name contains the event type and
 * whether the queue is on disk, so the event type name must be set before register.
 */
package com.zallador.events.routing.monitoring;

import com.zallador.events.messages.internal.Messages;
import com.zallador.events.routing.impl.ip.IpQueue;

import java.util.LinkedList;
import java.util.List;

import javax.management.AttributeNotFoundException;
import javax.management.MBeanAttributeInfo;

public class QueueMBean extends AbstractMBean {
    /**
     * setCapacity turns this into queueThreshold, the size at which the status changes from green
     * to yellow.
     */
    private static final int YELLOW_STATUS_THRESHOLD_PERCENT = 90;

    public static final String FEATURE_QUEUE_TYPE = "queueType";

    public static final String CATEGORY_QUEUES = "Queues";

    public static final String IN_MEMORY = "In-Memory";
    public static final String ON_DISK = "On-Disk";

    public static final String DESCR_STATUS_GREEN = "Functioning, the utilization is below 90%";
    public static final String DESCR_STATUS_YELLOW = "Functioning, the utilization is equal to or greater than 90%";
    public static final String DESCR_STATUS_RED = "The queue is full. New events will be rejected.";

    public static final String ATTR_STATUS = "status";
    public static final String ATTR_STATUS_DETAILS = "statusDetails";
    public static final String ATTR_CAPACITY = "capacity";
    public static final String ATTR_CURRENT_SIZE = "currentSize";
    public static final String ATTR_AVERAGE_UTILIZATION = "averageUtilization";
    public static final String ATTR_QUEUE_BUFFER_FULL_COUNT = "queueBufferFullCount";
    public static final String ATTR_USED_MEMORY_SIZE = "usedMemorySize";
    public static final String ATTR_USED_DISK_SPACE = "usedDiskSpace";
    public static final String ATTR_FREE_FILE_SPACE_PERCENTAGE = "freeFileSpacePercentage";

    /**
     * Returned in place of disk figures for in-memory queues, matching the -1 given in the
     * attribute descriptions.
     */
    private static final long NOT_PERSISTENT_STORAGE = -1;

    public enum QueueStatus {
        GREEN("Green", DESCR_STATUS_GREEN),
        YELLOW("Yellow", DESCR_STATUS_YELLOW),
        RED("Red", DESCR_STATUS_RED);

        private String statusName;
        private String statusDetails;

        QueueStatus(String statusName, String statusDetails) {
            this.statusName = statusName;
            this.statusDetails = statusDetails;
        }

        @Override
        public String toString() {
            return statusName;
        }

        public String getStatusDetails() {
            return statusDetails;
        }
    }

    private QueueStatus status;
    private long capacity;
    private long currentSize;
    private float averageUtilization;
    private int queueBufferFullCount;

    /**
     * sizeChanges counts the samples in the average, and averageUtilizationsSum adds up their
     * size/capacity ratios as fractions of 1, not percentages.
     */
    private long sizeChanges;
    private long queueThreshold;
    private float averageUtilizationsSum;

    private boolean isPersistent;
    /**
     * Latch that stays true while the queue is full, so one unbroken full period is counted once.
     */
    private boolean capacityReached;
    /**
     * These flags turn true after the first call of their setter and control when samples enter
     * the average.
     */
    private boolean capacitySet;
    private boolean currentSizeSet;

    private IpQueue ipQueue;

    public static String generateMBeanObjectName(String eventTypeName, boolean isPersistent) {
        String queueType = isPersistent ? ON_DISK : IN_MEMORY;

        return new StringBuilder().append(DES_MBEANS_ROOT)
                .append(":type=")
                .append("EventTypes")
                .append(",eventType=").append(eventTypeName)
                .append(",category=").append(CATEGORY_QUEUES)
                .append(",").append(FEATURE_QUEUE_TYPE).append("=").append(queueType)
                .toString();
    }

    public QueueMBean(boolean isPersistent, IpQueue ipQueue) {
        this.isPersistent = isPersistent;
        this.ipQueue = ipQueue;
    }

    public void setCapacity(long capacity) {
        // Setting the same capacity again does nothing, so it adds no sample. A first call with 0
        // also does nothing, because the field starts at 0, and capacitySet stays false.
        if (this.capacity != capacity) {
            // With capacity 1000 the threshold is 900; with capacity 15 it is 13.5, which rounds
            // to 14.
            queueThreshold = Math.round((capacity * YELLOW_STATUS_THRESHOLD_PERCENT) / 100d);
            this.capacity = capacity;
            updateQueueBufferFullCount();
            updateAverageUtilizationAndStatus();
            // This is set only after the update, so the first capacity call never adds a sample,
            // while later changes do.
            if (!capacitySet) {
                this.capacitySet = true;
            }
        }
    }

    /**
     * Every call adds a sample once capacity is set, even if the size has not changed.
     */
    public void setCurrentSize(long currentSize) {
        this.currentSize = currentSize;
        updateQueueBufferFullCount();
        updateAverageUtilizationAndStatus();
        if (!currentSizeSet) {
            this.currentSizeSet = true;
        }
    }

    @Override
    protected String getMBeanName() {
        return generateMBeanObjectName(getEventTypeName(), isPersistent);
    }

    @Override
    protected String getMBeanDescription() {
        return "Queue Information";
    }

    @Override
    protected List<MBeanAttributeInfo> getAttributes() {
        List<MBeanAttributeInfo> attributes = new LinkedList<>();

        String longClassName = long.class.getName();

        attributes.add(new MBeanAttributeInfo(ATTR_STATUS, String.class.getName(),
                "The status of the queue: green, yellow or red.", true, false, false));
        attributes.add(new MBeanAttributeInfo(ATTR_STATUS_DETAILS, String.class.getName(),
                "An explanation of the current status.", true, false, false));
        attributes.add(new MBeanAttributeInfo(ATTR_CAPACITY, longClassName,
                "The maximum number of events which the queue can store.", true, false, false));
        attributes.add(new MBeanAttributeInfo(ATTR_CURRENT_SIZE, longClassName,
                "The number of events currently stored in the queue.", true, false, false));
        attributes.add(new MBeanAttributeInfo(ATTR_AVERAGE_UTILIZATION, float.class.getSimpleName(),
                "The average size:capacity ratio (in percent) since the first send operation for the event type which uses the queue.", true, false, false));
        attributes.add(new MBeanAttributeInfo(ATTR_QUEUE_BUFFER_FULL_COUNT, int.class.getSimpleName(),
                "The number of times the queue has become full, i.e. currentSize has been equal to capacity.", true, false, false));
        attributes.add(new MBeanAttributeInfo(ATTR_USED_MEMORY_SIZE, longClassName,
                "The amount of memory occupied by the events which are currently in the store or -1 if an error occurs while reading " +
                        "the value from the store.", true, false, false));
        attributes.add(new MBeanAttributeInfo(ATTR_USED_DISK_SPACE, longClassName,
                "The number of bytes on disk occupied by all events in the store or -1 if the store is not persistent or an error " +
                        "occurs while reading the value from the store.", true, false, false));
        attributes.add(new MBeanAttributeInfo(ATTR_FREE_FILE_SPACE_PERCENTAGE, longClassName,
                "The percentage of free space in the store file or -1 if the store is not persistent or an error occurs while " +
                        "reading the value from the store.", true, false, false));

        return attributes;
    }

    @Override
    public Object getAttribute(String attribute) throws AttributeNotFoundException {
        // A null name makes the string switch throw NullPointerException instead of
        // AttributeNotFoundException.
        switch (attribute) {
            case ATTR_STATUS:
                return (status != null) ? status.toString() : null;
            case ATTR_STATUS_DETAILS:
                return (status != null) ? status.getStatusDetails() : null;
            case ATTR_CAPACITY:
                // The numeric fields are autoboxed and never null, so the inherited bulk
                // getAttributes always includes them.
                return capacity;
            case ATTR_CURRENT_SIZE:
                return currentSize;
            case ATTR_AVERAGE_UTILIZATION:
                return averageUtilization;
            case ATTR_QUEUE_BUFFER_FULL_COUNT:
                return queueBufferFullCount;
            case ATTR_USED_MEMORY_SIZE:
                // Queried from the IpQueue each time it is asked for, not cached here.
                return ipQueue.getUsedMemorySize();
            case ATTR_USED_DISK_SPACE:
                // In-memory queues return -1 without asking the IpQueue.
                return isPersistent ? ipQueue.getUsedDiskSpace() : NOT_PERSISTENT_STORAGE;
            case ATTR_FREE_FILE_SPACE_PERCENTAGE:
                return isPersistent ? ipQueue.getFreeFileSpacePercentage() : NOT_PERSISTENT_STORAGE;
            default:
                throw new AttributeNotFoundException(Messages.getMessage("DEVDERE0072", attribute));
        }
    }

    private void updateQueueBufferFullCount() {
        // With capacity 100 and sizes 100, 100, 50, 100, the count goes 1, 1, 1, 2. A capacity of
        // 0 counts as full even at size 0.
        if (currentSize >= capacity) {
            if (!capacityReached) {
                capacityReached = true;
                queueBufferFullCount++;
            }
        } else {
            capacityReached = false;
        }
    }

    private void updateAverageUtilizationAndStatus() {
        // Skips sampling while capacity is 0, which avoids dividing by zero, and until capacity is
        // set and a size is set or positive. With capacity 100, sizes 50 then 100 give a sum of
        // 1.5 over 2 samples, an average of 75.0.
        if (capacity != 0 && capacitySet && (currentSizeSet || currentSize > 0)) {
            sizeChanges++;
            averageUtilizationsSum += ((float) currentSize) / capacity;
            averageUtilization = (100f * averageUtilizationsSum) / sizeChanges;
        }
        // The status is recomputed even when no sample was taken. With capacity 100 and threshold
        // 90, a size of 89 is green, 90 to 99 is yellow, and 100 or more is red. With capacity 0,
        // size 0 is red.
        if (currentSize < queueThreshold) {
            status = QueueStatus.GREEN;
        } else {
            if (currentSize < capacity) {
                status = QueueStatus.YELLOW;
            } else {
                status = QueueStatus.RED;
            }
        }
    }

}
