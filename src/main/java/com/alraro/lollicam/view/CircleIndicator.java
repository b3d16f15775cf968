/*
 * Keeps a row of dot views in step with a ViewPager. setViewPager moves its page and adapter
 * listeners onto the new pager, and observe moves the one DataSetObserver onto the current
 * adapter. Every listener leads back to rebuild or select. rebuild makes the child count equal the
 * adapter's page count, and select marks only the child at the current item as selected, which
 * switches that dot's StateListDrawable to the opaque circle. The shared state is the pager, the
 * observed adapter and the child views, and only one adapter is observed at a time.
 */
package com.alraro.lollicam.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * One dot per page of a ViewPager, in a row; the dot of the current page is selected (drawn
 * white, the others grey). It follows page changes and changes of the adapter's page count.
 */
public class CircleIndicator extends LinearLayout {

    /**
     * Alpha 0x80 makes unselected dots half-transparent white, against the opaque white of the
     * selected dot.
     */
    private static final int DOT_COLOR = 0x80FFFFFF;
    private static final int SELECTED_DOT_COLOR = 0xFFFFFFFF;

    private ViewPager viewPager;
    /**
     * Held apart from viewPager.getAdapter() so the observer can still be unregistered from the
     * old adapter after the pager has already switched to a new one.
     */
    private PagerAdapter observedAdapter;
    private final int dotSize;
    private final int dotMargin;

    private final ViewPager.OnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            select(position);
        }
    };

    private final DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            rebuild();
        }
    };

    private final ViewPager.OnAdapterChangeListener adapterListener = new ViewPager.OnAdapterChangeListener() {
        @Override
        public void onAdapterChanged(ViewPager pager, PagerAdapter oldAdapter, PagerAdapter newAdapter) {
            observe(newAdapter);
            rebuild();
        }
    };

    public CircleIndicator(Context context) {
        this(context, null);
    }

    public CircleIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        float density = context.getResources().getDisplayMetrics().density;
        // dp converted to pixels, e.g. density 3 gives 18 px dots with 12 px margins on each side.
        dotSize = Math.round(6 * density);
        dotMargin = Math.round(4 * density);
    }

    public void setViewPager(ViewPager pager) {
        // Listeners are removed before being added, so passing the same pager twice leaves one
        // copy of each rather than two.
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(pageListener);
            viewPager.removeOnAdapterChangeListener(adapterListener);
        }
        viewPager = pager;
        if (pager != null) {
            pager.addOnPageChangeListener(pageListener);
            pager.addOnAdapterChangeListener(adapterListener);
            observe(pager.getAdapter());
        } else {
            // Unregisters from the old adapter, and rebuild then finds a count of 0 and leaves an
            // empty row.
            observe(null);
        }
        rebuild();
    }

    private void observe(PagerAdapter adapter) {
        if (observedAdapter != null) {
            observedAdapter.unregisterDataSetObserver(dataObserver);
        }
        observedAdapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(dataObserver);
        }
    }

    private void rebuild() {
        int count = viewPager != null && viewPager.getAdapter() != null ? viewPager.getAdapter().getCount() : 0;
        // Dots are kept when only the selection or contents changed. Going from 3 pages to 4
        // removes all three dots and adds four new ones.
        if (getChildCount() != count) {
            removeAllViews();
            for (int i = 0; i < count; i++) {
                View dot = new View(getContext());
                dot.setBackground(dotDrawable());
                LayoutParams lp = new LayoutParams(dotSize, dotSize);
                lp.leftMargin = dotMargin;
                lp.rightMargin = dotMargin;
                addView(dot, lp);
            }
        }
        // -1 matches no index, so every dot stays unselected when there is no pager.
        select(viewPager != null ? viewPager.getCurrentItem() : -1);
    }

    private void select(int position) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == position);
        }
    }

    private static StateListDrawable dotDrawable() {
        StateListDrawable states = new StateListDrawable();
        // The empty state set matches any state and StateListDrawable uses the first match, so the
        // selected entry must be added first.
        states.addState(new int[]{android.R.attr.state_selected}, circle(SELECTED_DOT_COLOR));
        states.addState(new int[0], circle(DOT_COLOR));
        return states;
    }

    private static GradientDrawable circle(int color) {
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.OVAL);
        d.setColor(color);
        return d;
    }
}
