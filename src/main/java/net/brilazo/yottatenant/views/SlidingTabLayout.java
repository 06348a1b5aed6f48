/*
 * Places one TextView per pager page in a horizontal strip and draws an indicator under the
 * selected page's tab. setViewPager builds the tabs and subscribes to the pager. Scroll callbacks
 * write selectedPosition and selectionOffset, and dispatchDraw reads them to place the indicator
 * between two tabs. A tab click goes back to the pager through onClick.
 */
package net.brilazo.yottatenant.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Tab strip for a ViewPager: one tab per page title, a tap selects the page, and an indicator
 * under the selected tab follows the pager's scrolling.
 */
public class SlidingTabLayout extends HorizontalScrollView implements View.OnClickListener {

    public interface TabColorizer {
        int getIndicatorColor(int position);
    }

    /**
     * The scroll view's only child; tab i stands for page i, and onClick and dispatchDraw both
     * depend on that.
     */
    private final LinearLayout tabStrip;
    private final Paint indicatorPaint = new Paint();
    /**
     * Pixels per dp, used for the 12dp tab padding and the 3dp indicator height.
     */
    private final float density;
    private ViewPager viewPager;
    private TabColorizer tabColorizer;
    /**
     * Read only while setViewPager adds the tabs, so it must be set before that call.
     */
    private boolean distributeEvenly;
    private int selectedPosition;
    /**
     * How far, from 0 to 1, the pager has scrolled from selectedPosition toward the next page.
     */
    private float selectionOffset;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        setHorizontalScrollBarEnabled(false);
        // fillViewport stretches the strip to the view's width, so tabs with weights fill it when
        // their text is narrower.
        setFillViewport(true);
        tabStrip = new LinearLayout(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        this.tabColorizer = tabColorizer;
        invalidate();
    }

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        tabStrip.removeAllViews();
        // The pager must already have its adapter; the tab count and titles come from it.
        PagerAdapter adapter = viewPager.getAdapter();
        int padding = (int) (12 * density);
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setAllCaps(true);
            tab.setPadding(padding, padding, padding, padding);
            tab.setOnClickListener(this);
            // Zero width with weight 1 gives every tab an equal share of the width.
            tabStrip.addView(tab, distributeEvenly
                    ? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f)
                    : new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }
        selectedPosition = viewPager.getCurrentItem();
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                selectedPosition = position;
                selectionOffset = positionOffset;
                View tab = tabStrip.getChildAt(position);
                if (tab != null) {
                    // Centres the moving tab. Example: tab left 300, width 100, offset 0.5, view
                    // width 400 gives 300 + 50 - 150 = 200.
                    scrollTo((int) (tab.getLeft() + positionOffset * tab.getWidth()) - (getWidth() - tab.getWidth()) / 2, 0);
                }
                invalidate();
            }

            @Override
            public void onPageSelected(int position) {
                selectedPosition = position;
                // Clearing the offset snaps the indicator fully under the selected tab.
                selectionOffset = 0f;
                invalidate();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // indexOfChild matches the page index because the tabs were added in page order.
        viewPager.setCurrentItem(tabStrip.indexOfChild(v));
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The children are drawn first, so the indicator sits on top of the tabs.
        super.dispatchDraw(canvas);
        View tab = tabStrip.getChildAt(selectedPosition);
        if (tab == null) {
            return;
        }
        float left = tab.getLeft();
        float right = tab.getRight();
        View next = tabStrip.getChildAt(selectedPosition + 1);
        if (selectionOffset > 0f && next != null) {
            // Slides both edges toward the next tab. Example: left 0, next left 100, offset 0.25
            // gives left 25.
            left += (next.getLeft() - left) * selectionOffset;
            right += (next.getRight() - right) * selectionOffset;
        }
        // Without a colorizer every position uses the same built-in colour.
        indicatorPaint.setColor(tabColorizer != null ? tabColorizer.getIndicatorColor(selectedPosition) : 0xFF33B5E5);
        canvas.drawRect(left, getHeight() - 3 * density, right, getHeight(), indicatorPaint);
    }
}
