/*
 * Keeps the device's message store in step with a server from a background service. A timer calls
 * syncMessages, which reads local counts and id lists from MessageDatabase and hands them to
 * postSyncRequest, whose reply inserts, updates or deletes rows and may raise a notification.
 * Screens reach the running instance through the static listeners set in onCreate and call the
 * switch methods. Each of those goes to setSyncMode, which resets every mode flag, cancels any
 * timer and starts a new one at that mode's interval. No timer starts while the "tree" preference
 * is empty, and treeValue, read when the timer starts, is what decryptValue needs.
 */
package in.gov.seltetia.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import in.gov.seltetia.LoginActivity;
import in.gov.seltetia.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import unnamed.CryptoUtil;
import unnamed.SyncCallbacks;
import unnamed.MessageDatabase;

/**
 * Runs as an unbound Android service and itself implements the three callback interfaces, so the
 * object that syncs is the same one the screens steer.
 */
public class Notification extends Service implements SyncCallbacks.AppCallback, SyncCallbacks.ChatCallback, SyncCallbacks.InboxCallback {
    private String openChatId;
    /**
     * Point at the running service from onCreate until onDestroy, so a null value means onCreate
     * has not run or onDestroy has cleared it.
     */
    public static SyncCallbacks.AppCallback appListener;
    public static SyncCallbacks.ChatCallback chatListener;
    public static SyncCallbacks.InboxCallback inboxListener;
    /**
     * Created by the first postSyncRequest call and then reused for every later sync.
     */
    RequestQueue requestQueue;
    /**
     * Copied from the "tree" preference each time the timer starts; decryptValue decrypts it to
     * obtain the key for incoming inbox text.
     */
    String treeValue;
    CryptoUtil cipherHelper;
    MessageDatabase messageStore;
    TimerTask syncTask;
    private Timer syncTimer;

    /**
     * setSyncMode clears all of these and then sets the ones for the chosen mode, so at most one
     * of the four mode flags is true after it returns.
     */
    boolean appSyncActive=false;
    boolean defaultModeActive=false;
    boolean inboxModeActive=false;
    boolean randomIntervalActive=false;
    boolean syncScheduled=false;
    boolean notificationsEnabled=false;

    /**
     * Taken from messageStore at the start of each sync and sent to the server as strings.
     */
    int localMessageCount=0;
    int localUnreadCount=0;
    int localAlertCount=0;
    int localReadCount=0;

    /**
     * Filled from the server's reply; each response overwrites them before its lists are applied.
     */
    int remoteMessageCount=0;
    int remoteAlertCount=0;
    int remoteInboxCount=0;

    /**
     * Read after a response has been applied; a positive value raises the unread notification when
     * notifications are on.
     */
    int unreadCount=0;


