package com.vmware.ovfs.hwconfig;

import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Timestamped set.  Used to prevent multiple threads from simultaneously doing the same work.
 * By putting a timestamp along with key, it can be determined if another thread has recently
 * done the work for same key and thus should return early with the result of the other thread
 * having trigged the work (and not trig its own work).  Also allows for anyone to remove (clear)
 * timestamp when the work has been completed.
 * @param <K> The key.
 */
class TimestampedSet<K> {

    /**
     * ACTIVE means the key was put less than validForMillis ago, TIMEDOUT means at least that long
     * ago, and NOT_FOUND means there is no entry. An age exactly equal to validForMillis already
     * counts as TIMEDOUT.
     */
    public enum ActiveState {
        ACTIVE, TIMEDOUT, NOT_FOUND
    }

    private static final Logger logger = LoggerHelper.getLogger(TimestampedSet.class);

    // Default timeout, i.e., how long entries are assumed to be active, of 20 s.  Can be changed at
    // any time with {@code setValidForMillis}.
    private static final long DEFAULT_TIMEOUT_MILLIS = 20 * 1000L;

    // Map of key to timestamp.
    private final Map<K, Long> keyToPutTimestamp = new HashMap<K, Long>();
    private final ReadWriteLock lock = new ReentrantReadWriteLock();
    private final Lock readLock = this.lock.readLock();
    private final Lock writeLock = this.lock.writeLock();
    private final String name;
    private long validForMillis = DEFAULT_TIMEOUT_MILLIS;

    /**
     * Construct a TimestampedSet.  Will start out with {@code DEFAULT_TIMEOUT_MILLIS} timeout, but
     * that value can be changed through {@code setValidForMillis}.
     * @param name the name of the set for debugging purposes.
     */
    public TimestampedSet(String name) {
        this.name = name;
    }

    /**
     * Get ActiveState state for the specified key.
     * @param key to look for.
     * @return ActiveState for key.
     */
    public ActiveState get(K key) {
        this.readLock.lock();
        try {
            Long timestamp = this.keyToPutTimestamp.get(key);
            if (timestamp == null) {
                return ActiveState.NOT_FOUND;
            }
            long now = System.currentTimeMillis();
            long elapsed = now - timestamp;
            if (elapsed < this.validForMillis) {
                // Timestamp found and not yet timed out
                return ActiveState.ACTIVE;
            } else {
                return ActiveState.TIMEDOUT;
            }
        } finally {
            this.readLock.unlock();
        }
    }

    private boolean isActive(K key) {
        ActiveState activeState = get(key);
        return ActiveState.ACTIVE.equals(activeState);
    }

    /**
     * Returns true only when this caller recorded a fresh timestamp, so while the entry is active
     * exactly one of several concurrent callers wins. A TIMEDOUT entry is overwritten, so a claim
     * whose owner never calls remove lapses after validForMillis (20,000 ms by default).
     */
    public boolean putIfNotSet(K key) {
        // Avoid write-lock if already active
        if (isActive(key)) {
            logger.trace("Already active for {0} ({1})", key, this.name);
            return false;
        }
        logger.trace("Recording {0} ({1})...", key, this.name);
        long timestamp;
        // isActive below takes the read lock while this thread holds the write lock.
        // ReentrantReadWriteLock allows that; a lock without this reentrancy would deadlock here.
        this.writeLock.lock();
        try {
            // Check again once we have the write-lock to make sure to not override recent
            // timestamps
            if (isActive(key)) {
                logger.debug("Someone else got in before the write-lock for {0} ({1})", key, this.name);
                return false;
            }
            timestamp = System.currentTimeMillis();
            this.keyToPutTimestamp.put(key, timestamp);
        } finally {
            this.writeLock.unlock();
        }
        logger.trace("Recorded {0} timestamp {1} ({2})", key, timestamp, this.name);
        return true;
    }

    /**
     * Removing a missing key does nothing, and the logged timestamp is then null.
     */
    public void remove(K key) {
        logger.trace("Removing {0} ({1})...", key, this.name);
        Long timestamp;
        this.writeLock.lock();
        try {
            timestamp = this.keyToPutTimestamp.remove(key);
        } finally {
            this.writeLock.unlock();
        }
        logger.trace("Removed {0} timestamp {1} ({2})", key, timestamp, this.name);
    }

    /**
     * Applies to existing entries too, since elapsed time is compared at each get.
     */
    public void setValidForMillis(long validForMillis) {
        this.validForMillis = validForMillis;
    }

    @Override
    public String toString() {
        return new StringBuilder().append(this.name).append(": ").append(this.keyToPutTimestamp.toString()).toString();
    }
}
