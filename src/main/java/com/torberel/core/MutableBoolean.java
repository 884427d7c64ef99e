package com.torberel.core;

/**
 * A Boolean which can be modified (unlike the class Boolean) Useful when you
 * want a changeable container you can pass around
 */
public class MutableBoolean
{
    //~ Instance fields --------------------------------------------------------

    private boolean value;

    //~ Constructors -----------------------------------------------------------

    /**
     * Creates a new MutableBoolean object.
     *
     * @param initVal
     */
    public MutableBoolean(boolean initVal)
    {
        // Every holder of the same instance sees changes made through setValue. That shared view
        // is the reason to pass it instead of a Boolean.
        value = initVal;
    }

    //~ Methods ----------------------------------------------------------------

    public void setValue(boolean newVal)
    {
        value = newVal;
    }

    public boolean getValue()
    {
        return value;
    }
}
