/*
 * Receives push traffic for the app and hands both new registration tokens and data messages to
 * the background service, by sending Messages to the handler HandlerApp holds for it. For a data
 * message it first makes sure that service is running, starting it if needed. It also schedules a
 * MyJobService job when the message carries any data. The message, task id and extra parameter
 * fields are packed into a Bundle and sent with what 32, either at once or one second later when
 * the service has just been started.
 */
package com.prilaza.bdc2;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String DEBUG_TITLE = "Dev Say(FCM)";

    /**
     * Scans the running services for an exact class name match and returns false if none match.
     */
    private boolean isServiceRunning(Context context, String serviceClassName){
        ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> runningServiceInfos = activityManager.getRunningServices(Integer.MAX_VALUE);

        for (ActivityManager.RunningServiceInfo serviceInfo: runningServiceInfos) {
            if (serviceInfo.service.getClassName().equals(serviceClassName)){
                return true;
            }
        }

        return false;
    }

    /**
     * An empty stored token never triggers forwarding, and a token equal to the stored one,
     * ignoring case, is dropped; the debug log records the event either way without including the
     * token.
     */
    @Override
    public void onNewToken(String token) {
        HandlerApp      mHandlerApp = (HandlerApp) getApplicationContext();
        Handler         serviceHandler = mHandlerApp.getBDCServiceHandler();

        // forward the new token only for FCM push when it differs from the stored one
        if ((serviceHandler != null) && (mHandlerApp.getPushType() == 2) &&
                (!mHandlerApp.getFCMToken().isEmpty()) && (!mHandlerApp.getFCMToken().equalsIgnoreCase(token))) {
            Message     serviceMsg = new Message();
            serviceMsg.what = 4;
            serviceMsg.obj = token;
            serviceHandler.sendMessage(serviceMsg);
        }

        if (mHandlerApp.getDebug()) Log.d(DEBUG_TITLE, "refreshedToken received");
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        HandlerApp      mHandlerApp = (HandlerApp) getApplicationContext();
        Handler         serviceHandle;
        // repeatRun records that this call started the service, which switches delivery below to
        // the delayed path.
        boolean         repeatRun = false;

        //receive message then we have to run service
        if (!isServiceRunning(mHandlerApp, getPackageName() + ".BDCService")) {
            Intent      intent = new Intent();
            intent.setClass(this, BDCService.class);
            startService(intent);
            repeatRun = true;
            if (mHandlerApp.getDebug()) Log.d(DEBUG_TITLE, "FCM Start Service");
        }

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            scheduleJob();
        }

        String          message = "";
        String          taskID = "";
        String          parameter = "";

        // Each field stays an empty string when its key is missing from the data map.
        if (remoteMessage.getData().containsKey("message")) message = remoteMessage.getData().get("message");
        if (remoteMessage.getData().containsKey("task_id")) taskID = remoteMessage.getData().get("task_id");
        if (remoteMessage.getData().containsKey("other_parameter")) parameter = remoteMessage.getData().get("other_parameter");

        if (mHandlerApp.getDebug()) {
            Log.d(DEBUG_TITLE, "Receive FCM Message");
            Log.d(DEBUG_TITLE, "taskID = " + taskID);
            Log.d(DEBUG_TITLE, "parameter = " + parameter);
        }

        // When the service is already running but has no registered handler, neither branch below
        // runs and the push is not forwarded.
        serviceHandle = mHandlerApp.getBDCServiceHandler();
        // A service started just now registers its handler later, so its handler is looked up 1 s later.
        if (serviceHandle != null || repeatRun) {
            Bundle          bundle = new Bundle();
            Message         serviceMsg = new Message();

            // The other_parameter value travels under the INSTANCE_ID key.
            bundle.putString("MESSAGE", message);
            bundle.putString("TASK_ID", taskID);
            bundle.putString("INSTANCE_ID", parameter);
            serviceMsg.what = 32;
            serviceMsg.arg1 = 1;
            serviceMsg.setData(bundle);

            // a just started service gets a moment before the message arrives
            if (repeatRun) new Handler(Looper.getMainLooper()).postDelayed(() -> {
                // The handler is looked up again inside the delayed task; if the service still has
                // none after 1000 ms, the message is dropped.
                Handler handler = mHandlerApp.getBDCServiceHandler();
                if (handler != null) handler.sendMessage(serviceMsg);
            }, 1000);
            else serviceHandle.sendMessage(serviceMsg);
        }
    }

    /**
     * Queues a one-off MyJobService job through the Play Services driver under a fixed tag.
     */
    private void scheduleJob() {
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(this));
        Job myJob = dispatcher.newJobBuilder()
                .setService(MyJobService.class)
                .setTag("dei-fcm-tag")
                .build();
        dispatcher.schedule(myJob);
    }

    private void handleNow() {
        Log.d(DEBUG_TITLE, "Short lived task is done.");
    }
}
