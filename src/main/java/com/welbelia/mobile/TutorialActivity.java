/*
 * Runs a four-page tutorial on a ViewPager, with Prev and Next labels that step through the pages
 * and a Done label that closes it. Every page is inflated up front from the same layout, and each
 * page after the first has its subtitle, text and image replaced. The inner adapter only attaches
 * and detaches those prebuilt views. A page-change listener hides Prev on the first page and Next
 * on the last. Done and Back both finish with result code 1.
 */
package com.welbelia.mobile;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class TutorialActivity extends AppCompatActivity {

    /**
     * Must equal the number of views added to listViews (four), because the Next bound and the
     * last-page check in onPageSelected rely on it.
     */
    private static final int NUM_OF_ITEMS = 4;

    // UI references.
    private TextView mLblPrev;

    private TextView mLblNext;

    private TextView mLblDone;

    private ViewPager mPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tutorial);

        mLblPrev = (TextView) findViewById(R.id.lblPrev);
        mLblPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Stops at page 0; for example, on page 2 this moves to page 1.
                if (mPager.getCurrentItem() > 0) {
                    mPager.setCurrentItem(mPager.getCurrentItem() - 1);
                }
            }
        });

        mLblNext = (TextView) findViewById(R.id.lblNext);
        mLblNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // With four pages the last index is 3, so Next does nothing there.
                if (mPager.getCurrentItem() < NUM_OF_ITEMS - 1) {
                    mPager.setCurrentItem(mPager.getCurrentItem() + 1);
                }
            }
        });

        mLblDone = (TextView) findViewById(R.id.lblDone);
        mLblDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Uses the same result code 1 as onBackPressed, so the caller cannot tell Done
                // from Back by the code.
                setResult(1);
                finish();
            }
        });

        mPager = (ViewPager) findViewById(R.id.viewPager);

        // Page order in this list is the pager's order; the adapter indexes it by position.
        List<View> listViews = new ArrayList<View>();

        LayoutInflater inflater = getLayoutInflater();

        // The first page keeps the layout's default content.
        View view1 = inflater.inflate(R.layout.view_tutorial, null);
        listViews.add(view1);

        View view2 = inflater.inflate(R.layout.view_tutorial, null);
        TextView lblSubtitle2 = (TextView) view2.findViewById(R.id.lblSubtitle);
        lblSubtitle2.setText(R.string.text_tutorial_subtitle_2);
        TextView lblContent2 = (TextView) view2.findViewById(R.id.lblContent);
        lblContent2.setText(R.string.text_tutorial_content_2);
        ImageView imgTutorial2 = (ImageView) view2.findViewById(R.id.imgTutorial);
        imgTutorial2.setImageResource(R.drawable.tutorial_2);
        listViews.add(view2);

        final View view3 = inflater.inflate(R.layout.view_tutorial, null);
        TextView lblSubtitle3 = (TextView) view3.findViewById(R.id.lblSubtitle);
        lblSubtitle3.setText(R.string.text_tutorial_subtitle_3);
        TextView lblContent3 = (TextView) view3.findViewById(R.id.lblContent);
        lblContent3.setText(R.string.text_tutorial_content_3);
        ImageView imgTutorial3 = (ImageView) view3.findViewById(R.id.imgTutorial);
        imgTutorial3.setImageResource(R.drawable.tutorial_3);
        listViews.add(view3);

        View view4 = inflater.inflate(R.layout.view_tutorial, null);
        TextView lblSubtitle4 = (TextView) view4.findViewById(R.id.lblSubtitle);
        lblSubtitle4.setText(R.string.text_tutorial_subtitle_4);
        TextView lblContent4 = (TextView) view4.findViewById(R.id.lblContent);
        lblContent4.setText(R.string.text_tutorial_content_4);
        ImageView imgTutorial4 = (ImageView) view4.findViewById(R.id.imgTutorial);
        imgTutorial4.setImageResource(R.drawable.tutorial_4);
        listViews.add(view4);

        mPager.setAdapter(new EfficientAdapter(listViews));
        // The listener is attached after this call, so it does not fire for the first page; the
        // labels' starting visibility comes from the layout.
        mPager.setCurrentItem(0);
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // do nothing
            }

            @Override
            public void onPageSelected(int position) {

                // With four pages, position 0 hides Prev, position 3 hides Next, and positions 1
                // and 2 show both.
                if (position == 0) {
                    mLblPrev.setVisibility(View.INVISIBLE);
                    mLblNext.setVisibility(View.VISIBLE);
                }
                else if (position == NUM_OF_ITEMS - 1) {
                    mLblPrev.setVisibility(View.VISIBLE);
                    mLblNext.setVisibility(View.INVISIBLE);
                }
                else {
                    mLblPrev.setVisibility(View.VISIBLE);
                    mLblNext.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // do nothing
            }
        });
    }

    // **************************************
    // View Pager Adapter
    // **************************************

    public class EfficientAdapter extends PagerAdapter {

        /**
         * The views live as long as the activity; the pager only adds and removes them, so a page
         * keeps its content when scrolled off and back.
         */
        public List<View> mListViews;

        public EfficientAdapter(List<View> mListViews) {
            this.mListViews = mListViews;
        }

        /**
         * Removes the view from the pager but keeps it in mListViews so instantiateItem can
         * reattach it later.
         */
        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView(mListViews.get(position));
        }

        @Override
        public void finishUpdate(View container) {
        }

        @Override
        public int getCount() {
            return mListViews.size();
        }

        /**
         * Adds the prebuilt view at child index 0 and returns the view itself as the page key,
         * which isViewFromObject compares by identity.
         */
        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(mListViews.get(position), 0);
            return mListViews.get(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        /**
         * Returning null keeps no adapter state across recreation; the pages are rebuilt in
         * onCreate instead.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void startUpdate(View container) {
        }
    }

    // **************************************
    // Menu Events
    // **************************************

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result;

        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home: {
                // Calls the superclass back handling directly, so the overridden onBackPressed and
                // its setResult(1) are skipped for the Up button.
                super.onBackPressed();
                result = true;
                break;
            }
            default: {
                result = super.onOptionsItemSelected(item);
            }
        }

        return result;
    }

    @Override
    public void onBackPressed() {

        Intent intent = new Intent();
        // The intent carries no extras; only the code 1 reaches the caller.
        setResult(1, intent);
        finish();
    }
}
