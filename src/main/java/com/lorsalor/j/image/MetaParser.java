/*
 * Single-method contract passing a list of string arrays and a Context to readTags.
 */
package com.lorsalor.j.image;

import android.content.Context;

import java.util.List;

public interface MetaParser {

    public void readTags(List<String[]> list, Context context);

}
