package com.obdator.security.sme;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Builds toasts from the app's webroot_toast layout, anchored at the bottom of the screen.
 */
public class ToastUtils {

    /**
     * Make a standard toast with the given text. Just a wrapper for the basic construction and setText call.
     *
     * @param context  The context to use.
     * @param resId    The resource id of the string resource to use. Can be formatted text.
     * @param duration How long to display the message. Either {@link Toast#LENGTH_SHORT} or {@link Toast#LENGTH_LONG}
     * @return The newly created toast.
     */
    public static Toast makeToast(Context context, int resId, int duration) {
        return createToast(context, context.getText(resId), duration);
    }

    /**
     * Make a standard notification Toast.
     *
     * @param context  The context to use.
     * @param text     The text to show. Can be formatted text.
     * @param duration How long to display the message. Either {@link Toast#LENGTH_SHORT} or {@link Toast#LENGTH_LONG}
     * @return The created toast.
     */
    public static Toast createToast(Context context, CharSequence text, int duration) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With a null parent, layout params on the root of webroot_toast are not applied.
        View layout = inflater.inflate(R.layout.webroot_toast, null);

        TextView tv = (TextView) layout.findViewById(R.id.text);
        tv.setText(text);

        Toast toast = new Toast(context);
        toast.setGravity(Gravity.BOTTOM, 0, 0);
        toast.setDuration(duration);
        toast.setView(layout);

        return toast;
    }

    /**
     * The third argument goes in as a repeat count, not a duration. Toast.LENGTH_SHORT (0) gives
     * one short toast, and Toast.LENGTH_LONG (1) gives one long toast.
     */
    public static void showToast(Context context, int resId, int duration) {
        showToastRepeated(context, context.getString(resId), duration);
    }

    /**
     * A positive count queues that many long toasts one after another. For example, 3 shows three
     * long toasts in a row.
     */
    public static void showToastRepeated(Context context, String text, int numRepeats) {
        // a non-positive repeat count shows a single short toast
        boolean isLongToast = true;
        if (numRepeats < 1) {
            numRepeats = 1;
            isLongToast = false;
        }

        for (int i = 0; i < numRepeats; i++) {
            createToast(context, text, isLongToast ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
        }
    }
}
