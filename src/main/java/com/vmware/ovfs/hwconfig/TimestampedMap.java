package com.vmware.ovfs.hwconfig;

import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Timestamped map.  Used for tracking timestamps of data, and invalidating values that are
 * too old.  To keep values for a long time, simply use a really large value when constructing.
 * @param <K> The key.
 * @param <V> The type of value.
 */
class TimestampedMap<K, V> {

    private static final Logger logger = LoggerHelper.getLogger(TimestampedMap.class);

    // Default to expire after 30 minutes
    private static final long DEFAULT_VALID_FOR_MILLIS = 30 * 60 * 1000L;

    /**
     * The timestamp is fixed at creation and the invalidated flag is never cleared, so a later put
     * that replaces the whole object is the only way an entry becomes fresh again. The flag is
     * written under the write lock and read under the read lock, which makes the change visible
     * across threads.
     */
    private class TimestampedValue {
        private final long timestamp;
        private final V value;
        private boolean invalidated;

        public long getTimestamp() {
            return this.timestamp;
        }

        public TimestampedValue(V value) {
            this.timestamp = System.currentTimeMillis();
            this.value = value;
            this.invalidated = false;
        }

        public V getValue() {
            return this.value;
        }

        public boolean isInvalidated() {
            return this.invalidated;
        }

        public void invalidate() {
            this.invalidated = true;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append(this.value);
            if (this.invalidated) {
                sb.append(" (invalidated)");
            }
            return sb.toString();
        }

    }

    /**
     * Lookups take the shared read lock and changes take the exclusive write lock, so lookups can
     * run in parallel while put, invalidate and clear run alone.
     */
    private final Map<K, TimestampedValue> map = new HashMap<K, TimestampedValue>();
    private final ReadWriteLock lock = new ReentrantReadWriteLock();
    private final Lock readLock = this.lock.readLock();
    private final Lock writeLock = this.lock.writeLock();
    private final String name;
    private long validForMillis;

    /**
     * Construct a TimestampedMap that expires entries {@param validForMillis} ms after inserted.
     * @param name the name of the map for debugging purposes.
     * @param validForMillis the number of millis it is valid for.
     */
    public TimestampedMap(long validForMillis, String name) {
        this.validForMillis = validForMillis;
        this.name = name;
    }

    /**
     * Construct a TimestampedMap that expires entries after the default number of ms since inserted.
     * @param name the name of the map for debugging purposes.
     */
    public TimestampedMap(String name) {
        this(DEFAULT_VALID_FOR_MILLIS, name);
    }

    /**
     * Does the map have value for specified key that is fresh (i.e., still valid)?
     * @param key to look for.
     * @return {@code true} if there is a valid (not yet invalidated or expired) value for key.
     */
    public boolean hasUpToDateValue(K key) {
        // An entry is still up to date at an age equal to validForMillis and expires one ms later.
        // With the default, a value put at time t is valid at t + 1,800,000 and not at t +
        // 1,800,001. Expired or invalidated entries are not removed here.
        logger.trace("Checking if {0} is up to date in {1}...", key, this.name);
        this.readLock.lock();
        try {
            TimestampedValue tsValue = this.map.get(key);
            if (tsValue == null) {
                logger.trace("No value for {0}", key);
                return false;
            }
            if (tsValue.isInvalidated()) {
                logger.trace("Value for {0} has been explicitly marked as invalid in {1}", key, this.name);
                return false;
            }
            long timestamp = tsValue.getTimestamp();
            long now = System.currentTimeMillis();
            long age = now - timestamp;
            if (age > this.validForMillis) {
                logger.trace("Has value for {0} in {1}, but it is {2} ms vs {3} allowed",
                             key,
                             this.name,
                             age,
                             this.validForMillis);
                return false;
            }
            // Value is found, not explicitly invalidated and not yet expired
            logger.trace("Value for {0} in {1} is up to date ({2} ms vs {3} allowed)",
                         key,
                         this.name,
                         age,
                         this.validForMillis);
            return true;
        } finally {
            this.readLock.unlock();
        }
    }

