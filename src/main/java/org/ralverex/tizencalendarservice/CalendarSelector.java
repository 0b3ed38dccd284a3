/*
 * Reads the device calendars from the calendar content provider and keeps a visibility flag for
 * each one, stored in default SharedPreferences as "id,flag;" pairs. The constructor runs init,
 * which enumerates the calendars first and then overlays the saved flags, so a saved flag
 * overrides the provider's VISIBLE value. isVisible answers per calendar id and falls back to the
 * caller's default when enumeration did not run or the id is unknown. show opens a checkbox dialog
 * on MainActivity.m_instance; each toggle updates the item, saves every flag and notifies the
 * listener.
 */
package org.ralverex.tizencalendarservice;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import java.util.ArrayList;

public class CalendarSelector {
    Context m_ctx = null;
    /**
     * True only after the last enumeration got a cursor from the provider.
     */
    boolean m_available = false;

    public class Item {
        Item(int index, String name, String desc, boolean visible ) {
            this.index = index;
            // The display name carries the id as a "#id " prefix, while index keeps the bare id.
            this.name = "#"+index+" "+name;
            this.desc = desc;
            this.visible = visible;
        }
        public int index;
        public String name;
        public  String desc;
        public boolean visible;
    }

    boolean m_changed = false;
    ArrayList<Item> m_items = new ArrayList<Item>();
    OnCalendarSelected m_listener = null;

    final String CALENDARSELECTOR_DATA = "calendarselector_index";

    public CalendarSelector(Context ctx ) {
        Log.w("CalendarSelector", "created");
        m_ctx = ctx;
        init();
    }

