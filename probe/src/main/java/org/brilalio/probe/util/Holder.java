/*
 * Mutable box for one value, which may be null, with no synchronization.
 */
package org.brilalio.probe.util;

public class Holder<T> {
    private T object;

    public Holder() {
        object = null;
    }

    public Holder(T o) {
        object = o;
    }

    public T get(){
        return object;
    }
    public void set(T o){
        object = o;
    }
}
