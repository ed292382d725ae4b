/*
 * Shows the user's history screen: a right-to-left toolbar above a swipeable pager with a
 * call-history tab and a payment-history tab. TabLayout is linked to the ViewPager, which gets an
 * adapter holding both fragments. After the tabs exist, the code walks their child views to apply
 * a custom font, and the toolbar's navigation button closes the screen.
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

public class RecentActivities extends CoreActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activities);
        Toolbar toolbar = findViewById(R.id.toolbar);
        ViewCompat.setLayoutDirection(toolbar,ViewCompat.LAYOUT_DIRECTION_RTL);
        setSupportActionBar(toolbar);

        ViewPager viewPager = findViewById(R.id.view_pager);
        TabLayout tabLayout = findViewById(R.id.tabs);

        // The tab titles come from the adapter via the getString labels passed to add().
        tabLayout.setupWithViewPager(viewPager);
        FragmentPagingAdapter fragmentPagingAdapter = new FragmentPagingAdapter(getSupportFragmentManager());
        fragmentPagingAdapter.add(new CallHistory(), getString(R.string.calls));
        fragmentPagingAdapter.add(new PaymentHistory(), getString(R.string.payment_history));
        viewPager.setAdapter(fragmentPagingAdapter);

        // Child 0 of the TabLayout is taken as the strip of tab views, and each tab's TextView
        // children get the font. This runs after setAdapter so the tab views already exist; a tab
        // added later would keep the default font.
        ViewGroup vg = (ViewGroup)tabLayout.getChildAt(0);
        for(int j = 0; j < vg.getChildCount(); j++) {
            ViewGroup vgTab = (ViewGroup)vg.getChildAt(j);
            for(int i = 0; i < vgTab.getChildCount(); i++) {
                View tabViewChild = vgTab.getChildAt(i);
                if(tabViewChild instanceof TextView) {
                    ((TextView)tabViewChild).setTypeface(Typeface.createFromAsset(getAssets(), "fonts/IRANSans.ttf"));
                }
            }
        }

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
