package com.raltavik.celebrate.longbeach.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Row of tabs for a ViewPager, one per page, titled with the adapter's page titles. The tab of
 * the current page is selected (so a text colour list with state_selected marks it) and has a
 * coloured bar under it that follows the pager while it scrolls. Tapping a tab shows its page.
 * The row scrolls sideways when the tabs are wider than the view.
 */
public class SlidingTabLayout extends HorizontalScrollView {
    private static final String TAG = SlidingTabLayout.class.getSimpleName();

    private static final int TAB_PADDING_HORIZONTAL_DIPS = 16;
    private static final int TAB_PADDING_VERTICAL_DIPS = 12;
    private static final int TAB_TEXT_SIZE_SP = 14;
    /** How far the selected tab is kept from the left edge when the row scrolls. */
    private static final int TITLE_OFFSET_DIPS = 24;

    private final TabStrip mTabStrip;
    private final int mTitleOffset;
    private final PageListener mPageListener = new PageListener();

    private ViewPager mViewPager;
    private boolean mDistributeEvenly;
    private ColorStateList mTextColor;
    private int mScrollState = ViewPager.SCROLL_STATE_IDLE;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setHorizontalScrollBarEnabled(false);
        // Lets the strip fill the width, so evenly distributed tabs share the whole row.
        setFillViewport(true);
        mTitleOffset = dpToPx(TITLE_OFFSET_DIPS);
        mTabStrip = new TabStrip(context);
        addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /** Colours of the bar under the selected tab, used in turn for the pages. */
    public void setSelectedIndicatorColors(int... colors) {
        mTabStrip.setIndicatorColors(colors);
    }

    /** Text colours of the tabs; the current tab is in the selected state. */
    public void setCustomTextColor(ColorStateList colors) {
        mTextColor = colors;
        for (int i = 0; i < mTabStrip.getChildCount(); i++) {
            View tab = mTabStrip.getChildAt(i);
            if (tab instanceof TextView && colors != null) {
                ((TextView) tab).setTextColor(colors);
            }
        }
    }

    /** True makes all tabs the same width, together filling the row. Applies at setViewPager. */
    public void setDistributeEvenly(boolean distributeEvenly) {
        mDistributeEvenly = distributeEvenly;
    }

