/*
 * Describes one table column: a header resource key, the name of a no-argument getter called on
 * each row object, and a width that setWidth parses from text.
 */
package com.sun.impngemulator;

public class Column {

    private String header;
    private String methodName;
    private int width;

    public Column() {
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public void setMethod_name(String methodName) {
        this.methodName = methodName;
    }

    public void setWidth(String width) {
        this.width = Integer.parseInt(width);
    }

    String getHeader() {
        return header;
    }

    String getMethodName() {
        return methodName;
    }

    int getWidth() {
        return width;
    }
}
