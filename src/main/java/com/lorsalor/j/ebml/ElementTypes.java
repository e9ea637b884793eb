/*
 * Maps EBML element ids to value types, so RawValue can tell how to read an element's bytes, and
 * fixes the millisecond epoch that date values count from. The table is filled once in a static
 * initializer, and typeOf returns null for an id that was never registered.
 */
package com.lorsalor.j.ebml;

import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;

public class ElementTypes implements Labeled{
    /**
     * Timestamps in this format will be signed binary integer values in nanoseconds.
     */
    public final static long EPOCH_MILLIS;
    static {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // date is 2001/1/1 00:00 UTC
        cal.clear();
        cal.set(2001, Calendar.JANUARY, 1);
        EPOCH_MILLIS = cal.getTimeInMillis();
    }
    public static final int TYPE_INT = 2;
    public static final int TYPE_UINT = 1;
    public static final int TYPE_UTF8 = 3;
    public static final int TYPE_FLOAT = 6;
    public static final int TYPE_Date = 7;
    /**
     * Static initializers run in textual order, and this field comes before the registering block,
     * so the map already exists when register is called.
     */
    private final static HashMap<Integer, Integer> typeById = new HashMap<>();

    public static Integer typeOf(int tagId){
        return typeById.get(tagId);
    }

    protected static void register(int id, int type){
        typeById.put(id, type);
    }
    // element id -> value type
    static {
        // Type 0 matches none of the number types, so calling getNumber for these ids throws
        // NumberFormatException.
        register(440786851, 0);
        register(17030, TYPE_UINT);
        register(17143, TYPE_UINT);
        register(17138, TYPE_UINT);
        register(17139, TYPE_UINT);
        register(17026, TYPE_UTF8);
        register(17031, TYPE_UINT);
        register(17029, TYPE_UINT);
        register(408125543, 0);
        register(357149030, 0);
        register(2807729, TYPE_UINT);
        register(17545, TYPE_FLOAT);
        register(134, TYPE_UTF8);
        register(131, TYPE_UINT);
        register(17505, TYPE_Date);
        register(21680, TYPE_UINT);
        register(21690, TYPE_UINT);
    }
}
