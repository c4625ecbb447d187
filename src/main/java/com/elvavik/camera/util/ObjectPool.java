/*
 * A fixed-capacity pool used as a stack: release pushes an object and acquire pops the most
 * recently released one. A private lock serialises both operations, and the duplicate check in
 * release runs under that lock.
 */
package com.elvavik.camera.util;

import android.support.v4.util.Pools;

public class ObjectPool<T> implements Pools.Pool<T> {
    private final Object lock = new Object();
    private final Object[] items;
    private int size;

    /**
     * Capacity is fixed at construction and must be positive.
     */
    public ObjectPool(int maxSize) {
        if (maxSize <= 0) {
            throw new IllegalArgumentException("The max pool size must be > 0");
        }
        this.items = new Object[maxSize];
    }

    /**
     * Compares by identity (==), not equals, and only over the filled slots; it is called only
     * while the lock is held.
     */
    private boolean contains(T item) {
        for (int i = 0; i < this.size; i++) {
            if (this.items[i] == item) {
                return true;
            }
        }
        return false;
    }

    @Override
    @SuppressWarnings("unchecked")
    public T acquire() {
        synchronized (this.lock) {
            if (this.size > 0) {
                int lastIndex = this.size - 1;
                T t = (T) this.items[lastIndex];
                this.items[lastIndex] = null;
                this.size--;
                return t;
            }
            return null;
        }
    }

    @Override
    public boolean release(T item) {
        synchronized (this.lock) {
            if (contains(item)) {
                return false;
            }
            if (this.size < this.items.length) {
                this.items[this.size] = item;
                this.size++;
                return true;
            }
            return false;
        }
    }
}
