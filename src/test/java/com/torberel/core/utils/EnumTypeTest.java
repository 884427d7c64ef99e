package com.torberel.core.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.torberel.imagealigner.ReturnCode;

import org.junit.Test;

public class EnumTypeTest {

    /**
     * The aligner's exit code is looked up by number; unknown numbers give
     * null.
     */
    @Test
    public void returnCodeLookedUpByValue() {
        assertSame(ReturnCode.NO_IMAGES_ALIGNED, ReturnCode.getCode(5));
        assertSame(ReturnCode.SUCCESS, ReturnCode.getCode(0));
        assertNull(ReturnCode.getCode(12));
    }

    /**
     * values() gives the constants in the order built, in an array of the
     * subclass type, so callers may cast it.
     */
    @Test
    public void valuesAreTypedAndOrdered() {
        EnumType[] values = EnumType.values(ReturnCode.class);
        assertTrue(values instanceof ReturnCode[]);
        assertEquals(12, values.length);
        assertSame(ReturnCode.SUCCESS, values[0]);
        assertSame(ReturnCode.TERMINATED, values[11]);
        assertEquals("Terminated!!", values[11].toString());
    }
}
