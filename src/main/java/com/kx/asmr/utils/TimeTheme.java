/*
 * Switches the app between a night look and a day look by local hour. install hooks activity
 * lifecycle callbacks and a receiver for time and screen broadcasts, which all lead to refresh and
 * apply. apply flips the static night flag, bumps revision, restyles every watched window and
 * notifies Observer activities. Styling resolves each resource through themedId, which swaps in a
 * "day_" variant in day mode. applyTree then walks view trees, reading "audioTheme;" tags and
 * stamping each view with the revision so it is styled once per mode.
 */
package com.kx.asmr.utils;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;

import com.kx.asmr.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/** Applies the bedtime color scheme to managed pages and tracked dialogs by local time. */
public final class TimeTheme implements Application.ActivityLifecycleCallbacks {

    /**
     * Managed activities implementing this are called on every mode flip and on every resume, so
     * they can restyle content that tags do not cover.
     */
    public interface Observer {
        void onTimeThemeChanged();
    }

    private static final TimeTheme INSTANCE = new TimeTheme();
    /**
     * Set from the clock when the class loads; after that it changes only through apply.
     */
    private static boolean night = TimeThemePolicy.isNight(Calendar.getInstance());
    /**
     * Each flip increments this, so APPLIED stamps from the previous mode stop matching and every
     * view is restyled on its next walk.
     */
    private static int revision = 1;
    /**
     * Maps a view to the revision it was last styled for. The keys are weak, so views that are no
     * longer referenced can be collected.
     */
    private static final WeakHashMap<View, Integer> APPLIED = new WeakHashMap<>();
    /**
     * A value of true marks an AlertDialog window, which gets the panel background and default
     * dialog text colors; false marks an activity window.
     */
    private static final WeakHashMap<Window, Boolean> WINDOWS = new WeakHashMap<>();
    private static final List<WeakReference<Activity>> ACTIVITIES = new ArrayList<>();
    /**
     * Caches the day id for each night id, including ids that map to themselves when no day_
     * variant exists. It is never cleared.
     */
    private static final Map<Integer, Integer> DAY_IDS = new HashMap<>();

    private TimeTheme() {}

