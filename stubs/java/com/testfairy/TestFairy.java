// Stand-in for the TestFairy SDK (a remote testing service, not rebuilt): it only logs the start.
package com.testfairy;

import android.content.Context;
import android.util.Log;

public class TestFairy {

    public static void begin(Context context, String appToken) {
        Log.i("TestFairy", "begin (stand-in, nothing is sent) for " + context.getPackageName());
    }
}
