/*
 * Base main screen of the VPN app. It wires up the connect button, the country card and the
 * optional speed and menu buttons, and shows the connection state it gets from VpnManager through
 * EventBus. Each ConnectEvent, whether posted from outside or built in onResume, goes through
 * connectChange to the overridable onConnected or onDisconected hooks. Those hooks set the button
 * status, start or stop the speed timer and lock or unlock the country card. The subscriber is
 * registered only between onResume and onPause, so this screen receives no events while paused.
 * The session start time is kept in Saver under "timeStartVpn" and is shared by the clock view and
 * the disconnect summary.
 */
package com.android.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.android.event.EventSync;
import com.android.feature.ServerData;
import com.android.lib.utils.ResourceHelper;
import com.android.model.Country;
import com.android.view.ClockView;
import com.android.view.ConnectButtonView;
import com.jaeger.library.StatusBarUtil;
import com.valtavo.vpnlib.ConnectEvent;
import com.valtavo.vpnlib.ConnectEventFail;
import com.valtavo.vpnlib.R;
import com.valtavo.vpnlib.Saver;
import com.valtavo.vpnlib.VpnManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class LibMainActivityNoDrawer extends LibBaseActivity {
    /**
     * Mirrors the last state given to connectChange, and decides whether a click on the connect
     * button stops the VPN or starts it.
     */
    boolean isConnected=false;
    /**
     * False means the VPN permission is not yet granted. It is refreshed on every onResume from
     * checkVpnAvailable and set to true by a successful permission result.
     */
    boolean isAccept=true;
    CountDownTimer timer;
    ConnectButtonView btnConnect;
    View btnMenu;
    View btnSpeed;
    TextView tvUpload;
    TextView tvDownload;
    ClockView clockViewDuration;
    Country country;
    TextView tvCountry;
    ImageView ivFlag;
    CardView cvSelectCountry;

    /**
     * Set by onActivityResult and used up once in onResume, so the VPN starts only after the
     * permission grant and after the subscriber is registered again.
     */
    boolean isGetResult=false;
    /**
     * Passed to ServerData.syncData on every onStart.
     */
    protected abstract String getServer();
    protected abstract Class<? extends LibMenuActivity> getMenuClass();
    protected abstract int getLayoutId();
    protected abstract Class<? extends LibSelectCountryActivity2> getSelectCountryClass();
    protected abstract Class<? extends LibDisconnectActivity> getDisconnectClass();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        initView();
        StatusBarUtil.setColor(this, ResourceHelper.getColor(getApplicationContext(),"StatusBarColor",0));
    }

    private void setupConnectButton() {
        btnConnect=findViewById(R.id.main_btnConnect);
        // There are three cases. Without permission, the click asks for it instead of connecting,
        // and the answer comes back through onActivityResult. When connected, the click stops the
        // VPN. Otherwise it starts the VPN.
        btnConnect.setOnClickListener(view -> {
            if(!isAccept) {
                VpnManager.getInstance().startRequestActivity(LibMainActivityNoDrawer.this);
                return;
            }
            if(isConnected) {
                Log.d("ICT","onBtConnectClicked: disconnect");
                VpnManager.getInstance().stopVpn(getApplicationContext());
                // The UI switches to disconnected at once with isOnResume false. The disconnect
                // summary screen is opened only by the ConnectEvent handler.
                connectChange(false,false);
            } else {
                startVpn();
            }
        });
        // 1 = disconnected, 2 = connecting, 3 = connected
        btnConnect.setStatus(1);
    }

    /**
     * The connect button is required. Every other view is looked up and null-checked before use,
     * so subclass layouts may leave them out. onOpen hides the stats before any connection state
     * is known.
     */
    private void initView() {
        setupConnectButton();
        tvUpload=findViewById(R.id.main_tvUpload);
        tvDownload=findViewById(R.id.main_tvDownload);
        clockViewDuration=findViewById(R.id.main_ClockViewDuration);
        cvSelectCountry=findViewById(R.id.main_cvSelectCountry);
        tvCountry =findViewById(R.id.main_tvCountry);
        ivFlag=findViewById(R.id.main_ivFlag);
        btnMenu=findViewById(R.id.main_btnMenu);
        btnSpeed=findViewById(R.id.main_btnSpeed);

        onOpen();

        countryChange();

        if(cvSelectCountry!=null){
            cvSelectCountry.setOnClickListener(view -> {
                startActivity(new Intent(getApplicationContext(),getSelectCountryClass()));
                overridePendingTransition(R.anim.right_in, R.anim.stay);
            });
        }
        if(btnSpeed!=null) {
            btnSpeed.setOnClickListener(v->startSpeed());
        }

        if(btnMenu!=null) {
            btnMenu.setOnClickListener(view -> openMenu());
        }
    }

    /**
     * When ServerData has no country, the flag and name views keep what they showed before. This
     * runs from initView, from onResume and on every EventSync, so a country picked on the
     * selection screen appears when this screen resumes.
     */
    private void countryChange() {
        country = ServerData.getCountry(getApplicationContext());

        if(ivFlag!=null&&country!=null)ivFlag.setBackground(country.getFlag(getApplicationContext()));
        if(tvCountry!=null&&country!=null) tvCountry.setText(country.getCountryLong());
    }

    @Override
    public void onBackPressed() {
        // Only layouts that contain drawer_layout have a drawer to close. Otherwise the back
        // button works as usual.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if(drawer!=null&&drawer.isDrawerOpen(GravityCompat.START)){
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for the VPN permission request counts as granted. The VPN is
        // started in onResume, after EventBus is registered again.
        if (resultCode == RESULT_OK&&requestCode==VpnManager.START_VPN_PROFILE) {
            isAccept=true;
            isGetResult=true;
            Log.d("ICT","onActivityResult: ");
        }
    }
    /**
     * Does nothing while no country is selected. Otherwise it shows the connecting state and hands
     * the country's config data to VpnManager. The connected state arrives later as a
     * ConnectEvent.
     */
    private void startVpn() {
        Log.d("ICT","onBtConnectClicked: vpn check");
        if(country==null) {
            Log.d("ICT","startVpn: country null");
            return;
        }
        onConnecting();

        Log.d("ICT","onBtConnectClicked: connect");
        Log.d("ICT","onBtConnectClicked: "+country.getConfigDatas());
        VpnManager.getInstance().startVpn(LibMainActivityNoDrawer.this,country.getConfigDatas());
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ConnectEvent event) {
        // The start time is stored only for a new connection and not for the event built in
        // onResume, so the clock keeps counting from the first start.
        if(event.isConnect&&!event.onResume){
            Saver.write(getApplicationContext(),"timeStartVpn",System.currentTimeMillis());
        }
        connectChange(event.isConnect,event.onResume);
        if(!event.isConnect) {
            // The summary screen opens only for a real disconnect, not when resuming finds the VPN
            // off. Example: a start stored 3,725,000 ms earlier gives a duration of "01 : 02 :
            // 05". With no stored start, the default is now, which gives "00 : 00 : 00".
            if(!event.onResume){
                Intent intent=new Intent(getApplicationContext(),getDisconnectClass());
                Bundle bundle=new Bundle();
                bundle.putString("country_name",country.getCountryLong());
                bundle.putString("country_code",country.getCountryShort());
                bundle.putString("uploaded",event.out);
                bundle.putString("downloaded",event.in);
                bundle.putString("duration",formatTime(System.currentTimeMillis()-Saver.readLong(getApplicationContext(),"timeStartVpn",System.currentTimeMillis())));
                intent.putExtras(bundle);
                startActivity(intent);
                overridePendingTransition(R.anim.right_in, R.anim.stay);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EventSync event) {
        countryChange();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ConnectEventFail event) {
        onConnectFail();
    }

    /**
     * An empty hook that subclasses can override to react to a failed connection.
     */
    protected void onConnectFail(){

    }
    @Override
    protected void onPause() {
        super.onPause();
        // Balances the register call in onResume. Cancelling the timer stops the speed updates
        // while the screen is hidden; onConnected starts the timer again after a resume.
        EventBus.getDefault().unregister(this);
        VpnManager.getInstance().onPause(this);
        if(timer!=null)timer.cancel();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Refreshes the server data each time the screen becomes visible.
        ServerData.syncData(getApplicationContext(),getServer());
    }

    @Override
    protected void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
        VpnManager.getInstance().onResume(this);
        // The clock gets the stored start time before the state is known. With no stored start it
        // falls back to now.
        if(clockViewDuration!=null) clockViewDuration.setTimeStart(Saver.readLong(getApplicationContext(),"timeStartVpn",System.currentTimeMillis()));
        // The order matters. Permission is checked first, then the country; without a country
        // nothing more happens. A pending grant starts the VPN. With permission already granted,
        // the current VpnManager state is reported with onResume true, so the UI updates without
        // recording a new start time or opening the summary screen.
        isAccept=VpnManager.getInstance().checkVpnAvailable(LibMainActivityNoDrawer.this);
        countryChange();
        if(country==null) return;
        if(isGetResult) {
            Log.d("ICT","onResume: ");
            isGetResult=false;
            startVpn();
        }
        else if(isAccept){
            onMessageEvent(new ConnectEvent(VpnManager.getInstance().isConnected(),true));
        }
    }
    /**
     * Stores the state first, because the click handler reads isConnected, and then picks the
     * matching hook.
     */
    private void connectChange(boolean isConnect,boolean isOnresume) {
        isConnected=isConnect;
        if(isConnected) {
            onConnected(isOnresume);
        } else {
            onDisconected(isOnresume);
        }
    }

    /**
     * Example: 3,725,000 ms gives 3725 s, which is 1 h, 2 min and 5 s, shown as "01 : 02 : 05".
     * Hours do not wrap, so 100 hours shows as "100 : 00 : 00". Only values below 10 get a leading
     * zero.
     */
    private String formatTime(long time) {
        long totalSeconds= time/1000;
        long hours=totalSeconds/3600;
        long secondsOfHour=totalSeconds%3600;
        long minutes=secondsOfHour/60;
        long seconds=secondsOfHour%60;
        return (hours<10?"0"+hours:hours)+" : "+(minutes<10?"0"+minutes:minutes)+" : "+(seconds<10?"0"+seconds:seconds);
    }
    /**
     * Status 2 shows the connecting state. The country card is dimmed and disabled so the
     * selection cannot change while a connection is being made.
     */
    protected void onConnecting(){
        btnConnect.setStatus(2);
        if(cvSelectCountry!=null) {
            cvSelectCountry.setAlpha(0.5f);
            cvSelectCountry.setEnabled(false);
        }
    }
    protected void onConnected(boolean isOnResume) {
        btnConnect.setStatus(3);

        if(tvUpload!=null&&tvDownload!=null){
            // Long.MAX_VALUE makes the timer effectively endless. Every second it shows the speeds
            // stored under "speed_out" and "speed_in", until it is cancelled in onDisconected,
            // onPause or the next onConnected.
            if(timer!=null)timer.cancel();
            timer=new CountDownTimer(Long.MAX_VALUE,1000) {
                @Override
                public void onTick(long l) {
                    tvUpload.setText(Saver.readString(getApplicationContext(),"speed_out","0 kb/s"));
                    tvDownload.setText(Saver.readString(getApplicationContext(),"speed_in","0 kb/s"));
                }

                @Override
                public void onFinish() {

                }
            };
            timer.start();
        }
        // The clock restarts from the stored start time, so a resumed session shows its full
        // length.
        if(clockViewDuration!=null) {
            clockViewDuration.setVisibility(View.VISIBLE);
            clockViewDuration.setTimeStart(Saver.readLong(getApplicationContext(),"timeStartVpn",System.currentTimeMillis()));
        }
        if(tvDownload!=null) tvDownload.setVisibility(View.VISIBLE);
        if(tvUpload!=null) tvUpload.setVisibility(View.VISIBLE);
        if(clockViewDuration!=null) clockViewDuration.setVisibility(View.VISIBLE);
        if(cvSelectCountry!=null) {
            cvSelectCountry.setAlpha(0.5f);
            cvSelectCountry.setEnabled(false);
        }
    }

    /**
     * Undoes onConnected: status 1, timer stopped, stats hidden and the country card enabled
     * again.
     */
    protected void onDisconected(boolean isOnResume) {
        btnConnect.setStatus(1);
        if(timer!=null)timer.cancel();
        if(tvDownload!=null) tvDownload.setVisibility(View.INVISIBLE);
        if(tvUpload!=null) tvUpload.setVisibility(View.INVISIBLE);
        if(clockViewDuration!=null) clockViewDuration.setVisibility(View.INVISIBLE);
        if(cvSelectCountry!=null) {
            cvSelectCountry.setAlpha(1f);
            cvSelectCountry.setEnabled(true);
        }
    }

    protected  void onOpen(){
        if(tvUpload!=null) tvUpload.setVisibility(View.INVISIBLE);
        if(tvDownload!=null)tvDownload.setVisibility(View.INVISIBLE);
        if(clockViewDuration!=null)clockViewDuration.setVisibility(View.INVISIBLE);
    }
    /**
     * A helper for subclasses. Hidden views use INVISIBLE and so keep their layout space, and ids
     * that the layout lacks are skipped.
     */
    protected void setVisible(boolean isVisible, int ... ids) {
        for (int i: ids) {
            View view=findViewById(i);
            if(view!=null)view.setVisibility(isVisible?View.VISIBLE:View.INVISIBLE);
        }
    }
    /**
     * Opens a speed test site in the browser through ACTION_VIEW.
     */
    protected void startSpeed() {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://fast.com/"));
        startActivity(i);
    }
    /**
     * NO_HISTORY drops the menu from the back stack once the user leaves it. Its left_in animation
     * matches the left_out that the menu sets in its onStop.
     */
    protected void openMenu() {
        Intent iMenu=new Intent(getApplicationContext(),getMenuClass());
        iMenu.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(iMenu);
        overridePendingTransition(R.anim.left_in, R.anim.stay);
    }
}
