/*
 * Robolectric checks of MainActivity's tab bar. assertTabs compares the pager's pages, its current
 * item, and each tab's visibility, text color and top icon against expected arrays, and treats a
 * tab as highlighted only at index selected. The default build has four tabs, in bar order two,
 * one, three, four. The Huawei build hides tabs two and three and keeps only the ASMR and mine
 * pages.
 */
package com.kx.asmr;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.kx.asmr.ui.MainActivity;
import com.kx.asmr.ui.fragment.AsmrFragment;
import com.kx.asmr.ui.fragment.FourFragment;
import com.kx.asmr.ui.fragment.OneFragment;
import com.kx.asmr.ui.fragment.TwoFragment;
import com.kx.asmr.utils.BuildConfigUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The tabs over the pages, as the manifest starts MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Asserts the page behind each visible tab and that only the tab at selected is highlighted. */
    private static void assertTabs(MainActivity activity, int[] tabs, String[] icons, Class<?>[] pages, int selected) {
        ViewPager pager = activity.findViewById(R.id.vp_main);
        // The page count must match the expected pages, so a hidden tab has no page behind it.
        assertEquals(pages.length, pager.getAdapter().getCount());
        assertEquals(selected, pager.getCurrentItem());
        for (int i = 0; i < tabs.length; i++) {
            TextView tab = activity.findViewById(tabs[i]);
            assertEquals(View.VISIBLE, tab.getVisibility());
            assertEquals(pages[i], ((androidx.fragment.app.FragmentPagerAdapter) pager.getAdapter()).getItem(i).getClass());
            boolean on = i == selected;
            // The highlight is the text color: main_color when selected, color_999999 otherwise.
            assertEquals(ContextCompat.getColor(activity, on ? R.color.main_color : R.color.color_999999),
                    tab.getCurrentTextColor());
            // Index 1 is the top drawable set by drawableTop, and the shadow tells which resource
            // it was made from.
            int icon = shadowOf(tab.getCompoundDrawables()[1]).getCreatedFromResId();
            // A selected icon carries an _s suffix; for example, the selected asmr tab expects
            // asmr_s.
            assertEquals(icons[i] + (on ? "_s" : ""), activity.getResources().getResourceEntryName(icon));
        }
    }

    @Test
    public void tapsOpenPagesAndSwipesMoveTheHighlight() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        int[] tabs = {R.id.tv_main_two, R.id.tv_main_one, R.id.tv_main_three, R.id.tv_main_four};
        String[] icons = {"baizao", "asmr", "mx", "mine"};
        Class<?>[] pages = {OneFragment.class, AsmrFragment.class, TwoFragment.class, FourFragment.class};
        View bar = (View) activity.findViewById(R.id.tv_main_two).getParent();
        // The bar lists tv_main_two first, so the tab order differs from the id names.
        for (int i = 0; i < tabs.length; i++) assertEquals(tabs[i], ((android.view.ViewGroup) bar).getChildAt(i).getId());
        assertTabs(activity, tabs, icons, pages, 0);
        // Tapping the third tab selects page 2, TwoFragment.
        activity.findViewById(R.id.tv_main_three).performClick();
        assertTabs(activity, tabs, icons, pages, 2);
        ((ViewPager) activity.findViewById(R.id.vp_main)).setCurrentItem(3);
        // After the pager moves directly, as a swipe would, the highlight must follow.
        assertTabs(activity, tabs, icons, pages, 3);
    }

    @Test
    public void huaWeiShowsOnlyAsmrAndMine() {
        // SETTINGS is static and outlives the test, so the earlier value is kept for the finally
        // block to put back.
        Object built = BuildConfigUtils.SETTINGS.setProperty("huawei", "true");
        try {
            // Built after the flag is set, because the tabs are chosen while the activity is
            // created.
            MainActivity activity = Robolectric.setupActivity(MainActivity.class);
            assertEquals(View.GONE, activity.findViewById(R.id.tv_main_two).getVisibility());
            assertEquals(View.GONE, activity.findViewById(R.id.tv_main_three).getVisibility());
            int[] tabs = {R.id.tv_main_one, R.id.tv_main_four};
            String[] icons = {"asmr", "mine"};
            Class<?>[] pages = {AsmrFragment.class, FourFragment.class};
            assertTabs(activity, tabs, icons, pages, 0);
            // With only two pages, the mine tab is index 1.
            activity.findViewById(R.id.tv_main_four).performClick();
            assertTabs(activity, tabs, icons, pages, 1);
            ((ViewPager) activity.findViewById(R.id.vp_main)).setCurrentItem(0);
            assertTabs(activity, tabs, icons, pages, 0);
        } finally {
            BuildConfigUtils.SETTINGS.put("huawei", built);
        }
    }
}
