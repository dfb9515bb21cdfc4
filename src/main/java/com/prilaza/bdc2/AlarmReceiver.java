package com.prilaza.bdc2;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

// Reaches the running service instance through the Handler kept by the application (HandlerApp)
public class AlarmReceiver extends BroadcastReceiver {
    private static final String DEBUG_TITLE = "Vince Say(Alarm)";

    @Override
    public void onReceive(Context context, Intent intent) {
        HandlerApp handlerApp = (HandlerApp)context.getApplicationContext();
        if(handlerApp.getDebug()){
          Log.d(DEBUG_TITLE, "ALARM Receive");
        }
            // The name is built from the package name, so this matches only when BDCService lives
            // directly in the application's package.
            if (!isServiceRunning(context, context.getPackageName()+".BDCService")){
                // Intent goes to the service
                Intent bootIntent = new Intent();
                bootIntent.setClass(context, BDCService.class);
                context.startService(bootIntent);
                if(handlerApp.getDebug()){
                    Log.d(DEBUG_TITLE, "ALARM Start Service");
                }
                // delayed, so the freshly started service can register its handler first
                delaySendMessageToService(context, 3, 5, 1000);
                delaySendMessageToService(context, 3, 8, 1000);
            }else{
                // The service is already up, so its handler is expected to exist and messages go
                // out without delay.
                this.sendMessageToService(context,3,5);
                this.sendMessageToService(context,6,0);
            }
    }
    /**
     * Sends what and arg1 at once. When no service handler is registered, the message is
     * dropped without notice.
     */
    private void sendMessageToService(Context context, int what, int arg1){
        Handler handler = ((HandlerApp)context.getApplicationContext()).getBDCServiceHandler();
        if(handler != null) {
            Message aMessage=new Message();
            aMessage.what=what;
            aMessage.arg1=arg1; // kodDoWykonania
            handler.sendMessage(aMessage);
        }
    }
    /**
     * Same as sendMessageToService, but delayMillis later: the handler is looked up then, once a
     * service started just now has registered it.
     */
    private void delaySendMessageToService(Context context, int what, int arg1, int delayMillis){
        new Handler(Looper.getMainLooper()).postDelayed(() -> sendMessageToService(context, what, arg1), delayMillis);
    }
    /**
     * Scans every running service, since Integer.MAX_VALUE puts no cap on the list. The match is
     * an exact fully qualified class name.
     */
    private boolean isServiceRunning(Context context, String name) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for(ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if(service.service.getClassName().equals(name)) return true;
        }
        return false;
    }
}
