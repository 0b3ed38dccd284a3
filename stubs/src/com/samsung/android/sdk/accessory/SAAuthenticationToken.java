// Stand-in for the Samsung Accessory SDK, which no package registry serves: see README.md.
package com.samsung.android.sdk.accessory;

public class SAAuthenticationToken {
}
