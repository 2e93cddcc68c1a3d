/*
 * Contract for saving a data item and applying a flag and count to it.
 */
package com.renbezo.model;

public interface Memento<T> {
    void save(T data);
    void apply(T data, boolean flag, int count);
}
