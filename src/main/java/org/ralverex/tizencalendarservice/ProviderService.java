/*
 * Runs as the accessory agent that serves calendar data to a connected peer. onCreate builds a
 * CalendarService, enters the foreground on Android 8.0 and later, and initializes the accessory
 * framework. Connection requests are accepted, and the resulting socket is kept in a static field
 * that the static canSendEvents and sendEvents and the socket's own methods share. Each incoming
 * JSON request is mapped to a command and answered with a JSON string, sent back from a new
 * thread; failures become JSON error replies. State goes to MainActivity's static flag through
 * updateGUI, and text goes to the log fragment.
 */
package org.ralverex.tizencalendarservice;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.accessory.SA;
import com.samsung.android.sdk.accessory.SAAgent;
import com.samsung.android.sdk.accessory.SAAuthenticationToken;
import com.samsung.android.sdk.accessory.SAPeerAgent;
import com.samsung.android.sdk.accessory.SASocket;

import java.io.IOException;

import org.json.JSONObject;

/**
 * <b>ProviderService</b>, internal class is extending com.samsung.android.sdk.accessory.<b>SAAgent</b>
 * This class calls SA.initialize(); to set a SAAgent
 */
public class ProviderService extends SAAgent implements CalendarService.Listener
{
    private static final String TAG = "Acme Calendare Service";
    /**
     * Every reply, whether pushed or answering a request, is sent on this channel id.
     */
    static final int TIZENPROVIDER_CHANNEL_ID = 105;

    final Handler mHandler = new Handler();
    /**
     * Static so the static entry points can reach it. It is set when a connection succeeds,
     * replaced by each later successful connection and cleared when the connection is lost.
     */
    static ServiceConnection mConnectionHandler;
    CalendarService mCalendar = null;
    Service mService = null;

    //
    // SAAgent connection handler class
    //
    public class ServiceConnection extends SASocket
    {
        public ServiceConnection() {
            super(ServiceConnection.class.getName());
        }

        /**
         * Checks the shared static field, not this particular socket.
         */
        public boolean canSend() {
            return mConnectionHandler != null;
        }

        // send the events of the next 120 days to the peer
        public void sendEvents()
        {
            // Pushes the events from today through 120 days later, at most 100 entries, with
            // removeBackgroundColor set, without waiting for a request.
            if (mConnectionHandler != null)
            {
                String reply;
                try
                {
                    final long today = CalendarService.getToday();
                    reply = mCalendar.getEvents(today, today + 120 * CalendarService.DAY_MS, 100, true);
                }
                catch (Exception e)
                {
                    serviceText("request: !" + e.getMessage());
                    reply = "{\"error\":\"json error\"}";
                }

                // An empty reply becomes a "no data" error, so the peer always receives JSON.
                final String message = (reply.length() <= 0 ? "{\"error\":\"no data\"}" : reply);

                // Sending runs on a new thread for each message, and the caller returns at once. A
                // failed send is only printed and logged.
                Thread t = new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try {
                            // getBytes uses the platform default charset, which is UTF-8 on
                            // Android.
                            ServiceConnection.this.send(TIZENPROVIDER_CHANNEL_ID, message.getBytes());
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            serviceText("communication: !" + e.getMessage());
                        }
                    }
                });

