package com.prilaza.bdc2;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.prilaza.ui.HintEditView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Walks the app's screens as a user does; each screen the app starts is created as Android would. */
final class Screens {
    private final List<ActivityController<? extends Activity>> mTask = new ArrayList<>();

    <T extends Activity> T start(Class<T> screen) {
        return start(screen, new Intent());
    }

    <T extends Activity> T start(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        mTask.add(controller);
        return controller.get();
    }

    Activity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started from " + from.getLocalClassName(), intent);
        try {
            return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Back on a screen: it resumes as Android would resume it. */
    void returnTo(Activity screen) {
        mTask.stream().filter(c -> c.get() == screen).findFirst().get().pause().resume();
    }

    Activity waitForNext(Activity from) {
        assertTrue(AppHost.runUntil(() -> shadowOf(from).peekNextStartedActivity() != null, 5000));
        return next(from);
    }

    /** Back to the home screen with a new task, as the screens' Home buttons do: the old screens end. */
    void clearTask() {
        for (ActivityController<? extends Activity> screen : mTask) {
            screen.pause().stop().destroy();
        }
        mTask.clear();
    }

    static void type(Activity activity, int id, String text) {
        ((HintEditView) activity.findViewById(id)).setEditText(text);
    }

    static void press(Activity activity, int id) {
        View wait = activity.findViewById(R.id.WaitRLayout);
        assertTrue(AppHost.runUntil(() -> activity.findViewById(id).isEnabled()
                && (wait == null || wait.getVisibility() != View.VISIBLE), 5000));
        activity.findViewById(id).performClick();
    }

    /** A stand-in for a screen's or the service's Handler that keeps each message's what and arg1. */
    static Handler recorder(List<int[]> messages) {
        return new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                messages.add(new int[]{msg.what, msg.arg1});
            }
        };
    }

    static Dialog dialog(String message) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView text = d.findViewById(R.id.MsgTView);
            if (d.isShowing() && text != null && message.equals(text.getText().toString())) {
                return d;
            }
        }
        return null;
    }

    static boolean waitForDialog(String message) {
        return AppHost.runUntil(() -> dialog(message) != null, 5000);
    }

    /** Waits for the dialog with this message and presses one of its buttons. */
    static void answer(String message, int buttonId) {
        assertTrue("no dialog: " + message, waitForDialog(message));
        dialog(message).findViewById(buttonId).performClick();
    }
}
