/*
 * Runs a background report loop. start registers a connectivity receiver and launches a thread
 * that sends one HTTP GET with the device MAC, app id and user id; when it ends with the network
 * up and no abort, it sets an alarm that fires a reconnect intent back into onStart.
 * reconnectIfNecessary then starts a fresh thread if none is alive, and connectivity broadcasts
 * take the same path. A started flag, kept in memory and in shared preferences, lets onCreate
 * restart the loop after the process dies without onDestroy. stop clears that flag, cancels the
 * alarm and waits for the running thread.
 */
package com.evsara.snsutils;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * A service that reports the device to the stat server and, while the network
 * is available, schedules a new report every few seconds via the AlarmManager.
 * It also listens for connectivity changes and reconnects when a network
 * becomes available.
 */
public class SNSPushService extends Service {
    public static final String TAG = "SNSPushService";

    // Intent actions handled by the service
    private static String ACTION_START = "com.evsara.snsutils.remote.START";
    private static String ACTION_STOP = "com.evsara.snsutils.remote.STOP";
    private static String ACTION_KEEPALIVE = "com.evsara.snsutils.remote.KEEP_ALIVE";
    private static String ACTION_RECONNECT = "com.evsara.snsutils.remote.RECONNECT";
    /**
     * Set through registPushServiceListener and read by the report thread and notification code;
     * it must be registered before the service runs a report, as run calls it outside any try
     * block.
     */
    private static SNSPushServiceListener pushServicelistener = null;
    
    private static final String HOST = "push.example";
    private static final int PORT = 8001;
    
    private static final String PREF_STARTED = "isStarted";
    /**
     * Delay in milliseconds between the end of one report and the alarm that triggers the next.
     */
    private static final long KEEP_ALIVE_INTERVAL = 5000;
    private static final int NOTIF_CONNECTED = 0;

    private SharedPreferences mPrefs;

    /**
     * In-memory copy of the PREF_STARTED flag; setStarted keeps both in step.
     */
    private boolean mStarted;

    // Connection log for the push service. Good for debugging.
    private ConnectionLog mLog;

    // Connectivity manager to determining, when the phone loses connection
    private ConnectivityManager mConnMan;
    
    // Notification manager for the connection notification
    private NotificationManager mNotifMan;

    /**
     * Current report thread, replaced on each reconnect and set to null by stop.
     */
    private HTTPConnectionThread mHTTPConnection;
    
    public static void registPushServiceListener(SNSPushServiceListener listener) {
    	pushServicelistener = listener;
    }
    
    private static void initAction() {
        ACTION_START =     pushServicelistener.getPackageID() + ".push.START";
        ACTION_STOP =     pushServicelistener.getPackageID() + ".push.STOP";
        ACTION_KEEPALIVE =     pushServicelistener.getPackageID() + ".push.KEEP_ALIVE";
        ACTION_RECONNECT =     pushServicelistener.getPackageID() + ".push.RECONNECT";
    }
    
    //目前还是调用的Push登陆接口 所以 这里调用start时需要UID
    public static void actionStart(Context ctx) {
        // Each action helper sends an intent to this service, creating it first if needed; onStart
        // then dispatches on the intent's action.
        Intent i = new Intent(ctx, SNSPushService.class);
        i.setAction(ACTION_START);
        ctx.startService(i);
    }

    public static void actionStop(Context ctx) {
        Intent i = new Intent(ctx, SNSPushService.class);
        i.setAction(ACTION_STOP);
        ctx.startService(i);
    }

    public static void actionPing(Context ctx) {
        Intent i = new Intent(ctx, SNSPushService.class);
        i.setAction(ACTION_KEEPALIVE);
        ctx.startService(i);
    }
    
    /**
     * Initializes the service.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // A failure to open the log is ignored, leaving mLog null, so log() then writes only to
        // logcat.
        try {
            mLog = new ConnectionLog();
            Log.i(TAG, "Opened log at " + mLog.getPath());
        } catch (IOException e) {
        }

        mPrefs = getSharedPreferences(TAG, MODE_PRIVATE);

        // Get the connectivity manager
        mConnMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        
        mNotifMan = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Runs last so the preferences and notification manager it uses are already set.
        handleCrashedService();
    }

    /**
     * Restarts the connection if the service was marked as started when it
     * was last stopped.
     */
    private void handleCrashedService() {
        // The persisted flag stays true when a start was not followed by stop, for example after
        // the process was killed without onDestroy; the old alarm and notification are cleared
        // before restarting.
        if (wasStarted() == true) {
        	
            // We were running, but not anymore, so we must have crashed.
            // Stop any existing ping alarm
        	hideNotification();
            stopKeepAlives();

            // Restart the daemon
            start();
        }
    }

    @Override
    public void onDestroy() {
        // stop clears the persisted flag, so a normal destroy does not cause a restart in the next
        // onCreate.
        log("Service destroyed (started=" + mStarted + ")");

        // shutdown the service if it has been started.
        if (mStarted == true)
            stop();

        try {
            if (mLog != null)
                mLog.close();
        } catch (IOException e) {
        }
    }

