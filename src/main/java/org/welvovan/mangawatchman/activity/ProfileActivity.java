/*
 * Shows the user profile as two swipeable pages, reading statistics and achievements, in a
 * ViewPager with a title indicator. The adapter receives the pages list before the inflated pages
 * are added to it, and setAdapter is called only after both adds.
 */
package org.welvovan.mangawatchman.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;

import com.viewpagerindicator.TitlePageIndicator;

import java.util.ArrayList;

import org.welvovan.mangawatchman.R;
import org.welvovan.mangawatchman.adapters.SimplePagerAdapter;

public class ProfileActivity extends ActionBarActivity {
    private SimplePagerAdapter adapter;
    private ViewPager pager;

    private ArrayList<SimplePagerAdapter.BasePage> pages = new ArrayList<SimplePagerAdapter.BasePage>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.library_fragm);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.menu_profile);

        pager = (ViewPager) findViewById(R.id.viewpager);
        // Pager setup is skipped when the layout has no view with this id.
        if (pager != null) {
            initViewPager();
        }
    }

    private void initViewPager() {

        adapter = new SimplePagerAdapter(this, pages);

        // Each page is inflated with no parent container, so its root view is used standalone.
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The page titles are fixed English strings, not string resources.
        pages.add(new SimplePagerAdapter.BasePage("Statistics read", inflater.inflate(R.layout.profile, null)));
        pages.add(new SimplePagerAdapter.BasePage("Achievements", inflater.inflate(R.layout.profile_achieves, null)));


        pager.setAdapter(adapter);
        TitlePageIndicator mIndicator = (TitlePageIndicator) findViewById(R.id.title_indicator);
        mIndicator.setViewPager(pager);
    }

    /**
     * Up finishes this activity and returns to whatever started it. Other items go to the default
     * handling.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case android.R.id.home:
            {
                finish();
                result = true;
                break;
            }
            default: result = super.onOptionsItemSelected(item);
        }
        return result;
    }
}
