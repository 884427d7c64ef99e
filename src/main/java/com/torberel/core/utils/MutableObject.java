package com.torberel.core.utils;

/**
 * Holds one value that code inside an inner class or another thread may
 * replace.
 */
public class MutableObject
{
    //~ Instance fields --------------------------------------------------------

    public Object value;

    //~ Constructors -----------------------------------------------------------

    public MutableObject(Object value)
    {
        this.value = value;
    }
}
