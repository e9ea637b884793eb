/*
 * An activity whose only work on creation is showing the download notification layout as its
 * content.
 */
package com.lorsalor.util;

import android.app.Activity;
import android.os.Bundle;

import com.lanmebex.resources.Resources2;

public class DownloadActivity extends Activity{
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(Resources2.LayoutRes.download_notification);
    }
}
