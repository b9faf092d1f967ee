/*
 * A ViewPager with the two usual constructors, plus a listener type whose no-op defaults leave
 * onPageSelected as the only abstract method, so a lambda can implement it.
 */
package com.yc.basis.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

public class ViewPagerFixed extends ViewPager {

    /** A page change listener that only needs onPageSelected. */
    public interface pageChangeListener extends OnPageChangeListener {
        @Override
        default void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        default void onPageScrollStateChanged(int state) {
        }
    }

    public ViewPagerFixed(Context context) {
        super(context);
    }

    /**
     * The constructor used when inflating from XML.
     */
    public ViewPagerFixed(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
