package com.renbezo.util;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.widget.ListView;

public class ListUtilities {
    /** 
     * Sends a D-pad key press to the list to move it toward its top or bottom.
     */
    public static void fullScroll(ListView list, boolean up) {
        // KeyEvent times are measured on the uptime clock, so both the down and event times use
        // it.
        long now = SystemClock.uptimeMillis();
        int key;
        if (up) {
            key = KeyEvent.KEYCODE_DPAD_UP;
        } else {
            key = KeyEvent.KEYCODE_DPAD_DOWN;
        }
        KeyEvent down = new KeyEvent(now, now, KeyEvent.ACTION_DOWN, key, 1, KeyEvent.META_ALT_ON);

        list.onKeyDown(key, down);
    }
}
