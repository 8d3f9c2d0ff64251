package com.android.activity;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.model.Country;
import com.valtavo.vpnlib.R;

/**
 * Summary of a finished connection: the country with its flag, the duration and the traffic, as
 * the main screen puts them in the extras.
 */
public abstract class LibDisconnectActivity extends LibBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        findViewById(R.id.country_name, TextView.class).setText(getIntent().getStringExtra("country_name"));
        String code = getIntent().getStringExtra("country_code");
        if (code != null) {
            findViewById(R.id.country_code, ImageView.class).setImageDrawable(new Country(code, null, null).getFlag(this));
        }
        findViewById(R.id.duration, TextView.class).setText(getIntent().getStringExtra("duration"));
        findViewById(R.id.uploaded, TextView.class).setText(getIntent().getStringExtra("uploaded"));
        findViewById(R.id.downloaded, TextView.class).setText(getIntent().getStringExtra("downloaded"));
    }

    protected abstract int getLayoutId();
}
