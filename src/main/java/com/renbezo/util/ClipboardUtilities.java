/*
 * Puts text on the legacy android.text clipboard through the application context. It returns true
 * whenever the application exists, even if setText threw, and false only when it is null.
 */
package com.renbezo.util;

import android.text.ClipboardManager;

import com.renbezo.RenbezoApplication;

public class ClipboardUtilities {
    public static boolean copyToClipboard(String string){
        boolean ok = false;
        RenbezoApplication app = Macros.FS_APPLICATION();
        if (app != null) {
            ClipboardManager clipboard = (ClipboardManager) app.getSystemService(app.CLIPBOARD_SERVICE);
            try {
            	clipboard.setText(string);
            } catch (Exception e) {
            	
            }
            ok = true;
        }
        return ok;
    }
}
