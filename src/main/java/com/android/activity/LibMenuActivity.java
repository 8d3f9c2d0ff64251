/*
 * Base menu screen. Subclasses supply the layout, the contact address and the policy link. Each
 * row starts an outside intent (mail chooser, browser, share chooser) or shows the rating dialog.
 * The layout must contain backBtn and the four menu ids, because their listeners are set without
 * null checks.
 */
package com.android.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.app.ShareCompat;

import com.android.dialog.RateDialog;
import com.valtavo.vpnlib.R;

public abstract class LibMenuActivity extends LibBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        initView();
    }
    protected abstract int getLayoutId();
    protected abstract String getEmail();
    protected abstract String getPolicyLink();
    private void initView() {
        findViewById(R.id.backBtn).setOnClickListener(view -> finish());
        findViewById(R.id.menu_contact).setOnClickListener(v->sendEmail(getEmail()));
        findViewById(R.id.menu_rate).setOnClickListener(v->rate());
        findViewById(R.id.menu_share).setOnClickListener(v->share());
        findViewById(R.id.menu_policy).setOnClickListener(v->startPolicyView());
    }

    private void startPolicyView() {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getPolicyLink())));
    }
    private void sendEmail(String emailTo) {
        // A mailto URI limits the chooser to mail apps. The subject is the app name from
        // getAppName.
        Intent intent=new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto",emailTo,null));
        intent.putExtra(Intent.EXTRA_SUBJECT,getAppName());
        startActivity(Intent.createChooser(intent,"Send email..."));
    }
    private void share() {
        String mimeType = "text/plain";
        String title = "Share URL";
        // The shared text is the app's store page URL, built from the package name.
        String textToShare = "https://play.google.com/store/apps/details?id="+getPackageName();

        ShareCompat.IntentBuilder
                .from(this)
                .setType(mimeType)
                .setChooserTitle(title)
                .setText(textToShare)
                .startChooser();
    }

    private void rate() {
        RateDialog.showWithoutCount(this);
    }
    @Override
    protected void onStop() {
        // Sets the exit slide when the menu stops, matching the entry animation in openMenu.
        overridePendingTransition(R.anim.left_out, R.anim.stay);
        super.onStop();
    }
}
