/*
 * Country picker with a toolbar. It loads the country list from ServerData into a RecyclerView
 * once, in onCreate. When the user taps a country, it stores that country's short code in
 * lowercase in Saver under "current_country" and closes. Colors come from ResourceHelper by name,
 * with 0 as the fallback. The main screen refreshes its country display when it resumes.
 */
package com.android.activity;

import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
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

public abstract class LibSelectCountryActivity extends LibBaseActivity implements ListCountryAdapter.OnItemSelected {
    RecyclerView list;
    ListCountryAdapter adapter;
    /**
     * The adapter gets this same list, so setDataList fills it in place and notifies the adapter
     * instead of replacing the list.
     */
    List<Country> countries =new ArrayList<>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lib_activity_select_country);
        Toolbar myToolbar = findViewById(R.id.toolbar);
        // The toolbar title is set as styled HTML text, so its color is applied through a font
        // tag.
        myToolbar.setTitle(Html.fromHtml("<font color='"+ResourceHelper.getColor(getApplicationContext(),"ActionBarTextColor",0)+"'>Select Country</font>"));
        myToolbar.setBackgroundDrawable(new ColorDrawable(ResourceHelper.getColor(getApplicationContext(),"ActionBarColor",0)));
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // The up arrow is tinted with the title text color so the two match.
        Drawable upArrow = getResources().getDrawable(R.drawable.menu_back);
        upArrow.setColorFilter(ResourceHelper.getColor(getApplicationContext(),"ActionBarTextColor",0), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        adapter = new ListCountryAdapter( countries, this,ResourceHelper.getColor(getApplicationContext(),"Select_AdapterBackgroundColor",0),ResourceHelper.getColor(getApplicationContext(),"Select_AdapterItemTextColor",0));
        list=findViewById(R.id.list);
        list.setBackgroundColor(ResourceHelper.getColor(getApplicationContext(),"Select_ListviewBackgroundColor",0));
        list.setLayoutManager(layoutManager);
        list.setAdapter(adapter);
        setDataList();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Leaving through the up button uses the same right_out slide as back and as picking a
        // country.
        if (item.getItemId() == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.stay, R.anim.right_out);
        }

        return super.onOptionsItemSelected(item);
    }

    private void setDataList() {
        // A null list leaves the picker empty. It is not loaded again while the screen is open.
        List<Country> listCountry= ServerData.getListCountry(getApplicationContext());
        if(listCountry!=null){
            countries.clear();
            countries.addAll(listCountry);
            adapter.notifyDataSetChanged();
        }
    }
    @Override
    public void onSelect(Country country) {
        // The code is stored in lowercase, so for example "US" is saved as "us".
        Saver.write(getApplicationContext(), "current_country",country.getCountryShort().toLowerCase());
        finish();
        overridePendingTransition(R.anim.stay, R.anim.right_out);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.stay, R.anim.right_out);
    }

    @Override
    public String getAppName() {
        return "";
    }
}
