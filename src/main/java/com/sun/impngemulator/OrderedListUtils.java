package com.sun.impngemulator;

/**
 * This is a utility class for OrderedList interface.
 */
public abstract class OrderedListUtils {

    /** Restricts instantiation. */
    private OrderedListUtils() {
    }

    /**
     * Given an object, finds index of an element in the list which value
     * is equal to the value of the object, or else of the first element
     * which value is greater.
     * If not found, returns the length of the list.
     * @param list the list to perform search in
     * @param value object which index to find in the list
     * @return index of the element in the list, which is equal in value
     * to the passed object for comparision, or index of first element, which
     * is greater in value than the passed value
     */
    public static <T> int getIndexToInsert(
            final OrderedList<T> list, final T value) {

        // An empty list gives end = -1, so the loop is skipped and 0 is returned.
        int start = 0, end = list.getLength() - 1;

        while (start <= end) {

            final int idx = (start + end) / 2;
            // The list element is passed first, so res < 0 means that element is smaller than the
            // value.
            final int res = list.getComparator().compare(
                                list.getElementAt(idx), value);

            if (res < 0) {
                start = start == idx ? idx + 1 : idx;
            } else if (res > 0) {
                end = end == idx ? idx - 1 : idx;
            } else {
                return idx;//Existing value is found.
            }
        }

        // For [2, 4, 6] and 5, start moves to 1 and then 2, end drops to 1, and the result is 2,
        // the index of 6.
        return start;
    }

}
