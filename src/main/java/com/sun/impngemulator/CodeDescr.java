/*
 * Holds an integer code and its description; setCode parses text, so non-numeric input throws
 * NumberFormatException.
 */
package com.sun.impngemulator;

public class CodeDescr {
    private int code;
    private String descr;

    public CodeDescr()
    {}

    public void setCode(String code) {
        this.code = Integer.parseInt(code);
    }

    public void setDescr(String descr) {
        this.descr = descr;
    }
    
    int getCode()
    {
        return code;
    }

    String getDescr()
    {
        return descr;
    }
}
