/*
 * Robolectric tests of the three sound pages inside a fully built MainActivity on a tall screen.
 * start serves audio from stubs/audio, points audio.base at it and makes every file decodable. The
 * helpers reach a page's list through the pager adapter, find a row by its title after forcing
 * layout, and read a sound's MediaPlayer out of the adapter's PlayUtil by reflection. The tests
 * cover catalog labels, playing, downloading and removing, the five-sound cap, failed loads and
 * playback, volume, bulk controls, cross-page clearing, membership gating, a load removed mid-way,
 * and the AudioPolicy rules.
 */
package com.kx.asmr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.kx.asmr.adapter.SoundAdapter;
import com.kx.asmr.entity.TypeEntity;
import com.kx.asmr.ui.MainActivity;
import com.kx.asmr.ui.VipActivity;
import com.kx.asmr.utils.AudioPolicy;
import com.kx.asmr.utils.BuildConfigUtils;
import com.kx.asmr.utils.PlayUtil;
import com.sun.net.httpserver.HttpServer;
import stubs.StubServer;
import com.yc.basis.utils.SPUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The sound pages and their mixes, on the pages that MainActivity creates, with the stand-in server
 * as audio host.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class SoundPagesTest {

    /**
     * A fresh server for each test, stopped in stop.
     */
    private HttpServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        server = StubServer.start(0, "alipay_sdk", Paths.get("stubs/audio"));
        // Set before the activity is built. getUrl reads it again at each download, which the
        // failure test uses to redirect later loads.
        BuildConfigUtils.SETTINGS.setProperty("audio.base", "http://localhost:" + server.getAddress().getPort() + "/audio/");
        // Every file decodes, as on a phone with the codec.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // MediaInfo(1000, 0) above means a 1000 ms file with no preparation delay. setup then runs
        // create, start and resume, so the pager has made its pages.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 200 rounds of idling then sleeping 10 ms, about two seconds. The last idle and
        // assert fail the test on timeout.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    /** The list of page 0 (白噪), 1 (ASMR) or 2 (冥想). */
    private RecyclerView list(int page) {
        ViewPager pager = activity.findViewById(R.id.vp_main);
        // getItem returns the pager's own fragment instance, whose view is the RecyclerView from
        // onCreateView.
        return (RecyclerView) ((FragmentPagerAdapter) pager.getAdapter()).getItem(page).getView();
    }

    private SoundAdapter adapter(int page) {
        return (SoundAdapter) list(page).getAdapter();
    }

    private View row(int page, String name) {
        RecyclerView list = list(page);
        // Measures and lays out at 720 by 2800 px so the RecyclerView binds its rows; without
        // layout it has no children to search.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 2800);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.tv_one_son_name);
            // Rows without a name view are skipped by the null check.
            if (title != null && name.contentEquals(title.getText())) return list.getChildAt(i);
        }
        // A name not laid out on the page fails loudly.
        throw new AssertionError("no row " + name);
    }

    private String text(int page, String name, int id) {
        return ((TextView) row(page, name).findViewById(id)).getText().toString();
    }

    private String status(int page, String name) {
        return text(page, name, R.id.tv_audio_status);
    }

    private void tap(int page, String name) {
        // Idling after the click lets posted work, such as a cached success or a prepared player
        // starting, finish before the asserts.
        row(page, name).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    private static MediaPlayer player(SoundAdapter adapter, String name) throws Exception {
        // Reads SoundAdapter's players field, a PlayUtil, then that object's players map. The
        // result is null when the name has no player.
        Field players = SoundAdapter.class.getDeclaredField("players");
        Field map = PlayUtil.class.getDeclaredField("players");
        players.setAccessible(true);
        map.setAccessible(true);
        return ((Map<String, MediaPlayer>) map.get(players.get(adapter))).get(name);
    }

    private static ShadowMediaPlayer.State state(SoundAdapter adapter, String name) throws Exception {
        return shadowOf(player(adapter, name)).getState();
    }

    private static void storeUser(String json) {
        // commit writes at once, so the next SPUtils.getUser sees this JSON.
        RuntimeEnvironment.getApplication().getSharedPreferences(SPUtils.FILE, Context.MODE_PRIVATE)
                .edit().putString(SPUtils.USER, json).commit();
    }

    private static List<String> names(List<TypeEntity> plays) {
        List<String> names = new ArrayList<>();
        for (TypeEntity entity : plays) names.add(entity.name);
        return names;
    }

    @Test
    public void pagesListGroupsAndSoundsOfTheCatalog() {
        // The first row of page 0 is the group header 自然.
        assertEquals("自然", ((TextView) list(0).getChildAt(0).findViewById(R.id.tv_group)).getText().toString());
        assertEquals("免费", text(0, "雨声", R.id.iv_son_vip));
        assertEquals("免费畅听", status(0, "雨声"));
        assertEquals("会员", text(0, "溪流", R.id.iv_son_vip));
        assertEquals("会员专享", status(0, "溪流"));
        // The volume bar stays hidden while a sound is not playing.
        assertEquals(View.INVISIBLE, row(0, "雨声").findViewById(R.id.sb_one_son).getVisibility());
        // 耳语 is bundled, so it shows as playable offline.
        assertEquals("离线可播", status(1, "耳语"));
        assertEquals("颂钵", text(2, "颂钵", R.id.tv_one_son_name));
        // The last row is the footer, view type 3.
        assertEquals(3, adapter(2).getItemViewType(adapter(2).getItemCount() - 1));
    }

    @Test
    public void tapsPlayDownloadAndRemoveSounds() throws Exception {
        // A bundled sound is copied and starts within the tap.
        tap(1, "耳语");
        assertEquals("正在播放", status(1, "耳语"));
        assertEquals(ShadowMediaPlayer.State.STARTED, state(adapter(1), "耳语"));
        assertTrue(player(adapter(1), "耳语").isLooping());
        tap(1, "耳语");
        assertEquals("离线可播", status(1, "耳语"));
        // A second tap removes the sound and releases its player.
        assertNull(player(adapter(1), "耳语"));

        // There is no idle here, so the download has just begun and the status shows 0% and that
        // it can be cancelled.
        row(0, "雨声").performClick();
        assertEquals("加载 0% · 可取消", status(0, "雨声"));
        waitFor(() -> status(0, "雨声").equals("正在播放"));
        assertEquals(View.VISIBLE, row(0, "雨声").findViewById(R.id.sb_one_son).getVisibility());
        tap(0, "雨声");
        // Once the sound is removed, the downloaded file stays behind as cached.
        assertEquals("已缓存", status(0, "雨声"));
    }

    @Test
    public void atMostFiveSoundsPlayTogether() throws Exception {
        // time 0 never lapses, so more than two sounds are allowed.
        storeUser("{\"isVip\":true,\"time\":0}");
        // The sixth tap is refused with the toast.
        for (String name : Arrays.asList("耳语", "翻书", "敲击", "梳头", "雨伞", "键盘")) tap(1, name);
        assertEquals("最多同时搭配 5 个声音", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("耳语", "翻书", "敲击", "梳头", "雨伞"), names(adapter(1).getPlays()));
        assertEquals("离线可播", status(1, "键盘"));
    }

    @Test
    public void aFailedLoadOrPlaybackDropsOnlyThatSound() throws Exception {
        tap(0, "雨声");
        // Waits for 雨声 to finish loading before the host changes.
        waitFor(() -> adapter(0).getSize() == 1 && !adapter(0).getPlays().get(0).loading);
        // Later URLs point under missing/, and the 海浪 download fails there.
        BuildConfigUtils.SETTINGS.setProperty("audio.base", BuildConfigUtils.get("audio.base") + "missing/");
        tap(0, "海浪");
        waitFor(() -> "下载失败，请检查网络".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Arrays.asList("雨声"), names(adapter(0).getPlays()));
        // The failed sound returns to its idle label.
        assertEquals("免费畅听", status(0, "海浪"));

        tap(1, "翻书");
        tap(1, "耳语");
        // Raises a player error; PlayUtil posts onFail, which the idle below runs.
        shadowOf(player(adapter(1), "耳语")).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("播放失败，请重新选择", ShadowToast.getTextOfLatestToast());
        // Only the failed sound is dropped.
        assertEquals(Arrays.asList("翻书"), names(adapter(1).getPlays()));
    }

    @Test
    public void theBarAndTheCodeSetEachSoundsVolume() throws Exception {
        tap(1, "耳语");
        tap(1, "翻书");
        SeekBar bar = row(1, "耳语").findViewById(R.id.sb_one_son);
        // A user move to 35 sets 0.35 on that sound's player alone.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 35, true);
        assertEquals(0.35f, shadowOf(player(adapter(1), "耳语")).getLeftVolume(), 1e-6);
        // The other sound keeps the default yl of 0.5.
        assertEquals(0.5f, shadowOf(player(adapter(1), "翻书")).getLeftVolume(), 1e-6);

        // 0.8 reaches every player and moves each bar to 80.
        adapter(1).setAllYl(0.8f);
        assertEquals(0.8f, shadowOf(player(adapter(1), "翻书")).getLeftVolume(), 1e-6);
        assertEquals(80, ((SeekBar) row(1, "耳语").findViewById(R.id.sb_one_son)).getProgress());
        TypeEntity whisper = adapter(1).getPlays().get(0);
        whisper.yl = 0.1f;
        // upDateYl pushes one entity's changed yl to its player.
        adapter(1).upDateYl(whisper);
        assertEquals(0.1f, shadowOf(player(adapter(1), "耳语")).getLeftVolume(), 1e-6);
    }

    @Test
    public void stopAllStartAllDeleteAllAndRelease() throws Exception {
        SoundAdapter asmr = adapter(1);
        tap(1, "耳语");
        asmr.stopAll();
        // stopAll clears the play request and pauses each player, which is then labelled 已暂停.
        assertFalse(asmr.isPlayingRequested());
        assertEquals("已暂停", status(1, "耳语"));
        assertEquals(ShadowMediaPlayer.State.PAUSED, state(asmr, "耳语"));
        asmr.startAll();
        assertTrue(asmr.isPlayingRequested());
        assertEquals(ShadowMediaPlayer.State.STARTED, state(asmr, "耳语"));
        // deleteAll empties the selection.
        asmr.deleteAll();
        assertEquals(0, asmr.getSize());

        tap(1, "翻书");
        MediaPlayer player = player(asmr, "翻书");
        // Destroying the activity destroys the page view, and the adapter's release there ends the
        // player.
        controller.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void aPickOnOnePageClearsTheOthers() throws Exception {
        tap(1, "耳语");
        tap(0, "雨声");
        // Picking on page 0 clears page 1 at once, before 雨声 has loaded.
        assertEquals(0, adapter(1).getSize());
        assertEquals(1, adapter(0).getSize());
        waitFor(() -> status(0, "雨声").equals("正在播放"));
        tap(2, "颂钵");
        // A pick on page 2 then clears page 0 in turn.
        assertEquals(0, adapter(0).getSize());
    }

    @Test
    public void theThirdSoundNeedsACurrentMembership() throws Exception {
        ((ViewPager) activity.findViewById(R.id.vp_main)).setCurrentItem(1);
        // With no stored user, 敲击 is refused and a dialog named after it appears.
        tap(1, "敲击");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("解锁「敲击」", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals(0, adapter(1).getSize());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog's positive button opens VipActivity.
        assertEquals(VipActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // An expiry a minute ahead is current, so the sound plays.
        storeUser("{\"isVip\":true,\"time\":" + (System.currentTimeMillis() + 60000) + "}");
        tap(1, "敲击");
        assertEquals("正在播放", status(1, "敲击"));
        // An expiry 1 ms ago: the resume rechecks access and drops the sound.
        storeUser("{\"isVip\":true,\"time\":" + (System.currentTimeMillis() - 1) + "}");
        controller.pause().resume();
        assertEquals(0, adapter(1).getSize());
    }

    @Test
    public void aLoadThatWasRemovedNeverPlays() throws Exception {
        // Starts the download, and the tap below removes the sound while it is still loading.
        row(0, "雨声").performClick();
        tap(0, "雨声");
        // The download still completes and is cached, but the sound neither returns nor gets a
        // player.
        waitFor(() -> status(0, "雨声").equals("已缓存"));
        assertEquals(0, adapter(0).getSize());
        assertNull(player(adapter(0), "雨声"));
    }

    @Test
    public void membershipRules() {
        List<TypeEntity> rows = new ArrayList<>();
        // Positions 0 to 5 are header, sound, sound, header, sound, footer.
        for (int type : new int[] {1, 2, 2, 1, 2, 3}) {
            TypeEntity entity = new TypeEntity();
            entity.typeItem = type;
            rows.add(entity);
        }
        // The first two sound rows and a header need nothing; the third sound and the out-of-range
        // positions 6 and -1 need membership.
        assertFalse(AudioPolicy.requiresMembership(rows, 2));
        assertFalse(AudioPolicy.requiresMembership(rows, 3));
        assertTrue(AudioPolicy.requiresMembership(rows, 4));
        assertTrue(AudioPolicy.requiresMembership(rows, 6));
        assertTrue(AudioPolicy.requiresMembership(rows, -1));
        // The second argument is the end time. 0 never lapses, 101 is still current at 100, and
        // 100 has lapsed at 100. Without the VIP flag a user is never a member.
        assertTrue(AudioPolicy.isMember(true, 0, 100));
        assertTrue(AudioPolicy.isMember(true, 101, 100));
        assertFalse(AudioPolicy.isMember(true, 100, 100));
        assertFalse(AudioPolicy.isMember(false, 0, 100));
    }
}
