/*
 * Receives push broadcasts and turns their message, task id and extra parameter into non-null
 * strings. It hands them to BDCService as message code 32. If the service was not running, it is
 * started here and the hand-off is posted one second later on the main looper. The service's
 * handler is then read from HandlerApp when that delay expires. If the service was already running
 * but has no handler registered, the push is dropped.
 */
package com.prilaza.bdc2;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

public class PushReceiver extends BroadcastReceiver {

    private static final String DEBUG_TITLE = "Robin Say(PushReceiver)";

    /**
     * Compares each running service's class name exactly against the given name; the caller passes
     * the package name plus ".BDCService".
     */
    private boolean isServiceRunning(Context context, String name) {

        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
            if (service.service.getClassName().equals(name))                                      // BDCService 是否在執行中
                return true;

        return false;

    }

    @Override
    public void onReceive(Context context, Intent intent) {

        HandlerApp mHandlerApp;
        Handler mBDCServiceHandler;
        // Stays true unless the service has to be started below; it chooses between sending at
        // once and sending after the delay.
        boolean bServiceRunning = true;

        mHandlerApp = (HandlerApp) context.getApplicationContext();

        if (!isServiceRunning(context,context.getPackageName() + ".BDCService")) {                // BDCService 沒有執行則啟動
            Intent newIntent = new Intent();
            newIntent.setClass(context, BDCService.class);
            context.startService(newIntent);
            if (mHandlerApp.getDebug())
                Log.d(DEBUG_TITLE,"Pushy Start Service");
            bServiceRunning = false;
        }

        String message;
        String task_id;
        String parameter;

        // Each missing extra becomes an empty string, so the Bundle never holds null under these
        // three keys.
        if (intent.getStringExtra("message") != null)
            message = intent.getStringExtra("message");
        else
            message = "";

        if (intent.getStringExtra("task_id") != null)
            task_id = intent.getStringExtra("task_id");
        else
            task_id = "";

        if (intent.getStringExtra("other_parameter") != null)
            parameter = intent.getStringExtra("other_parameter");
        else
            parameter = "";

        if (mHandlerApp.getDebug()) {
            Log.d(DEBUG_TITLE, "Receive Pushy Message");
            Log.d(DEBUG_TITLE, "taskID = " + task_id);
            Log.d(DEBUG_TITLE, "parameter = " + parameter);
        }

        mBDCServiceHandler = mHandlerApp.getBDCServiceHandler();
        // A service started just now registers its handler only after this method returns, so its
        // handler is looked up 1 s later. A null handler drops the push with no retry.
        if (mBDCServiceHandler != null || !bServiceRunning) {

            Bundle data = new Bundle();
            data.putString("MESSAGE",message);
            data.putString("TASK_ID", task_id);
            // The other_parameter extra is forwarded under the INSTANCE_ID key.
            data.putString("INSTANCE_ID", parameter);
            Message msg = new Message();
            msg.what = 32;
            msg.arg1 = 0;
            msg.setData(data);
            // In the running case the condition above only lets a non-null handler through, so
            // this send cannot hit null.
            if (bServiceRunning)
                mBDCServiceHandler.sendMessage(msg);
            else
                new Handler(Looper.getMainLooper()).postDelayed(() -> {    // BDCService 剛啟動，延遲1秒送出
                    // Looked up when the delay expires rather than at receive time; if it is still
                    // null after one second, the push is lost.
                    Handler handler = mHandlerApp.getBDCServiceHandler();
                    if (handler != null)
                        handler.sendMessage(msg);
                }, 1000);
        }
    }
}
