package org.brilalio.probe.util;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts exceptions per type, thread-safely, and reports only some of the counts so that the
 * logging is throttled.
 */
public class ExceptionCounter {
    private final ConcurrentHashMap<Class<? extends Throwable>, AtomicLong> countMap = new ConcurrentHashMap<Class<? extends Throwable>, AtomicLong>();

    public ExceptionCounter() {}

    public long tick(Class<? extends Throwable> t){
        AtomicLong newCount = new AtomicLong(1);
        // putIfAbsent makes sure only one counter per type wins, even when several threads race on
        // the first tick.
        AtomicLong count = countMap.putIfAbsent(t, newCount);
        // the count this tick made, read with the increment so that no other tick's is taken
        long currentCount = 1;

        if(null != count) {
            currentCount = count.addAndGet(1);
            // The count wraps back to 1 when it reaches Long.MAX_VALUE.
            count.compareAndSet(Long.MAX_VALUE, 1);
        }

        // return the count if it is small or a power of 10
        // Counts 1 to 10 are always reported. Larger counts are reported only when they are exact
        // powers of ten, so 100 and 1000 are returned but 120 gives -1.
        if (currentCount <= 10) {
            return currentCount;
        }

        long value = currentCount;
        while(value > 1){
            if((value%10) > 0){
                return -1;
            }

            value = value/10;
        }

        return value == 1 ? currentCount : -1;
    }
}