    /**
     * Builds the tabs from the pager's adapter and follows the pager from now on. Null unbinds
     * the current pager and removes the tabs. Call it again after the pager gets a new adapter.
     */
    public void setViewPager(ViewPager viewPager) {
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(mPageListener);
        }
        mTabStrip.removeAllViews();
        mViewPager = viewPager;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(mPageListener);
            populateTabStrip();
        }
    }

    private void populateTabStrip() {
        PagerAdapter adapter = mViewPager.getAdapter();
        if (adapter == null) return;

        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = createTabView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setOnClickListener(mTabClickListener);
            LinearLayout.LayoutParams params;
            if (mDistributeEvenly) {
                params = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f);
            } else {
                params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            }
            mTabStrip.addView(tab, params);
        }

        int current = mViewPager.getCurrentItem();
        mTabStrip.onPageScrolled(current, 0f);
        setSelectedTab(current);
        scrollToTab(current, 0);
    }

    private TextView createTabView(Context context) {
        TextView tab = new TextView(context);
        tab.setGravity(Gravity.CENTER);
        tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, TAB_TEXT_SIZE_SP);
        tab.setTypeface(Typeface.DEFAULT_BOLD);
        tab.setSingleLine(true);
        int horizontal = dpToPx(TAB_PADDING_HORIZONTAL_DIPS);
        int vertical = dpToPx(TAB_PADDING_VERTICAL_DIPS);
        tab.setPadding(horizontal, vertical, horizontal, vertical);
        if (mTextColor != null) tab.setTextColor(mTextColor);
        return tab;
    }

    private void setSelectedTab(int position) {
        for (int i = 0; i < mTabStrip.getChildCount(); i++) {
            mTabStrip.getChildAt(i).setSelected(i == position);
        }
    }

    private void scrollToTab(int position, int offset) {
        if (position < 0 || position >= mTabStrip.getChildCount()) return;
        int target = mTabStrip.getChildAt(position).getLeft() + offset;
        if (position > 0 || offset > 0) target -= mTitleOffset;
        scrollTo(target, 0);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Tab positions are known only now, so the current tab is brought into view here.
        if (changed && mViewPager != null) {
            scrollToTab(mViewPager.getCurrentItem(), 0);
        }
    }

    private int dpToPx(int dips) {
        return (int) (dips * getResources().getDisplayMetrics().density + 0.5f);
    }

    private final OnClickListener mTabClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            for (int i = 0; i < mTabStrip.getChildCount(); i++) {
                if (v == mTabStrip.getChildAt(i) && mViewPager != null) {
                    mViewPager.setCurrentItem(i);
                    return;
                }
            }
        }
    };

    private class PageListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (position < 0 || position >= mTabStrip.getChildCount()) return;
            mTabStrip.onPageScrolled(position, positionOffset);
            View tab = mTabStrip.getChildAt(position);
            scrollToTab(position, (int) (positionOffset * tab.getWidth()));
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            mScrollState = state;
        }

        @Override
        public void onPageSelected(int position) {
            // While the pager settles, onPageScrolled moves the bar; a jump without scrolling
            // (setCurrentItem without smooth scroll) moves it here.
            if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
                mTabStrip.onPageScrolled(position, 0f);
                scrollToTab(position, 0);
            }
            setSelectedTab(position);
        }
    }

    /** The tabs' row. Draws the bar under the selected tab, between two tabs while scrolling. */
    private static class TabStrip extends LinearLayout {
        private static final int INDICATOR_THICKNESS_DIPS = 3;
        private static final int DEFAULT_INDICATOR_COLOR = 0xFF808080;

        private final Paint mIndicatorPaint = new Paint();
        private final int mIndicatorThickness;
        private int[] mIndicatorColors = new int[] {DEFAULT_INDICATOR_COLOR};
        private int mSelectedPosition;
        private float mSelectionOffset;

        TabStrip(Context context) {
            super(context);
            setWillNotDraw(false);
            setOrientation(HORIZONTAL);
            mIndicatorThickness = (int) (INDICATOR_THICKNESS_DIPS * getResources().getDisplayMetrics().density + 0.5f);
        }

        void setIndicatorColors(int... colors) {
            mIndicatorColors = colors != null && colors.length > 0 ? colors : new int[] {DEFAULT_INDICATOR_COLOR};
            invalidate();
        }

        void onPageScrolled(int position, float offset) {
            mSelectedPosition = position;
            mSelectionOffset = offset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int count = getChildCount();
            if (count == 0 || mSelectedPosition < 0 || mSelectedPosition >= count) return;

            View selected = getChildAt(mSelectedPosition);
            int left = selected.getLeft();
            int right = selected.getRight();
            int color = colorAt(mSelectedPosition);

            if (mSelectionOffset > 0f && mSelectedPosition < count - 1) {
                View next = getChildAt(mSelectedPosition + 1);
                left = (int) (mSelectionOffset * next.getLeft() + (1f - mSelectionOffset) * left);
                right = (int) (mSelectionOffset * next.getRight() + (1f - mSelectionOffset) * right);
                int nextColor = colorAt(mSelectedPosition + 1);
                if (nextColor != color) color = blend(nextColor, color, mSelectionOffset);
            }

            mIndicatorPaint.setColor(color);
            int height = getHeight();
            canvas.drawRect(left, height - mIndicatorThickness, right, height, mIndicatorPaint);
        }

        private int colorAt(int position) {
            return mIndicatorColors[position % mIndicatorColors.length];
        }

        /** ratio of color1 mixed with the rest of color2. */
        private static int blend(int color1, int color2, float ratio) {
            float inverse = 1f - ratio;
            return Color.argb(
                    (int) (Color.alpha(color1) * ratio + Color.alpha(color2) * inverse),
                    (int) (Color.red(color1) * ratio + Color.red(color2) * inverse),
                    (int) (Color.green(color1) * ratio + Color.green(color2) * inverse),
                    (int) (Color.blue(color1) * ratio + Color.blue(color2) * inverse));
        }
    }
}
