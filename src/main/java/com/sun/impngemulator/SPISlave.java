package com.sun.impngemulator;

/**
 * Adds word length and bit ordering. The setters do not check that the ordering is BIG_ENDIAN or
 * LITTLE_ENDIAN.
 */
public class SPISlave extends Slave {
    public static final int BIG_ENDIAN = 1;
    public static final int LITTLE_ENDIAN = 0;

    /**
     * A slave word length.
     */
    private int wordLength;
    /**
     * A bit ordering.
     * Permitted values are {@link #BIG_ENDIAN } and {@link #LITTLE_ENDIAN}
     */
    private int bitOrdering;

    public void setWordLength(int wordLength) {
        this.wordLength = wordLength;
    }

    public void setBitOrdering(int bitOrdering) {
        this.bitOrdering = bitOrdering;
    }

    public int getWordLength() {
        return wordLength;
    }

    public int getBitOrdering() {
        return bitOrdering;
    }
}
