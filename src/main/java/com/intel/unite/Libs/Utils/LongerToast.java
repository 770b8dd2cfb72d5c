/*
 * Keeps a toast visible longer by showing it again every second, for a duration given in seconds.
 */
package com.intel.unite.Libs.Utils;

import android.content.Context;
import android.os.CountDownTimer;
import android.widget.Toast;

public class LongerToast extends Toast {

    private boolean mShowing = false;
    // duration in seconds
    private int mDuration = 6;

    public LongerToast(Context context) {
        super(context);
    }

    @Override
    public void setDuration(int duration) {
        super.setDuration(Toast.LENGTH_SHORT);
        // Takes seconds, not LENGTH_ constants; values below 2, including LENGTH_SHORT and
        // LENGTH_LONG, become 2.
        mDuration = (duration < 2 ? 2 : duration);
    }

    @Override
    public void show() {
        super.show();

        // Stops the timer's own show calls, or a repeated show, from starting a second timer.
        if (mShowing) {
            return;
        }
        mShowing = true;

        final Toast thisToast = this;
        // With the default 6 seconds the timer runs 4000 ms, showing the toast again on each tick
        // and once at finish.
        new CountDownTimer((mDuration - 2) * 1000, 1000) {
            public void onTick(long millisUntilFinished) {
                thisToast.show();
            }

            public void onFinish() {
                thisToast.show();
                mShowing = false;
            }
        }.start();
    }
}
