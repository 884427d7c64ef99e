package com.torberel.core.utils;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JComboBox;

/**
 * Base class of the typesafe enumerations. Each constant registers itself
 * under its class, in the order it is built, so the constants of one class can
 * be listed or looked up by value.
 */
public abstract class EnumType
{
    //~ Static fields/initializers ---------------------------------------------

    private static final HashMap mEnumRegistry = new HashMap();

    //~ Instance fields --------------------------------------------------------

    protected int value;

    private String mDescription;

    //~ Constructors -----------------------------------------------------------

    /**
     * Creates a constant registered under its own class.
     */
    protected EnumType(int value, String description)
    {
        this.value = value;
        mDescription = description;
        register(getClass(), this);
    }

    /**
     * Creates a constant registered under the given class, for constants that
     * are anonymous subclasses of it.
     */
    protected EnumType(int value, String description, Class enumClass)
    {
        this.value = value;
        mDescription = description;
        register(enumClass, this);
    }

    //~ Methods ----------------------------------------------------------------

    private static void register(Class enumClass, EnumType type)
    {
        synchronized (mEnumRegistry)
        {
            ArrayList list = (ArrayList) mEnumRegistry.get(enumClass);

            if (list == null)
            {
                list = new ArrayList();
                mEnumRegistry.put(enumClass, list);
            }

            list.add(type);
        }
    }

    /**
     * Runs the static initializer of the class, which builds its constants,
     * if it has not run yet.
     */
    private static void initialize(Class enumClass)
    {
        try
        {
            Class.forName(enumClass.getName(), true, enumClass.getClassLoader());
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Returns the constants of the class in the order they were built. The
     * array is of the class's own type, so it may be cast to it.
     */
    public static EnumType[] values(Class enumClass)
    {
        initialize(enumClass);

        synchronized (mEnumRegistry)
        {
            ArrayList list = (ArrayList) mEnumRegistry.get(enumClass);
            int count = (list == null) ? 0 : list.size();
            EnumType[] types =
                (EnumType[]) Array.newInstance(enumClass, count);

            for (int i = 0; i < count; i++)
            {
                types[i] = (EnumType) list.get(i);
            }

            return (types);
        }
    }

    /**
     * Returns the constant of the class with the value, or null if none.
     */
    public static EnumType valueOf(int value, Class enumClass)
    {
        EnumType[] types = values(enumClass);

        for (int i = 0; i < types.length; i++)
        {
            if (types[i].value == value)
            {
                return (types[i]);
            }
        }

        return (null);
    }

    /**
     * Returns a combo box listing the constants of the class.
     */
    public static JComboBox createComboBox(Class enumClass)
    {
        return (new JComboBox(values(enumClass)));
    }

    public String toString()
    {
        return (mDescription);
    }
}