                t.start();
            }
            else
            {
                serviceText("communication: !no connection!");
            }
        }

        @Override
        public void onError(int channelId, String errorString, int error)
        {
            // Socket errors are only logged; the connection state is left as it is.
            serviceText("error: !" + errorString);
        }

        @Override
        public void onReceive(int channelId, byte[] data)
        {
            if (mConnectionHandler != null)
            {
                // The request is expected to be a JSON object with a "command" field. A missing
                // field, bad JSON or an exception from the calendar service is caught below and
                // becomes a "json error" reply.
                String request = new String(data);
                String reply;
                try
                {
                    JSONObject json = new JSONObject(request);
                    String command = json.getString("command");
                    if (command.equals("events"))
                    {
                        long date1 = json.getLong("start");
                        long date2 = json.getLong("end");
                        // "count" is optional and becomes -1 when absent. "gmt" is optional,
                        // defaults to false and is passed on as removeBackgroundColor.
                        int maxEntries = json.has("count") ? json.getInt("count") : -1;
                        boolean removeBackgroundColor = json.has("gmt") && json.getBoolean("gmt");
                        reply = mCalendar.getEvents(date1, date2, maxEntries, removeBackgroundColor);
                    }
                    else if (command.equals("eventbadges"))
                    {
                        // "command": "eventbadges", "start": 1610668200000, "end": 1610927400000, "gmt": true }
                        long date1 = json.getLong("start");
                        long date2 = json.getLong("end");
                        boolean removeBackgroundColor = json.has("gmt") && json.getBoolean("gmt");
                        // Badges use the same start and end range as events, but take no count.
                        reply = mCalendar.getEventBadges(date1, date2, removeBackgroundColor);
                    }
                    else if (command.equals("openurl"))
                    {
                        // Opens the given URL from the service context. An activity started from a
                        // context that is not an activity needs FLAG_ACTIVITY_NEW_TASK. Component
                        // and selector are cleared and the BROWSABLE category is added, so the
                        // intent is resolved only by its URI. The reply is an empty JSON object.
                        String url = json.getString("url");
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        intent.setSelector(null);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        reply = "{}";
                    }
                    else if (command.equals("phone_contacts"))
                    {
                        // The contact and SMS commands are recognized but always answer with an
                        // error reply.
                        reply = "{\"error\":\"invalid fucntion\"}";
                    }
                    else if (command.equals("email_contacts"))
                    {
                        reply = "{\"error\":\"invalid fucntion\"}";
                    }
                    else if (command.equals("sms"))
                    {
                        reply = "{\"error\":\"invalid fucntion\"}";
                    }
                    else
                    {
                        // Any other command gets an "unknown command" reply.
                        reply = "{\"error\":\"unknown command\"}";
                    }
                }
                catch (Exception e)
                {
                    serviceText("request: !" + e.getMessage());
                    reply = "{\"error\":\"json error\"}";
                }

                // As in sendEvents, an empty reply becomes a "no data" error before sending.
                final String message = (reply.length() <= 0 ? "{\"error\":\"no data\"}" : reply);

                Thread t = new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            ServiceConnection.this.send(TIZENPROVIDER_CHANNEL_ID, message.getBytes());
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            serviceText("communication: !" + e.getMessage());
                        }
                    }
                });

                t.start();
            }
            else
            {
                serviceText("communication: !no connection!");
            }
        }

        @Override
        protected void onServiceConnectionLost(int errorCode)
        {
            // set null
            mConnectionHandler = null;

            // mark service inactive
            serviceActive(false);
            serviceText("Connection lost");

            // The toast is posted through mHandler. mHandler is created while the service is
            // constructed on the main thread, so the toast is shown there.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getBaseContext(), R.string.ConnectionTerminateddMsg, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    // ------------------------------------------------------------------------------------------------
    // service state reporting
    // ------------------------------------------------------------------------------------------------
    public void serviceActive(boolean active)
    {
        // Sets the flag that the activity's handler reads, then asks it to refresh the checkbox
        // and text.
        MainActivity.serviceActive = active;
        MainActivity.updateGUI();
    }

    @Override
    public void serviceText(String text)
    {
        // Both the agent's own status messages and the CalendarService.Listener callback end up in
        // the log fragment.
        LogFragment.log(text);
    }


    // ------------------------------------------------------------------------------------------------
    // static access to the current connection
    // ------------------------------------------------------------------------------------------------
    public static boolean canSendEvents() {
        // Static checks for the activity side; sendEvents does nothing while no connection exists.
        return mConnectionHandler != null;
    }

    public static void sendEvents() {
        if (mConnectionHandler != null) {
            mConnectionHandler.sendEvents();
        }
    }

    // ------------------------------------------------------------------------------------------------
    // agent internal stuff
    // ------------------------------------------------------------------------------------------------
    public class LocalBinder extends Binder
    {
        /**
         * Local binder that hands bound clients this service instance.
         */
        public ProviderService getService() {
            return ProviderService.this;
        }
    }

    public ProviderService()
    {
        // Passes the agent name and the socket class to SAAgent; the framework creates a socket of
        // that class for each connection.
        super("TizenCalendarService", ServiceConnection.class);
    }

    final IBinder mBinder = new LocalBinder();

    @Override
    public void onCreate()
    {
        super.onCreate();
        mService = this;

        // create calendar
        mCalendar = new CalendarService(getBaseContext(), this);

        // in newer android versions create notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // On Android 8.0 and later a channel must exist before startForeground can post its
            // notification. The catch covers a null NotificationManager.
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel("ralverex_calendar_service", "Acme Calendare Service", NotificationManager.IMPORTANCE_LOW);
            try {
                notificationManager.createNotificationChannel(channel);
            }
            catch (java.lang.NullPointerException e) {
                e.printStackTrace();
            }

            // Enters the foreground with notification id 1 on the channel created above.
            startForeground(1, new Notification.Builder(getBaseContext(), "ralverex_calendar_service")
                    .setContentTitle("Acme Calendare Service")
                    .setChannelId("ralverex_calendar_service").build());
        }

        // On success the service is marked active. An unsupported-SDK error is passed to
        // processUnsupportedException, and the service is marked inactive when that method returns
        // true. Any other exception marks the service inactive, logs the message and stops the
        // service.
        SA accessory = new SA();
        try
        {
            accessory.initialize(this);
            serviceActive(true);
        }
        catch (SsdkUnsupportedException e)
        {
            // try to handle SsdkUnsupportedException
            if (processUnsupportedException(e)) {
                serviceActive(false);
            }
        }
        catch (Exception e1)
        {
            e1.printStackTrace();
            serviceActive(false);
            serviceText("init: !" + e1.getMessage());
            stopSelf();
        }
    }

    @Override
    public void onDestroy()
    {
        // in newer android versions leave the foreground state
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Passing true also removes the foreground notification.
            stopForeground(true);
        }

        // parent
        super.onDestroy();
    }


    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    protected void onFindPeerAgentsResponse(SAPeerAgent[] peerAgents, int result)
    {
        // The peer search result is only logged.
        serviceText("peer: result=" + result);
    }

    @Override
    protected void onServiceConnectionRequested(SAPeerAgent peerAgent)
    {
        // Every non-null request is accepted. The socket then arrives in
        // onServiceConnectionResponse.
        if (peerAgent != null)
        {
            Toast.makeText(getBaseContext(), R.string.ConnectionAcceptedMsg, Toast.LENGTH_SHORT).show();
            serviceText("connection: requested");
            acceptServiceConnectionRequest(peerAgent);
        }
    }

    @Override
    protected void onServiceConnectionResponse(SAPeerAgent peerAgent, SASocket socket, int result)
    {
        if (result == CONNECTION_SUCCESS)
        {
            if (socket != null)
            {
                // The cast holds because the framework builds sockets from the class passed to the
                // constructor.
                mConnectionHandler = (ServiceConnection) socket;
                serviceText("connection: established");
            }
        }
        else if (result == CONNECTION_ALREADY_EXIST)
        {
            serviceText("connection: already exist");
        }
    }

    @Override
    protected void onError(SAPeerAgent peerAgent, String errorMessage, int errorCode)
    {
        // Any agent-level error marks the service inactive, though the static connection field is
        // left as it is.
        super.onError(peerAgent, errorMessage, errorCode);
        serviceActive(false);
        serviceText("auth: !" + errorMessage);
    }

    @Override
    protected void onAuthenticationResponse(SAPeerAgent peerAgent, SAAuthenticationToken authToken, int error) {
    }

    /**
     * Returns false only for the "update recommended" type, which still marks the service
     * inactive; every other type returns true. Only the vendor and device types stop the service;
     * the library types leave it running and only log a message.
     */
    private boolean processUnsupportedException(SsdkUnsupportedException e)
    {
        e.printStackTrace();
        int errType = e.getType();
        if (errType == SsdkUnsupportedException.VENDOR_NOT_SUPPORTED || errType == SsdkUnsupportedException.DEVICE_NOT_SUPPORTED)
        {
            serviceActive(false);
            serviceText("error: !" + e.getMessage());
            stopSelf();
        }
        else if (errType == SsdkUnsupportedException.LIBRARY_NOT_INSTALLED)
        {
            serviceActive(false);
            serviceText("error: !Samsung Accessory SDK missing");
        }
        else if (errType == SsdkUnsupportedException.LIBRARY_UPDATE_IS_REQUIRED)
        {
            serviceActive(false);
            serviceText("error: !Samsung Accessory SDK outdated");
        }
        else if (errType == SsdkUnsupportedException.LIBRARY_UPDATE_IS_RECOMMENDED)
        {
            serviceActive(false);
            serviceText("warning: !Samsung Accessory SDK may outdated");
            return false;
        }
        return true;
    }
}
