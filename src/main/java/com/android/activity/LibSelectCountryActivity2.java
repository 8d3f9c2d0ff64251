/*
 * Country picker that uses a plain title bar TextView instead of a toolbar; subclasses can change
 * the layout through getLayoutId. It fills a RecyclerView from ServerData once, in onCreate. A
 * tapped country's short code is stored in lowercase in Saver under "current_country", and the
 * screen closes with a right_out slide.
 */
package com.android.activity;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.adapter.ListCountryAdapter;
import com.android.feature.ServerData;
import com.android.lib.utils.ResourceHelper;
import com.android.model.Country;
import com.valtavo.vpnlib.R;
import com.valtavo.vpnlib.Saver;

import java.util.ArrayList;
import java.util.List;

public abstract class LibSelectCountryActivity2 extends LibBaseActivity implements ListCountryAdapter.OnItemSelected {
    RecyclerView list;
    ListCountryAdapter adapter;
    /**
     * The adapter gets this same list, so later loads change it in place and notify the adapter.
     */
    List<Country> countries =new ArrayList<>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        findViewById(R.id.titleBar,TextView.class).setBackgroundColor(ResourceHelper.getColor(getApplicationContext(),"ActionBarColor",0));
        findViewById(R.id.titleBar,TextView.class).setTextColor(ResourceHelper.getColor(getApplicationContext(),"ActionBarTextColor",0));
        // getCompoundDrawables returns four slots (left, top, right, bottom), and empty slots are
        // null. Each drawable that is present is tinted with the title text color using SRC_IN.
        for (Drawable drawable : findViewById(R.id.titleBar,TextView.class).getCompoundDrawables()) {
            if (drawable != null) {
                drawable.setColorFilter(new PorterDuffColorFilter(ResourceHelper.getColor(getApplicationContext(),"ActionBarTextColor",0), PorterDuff.Mode.SRC_IN));
            }
        }

        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        adapter = new ListCountryAdapter( countries, this,ResourceHelper.getColor(getApplicationContext(),"Select_AdapterBackgroundColor",0),ResourceHelper.getColor(getApplicationContext(),"Select_AdapterItemTextColor",0));
        list=findViewById(R.id.list);
        list.setBackgroundColor(ResourceHelper.getColor(getApplicationContext(),"Select_ListviewBackgroundColor",0));
        list.setLayoutManager(layoutManager);
        list.setAdapter(adapter);
        setDataList();
    }
    /**
     * The default layout. An override must still contain titleBar and list, because onCreate looks
     * both up without null checks.
     */
    protected int getLayoutId() {
        return R.layout.lib_activity_select_country2;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.stay, R.anim.right_out);
        }

        return super.onOptionsItemSelected(item);
    }

    private void setDataList() {
        // When ServerData returns null, the list stays empty.
        List<Country> listCountry= ServerData.getListCountry(getApplicationContext());
        if(listCountry!=null){
            countries.clear();
            countries.addAll(listCountry);
            adapter.notifyDataSetChanged();
        }
    }
    @Override
    public void onSelect(Country country) {
        // The code is stored in lowercase, so "US" is saved as "us".
        Saver.write(getApplicationContext(), "current_country",country.getCountryShort().toLowerCase());
        finish();
        overridePendingTransition(R.anim.stay, R.anim.right_out);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.stay, R.anim.right_out);
    }
}
