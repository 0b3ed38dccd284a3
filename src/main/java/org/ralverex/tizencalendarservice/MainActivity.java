/*
 * Hosts the app's single screen, where a navigation drawer swaps the fragment in the content area
 * and the toolbar menu, or opens a browser page or a mail composer instead. The background agent
 * reports its state through static fields: an instance reference, a service-active flag and a
 * service text buffer. updateGUI posts a message to a static Handler, which ticks the checkbox and
 * shows the text cut to its last 20 lines. showWebsite and contactSupport do nothing until
 * onCreate has stored the activity. Action-bar clicks, and menu ids not found in the drawer, are
 * passed to the current fragment through FragmentInterface.
 */
package org.ralverex.tizencalendarservice;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.navigation.NavigationView;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, UpdateInterface, CalendarService.Listener
{
    private static final String TAG = "AcmeTizenCalendar";
    /**
     * The no-argument Handler binds to the looper of the thread that first initializes this class.
     * Each message carries either a "toast" text or an "action" key, and the toast branch wins
     * when both are present.
     */
    static Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            String text = msg.getData().getString("toast");
            String action = msg.getData().getString("action");

            if (text != null) {
                Toast.makeText(m_instance, text, Toast.LENGTH_SHORT).show();
            }
            else if (action != null)
            {
                // m_instance is null after onDestroy, so each view lookup is guarded and an update
                // that arrives then changes nothing.
                CheckBox checkBox = (m_instance == null ? null : m_instance.findViewById(R.id.checkBox));
                if (checkBox != null) {
                    checkBox.setChecked(serviceActive);
                }

                TextView textView = (m_instance == null ? null : m_instance.findViewById(R.id.textView));
                if (textView != null)
                {
                    // keep only the last 20 lines of the service text
                    String[] lines = serviceText.split("\n");
                    if (lines.length > 20)
                    {
                        int start = lines.length - 20;
                        String newText = "";
                        for (int i = start; i < lines.length; i++)
                        {
                            // The first kept line goes in without a leading separator.
                            if (newText.length() == 0) {
                                newText = lines[i];
                            }
                            else {
                                newText = newText + "\n" + lines[i];
                            }
                        }
                        serviceText = newText;
                    }

                    textView.setText(serviceText);
                }
            }
        }
    };
    /**
     * m_instance is set in onCreate and cleared in onDestroy. me is set in onCreate and is not
     * reset in this class, so the static helpers use the most recently created activity.
     */
    public static MainActivity m_instance = null;
    /**
     * Written by ProviderService.serviceActive and read by the handler to set the checkbox.
     */
    static boolean serviceActive = false;
    /**
     * The handler cuts this text to its last 20 lines and displays it.
     */
    static String serviceText = "";
    static CalendarService mCalendar = null;
    static ContactService mContact = null;
    public static Activity me = null;

    /**
     * CalendarService.Listener callback; the activity ignores text sent through it.
     */
    @Override
    public void serviceText(String text)
    {
        // not used
    }

    // helper
    private void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both static references are stored before the layout is built, so the static helpers and
        // the handler can reach this activity from then on.
        me = this;

        m_instance = this;

        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The toggle ties the toolbar's drawer icon to the drawer, and syncState makes the icon
        // match the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Both services are created again on each onCreate, replacing the static references left
        // by an earlier instance.
        mCalendar = new CalendarService(this, this);
        mContact = new ContactService(this);

        // Going through the drawer menu also marks the calendar item as checked.
        onSelectMenuItemById(R.id.nav_app_calendar);

        // The log is restored here and saved again in onDestroy.
        LogFragment.loadLog(this);
    }

    @Override
    protected void onDestroy()
    {
        // The log is saved before the instance reference is cleared.
        LogFragment.saveLog(this);

        m_instance = null;

        super.onDestroy();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    /**
     * True while the calendar fragment is shown. Back from any other page returns to the calendar
     * instead of leaving the app.
     */
    private boolean mShowCalendar = true;

    /**
     * Back is handled in order: first close an open drawer, then return to the calendar from
     * another page, and only then let the default behaviour run.
     */
    @Override
    public void onBackPressed() {

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        }
        else if (!mShowCalendar) {
            onSelectMenuItemById(R.id.nav_app_calendar);
        }
        else {
            super.onBackPressed();
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // The result is only logged; requestCode is not checked.
        Log.i(TAG, "onResult=" + requestCode);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.calendar_settings, menu);
        // The calendar settings menu is the first menu shown; changeOptionsMenu replaces it when
        // the page changes.
        return true;
    }

    /**
     * Clears the toolbar menu and inflates menuId into it. An id of 0 leaves the menu empty, which
     * the log and intro pages use.
     */
    public void changeOptionsMenu(int menuId)
    {
        Toolbar toolbar = findViewById(R.id.toolbar);
        Menu menu = toolbar.getMenu();
        menu.clear();

        if (menuId != 0) {
            getMenuInflater().inflate(menuId, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // forward action bar item clicks to the current fragment
        int id = item.getItemId();
        // The result from super is returned in every case. A fragment that implements
        // FragmentInterface is told about every clicked id, even ids that super already handled.
        boolean rc = super.onOptionsItemSelected(item);

        if ((mFragment != null) && (mFragment instanceof FragmentInterface))
        {
            FragmentInterface fi = (FragmentInterface) mFragment;
            if (fi != null) {
                fi.onMenuItem(id);
            }
        }

        return rc;
    }

    /**
     * Ids found in the drawer menu navigate to a page. Any other id, such as a toolbar action id,
     * goes to the current fragment instead.
     */
    public void onSelectMenuItemById(int id)
    {
        NavigationView navigationView = findViewById(R.id.nav_view);
        Menu m = navigationView.getMenu();
        MenuItem item = m.findItem(id);

        if (item != null)
        {
            item.setChecked(true);
            onNavigationItemSelected(item);
        }
        else
        {
            if ((mFragment != null) && (mFragment instanceof FragmentInterface))
            {
                FragmentInterface fi = (FragmentInterface) mFragment;
                if (fi != null) {
                    fi.onMenuItem(id);
                }
            }
        }
    }

    public void onCalendar()
    {
        onNavigationIdSelected(R.id.nav_app_calendar);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        return onNavigationIdSelected(id);
    }


    /**
     * The switch picks a fragment class and a toolbar menu. The website and support entries start
     * an intent and leave fragmentClass null, so the current page stays. Unknown ids fall back to
     * the intro page.
     */
    public boolean onNavigationIdSelected(int id)
    {
        // Handle navigation view item clicks here.
        Class fragmentClass;
        switch (id)
        {
            case R.id.nav_app_calendar:
            {
                // The calendar service is initialized again each time the calendar page is opened.
                CalendarService.init();
                fragmentClass = CalendarFragment.class;
                changeOptionsMenu(R.menu.calendar_settings);
                break;
            }
            case R.id.nav_app_log:
            {
                fragmentClass = LogFragment.class;
                changeOptionsMenu(0);
                break;
            }
            case R.id.nav_show_website:
            {
                showWebsite();
                fragmentClass = null;
                break;
            }
            case R.id.nav_contact_support:
            {
                contactSupport();
                fragmentClass = null;
                break;
            }
            default:
            {
                fragmentClass = IntroFragment.class;
                changeOptionsMenu(0);
                break;
            }
        }

        // class is valid?
        if (fragmentClass != null)
        {
            // Insert the fragment by replacing any existing fragment
            try
            {
                // create fragment
                Fragment fragment = (Fragment) fragmentClass.newInstance();
                // mFragment is assigned before the transaction. If newInstance throws, the catch
                // only prints the trace, and the replace below reuses whatever mFragment already
                // held.
                mFragment = fragment;
                mShowCalendar = (fragment instanceof CalendarFragment);

                if ((fragment != null) && (fragment instanceof FragmentInterface))
                {
                    FragmentInterface fi = (FragmentInterface) fragment;
                    if (fi != null) {
                        // The fragment is asked to refresh before the transaction below attaches
                        // it.
                        fi.onUpdateState();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // update user interface
            FragmentManager fragmentManager = getSupportFragmentManager();
            // commit schedules the replacement; it is not run at once.
            fragmentManager.beginTransaction().replace(R.id.content_main, mFragment).commit();
        }

        // Close the navigation drawer
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The drawer is closed for every id, including the entries that only start an intent.
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    private Fragment mFragment = null;

    // -------------------------------------------------------------------------------------------
    // interface UpdateInterface
    // -------------------------------------------------------------------------------------------
    // update view
    @Override
    public void onUpdateState()
    {
        // Passes an update request from UpdateInterface on to the current fragment when that
        // fragment implements FragmentInterface.
        if ((mFragment != null) && (mFragment instanceof FragmentInterface))
        {
            FragmentInterface fi = (FragmentInterface) mFragment;
            if (fi != null) {
                fi.onUpdateState();
            }
        }
    }

    // show website
    public static void showWebsite()
    {
        if (me != null)
        {
            // Starts an implicit view intent from the stored activity; it does nothing before
            // onCreate has run.
            Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example"));
            me.startActivity(myIntent);
        }
    }

    // contact support
    public static void contactSupport()
    {
        if (me != null)
        {
            // Builds a plain-text send intent with a recipient and a subject, and starts it
            // directly, without a chooser.
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@vendor.example"});
            intent.putExtra(Intent.EXTRA_SUBJECT, "Connect App Support");

            me.startActivity(intent);
        }
    }

    // -------------------------------------------------------------------------------------------
    // ask the UI thread to refresh the service state views
    // -------------------------------------------------------------------------------------------
    public static void updateGUI()
    {
        // The message carries only the "action" key. The handler runs it on its own looper thread,
        // so service threads can call this method.
        if (handler != null)
        {
            Message msg = handler.obtainMessage();
            Bundle bundle = new Bundle();
            bundle.putString("action", "updateGUI");
            msg.setData(bundle);
            handler.sendMessage(msg);
        }
    }
}
