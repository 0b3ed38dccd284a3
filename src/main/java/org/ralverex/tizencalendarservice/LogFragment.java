/*
 * Keeps the service log as one newline-joined string in MainActivity.serviceText. log appends a
 * line and refreshes the GUI, and saveLog writes the string to the default shared preferences.
 * loadLog restores it only while nothing has been logged, so a restart shows the earlier log.
 */
package org.ralverex.tizencalendarservice;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

// the Log screen: MainActivity.handler fills its checkBox (service active) and textView (the log)
public class LogFragment extends Fragment implements FragmentInterface
{
    static final String LOG_DATA = "LogFragment_log";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_log, container, false);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Redraws on each return, since lines may have been logged while the screen was hidden.
        MainActivity.updateGUI();
    }

    @Override
    public void onUpdateState()
    {
        MainActivity.updateGUI();
    }

    @Override
    public void onMenuItem(int resId)
    {
    }

    // add a line to the service log
    public static synchronized void log(String text)
    {
        // The first line gets no leading newline, so the text never starts with an empty line.
        MainActivity.serviceText = MainActivity.serviceText.isEmpty() ? text : MainActivity.serviceText + "\n" + text;
        MainActivity.updateGUI();
    }

    public static void saveLog(Context ctx)
    {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString(LOG_DATA, MainActivity.serviceText).apply();
    }

    // restore the saved log when this process has logged nothing yet
    public static synchronized void loadLog(Context ctx)
    {
        // Lines already logged in this process are kept, and the saved text is not merged in.
        if (MainActivity.serviceText.isEmpty())
        {
            MainActivity.serviceText = PreferenceManager.getDefaultSharedPreferences(ctx).getString(LOG_DATA, "");
            MainActivity.updateGUI();
        }
    }
}
