/*
 * Queue that counts its adds against an optional limit and can be drained in one step, with sizes
 * exposed for management. The queue is swapped atomically, so adds after a flush go into a new
 * collection.
 */
package org.brilalio.probe.collector;

import java.util.Collection;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicReference;

public class FlushableCollection<T> implements FlushableCollectionMBean {

    /**
     * newCollection runs during field initialization, so an override takes effect from the very
     * first collection.
     */
    private final AtomicReference<Collection<T>> collection = new AtomicReference<Collection<T>>(newCollection());

    private final int sizeLimit;

    private volatile int count;

    FlushableCollection(int sizeLimit) {
        this.sizeLimit = sizeLimit;
    }

    protected Collection<T> newCollection() {
        return new ConcurrentLinkedQueue<T>();
    }

    /**
     * Items past the limit are dropped and the count stays put. For example, with a limit of 2, a
     * third add returns 2 and is not stored.
     */
    public int add(T item) {
        if (sizeLimit < 0 || count < sizeLimit) {
            collection.get().add(item);
            count++;
        }
        return count;
    }

    @Override
    public int getSize() {
        return count;
    }

    @Override
    public int getSizeLimit() {
        return sizeLimit;
    }

    /**
     * Resets the count and swaps in a fresh collection, returning the old one for the caller to
     * own.
     */
    public Collection<T> flush() {
        count = 0;
        return collection.getAndSet(newCollection());
    }

    public boolean isLimitReached() {
        // A negative limit is unbounded, so it is never reached.
        return sizeLimit >= 0 && count >= sizeLimit;
    }

}
