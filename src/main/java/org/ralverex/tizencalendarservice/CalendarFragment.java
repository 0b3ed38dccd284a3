/*
 * Shows the events that CalendarService exposes as a list, together with the last upload time and
 * two buttons: one opens CALENDAR_URL in a browser and the other asks ProviderService to send the
 * events. onCreateView looks up the views, wires the buttons and then fills the list, the buttons
 * and the upload label. The list is built on a background thread from
 * CalendarService.getEventsPlain() and handed to the ListView on the main thread. The host
 * refreshes the label and buttons through onUpdateState. The calendar menu item opens the
 * selector, whose callback onCalendarSelected rebuilds the list.
 */
package org.ralverex.tizencalendarservice;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Receives host callbacks through FragmentInterface and calendar selection changes through
 * CalendarSelector.OnCalendarSelected.
 */
public class CalendarFragment extends Fragment implements FragmentInterface, CalendarSelector.OnCalendarSelected{
    public static final String CALENDAR_URL = "https://apps.samsung.com/gear/appDetail.as?appId=org.ralverex.calendarwatch";
    private ImageButton mButtonCIQ = null;
    private ImageButton mButtonSend = null;
    private ListView mCalendarList;
    private TextView mUploaded;
    private View mView;

    public CalendarFragment() {
    }

    public static CalendarFragment newInstance() {
        return new CalendarFragment();
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        // mView is kept because updateCalendar looks the list up through it, so updateCalendar
        // needs onCreateView to have run first.
        mView = inflater.inflate(R.layout.fragment_calendar, container, false);

        mButtonCIQ = mView.findViewById(R.id.calendar_ciq);
        if( mButtonCIQ != null ) {
            mButtonCIQ.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick( View v ) {
                    onCalendarCIQ(v);
                }
            });
        }
        mButtonSend = mView.findViewById(R.id.calendar_send);
        if( mButtonSend != null ) {
            mButtonSend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick( View v ) {
                    onCalendarSend();
                }
            });
        }
        mCalendarList = mView.findViewById(R.id.calendar_list);
        mUploaded = mView.findViewById(R.id.calendar_uploaded);

        // These run after every view is looked up, because each reads the fields set above.
        updateCalendar();
        updateButtons();
        updateUploaded();

        return mView;
    }

    public void updateButtons() {
        // Before onCreateView the button is still null, so the call from onAttach does nothing on
        // first attach.
        if( mButtonCIQ != null )
            mButtonCIQ.setVisibility(View.VISIBLE);
    }

    public void updateUploaded() {
        if( mUploaded != null ) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());

            long time = 0;
            // getLong throws ClassCastException if the key holds another type; the catch keeps
            // time at 0 so the label is left as it was.
            try { time = sp.getLong("CalendarService_Uploaded", 0); } catch(Exception e ) { }

            // With no stored upload time (0), the label keeps whatever text the layout gave it.
            if( time > 0 ) {
                String txt = getString(R.string.calendar_last_uploaded) + " ";
                boolean is24HFormat = DateFormat.is24HourFormat(getContext());

                SimpleDateFormat format;

                // The pattern follows the device 24-hour setting, with an English locale so month
                // names do not follow the device language.
                if( is24HFormat ) format = new SimpleDateFormat("d MMM yyyy - HH:mm", Locale.ENGLISH);
                else format = new SimpleDateFormat("d MMM yyyy - h:mm a", Locale.ENGLISH);
                txt += format.format(time);

                mUploaded.setText(txt);
            }
        }
    }

    public void updateCalendar() {
        // The view and the activity are captured before the thread starts, so the worker never
        // calls fragment getters.
        final ListView lv = mView.findViewById(R.id.calendar_list);
        final Context ctx = getActivity();

        Thread thread = new Thread() {
            @Override
            public void run() {
                final List rows = new ArrayList<>();

                String eventsTxt = CalendarService.getEventsPlain();

                if( eventsTxt != null ) {
                    long currentTimeMs = CalendarService.getToday();

                    // Each line is one event with semicolon-separated fields.
                    String[] items = eventsTxt.split("\n");
                    for( int a = 0; a < items.length; a++ ) {
                        String item = items[a];

                        if( item != null ) {
                            // The limit of -1 keeps trailing empty fields, so an empty field 5
                            // still counts toward the length check.
                            String[] params = item.split(";", -1);
                            // Lines with fewer than six fields are skipped. Field 0 is an offset
                            // in minutes, field 2 is non-empty for all-day events, field 3 is the
                            // title and field 5 is the calendar. For example, "60;a;;Lunch;b;Work"
                            // gives a timeZone of 60 * MINUTE_MS, allDay false and the row "<date>
                            // - Lunch #Work".
                            if( params.length > 5 ) {
                                long timeZone = Long.parseLong(params[0]) * CalendarService.MINUTE_MS;
                                boolean allDay = !(params[2].equals(""));
                                String title = params[3];
                                String calendar = params[5];

                                String dateTxt = CalendarService.formatDate(currentTimeMs, timeZone, allDay);

                                rows.add( dateTxt + " - " + title + " #"+calendar );
                            }
                        }
                    }
                }

                // Setting the adapter touches the ListView, which must be done on the main thread,
                // so the rows are posted to the main looper.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ArrayAdapter arrayAdapter = new ArrayAdapter(ctx, android.R.layout.simple_list_item_1, rows );
                        lv.setAdapter(arrayAdapter);
                    }
                });
            }
        };
        thread.start();
    }

    public void onCalendarCIQ(View v ) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(CALENDAR_URL));
        startActivity(browserIntent);
    }

    public void onCalendarSend() {
        ProviderService.sendEvents();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        updateButtons();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onUpdateState() {
        updateButtons();
        updateUploaded();
    }

    @Override
    public void onMenuItem(int resId) {
        if( resId == R.id.menu_calendar_selector ) {
            CalendarService.showSelector(this);
        }
    }

    @Override
    public void onCalendarSelected() {
        updateCalendar();
    }
}