    public void init() {
        enumCalendars();

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(m_ctx);
        if( sp != null ) {
            // With nothing saved the string is "", which splits into one empty entry that fails
            // the two-field check and changes nothing.
            String str = sp.getString(CALENDARSELECTOR_DATA,"");
            if( str != null ) {
                Log.i("Calendars", "load:"+str);

                // split drops trailing empty strings, so "3,1;5,0;" yields exactly two entries.
                String vals[] = str.split(";");
                if( vals != null ) {
                    for( int a = 0; a < vals.length; a++ ) {
                        String val = vals[a];
                        if (val != null) {
                            String params[] = val.split(",");
                            if (params != null && params.length >= 2) {
                                int calIndex = Integer.decode(params[0]);
                                // Saved entries whose calendar no longer exists are ignored.
                                Item item = getIndex(calIndex);
                                if( item != null ) {
                                    // Any value above zero means visible; for example "5,0" hides
                                    // calendar 5.
                                    int visible = Integer.decode(params[1]);
                                    item.visible = visible > 0;
                                    Log.i("Calendar", "added: "+calIndex+" "+item.visible);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public void save() {
        // create data
        StringBuilder builder = new StringBuilder();
        // Every enumerated calendar is written, not only the toggled ones. Items 3 (visible) and 5
        // (hidden) give "3,1;5,0;", which init reads back.
        for( int a = 0; a < m_items.size(); a++ ) {
            Item item = m_items.get(a);

            builder.append(item.index);
            builder.append(",");
            builder.append(item.visible?"1":"0");
            builder.append(";");
        }
        // save

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(m_ctx);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(CALENDARSELECTOR_DATA, builder.toString());
        // apply writes asynchronously and does not report failure.
        editor.apply();

        Log.i("Calendars", "save:"+builder);
    }

    public Item getIndex(int index) {
        Item ret = null;

        if( m_items != null ) {
            // A linear search that returns the first item with a matching id, or null if none
            // matches.
            for (int a = 0; a < m_items.size(); a++) {
                Item item = m_items.get(a);
                if (item.index == index) {
                    ret = item;
                    break;
                }
            }
        }

        return ret;
    }

    public final boolean isAvailable() { return m_available; }

    public final boolean isVisible(int index, boolean defaultVal) {
        boolean ret = defaultVal;
        Item item = null;

        // Without a successful enumeration the default is returned even if m_items still holds
        // older entries.
        if( m_available ) {
            item = getIndex(index);
        }

        if( item != null ) {
            ret = item.visible;
        }

        return ret;
    }

    public void enumCalendars() {
        // Cleared first, so a missing permission or a null cursor leaves the selector unavailable.
        m_available = false;
        Log.i("Calendars","enum");
        if( m_ctx != null ) {
            if( ActivityCompat.checkSelfPermission(m_ctx, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED ) {
                Log.i("Calendars","enum starting");
                ContentResolver cr = m_ctx.getContentResolver();
                Uri uri = CalendarContract.Calendars.CONTENT_URI;
                Cursor cur = cr.query(uri,
                        new String[]
                                {
                                        CalendarContract.Calendars._ID,
                                        CalendarContract.Calendars.NAME,
                                        CalendarContract.Calendars.ACCOUNT_NAME,
                                        CalendarContract.Calendars.ACCOUNT_TYPE,
                                        CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
                                        CalendarContract.Calendars.VISIBLE
                                },
                        null,
                        null,
                        null);

                ArrayList<Item> list = new ArrayList<Item>();

                if( cur != null ) {
                    m_available = true;

                    while (cur.moveToNext()) {
                        // The column indexes follow the projection above: 0 is _ID, 2 is
                        // ACCOUNT_NAME, 4 is CALENDAR_DISPLAY_NAME and 5 is VISIBLE.
                        int id = cur.getInt(0);
                        String name = cur.getString(4);
                        String acc = cur.getString(2);
                        // This starts from the provider's VISIBLE value; init then replaces it
                        // with any saved flag.
                        boolean visible = cur.getInt(5) != 0;

                        list.add(new Item(id, name, acc, visible));
                        Log.i("Calendars", "Calendar: #" + id + " - " + name + " - " + acc+" - "+visible);
                    }

                    cur.close();
                }

                // The list is replaced only when permission was granted; otherwise the previous
                // list stays.
                m_items = list;
            }
        }
    }

    interface OnCalendarSelected {
        void onCalendarSelected();
    }

    public void show(OnCalendarSelected listener) {
        // Without an activity instance the dialog is not shown and the listener is not stored.
        if( MainActivity.m_instance != null ) {
            m_listener = listener;

            LayoutInflater inflater = (LayoutInflater)MainActivity.m_instance
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.dialog_selector,null);

            ListView lv = view.findViewById(R.id.listView);
            // The adapter gets an array made from m_items in the same order, so positions in both
            // match.
            lv.setAdapter(new Items( MainActivity.m_instance, m_items.toArray(new Item[m_items.size()])));

            new AlertDialog.Builder(MainActivity.m_instance)
                    .setTitle(R.string.calendar_select)
                    .setView(view)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        // The OK button only closes the dialog, because each toggle is already
                        // saved.
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    }).show();
        }
    }

    class Items extends ArrayAdapter<Item> {
        Item[] m_modelItems;

        public Items(Context context, Item[] resource) {
            super(MainActivity.m_instance, R.layout.row_checkbox, resource);
            m_modelItems = resource;
        }

        @NonNull
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = MainActivity.m_instance.getLayoutInflater();
            // A new row is inflated on every call, and convertView is not reused.
            View rowView = inflater.inflate(R.layout.row_checkbox, parent, false);

            TextView name = rowView.findViewById(R.id.textView);
            TextView desc = rowView.findViewById(R.id.textView2);
            CheckBox check = rowView.findViewById(R.id.checkBox);

            Item item = m_modelItems[position];

            check.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // Writes through m_items by position, which matches m_modelItems because of
                    // the order kept in show.
                    m_items.get(position).visible = b;
                    m_changed = true;

                    save();

                    // Notifying after save means the listener (CalendarFragment reloads its list)
                    // sees the stored flags.
                    m_listener.onCalendarSelected();
                }
            });

            name.setText(item.name);
            desc.setText(item.desc);
            check.setChecked(item.visible);

            return rowView;
        }

    }

}