    /**
     * Builds a form-encoded POST from the arguments plus stored preferences, fresh keys and the
     * device id, and applies the server's reply to messageStore on Volley's delivery thread, which
     * is the main thread by default.
     */
    private void postSyncRequest(int method, String url, String myTotal, String myUnread, String myInbox, String myRead, String alertIds, String alertCount) {
        StringRequest syncRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                // A null body leaves every count and the store as they were.
                if (response == null) {
                    return;
                }
                try {
                    // Each count field holds a number as a string; a missing key throws
                    // JSONException, which the catch below logs, and the rest of this response is
                    // then not applied.
                    JSONObject jsonResponse = new JSONObject(response);
                    JSONArray jsonData;

                    // Set remote message counts
                    remoteMessageCount = Integer.parseInt(jsonResponse.getString("NTWIZFA"));
                    remoteAlertCount = Integer.parseInt(jsonResponse.getString("NTWIZFD"));
                    remoteInboxCount = Integer.parseInt(jsonResponse.getString("NTWIZFI"));

                    // Check if sync is required
                    if (remoteMessageCount > localMessageCount) {
                        // Reached only when the server holds more than the device, e.g. 12 remote
                        // against 10 local; the first eight strings of each entry go to
                        // insertInboxMessage in order.
                        jsonData = new JSONArray(jsonResponse.getString("NTWIZFB"));
                        for (int i = 0; i < jsonData.length(); i++) {
                            // Parsing the element's text accepts both a nested array and a string
                            // that holds one.
                            JSONArray messageData = new JSONArray(jsonData.get(i).toString());
                            messageStore.insertInboxMessage(messageData.getString(0), messageData.getString(1), messageData.getString(2), messageData.getString(3),
                                    messageData.getString(4), messageData.getString(5), messageData.getString(6), messageData.getString(7));
                        }
                    }
                    // Updates and reply changes are applied only when the device already holds
                    // messages, so a first sync with an empty store skips both lists.
                    if (localMessageCount > 0) {
                        jsonData = new JSONArray(jsonResponse.getString("NTWIZFG"));
                        for (int i = 0; i < jsonData.length(); i++) {
                            JSONArray messageData = new JSONArray(jsonData.get(i).toString());
                            messageStore.updateMessage(messageData.getString(0), messageData.getString(1), messageData.getString(2));
                        }
                        jsonData = new JSONArray(jsonResponse.getString("NTWIZFH"));
                        for (int i = 0; i < jsonData.length(); i++) {
                            JSONArray messageData = new JSONArray(jsonData.get(i).toString());
                            messageStore.deleteReply(messageData.getString(0), messageData.getString(2));
                            messageStore.updateReply(messageData.getString(0), messageData.getString(1), messageData.getString(2), "");
                            messageStore.insertReply(messageData.getString(3), messageData.getString(0), messageData.getString(2), messageData.getString(4), messageData.getString(5));
                        }
                    }
                    if (remoteAlertCount > 0) {
                        Log.e("Notification Service", "");
                        // Alert entries are stored with their fields reordered: indexes 0, 3, 6,
                        // 2, 1, 5, 4 go to insertInfoMessage in that order.
                        jsonData = new JSONArray(jsonResponse.getString("NTWIZFF"));
                        for (int i = 0; i < jsonData.length(); i++) {
                            JSONArray messageData = new JSONArray(jsonData.get(i).toString());
                            messageStore.insertInfoMessage(messageData.getString(0), messageData.getString(3), messageData.getString(6), messageData.getString(2), messageData.getString(1),
                                    messageData.getString(5), messageData.getString(4));
                        }
                    }
                    if (remoteInboxCount > 0) {
                        jsonData = new JSONArray(jsonResponse.getString("NTWIZFJ"));
                        // The decrypted texts are joined into one body for a single notification,
                        // each followed by a blank line, e.g. two entries A and B give "A\n \nB\n
                        // \n".
                        String decryptedMessage = "";
                        for (int i = 0; i < jsonData.length(); i++) {
                            JSONArray messageData = new JSONArray(jsonData.get(i).toString());
                            // If decryption fails, decryptValue returns null and string
                            // concatenation turns it into the text "null", so showInfoNotification
                            // then drops the whole notification.
                            decryptedMessage += (decryptValue(messageData.getString(3)) + "\n \n");
                            // Field 0 is decrypted before it is stored while field 3 is stored as
                            // received, and every row gets the fixed values "R" and "1".
                            messageStore.insertInfoMessage(decryptValue(messageData.getString(0)), messageData.getString(1), messageData.getString(2), messageData.getString(3), "R", "1", messageData.getString(4));
                        }
                        if (notificationsEnabled == true) {
                            showInfoNotification(decryptedMessage);
                        }
                    }
                    // Read after all lists are stored, so the count includes rows this response
                    // just added.
                    unreadCount = messageStore.getUnreadCount();
                    if (unreadCount > 0 && notificationsEnabled == true) {
                        // Both notification methods use id 1, so when an inbox notification was
                        // shown just above, this one replaces it.
                        showUnreadNotification("You have unread message(s) \n \n");
                    }

                } catch (JSONException ex) {
                    // Stops the remaining steps of this response; rows already written stay
                    // written.
                    Log.e("Notification Service", "Exception " + ex.toString());
                    ex.printStackTrace();
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and server errors are only logged; the next timer tick sends a new
                // request.
                Log.e("Notification Service", error.toString());
            }

        }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley calls getParams when it builds the body, so preferences and keys are read
                // at send time rather than when syncMessages ran.
                Map<String, String> parsedData = new HashMap<String, String>();
                parsedData.put("first_Value", myTotal);
                parsedData.put("second_Value", myUnread);
                parsedData.put("third_Value", myInbox);
                parsedData.put("forth_Value", myRead);
                parsedData.put("fifth_Value", alertIds);
                parsedData.put("sixth_Value", alertCount);

                parsedData.put("default_Value", getPreference("tree", ""));
                parsedData.put("final_Value", getPreference("free", ""));
                parsedData.put("section_Value", getPreference("sree", ""));

                CryptoUtil hashHelper = new CryptoUtil();
                // generateKeys is called for each request, and both returned halves go into the
                // body.
                String[] newHash = hashHelper.generateKeys(getApplicationContext());
                parsedData.put("zero_Value", newHash[0]);
                parsedData.put("negative_Value", newHash[1]);


                parsedData.put("t1", getPreference("Korvel", ""));
                parsedData.put("t2", getPreference("Vellanad", ""));

                // Sends the device's Settings.Secure.ANDROID_ID.
                parsedData.put("positive_Value", Settings.Secure.getString(getApplicationContext().getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID));

