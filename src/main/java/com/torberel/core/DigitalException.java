package com.torberel.core;

public class DigitalException extends Exception
{
    //~ Constructors -----------------------------------------------------------

    /**
     * Constructs a new digital exception with the specified detail message.
     *
     * @param   s  the detail message string
     */
    public DigitalException(String s)
    {
        super(s);
    }
}
