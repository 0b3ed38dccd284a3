// Stand-in for the Samsung Accessory SDK, which no package registry serves: see README.md.
package com.samsung.android.sdk.accessory;

import android.content.Context;

import com.samsung.android.sdk.SsdkUnsupportedException;

/** The SDK's entry point. The stand-in has no accessory framework to bind: watches connect through SAPeerAgent. */
public class SA {
    public void initialize(Context context) throws SsdkUnsupportedException {
    }
}