    /**
     * Meant to be called once from the Application; each call registers another callback and
     * another receiver.
     */
    public static void install(Application application) {
        application.registerActivityLifecycleCallbacks(INSTANCE);
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_TIME_TICK);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        // ACTION_TIME_TICK arrives every minute, so a crossing of 07:00 or 19:00 is picked up
        // within about a minute. Clock changes, zone changes and screen-on force an immediate
        // check.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refresh();
            }
        };
        // From API 33 the receiver is flagged not exported, so other apps cannot send to it while
        // system time broadcasts still arrive.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            application.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            application.registerReceiver(receiver, filter);
        }
    }

    public static boolean isNight() { return night; }

    public static void refresh() {
        // Reads the current clock; nothing happens unless the mode actually changes.
        apply(TimeThemePolicy.isNight(Calendar.getInstance()));
    }

    public static void apply(boolean nightMode) {
        // Calls from other threads are re-posted to the main thread, because windows and views are
        // changed below.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(() -> apply(nightMode));
            return;
        }
        // Without this early return, each minute tick would bump revision and restyle every tree.
        if (night == nightMode) return;
        night = nightMode;
        revision++;

        // Loops over copies so that windows or activities added or removed during styling or
        // observer callbacks cannot break the iteration.
        for (Window window : new ArrayList<>(WINDOWS.keySet())) {
            if (window != null) applyWindow(window);
        }
        for (WeakReference<Activity> reference : new ArrayList<>(ACTIVITIES)) {
            Activity activity = reference.get();
            if (activity instanceof Observer && !activity.isFinishing()) {
                ((Observer) activity).onTimeThemeChanged();
            }
        }
    }

    /**
     * Plain resource names are the night variants, so in night mode, or for id 0, the id is
     * returned unchanged. In day mode, R.color.audio_accent becomes day_audio_accent of the same
     * type if that resource exists, and otherwise stays as is.
     */
    private static int themedId(Context context, int id) {
        if (night || id == 0) return id;
        Integer cached = DAY_IDS.get(id);
        if (cached != null) return cached;
        String entry = context.getResources().getResourceEntryName(id);
        String type = context.getResources().getResourceTypeName(id);
        int dayId = context.getResources().getIdentifier(
                "day_" + entry, type, context.getPackageName());
        if (dayId == 0) dayId = id;
        DAY_IDS.put(id, dayId);
        return dayId;
    }

    public static int color(Context context, int colorId) {
        return ContextCompat.getColor(context, themedId(context, colorId));
    }

    public static Drawable drawable(Context context, int drawableId) {
        return ContextCompat.getDrawable(context, themedId(context, drawableId));
    }

    /**
     * Only affects dialogs built after this call; an open dialog keeps the style it was built
     * with.
     */
    public static int dialogStyle() {
        return night ? R.style.AudioDialog : R.style.AudioDayDialog;
    }

    /** Keeps a still-open dialog in sync if the local hour crosses 07:00 or 19:00. */
    public static void track(Dialog dialog) {
        Window window = dialog.getWindow();
        // A dialog without a window is left untracked.
        if (window == null) return;
        watch(window, dialog instanceof AlertDialog);
        View root = window.getDecorView();
        root.post(() -> applyWindow(window));
    }

    /**
     * Registers each window only once. Its global layout listener restyles views that appear
     * later, and since stamped views are skipped, repeat layouts only walk the tree. The window is
     * held weakly so the listener does not keep it alive.
     */
    private static void watch(Window window, boolean dialog) {
        if (!WINDOWS.containsKey(window)) {
            WINDOWS.put(window, dialog);
            WeakReference<Window> reference = new WeakReference<>(window);
            window.getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(() -> {
                Window current = reference.get();
                if (current != null) applyTree(current.getDecorView(),
                        Boolean.TRUE.equals(WINDOWS.get(current)));
            });
        }
        // Runs on every call, including repeat calls from onActivityResumed, so a returning window
        // matches the current mode.
        applyWindow(window);
    }

    private static void applyWindow(Window window) {
        Context context = window.getContext();
        boolean dialog = Boolean.TRUE.equals(WINDOWS.get(window));
        // Non-dialog windows get window_bg only when they belong to a tracked activity; other
        // windows keep their background.
        if (dialog) {
            window.setBackgroundDrawable(drawable(context, R.drawable.audio_panel));
        } else {
            for (WeakReference<Activity> reference : ACTIVITIES) {
                Activity activity = reference.get();
                if (activity != null && activity.getWindow() == window) {
                    window.setBackgroundDrawable(drawable(context, R.drawable.window_bg));
                    break;
                }
            }
        }

        int flags = window.getDecorView().getSystemUiVisibility();
        // In day mode, dark status bar icons are requested from API 23, and dark navigation icons
        // from API 26; at night both flags are cleared.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags = night ? flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    : flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            flags = night ? flags & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                    : flags | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        }
        window.getDecorView().setSystemUiVisibility(flags);
        // Below API 23 the status bar cannot show dark icons, so the day bar is colored with the
        // accent instead of relying on the light-icon flag.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color(context, night ? R.color.audio_background : R.color.audio_accent));
        }
        // The day navigation bar uses the background color only from API 26, where the light
        // navigation flag set above is available; earlier it uses the accent.
        window.setNavigationBarColor(color(context,
                night ? R.color.audio_background
                        : (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? R.color.audio_background : R.color.audio_accent)));
        applyTree(window.getDecorView(), dialog);
    }

    /**
     * Entry point for views outside a watched window, such as content an Observer adds later;
     * these are styled without dialog defaults.
     */
    public static void applyTree(View view) {
        applyTree(view, false);
    }

    private static void applyTree(View view, boolean dialog) {
        // Changing a view's tag later within the same revision has no effect until the next flip,
        // because the view is already stamped.
        if (!Integer.valueOf(revision).equals(APPLIED.get(view))) {
            APPLIED.put(view, revision);
            Context context = view.getContext();
            Object tag = view.getTag();
            boolean hasTextColor = false;
            // The tag format is "audioTheme;key=name;…". The leading "audioTheme" part has no "="
            // and is skipped. Keys bg and src resolve the name as a drawable, and all others
            // resolve it as a color. Names that do not resolve, and keys that match no case, are
            // ignored. For example, "audioTheme;text=audio_text" in day mode sets day_audio_text
            // if that resource exists.
            if (tag instanceof String && ((String) tag).startsWith("audioTheme;")) {
                for (String part : ((String) tag).split(";")) {
                    String[] pair = part.split("=");
                    if (pair.length != 2) {
                        continue;
                    }
                    String type = pair[0].equals("bg") || pair[0].equals("src") ? "drawable" : "color";
                    int resolved = context.getResources().getIdentifier(pair[1], type, context.getPackageName());
                    if (resolved == 0) {
                        continue;
                    }
                    switch (pair[0]) {
                        case "bg":
                            view.setBackground(drawable(context, resolved));
                            break;
                        case "bgColor":
                            view.setBackgroundColor(color(context, resolved));
                            break;
                        case "text":
                            if (view instanceof TextView) {
                                ((TextView) view).setTextColor(color(context, resolved));
                                // Recorded so the dialog default text color below does not
                                // override an explicit tag.
                                hasTextColor = true;
                            }
                            break;
                        case "src":
                            if (view instanceof ImageView) {
                                ((ImageView) view).setImageDrawable(drawable(context, resolved));
                            }
                            break;
                        case "tint":
                            if (view instanceof ImageView) {
                                ((ImageView) view).setColorFilter(color(context, resolved));
                            }
                            break;
                        case "compound":
                            if (view instanceof TextView) {
                                TextViewCompat.setCompoundDrawableTintList((TextView) view,
                                        ColorStateList.valueOf(color(context, resolved)));
                            }
                            break;
                    }
                }
            }
            // SeekBars always get accent progress and thumb tints and a surface track, whether or
            // not they are tagged.
            if (view instanceof SeekBar) {
                SeekBar seekBar = (SeekBar) view;
                seekBar.setProgressTintList(ColorStateList.valueOf(color(context, R.color.audio_accent)));
                seekBar.setThumbTintList(ColorStateList.valueOf(color(context, R.color.audio_accent)));
                seekBar.setProgressBackgroundTintList(ColorStateList.valueOf(color(context, R.color.audio_surface)));
            }
            // In dialogs, untagged TextViews get the text color, and the alert buttons button1,
            // button2 and button3 get the accent.
            if (view instanceof TextView && dialog && !hasTextColor) {
                int id = view.getId();
                boolean button = id == android.R.id.button1 || id == android.R.id.button2 || id == android.R.id.button3;
                ((TextView) view).setTextColor(color(context, button ? R.color.audio_accent : R.color.audio_text));
            }
        }
        // Children are walked even when the parent was already stamped, because newly added
        // children have no stamp yet.
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                applyTree(((ViewGroup) view).getChildAt(index), dialog);
            }
        }
    }

    /**
     * Only activities whose class name starts with these two prefixes are tracked and styled;
     * other activities are only used to trigger refresh on resume.
     */
    private static boolean managed(Activity activity) {
        String name = activity.getClass().getName();
        return name.startsWith("com.kx.asmr.ui.") || name.startsWith("com.yc.basis.ui.");
    }

    @Override public void onActivityCreated(Activity activity, Bundle bundle) {
        if (!managed(activity)) return;
        ACTIVITIES.add(new WeakReference<>(activity));
        watch(activity.getWindow(), false);
    }
    /**
     * Rechecks the clock on every resume, managed or not. A managed activity's Observer is
     * notified even when the mode did not flip.
     */
    @Override public void onActivityResumed(Activity activity) {
        refresh();
        if (!managed(activity)) return;
        watch(activity.getWindow(), false);
        if (activity instanceof Observer) ((Observer) activity).onTimeThemeChanged();
    }
    /**
     * Runs for every activity, and also drops references whose activity has already been
     * collected.
     */
    @Override public void onActivityDestroyed(Activity activity) {
        WINDOWS.remove(activity.getWindow());
        for (Iterator<WeakReference<Activity>> iterator = ACTIVITIES.iterator(); iterator.hasNext(); ) {
            Activity value = iterator.next().get();
            if (value == null || value == activity) iterator.remove();
        }
    }
    @Override public void onActivityStarted(Activity activity) {}
    @Override public void onActivityPaused(Activity activity) {}
    @Override public void onActivityStopped(Activity activity) {}
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}
}
