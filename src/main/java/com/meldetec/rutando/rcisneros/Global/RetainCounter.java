/*
 * Counts references to one value: it starts held once, retain adds a holder, and release returns
 * true while holders remain, throwing once the count is already zero.
 */
package com.meldetec.rutando.rcisneros.Global;

public class RetainCounter<T> {
    private T value;
    private int refCount = 1;

    public RetainCounter(T aValue) {
        this.value = aValue;
    }

    public void retain() {
        ++this.refCount;
    }

    public boolean release() {
        if (this.refCount < 1) {
            throw new IllegalStateException("not retains available to subtract");
        } else {
            --this.refCount;
            return this.refCount > 0;
        }
    }

    public T getValue() {
        return this.value;
    }
}
