/*
 * Builds one bold, centred, all-caps TextView per adapter page inside an inner horizontal
 * LinearLayout. Selection stays in sync both ways: a tab click sets the pager's page, and the
 * pager's onPageSelected marks that tab selected, scrolls to it and redraws. The strip draws its
 * bar from the pager's current item, not from a stored index, so nothing is drawn until
 * setViewPager gets a pager. setDistributeEvenly only affects tabs built by a later setViewPager.
 */
package com.quameto.forcustomers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Tab strip for a ViewPager: one text tab per page title, a tap selects that page, and a bar
 * under the selected tab is drawn in the colorizer's colour.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    public interface TabColorizer {
        int getIndicatorColor(int position);
    }

    /**
     * Sizes in dp, turned into pixels by dips() when used.
     */
    private static final int INDICATOR_THICKNESS_DIPS = 3;
    private static final int TAB_PADDING_DIPS = 16;
    private static final int DEFAULT_INDICATOR_COLOR = 0xFF33B5E5;

    private final TabStrip tabStrip;
    private ViewPager viewPager;
    private TabColorizer tabColorizer;
    /**
     * Read only while tabs are built in setViewPager.
     */
    private boolean distributeEvenly;

    /**
     * Kept in a field so the same instance can be removed from the old pager when another pager is
     * set.
     */
    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            selectTab(position);
        }
    };

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Lets evenly distributed tabs fill the whole width.
        setFillViewport(true);
        tabStrip = new TabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        this.tabColorizer = tabColorizer;
        tabStrip.invalidate();
    }

    /**
     * Rebuilds the tabs from the pager's current adapter, so it can be called again after the
     * adapter is replaced. An adapter with no pages gives an empty strip.
     */
    public void setViewPager(ViewPager pager) {
        // Detaches from the previous pager so its page changes no longer move this strip.
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(pageChangeListener);
        }
        viewPager = pager;
        tabStrip.removeAllViews();
        if (pager == null) {
            return;
        }
        pager.addOnPageChangeListener(pageChangeListener);

        PagerAdapter adapter = pager.getAdapter();
        // A pager with no adapter is treated as having zero pages, which leaves the strip empty.
        int count = adapter != null ? adapter.getCount() : 0;
        int padding = dips(TAB_PADDING_DIPS);
        for (int i = 0; i < count; i++) {
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            tab.setTypeface(Typeface.DEFAULT_BOLD);
            tab.setAllCaps(true);
            tab.setPadding(padding, padding, padding, padding);
            final int position = i;
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            if (distributeEvenly) {
                // Width 0 with weight 1 gives every tab an equal share, e.g. 4 tabs on a 400 px
                // strip get 100 px each.
                tabStrip.addView(tab, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
            } else {
                tabStrip.addView(tab, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
            }
        }
        // Marks the pager's current page at once, without waiting for a page change.
        selectTab(pager.getCurrentItem());
    }

    private void selectTab(int position) {
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            // Exactly one child is marked selected when the position is in range, and none when it
            // is not.
            tabStrip.getChildAt(i).setSelected(i == position);
        }
        View selected = tabStrip.getChildAt(position);
        if (selected != null) {
            // Scrolls the selected tab's left edge toward the viewport's left edge.
            // HorizontalScrollView clamps this at the end of the content.
            smoothScrollTo(selected.getLeft(), 0);
        }
        tabStrip.invalidate();
    }

    private int dips(int value) {
        // Truncates, e.g. 3 dp at density 1.5 gives 4.5, then 4 px.
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    /**
     * Holds the tabs and draws the bar under the selected one.
     */
    private class TabStrip extends LinearLayout {
        private final Paint indicatorPaint = new Paint();

        TabStrip(Context context) {
            super(context);
            setOrientation(HORIZONTAL);
            // LinearLayout skips onDraw by default. Without this call the bar is never painted.
            setWillNotDraw(false);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (viewPager == null) {
                return;
            }
            int position = viewPager.getCurrentItem();
            View selected = getChildAt(position);
            if (selected == null) {
                return;
            }
            indicatorPaint.setColor(tabColorizer != null ? tabColorizer.getIndicatorColor(position) : DEFAULT_INDICATOR_COLOR);
            // The bar spans the selected tab's left-to-right edges along the strip's bottom, e.g.
            // 6 px tall at density 2.0.
            canvas.drawRect(selected.getLeft(), getHeight() - dips(INDICATOR_THICKNESS_DIPS),
                    selected.getRight(), getHeight(), indicatorPaint);
        }
    }
}