                return parsedData;
            }
        };
        // Every sync shares this one queue and its worker threads.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        requestQueue.add(syncRequest);
    }

    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "Seltetia";
            String description = "Notification";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // The id "SELTETIA" matches the channel id given to both NotificationCompat builders;
            // re-creating the channel with the same values before each notification changes
            // nothing.
            NotificationChannel channel = new NotificationChannel("SELTETIA", name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }


    /**
     * The key is recovered on each call by decrypting treeValue, so startSyncTimer must have set
     * treeValue first; any exception in either step yields null instead of being thrown.
     */
    public String decryptValue(String encryptedMessage) {
        try {
            return cipherHelper.decryptWithKey(encryptedMessage, cipherHelper.decrypt(treeValue));
        } catch (Exception ignored) {

        }
        return null;
    }
    //Function for getting data from store
    public String getPreference(String preferenceKey, String preferenceDefaultValue) {
        // Reads from the private "Hasher" preferences file and returns the default when the key is
        // absent.
        SharedPreferences hasher = getSharedPreferences("Hasher", MODE_PRIVATE);
        return hasher.getString(preferenceKey, preferenceDefaultValue);
    }

    // Function for comparing data with remote server
    public void syncMessages(){
        // Runs on the timer thread. Returns without a request when the "tree" preference is empty
        // or any store read fails, so one failed read skips only that tick.
        ArrayList<String> messageList = new ArrayList<>();
        ArrayList<String> alertList = new ArrayList<>();
        Boolean hasException=false;

        if(getPreference("tree","").equalsIgnoreCase("")){
            return ;
        }
        try {
            this.localMessageCount = messageStore.countInbox();

            this.localUnreadCount = messageStore.getUnreadCount();
            this.localReadCount = messageStore.countRead();

            this.localAlertCount = messageStore.countAlerts();

            messageList.addAll(messageStore.getInboxIds());
            alertList.addAll(messageStore.getAlertIds());
        }catch (Exception e){
            Log.e("Notification Service",String.valueOf(e.getMessage()));
            hasException=true;
        }

        if(hasException){
            return;
        }
        // Ids are joined with commas, e.g. ids 4 and 9 become "4,9", and an empty list gives an
        // empty string.
        String myInbox = TextUtils.join(",", messageList);
        String myAlerts= TextUtils.join(",", alertList);
        // Counts go out as decimal strings; the reply is handled asynchronously, so this returns
        // before the store changes.
        postSyncRequest(0, "https://portal.example/mobile_api/v1.2/msg_api/sync.php", ""+this.localMessageCount, ""+this.localUnreadCount, myInbox, ""+this.localReadCount,myAlerts,""+this.localAlertCount);
    }
    //Start syncing service

    public void startSyncTimer(int syncInterval) {
        // Refreshes treeValue for decryptValue before the first tick. The zero delay makes the
        // first sync run at once and then every syncInterval milliseconds; fixed-rate scheduling
        // tries to catch up if a run falls behind.
        treeValue = getPreference("tree", "");
        syncScheduled=true;
        syncTimer = new Timer();
        syncTask = new TimerTask(){
            int tick=0;
            public void run(){
                syncMessages();
            }
        };
        syncTimer.scheduleAtFixedRate(syncTask, 0,syncInterval);
    }
    //Set Sync modes
    public void setSyncMode(String syncMode){
        // Intervals are in milliseconds: chat 1 s, app 1 min, inbox 2 s, and any other value the
        // default of one hour plus a random part below one hour. For example, nextInt returning
        // 1800000 gives 5400000 ms, or 90 minutes. Only app and default turn notifications on.
        int updateInterval=1000;
        appSyncActive=false;
        defaultModeActive=false;
        inboxModeActive=false;
        randomIntervalActive=false;
        notificationsEnabled=false;
        Random rand=new Random();
        // A null mode throws here, because a switch on a String calls its hashCode.
        switch (syncMode) {
            case "chat":
                updateInterval=1000;
                defaultModeActive=true;
                break;
            case "app":
                updateInterval=60000;
                appSyncActive=true;
                notificationsEnabled=true;
                break;
            case "inbox":
                updateInterval=2000;
                inboxModeActive=true;
                break;
            case "default":
            default:
                notificationsEnabled=true;
                updateInterval=3600000+rand.nextInt(3600000);
                randomIntervalActive=true;
                break;
        }
        // The old timer is cancelled before a new one is made, so only one timer ticks at a time;
        // without this, each mode change would add another.
        if(syncTimer!=null) {
            syncTimer.cancel();
            syncTimer.purge();
            Log.e("Notification Service", "Timer stopped");
        }
        // With no "tree" preference the flags still change, but no timer runs until a later mode
        // change finds the preference set.
        if(!getPreference("tree","").equalsIgnoreCase("")) {
            startSyncTimer(updateInterval);
        }
    }

    /**
     * Entering app mode is skipped when it is already on, so repeated calls don't restart the
     * timer; leaving it always goes to default mode with a new random interval.
     */
    @Override
    public void switchAppMode(boolean active) {
        if (active && !appSyncActive) {
            appSyncActive = true;
            setSyncMode("app");
        }else if(!active) {
            setSyncMode("default");
        }
    }

    /**
     * Active picks default mode unless its flag shows it is already on; inactive picks inbox mode.
     */
    @Override
    public void switchChatMode(boolean active, String chatId) {
        // The chat id is stored whatever the value of active.
        openChatId=chatId;
        // The default mode sets randomIntervalActive, so that flag tells whether it is active.
        if (active && !randomIntervalActive) {
            randomIntervalActive = active;
            setSyncMode("default");
        }else if(!active) {
            setSyncMode("inbox");
        }
    }
    /**
     * Does nothing for text of ten characters or fewer, or text containing "null" in any letter
     * case. Otherwise it makes sure the channel exists and posts notification id 1, which opens
     * LoginActivity as a launcher start when tapped.
     */
    protected void showUnreadNotification(String messageText){

        if(messageText.length()>10){
            if (messageText.toLowerCase().contains("null")) {
                return;
            }
            createNotificationChannel();
            Intent intent= new Intent(this, LoginActivity.class);

            intent.putExtra("notificationID", 1); //Optional notification ID
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Both notification methods build an equal intent with request code 0, so the system
            // hands back the same PendingIntent for both.
            PendingIntent pendingIntent= PendingIntent.getActivity(this,0,intent,0);

            NotificationManager notificationManager=(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this,"SELTETIA")
                    .setSmallIcon(R.drawable.arrow)
                    .setLargeIcon(BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.awaiting))
                    .setContentTitle("Notification")
                    .setContentText(messageText)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent);

            android.app.Notification notification = builder.build();
            notificationManager.notify(1,notification);
        }
    }

    /**
     * Mirrors switchAppMode: entering inbox mode is skipped when it is already on, and leaving it
     * returns to app mode.
     */
    @Override
    public void switchInboxMode(boolean active) {
        if (active && !inboxModeActive) {
            inboxModeActive = active;
            setSyncMode("inbox");
        }else if(!active) {
            setSyncMode("app");
        }
    }
    /**
     * Uses the same checks and notification id as showUnreadNotification, but with a big-text
     * style so the joined message bodies can be expanded.
     */
    protected void showInfoNotification(String messageText){

        if(messageText.length()>10){
            if (messageText.toLowerCase().contains("null")) {
                return;
            }
            createNotificationChannel();
            Intent intent= new Intent(this, LoginActivity.class);

            intent.putExtra("notificationID", 1); //Optional notification ID
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            PendingIntent pendingIntent= PendingIntent.getActivity(this,0,intent,0);

            NotificationManager notificationManager=(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this,"SELTETIA")
                    .setSmallIcon(R.drawable.arrow)
                    .setLargeIcon(BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.awaiting))
                    .setContentTitle("SELTETIA Info Dissemination")
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(messageText))
                    .setContentText(messageText)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent);

            android.app.Notification notification = builder.build();
            notificationManager.notify(1,notification);
        }
    }

    /**
     * START_STICKY asks the system to recreate the service after it kills it; onCreate then
     * registers the listeners again and restarts default mode.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    /**
     * Binding is not supported; screens reach the service through the static listeners instead.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    /**
     * cipherHelper and messageStore must exist before setSyncMode, because its timer calls
     * syncMessages at once on its own thread.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Notification.appListener=this;
        Notification.chatListener=this;
        Notification.inboxListener=this;
        this.cipherHelper = new CryptoUtil();
        this.messageStore= new MessageDatabase(getApplicationContext());
        setSyncMode("default");
    }

    /** Stops the timer's syncs, and the screens reach this service no more. */
    @Override
    public void onDestroy() {
        if(syncTimer!=null) {
            syncTimer.cancel();
        }
        Notification.appListener=null;
        Notification.chatListener=null;
        Notification.inboxListener=null;
        super.onDestroy();
    }


    /**
     * Synchronized accessors for the static listeners; each returns null while no service instance
     * is alive.
     */
    public  static  synchronized  SyncCallbacks.AppCallback getAppListener(){
        return  appListener;
    }
    public  static  synchronized  SyncCallbacks.ChatCallback getChatListener(){
        return  chatListener;
    }
    public  static  synchronized  SyncCallbacks.InboxCallback getInboxListener(){
        return  inboxListener;
    }
}
