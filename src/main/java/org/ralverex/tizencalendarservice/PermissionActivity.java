/*
 * Asks for permission to read the calendar on Android 6.0 and later when it is not already
 * granted. It finishes once the answer to its own request code arrives. When no request is made,
 * nothing in this class closes the activity.
 */
package org.ralverex.tizencalendarservice;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

public class PermissionActivity extends Activity
{
    /**
     * Request code that onRequestPermissionsResult matches against.
     */
    final int RESULT_SETTINGS = 101;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (checkSelfPermission(Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.READ_CALENDAR}, RESULT_SETTINGS);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Finishes whether the permission was granted or denied.
        if (requestCode == RESULT_SETTINGS) {
            finish();
        }
    }
}
