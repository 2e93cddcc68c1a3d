// Stand-in for Google Play services plus (not on any registry here): the share builder gives a plain
// send intent with the content URL as its text, addressed to the Google+ app.
package com.google.android.gms.plus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public final class PlusShare {

    private PlusShare() {
    }

    public static class Builder {

        private final Intent intent = new Intent(Intent.ACTION_SEND);

        public Builder(Activity activity) {
            intent.setPackage("com.google.android.apps.plus");
        }

        public Builder setType(String mimeType) {
            intent.setType(mimeType);
            return this;
        }

        public Builder setContentUrl(Uri uri) {
            intent.putExtra(Intent.EXTRA_TEXT, uri.toString());
            return this;
        }

        public Intent getIntent() {
            return intent;
        }
    }
}
