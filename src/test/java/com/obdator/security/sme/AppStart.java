package com.obdator.security.sme;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start under Robolectric, its host (not a test; the README runs it): the application is
 * created from the manifest, the manifest's permissions are granted as an install would, the
 * launcher activity starts, and each activity that a screen starts is followed, printing each
 * screen's visible text and buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        PackageInfo info = pm.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        if (info.requestedPermissions != null) {
            shadowOf(app).grantPermissions(info.requestedPermissions);
        }
        Intent intent = pm.getLaunchIntentForPackage(app.getPackageName());
        for (int screens = 0; intent != null && screens < 20; screens++) {
            if (intent.getComponent() == null) {
                System.out.println("-> leaves the app: " + intent);
                break;
            }
            Class<? extends Activity> screen =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
            for (int wait = 0; wait < 20; wait++) { // lets the screen's background work finish
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
            }
            System.out.println("== " + screen.getSimpleName() + ": " + activity.getTitle());
            print(activity.getWindow().getDecorView(), "  ");
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("  dialog:");
                print(dialog.getWindow().getDecorView(), "    ");
            }
            intent = shadowOf(app).getNextStartedActivity();
        }
    }

    private static void print(View view, String indent) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String text = ((TextView) view).getText().toString().replace('\n', ' ');
            if (view instanceof CompoundButton) {
                System.out.println(indent + "[" + (((CompoundButton) view).isChecked() ? "x" : " ") + "] " + text);
            } else if (view instanceof Button) {
                System.out.println(indent + "[" + text + "]");
            } else {
                System.out.println(indent + text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent);
            }
        }
    }
}
