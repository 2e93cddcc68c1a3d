package com.renbezo.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Helper class for pooling objects that are expensive to create/destroy.
 *
 * @param <T>
 */
public abstract class ObjectPool<T> {

    // The number of milliseconds after which a recycled object expires.
    protected long expirationTime = 30000; // 30 seconds

    /**
     * Both maps map each object to the time in milliseconds when it last entered that map.
     */
    protected final HashMap<T, Long> active = new HashMap<T, Long>();
    protected final HashMap<T, Long> recycled = new HashMap<T, Long>();

    /**
     * True by default. Can be overridden to provide additional logic or performance.
     */
    public boolean validate(T o) {
        return true;
    }

    /**
     *
     * @return a new object, managed by the pool
     */
    protected abstract T create();

    /**
     * This method is not synchronized, unlike obtain and recycle, so it must not run while another
     * thread uses the pool. The released objects are dropped, not returned to recycled.
     */
    public void clear() {
        Iterator<T> itr = recycled.keySet().iterator();
        while (itr.hasNext()) {
            T t = itr.next();
            if (t != null) {
                release(t);
            }
        }

        itr = active.keySet().iterator();
        while (itr.hasNext()) {
            T t = itr.next();
            if (t != null) {
                release(t);
            }
        }

        active.clear();
        recycled.clear();
    }

    protected void release(T t) {
    }

    public synchronized T obtain() {
        long now = System.currentTimeMillis();
        T t;
        if (recycled.size() > 0) {
            Iterator<Map.Entry<T, Long>> itr = recycled.entrySet().iterator();
            while (itr.hasNext()) {
                Map.Entry<T, Long> entry = itr.next();
                // For example, an object recycled at 1000 ms with the default 30000 ms expiry is
                // released if obtain runs at 31001 ms or later.
                if ((now - entry.getValue()) > expirationTime) {  // object has expired
                    itr.remove();
                    release(entry.getKey());
                } else {
                    t = entry.getKey();
                    // Objects that fail validation are removed from the pool and released, not
                    // returned to the caller.
                    if (t != null && validate(t)) {
                        itr.remove();
                        active.put(t, now);
                        return t;
                    } else {
                        // object is missing or failed validation
                        itr.remove();
                        // release receives t even when it is null, so overrides must handle null.
                        release(t);
                    }
                }
            }
        }
        // no objects available, create a new one
        t = create();
        active.put(t, now);
        return t;
    }

    public abstract void releaseForRecycle(T t);

    /**
     * The object is timestamped after releaseForRecycle, so its expiry counts from the moment it
     * became reusable.
     */
    public synchronized void recycle(T t) {
        active.remove(t);
        releaseForRecycle(t);
        recycled.put(t, System.currentTimeMillis());
    }
}
