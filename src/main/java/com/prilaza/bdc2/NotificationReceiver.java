/*
 * Handles clicks on the app's notifications: it first starts BDCService if it is not running, then
 * passes the click to whichever part of the app is alive. The shared HandlerApp application object
 * is the hub, and a null handler there means that part is not running. The handlers it checks
 * belong to the service, the web screen and the logo screen. A door-control click tells the
 * service the notification id and may reopen LogoActivity. An ordinary click carries its task and
 * instance ids to the web screen, to the logo screen, or to a freshly launched LogoActivity.
 */
package com.prilaza.bdc2;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

public class NotificationReceiver extends BroadcastReceiver {

    private static final String DEBUG_TITLE = "Robin Say(Notify)";

    /**
     * Walks every running service that ActivityManager reports and returns true on an exact
     * class-name match. The caller builds the name from the package name plus ".BDCService", so it
     * matches only when the application id equals the Java package that holds BDCService.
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

        mHandlerApp = (HandlerApp) context.getApplicationContext();

        // startService returns at once, so the service's handler may still be null further down;
        // each message to the service is then skipped.
        if (!isServiceRunning(context,context.getPackageName() + ".BDCService")) {                // BDCService 沒有執行則啟動
            Intent newIntent = new Intent();
            newIntent.setClass(context, BDCService.class);
            context.startService(newIntent);
            if (mHandlerApp.getDebug())
                Log.d(DEBUG_TITLE,"Notification Start Service");
        }

        // Only NOTIFY_CLICK is acted on; any other action stops after the service check above.
        if (intent.getAction().equals("NOTIFY_CLICK")) {                                            // 點擊通知事件

            String taskID,instanceID;
            int notifyID;
            boolean isDoorControl;

            taskID = intent.getStringExtra("TASK_ID");
            instanceID = intent.getStringExtra("INSTANCE_ID");
            // A missing NOTIFY_ID reads as 0 and a missing DOOR_CONTROL as false, so an intent
            // without the flag is handled as an ordinary notification.
            notifyID = intent.getIntExtra("NOTIFY_ID",0);
            isDoorControl = intent.getBooleanExtra("DOOR_CONTROL",false);

            if (mHandlerApp.getDebug()) {
                Log.d(DEBUG_TITLE, "Notification Receive NOTIFY_CLICK");
                Log.d(DEBUG_TITLE, "taskID = " + taskID);
                Log.d(DEBUG_TITLE, "instanceID = " + instanceID);
                Log.d(DEBUG_TITLE, "notifyID = " + notifyID);
                Log.d(DEBUG_TITLE, "isDoorControl = " + isDoorControl);
            }

            // Tells the service which notification was clicked (code 1, id in arg1). This is
            // skipped when the service has not yet registered its handler, for example right after
            // being started above.
            mBDCServiceHandler = mHandlerApp.getBDCServiceHandler();
            if (mBDCServiceHandler != null) {
                Message message = new Message();
                message.what = 1;
                message.arg1 = notifyID;
                mBDCServiceHandler.sendMessage(message);
            }

            if (isDoorControl) {
                // When the enter type is TYPE_NOT_ENTER, a door-control click ends after the
                // message to the service.
                if (mHandlerApp.getEnterType() != DoorAlarmActivity.TYPE_NOT_ENTER) {                                          // 開門通知，回到Logo
                    // The package launch intent is only a base: setClass below replaces its
                    // component with LogoActivity. NEW_TASK is needed because a receiver's context
                    // has no activity task, and REORDER_TO_FRONT brings an existing LogoActivity
                    // forward instead of stacking another.
                    Intent mainIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()).setPackage(null);
                    mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    mainIntent.setAction(Intent.ACTION_MAIN);
                    mainIntent.addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
                    mainIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
                    mainIntent.setClass(context, LogoActivity.class);
                    context.startActivity(mainIntent);
                }
            } else {                                                                             //一般通知，有啟動APP且在網頁，傳訊息給網頁顯示內容；沒有啟動APP且不在網頁，傳訊息給APP顯示內容。
                // The task and instance ids travel in this Bundle to whichever screen shows the
                // content; absent extras are stored as null.
                Bundle data = new Bundle();
                data.putString("TASK_ID",taskID);
                data.putString("INSTANCE_ID",instanceID);
                // WebActivity is brought to the front, but the ids go to the service as code 44
                // rather than straight to the web screen.
                if (mHandlerApp.getWebActivityHandler() != null) {                               //APP在網頁
                    Intent webIntent = new Intent();
                    webIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
                    webIntent.setClass(context, WebActivity.class);
                    context.startActivity(webIntent);

                    mBDCServiceHandler = mHandlerApp.getBDCServiceHandler();
                    if (mBDCServiceHandler != null) {
                        Message message = new Message();
                        message.what = 44;
                        message.setData(data);
                        mBDCServiceHandler.sendMessage(message);
                    }
                } else {                                                                         // APP在其他頁面
                    Handler mLogoActivityHandler = mHandlerApp.getLogoActivityHandler();
                    // LogoActivity is asked to switch to the web screen, with arg1 set to 0x01 and
                    // the ids attached.
                    if (mLogoActivityHandler != null) {                                          // APP在Logo頁面
                        Message message = new Message();
                        message.what = LogoActivity.MSG_SWITCH_WEB;
                        message.arg1 = 0x01;
                        message.setData(data);
                        mLogoActivityHandler.sendMessage(message);
                    } else {                                                                     // APP 沒啟動
                        // No screen has registered a handler, so LogoActivity is launched with the
                        // ids under the NOTIFY_BUNDLE extra.
                        Intent newIntent = new Intent();
                        newIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
                        newIntent.setClass(context, LogoActivity.class);
                        newIntent.putExtra("NOTIFY_BUNDLE", data);
                        context.startActivity(newIntent);
                    }
                }
            }
        }
    }
}