    public String getLocalMacAddress() {
		try {
			String mac = "";
			WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			if (wifi == null) {
				Log.i(TAG, "failed to get wifiManager.");
				return "";
			}

			WifiInfo info = wifi.getConnectionInfo();
			// Colons are stripped and letters lowercased, e.g. "AA:BB:CC:DD:EE:FF" becomes
			// "aabbccddeeff", then the listener's prefix, if not null, is put in front. Any
			// exception, including one from a missing listener, yields an empty string.
			mac = info.getMacAddress().replace(":", "");
			mac = mac.toLowerCase(Locale.US);
			String prefix = pushServicelistener.getKHMACPrefix();
			if (prefix != null){
				mac = prefix + mac;
			}
			return mac;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return "";
	}
    
    private void log(String message) {
        Log.i(TAG, message);

        if (mLog != null)
            try {
                mLog.println(message);
            } catch (IOException ex) {
            	
            }
    }

    private boolean wasStarted() {
        return mPrefs.getBoolean(PREF_STARTED, false);
    }

    private void setStarted(boolean started) {
        // commit writes synchronously, so the flag is on disk before the connection work that a
        // crash could interrupt.
        mPrefs.edit().putBoolean(PREF_STARTED, started).commit();
        mStarted = started;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        log("Service started with intent=" + intent);
        // A sticky restart brings no intent; onCreate has already restarted the connection.
        if (intent == null) {
            return;
        }

        // Do an appropriate action based on the intent.
        if (intent.getAction().equals(ACTION_STOP) == true) {
            // A stop intent also ends the service itself after tearing down the connection.
            stop();
            stopSelf();
        } else if (intent.getAction().equals(ACTION_START) == true) {
            start();
        } else if (intent.getAction().equals(ACTION_RECONNECT) == true || intent.getAction().equals(ACTION_KEEPALIVE) == true) {
            reconnectIfNecessary();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; clients control the service only through start intents.
        return null;
    }

    /**
     * Connect to the remote host
     */
    private synchronized void start() {

        // Guarded by mStarted so a second start cannot register the receiver twice or spawn a
        // second thread.
        if (mStarted == true) { 
            Log.w(TAG, "Attempt to start connection that is already active");
            return;
        }

        // Establish an connection with the host, and go from there
        setStarted(true);
        registerReceiver(mConnectivityChanged, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        log("Connecting...");
        mHTTPConnection = new HTTPConnectionThread();
        mHTTPConnection.start();
    }

    /**
     * Disconnect from the remote host
     */
    private synchronized void stop() {
        if (mStarted == false) { 
            Log.w(TAG, "Attempt to stop connection not active.");
            return;
        }

        // Clearing the flag first makes any reconnect intent that still arrives do nothing, since
        // reconnectIfNecessary requires mStarted.
        setStarted(false);

        // Stop listening for changes to the network 
        unregisterReceiver(mConnectivityChanged);

        // Stop any reconnects, due to fire...
        cancelReconnect();

        if (mHTTPConnection != null) {
        	// abort waits for the thread to finish, so stop does not return while a report is
        	// still in flight.
        	mHTTPConnection.abort();
            mHTTPConnection = null;
        }
    }

    private void stopKeepAlives() {
        Intent i = new Intent();
        i.setClass(this, SNSPushService.class);
        i.setAction(ACTION_KEEPALIVE);
        // The PendingIntent matches an earlier one with the same class and action, so cancel
        // removes the alarm set with that intent.
        PendingIntent pi = PendingIntent.getService(this, 0, i, 0);
        AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
        alarmMgr.cancel(pi);
    }
    
    /**
     * Schedule a reconnect after a fixed interval.
     */
    public void scheduleReconnect() {
        long now = System.currentTimeMillis();
        long interval = KEEP_ALIVE_INTERVAL;

        log("Rescheduling connection in " + interval + "ms.");
        mPrefs.edit().putLong("retryInterval", interval).commit();

        Intent i = new Intent();
        i.setClass(this, SNSPushService.class);
        i.setAction(ACTION_RECONNECT);
        PendingIntent pi = PendingIntent.getService(this, 0, i, 0);
        AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
        // RTC_WAKEUP fires at wall-clock time even while the device sleeps; setting it again with
        // an equal PendingIntent replaces the earlier alarm, so at most one reconnect is pending.
        alarmMgr.set(AlarmManager.RTC_WAKEUP, now + interval, pi);
    }

    /**
     * Cancels any pending reconnect attempts.
     */
    public void cancelReconnect() {

        Intent i = new Intent();
        i.setClass(this, SNSPushService.class);
        i.setAction(ACTION_RECONNECT);
        PendingIntent pi = PendingIntent.getService(this, 0, i, 0);
        AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
        alarmMgr.cancel(pi);
    }

    /**
     * Starts a new connection attempt while the service is started and no report is running.
     */
    private synchronized void reconnectIfNecessary() {
        // A new thread starts only while the service is started and the previous report thread is
        // absent or finished, so alarms and connectivity changes do not overlap reports.
        if (mStarted == true && (mHTTPConnection == null || !mHTTPConnection.isAlive())) {
            log("Reconnecting...");
            mHTTPConnection = new HTTPConnectionThread();
            mHTTPConnection.start();
        }
    }

    // This receiver listens for network changes and reconnects when a
    // network becomes available
    private BroadcastReceiver mConnectivityChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get network info
            NetworkInfo info = intent.getParcelableExtra (ConnectivityManager.EXTRA_NETWORK_INFO);
            // Only a connected network triggers a report; disconnects are just logged.
            boolean hasConnectivity = (info != null && info.isConnected()) ? true : false;

            log("Connecting changed: connected=" + hasConnectivity);

            if (hasConnectivity) {
                reconnectIfNecessary();
            } 
        }
    };
    
    // Display the topbar notification
    private void showNotification() {
        Notification n = new Notification();
        // The ongoing and no-clear flags keep the notification until hideNotification cancels it
        // by the same id.
        n.flags = Notification.FLAG_ONGOING_EVENT | 
        		Notification.FLAG_NO_CLEAR;
        n.when = System.currentTimeMillis();

        // Simply open the parent activity
        Intent intent = new Intent(this, pushServicelistener.getIntentClass());

        // Tapping the notification opens the activity class supplied by the listener.
        PendingIntent pi = PendingIntent.getActivity(this, 0, 
                intent, 0); 

        // Change the name of the notification here
        n.setLatestEventInfo(this, "KeepAlive connected", "Connected to "+ HOST+":"+PORT, pi);

        mNotifMan.notify(NOTIF_CONNECTED, n); 
    }
    
    // Remove the topbar notification
    private void hideNotification() {
        mNotifMan.cancel(NOTIF_CONNECTED);

    }
    
    private class HTTPConnectionThread extends Thread {

        /**
         * Volatile so that run sees the flag and request that abort sets on another thread, and
         * abort sees the request set by run.
         */
        private volatile boolean mAbort = false;
        private volatile HttpGet mRequest = null;
        
        public HTTPConnectionThread() {
        }

        private boolean isNetworkAvailable() {
        	NetworkInfo info = mConnMan.getActiveNetworkInfo();
            return info == null ? false : info.isConnected();
        }
        
        @Override
        public void run() {

        		Log.i(TAG, "pushservice run");
        		List<BasicNameValuePair> httpParams = new LinkedList<BasicNameValuePair>();
            	
            	String mac = getLocalMacAddress();
            	httpParams.add(new BasicNameValuePair("mac", mac));
            	httpParams.add(new BasicNameValuePair("appid", pushServicelistener.getAppID()));
            	httpParams.add(new BasicNameValuePair("uid", pushServicelistener.getUserID()));
        	String param = URLEncodedUtils.format(httpParams, "UTF-8");
        	String baseUrl = "http://report.example/api/statLogin.php";
        	HttpGet getMethod = new HttpGet(baseUrl + "?" + param);
        	mRequest = getMethod;
        	// Covers an abort that came before mRequest was set, when abort had nothing to cancel.
        	if (mAbort) getMethod.abort();
        	HttpClient httpClient = new DefaultHttpClient();
        	try {
        		HttpResponse response = httpClient.execute(getMethod);
        		// Shown after any completed response, whatever its status code; an exception skips
        		// it.
        		showNotification();
        		Log.i(TAG, "resCode = " + response.getStatusLine().getStatusCode()); // 获取响应码
        		Log.i(TAG, "result = " + EntityUtils.toString(response.getEntity(), "utf-8"));
        	} catch (ClientProtocolException e) {
        		Log.i(TAG, "request push onFailure ClientProtocolException");
        		e.printStackTrace();
        	} catch (IOException e) {
        		Log.i(TAG, "request push onFailure IOException");
        		e.printStackTrace();
        	} finally {
        		// Each run uses a fresh client and shuts down its connections whether or not the
        		// request failed.
        		httpClient.getConnectionManager().shutdown();
        	}
            
            //如果网络可用，就启动定时器（停止后不再启动）
            if(isNetworkAvailable() && !mAbort){
            	// A failed request still reschedules, so reports repeat every KEEP_ALIVE_INTERVAL
            	// while the network stays up. With no network the loop pauses until the
            	// connectivity receiver restarts it.
            	scheduleReconnect();
            }

            }
        
        public void abort() {
            log("Connection aborting.");
            mAbort = true;
            // Aborting the in-flight request makes execute throw an IOException, which run
            // catches.
            if (mRequest != null) mRequest.abort();
            
            //wait for close
            while (true){
            	// Interrupts are swallowed and join is retried, so the caller always waits for the
            	// thread to end.
            	try {
					join();
            		break;
				} catch (InterruptedException e) {

				}
            }

        }
    }
}
