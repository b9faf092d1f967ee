/*
 * Decides whether an item in an audio list may play and, when it may not, stops it with a purchase
 * prompt. ensure first overwrites the item's isVip from its position through AudioPolicy, then
 * canPlay checks that flag against the stored user's membership. The prompt is passed to
 * TimeTheme, which restyles it if the day/night mode flips while it is open.
 */
package com.kx.asmr.utils;

import android.content.Context;
import android.content.Intent;
import android.view.ContextThemeWrapper;

import androidx.appcompat.app.AlertDialog;

import com.kx.asmr.entity.TypeEntity;
import com.kx.asmr.ui.VipActivity;
import com.yc.basis.entity.User;
import com.yc.basis.utils.SPUtils;

import java.util.List;

/** Coordinated access rules for member-only audio. */
public final class AudioAccess {

    private AudioAccess() {}

    /**
     * Only audio beyond the first two playable items requires membership.
     */
    public static boolean requiresMembership(List<TypeEntity> datas, int position) {
        return AudioPolicy.requiresMembership(datas, position);
    }

    /**
     * Non-member items always play. Member items need a stored user whose isVip is set and whose
     * time is zero or negative (no expiry) or later than now; a null user means no access.
     */
    public static boolean canPlay(TypeEntity entity) {
        User user = SPUtils.getUser();
        return !entity.isVip || (user != null
                && AudioPolicy.isMember(user.isVip, user.time, System.currentTimeMillis()));
    }

    /** If access is missing, shows the purchase prompt and returns false. */
    public static boolean ensure(Context context, List<TypeEntity> datas, int position) {
        // The position must index datas; get throws before requiresMembership's own range check is
        // reached.
        TypeEntity entity = datas.get(position);
        // Writes onto the shared entity, so the stored flag always reflects position rather than
        // any earlier value. For example, the third item with typeItem 2 becomes true and the
        // second becomes false.
        entity.isVip = requiresMembership(datas, position);
        if (canPlay(entity)) return true;

        // The dialog style is chosen from the mode at build time, and tracking keeps its panel
        // background and text colors in step after a flip.
        TimeTheme.track(new AlertDialog.Builder(
                new ContextThemeWrapper(context, TimeTheme.dialogStyle()))
                .setTitle("解锁「" + entity.name + "」")
                .setMessage("本页前两个音频可免费畅听。开通会员，解锁全部声音，搭配属于你的睡前声景。")
                .setNegativeButton("继续免费听", null)
                .setPositiveButton("查看会员", (dialog, which) ->
                        context.startActivity(new Intent(context, VipActivity.class)))
                .show());
        // Returns at once while the dialog stays open; tapping either button does not retry
        // playback.
        return false;
    }
}
