package com.android.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/**
 * The connect button: status 1 is idle, 2 connecting and 3 connected, each with its word and
 * colour.
 */
public class ConnectButtonView extends AppCompatButton {
    private static final String[] WORDS = {"CONNECT", "CONNECTING", "DISCONNECT"};
    private static final int[] COLORS = {0xFF1565C0, 0xFFE65100, 0xFF2E7D32};

    public ConnectButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTextColor(Color.WHITE);
    }

    public void setStatus(int status) {
        setText(WORDS[status - 1]);
        setBackgroundColor(COLORS[status - 1]);
    }
}