    /**
     * Get the value for {@param key} or null if it can't be found.  Note that since this returns
     * null if can't be found, the value must not be null.  This method should normally only be
     * used together with hasUpToDateValue to make sure that the value exists, but may be useful
     * in some specific cases too where expiry and invalidation is taken care of by something else
     * and thus not desired to consider.
     * @param key of the value to return.
     * @return the value or null if can't be found.
     */
    public V get(K key) {
        // Ignores both expiry and the invalidated flag, so a stale value is still returned.
        logger.trace("Get value of {0} in {1}...", key, this.name);
        this.readLock.lock();
        // Note that value can be null when there isn't one
        V value;
        try {
            TimestampedValue tsValue = this.map.get(key);
            if (tsValue != null) {
                value = tsValue.getValue();
            } else {
                value = null;
            }
        } finally {
            this.readLock.unlock();
        }
        logger.trace("Got value of {0} in {1}: {2}", key, this.name, value);
        return value;
    }

    /**
     * Get all keys in this map.
     * @return all keys in this map, or an empty collection if there are no keys.
     */
    public Collection<K> getKeys() {
        // Keys of expired and invalidated entries are included; only clear removes keys.
        logger.trace("Getting keys in {0}...", this.name);
        this.readLock.lock();
        Collection<K> copy;
        try {
            // Note that don't want to return a live collection here
            copy = new ArrayList<K>(this.map.keySet());
        } finally {
            this.readLock.unlock();
        }
        logger.trace("Got keys in {0}", this.name);
        return copy;
    }

    /**
     * Put {@param key}/{@param value} tuple into this map.
     * @param key of the value.
     * @param value to put.
     */
    public void put(K key, V value) {
        logger.trace("Putting {0} in {1} for key {2}...", value, this.name, key);
        this.writeLock.lock();
        try {
            // Replacing the entry resets both its age and any invalidation for this key.
            TimestampedValue tsValue = new TimestampedValue(value);
            this.map.put(key, tsValue);
        } finally {
            this.writeLock.unlock();
        }
        logger.trace("Put {0} in {1} for key {2}", value, this.name, key);
    }

    /**
     * Age is compared against the current setting at check time, so the change also applies to
     * existing entries. Cutting it from 30 minutes to 1 makes a 5-minute-old entry expire at once.
     */
    public void setValidForMillis(long validForMillis) {
        logger.trace("Changing valid-time for {0} from {1} to {2}", this.name, this.validForMillis, validForMillis);
        this.validForMillis = validForMillis;
    }

    /**
     * Invalidate all values in this map (mark them as invalid), regardless of timestamp.
     */
    public void invalidate() {
        logger.trace("Marking all entries in {0} as invalid...", this.name);
        this.writeLock.lock();
        try {
            // Mark all as invalidated
            for (TimestampedValue tsValue : this.map.values()) {
                tsValue.invalidate();
            }
        } finally {
            this.writeLock.unlock();
        }
        logger.trace("Marked all entries in {0} as invalid", this.name);
    }

    /**
     * Invalidate one particular value in this map (mark it as invalid), regardless of timestamp.
     * @param key for which to invalidate.
     */
    public void invalidate(K key) {
        logger.trace("Invalidate {0} in {1} ...", key, this.name);
        this.writeLock.lock();
        try {
            TimestampedValue tsValue = this.map.get(key);
            if (tsValue != null) {
                tsValue.invalidate();
            }
        } finally {
            this.writeLock.unlock();
        }
        logger.trace("Invalidated {0} in {1}", key, this.name);
    }

    /**
     * Clear (remove) everything in this map.
     */
    public void clear() {
        logger.trace("Clearing {0}...", this.name);
        this.writeLock.lock();
        try {
            this.map.clear();
        } finally {
            this.writeLock.unlock();
        }
        logger.trace("Cleared {0}", this.name);
    }

    public String getName() {
        return this.name;
    }

    @Override
    public String toString() {
        return new StringBuilder().append(this.name).append(": ").append(this.map.toString()).toString();
    }
}
