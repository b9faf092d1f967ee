/*
 * Checks the bedtime colours in two ways: by driving MainActivity and a dialog under a faked local
 * hour, and by calling TimeThemePolicy.isNight directly at its hour boundaries. The hour is faked
 * by swapping the default time zone, and restoreZone puts back the zone captured when the test
 * instance was created.
 */
package com.kx.asmr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.kx.asmr.ui.MainActivity;
import com.kx.asmr.utils.AudioAccess;
import com.kx.asmr.utils.TimeTheme;
import com.kx.asmr.utils.TimeThemePolicy;
import com.kx.asmr.utils.VideoUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.TimeZone;

/** The bedtime theme by local hour, and its flip on an open page and dialog. */
@RunWith(RobolectricTestRunner.class)
public class TimeThemeTest {

    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /** Moves the local clock to the given hour by a time zone change. */
    private static void atHour(int hour) {
        // The offset is the wanted hour minus the current UTC hour, mod 24, folded into -11..+12.
        // For example, at 15:00 UTC hour 22 gives 7, so GMT+07:00, and hour 10 gives 19, folded to
        // -5, so GMT-05:00. %+03d forces a sign and two digits.
        int offset = Math.floorMod(hour - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY), 24);
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset > 12 ? offset - 24 : offset)));
    }

    private static int color(View view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    /**
     * Night colours use the resource name as given, and day colours the same name with a day_
     * prefix, looked up by name at run time.
     */
    private static int scheme(MainActivity activity, boolean night, String name) {
        return ContextCompat.getColor(activity, activity.getResources().getIdentifier(
                (night ? "" : "day_") + name, "color", activity.getPackageName()));
    }

    private static void assertScheme(MainActivity activity, Dialog dialog, boolean night) {
        int panel = scheme(activity, night, "audio_panel");
        int text = scheme(activity, night, "audio_text");
        assertEquals(panel, color((View) activity.findViewById(R.id.tv_main_two).getParent()));
        assertEquals(scheme(activity, night, "audio_background"), color(activity.getWindow().getDecorView()));
        // Night must leave the light-status-bar flag clear, and day must set it.
        assertEquals(night, (activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) == 0);
        // The list is the view of the pager adapter's first fragment; row index 1 is read, so that
        // page must already show at least two rows.
        RecyclerView list = (RecyclerView) ((FragmentPagerAdapter) ((ViewPager) activity.findViewById(R.id.vp_main)).getAdapter()).getItem(0).getView();
        assertEquals(text, ((TextView) list.getChildAt(1).findViewById(R.id.tv_one_son_name)).getCurrentTextColor());
        assertEquals(scheme(activity, night, "audio_accent"), ((TextView) list.getChildAt(1).findViewById(R.id.iv_son_vip)).getCurrentTextColor());
        if (dialog != null) {
            assertEquals(panel, color(dialog.getWindow().getDecorView()));
            assertEquals(text, ((TextView) dialog.findViewById(android.R.id.message)).getCurrentTextColor());
        }
    }

    @Test
    public void nightAndDaySchemesAndALiveFlip() {
        atHour(22);
        TimeTheme.refresh();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        assertScheme(activity, null, true);
        AudioAccess.ensure(activity, VideoUtils.page("AsmrFragment"), 3);
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog opened by AudioAccess.ensure is taken as the latest shown one and kept, so
        // the later day check runs on this same open dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertScheme(activity, dialog, true);

        atHour(10);
        // The open activity and dialog are expected to react to this minute-tick broadcast, since
        // neither is recreated before the day scheme is asserted.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(TimeTheme.isNight());
        assertScheme(activity, dialog, false);
    }

    @Test
    public void onlyTheHourDecidesAndInvalidTimesThrow() {
        // 19:00 through 6:59 is night and 7:00 through 18:59 is day, whatever the minute.
        assertTrue(TimeThemePolicy.isNight(6, 59));
        assertFalse(TimeThemePolicy.isNight(7, 0));
        assertFalse(TimeThemePolicy.isNight(18, 59));
        assertTrue(TimeThemePolicy.isNight(19, 0));
        assertTrue(TimeThemePolicy.isNight(0, 0));
        // Each pair breaks one range, hour 0–23 or minute 0–59, by one step.
        for (int[] time : new int[][] {{-1, 0}, {24, 0}, {12, -1}, {12, 60}}) {
            assertThrows(IllegalArgumentException.class, () -> TimeThemePolicy.isNight(time[0], time[1]));
        }
    }
}
