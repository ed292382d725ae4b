/*
 * Shows a screen with two tabs, call history and payment history, each a fragment supplied through
 * a paging adapter bound to a ViewPager. The toolbar is forced to right-to-left layout, and its
 * navigation button closes the activity. After the adapter is attached, the text views inside the
 * tabs are given a font loaded from assets.
 */
package com.ralnomex.talk24.activity;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralnomex.talk24.R;
import com.ralnomex.talk24.adapter.FragmentPagingAdapter;
import com.ralnomex.talk24.fragment.CallHistory;
import com.ralnomex.talk24.fragment.PaymentHistory;
import com.ralnomex.talk24.util.CoreActivity;

public class Activities extends CoreActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activities);
        Toolbar toolbar = findViewById(R.id.toolbar);
        ViewCompat.setLayoutDirection(toolbar, ViewCompat.LAYOUT_DIRECTION_RTL);

        setSupportActionBar(toolbar);
        ViewPager viewPager = findViewById(R.id.view_pager);
        TabLayout tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);


        FragmentPagingAdapter adapter = new FragmentPagingAdapter(getSupportFragmentManager());
        // The order of the add calls sets the tab order: calls first, then payment history.
        adapter.add(new CallHistory(), getString(R.string.calls));
        adapter.add(new PaymentHistory(), getString(R.string.payment_history));

        viewPager.setAdapter(adapter);

        // Walks the TabLayout's internal view tree: its first child holds one view per tab, and
        // the TextView children of each tab get the typeface. This runs after setAdapter because
        // the tab views are built from the adapter's pages.
        ViewGroup vg = (ViewGroup) tabLayout.getChildAt(0);
        int tabsCount = vg.getChildCount();
        for (int j = 0; j < tabsCount; j++) {
            ViewGroup vgTab = (ViewGroup) vg.getChildAt(j);
            int tabChildsCount = vgTab.getChildCount();
            for (int i = 0; i < tabChildsCount; i++) {
                View tabViewChild = vgTab.getChildAt(i);
                // A new Typeface is created from the asset for every matching text view.
                if (tabViewChild instanceof TextView) {
                    ((TextView) tabViewChild).setTypeface(Typeface.createFromAsset(getAssets(), "fonts/IRANSans.ttf"));
                }
            }
        }

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
