package com.sun.impngemulator;

import java.util.Comparator;

/**
 * This interface provides the ability to perform arithmetic comparison of two
 * elements of the list given their indexes.
 */
public interface OrderedList<T> {

    /**
     * Gets the length of the list.
     * @return the length of the list
     */
    public int getLength();

    /**
     * Gets the element in the list at the specified index.
     * @param index the specified index
     * @return the element at given index
     */
    public T getElementAt(final int index);

    /**
     * Returns a comparator object, which compares objects of the list elements
     * type..
     * @return a comparator object, which compares objects of the list elements
     * type.
     */
    public Comparator<T> getComparator();
}
