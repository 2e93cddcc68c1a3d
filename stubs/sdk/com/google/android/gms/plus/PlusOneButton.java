// Stand-in for Google Play services plus (not on any registry here): a plain placeholder, the word
// "+1" on a solid red shape, with no count; a click hands the listener an intent that views the URL.
package com.google.android.gms.plus;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public class PlusOneButton extends FrameLayout {

    public interface OnPlusOneClickListener {
        void onPlusOneClick(Intent intent);
    }

    public PlusOneButton(Context context) {
        super(context);
        init();
    }

    public PlusOneButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        int pad = (int) (8 * getResources().getDisplayMetrics().density);
        TextView label = new TextView(getContext());
        label.setText("+1");
        label.setTextColor(Color.WHITE);
        label.setTextSize(16);
        label.setPadding(2 * pad, pad, 2 * pad, pad);
        label.setBackgroundColor(0xFFDD4B39);
        addView(label);
    }

    public void initialize(final String url, final OnPlusOneClickListener listener) {
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onPlusOneClick(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        });
    }
}
