/*
 * Holds pure membership rules with no Android state: one counts playable items up to a position,
 * and the other checks a vip flag against an expiration timestamp.
 */
package com.kx.asmr.utils;

import com.kx.asmr.entity.TypeEntity;

import java.util.List;

public final class AudioPolicy {

    private AudioPolicy() {}

    public static boolean requiresMembership(List<TypeEntity> datas, int position) {
        // Out-of-range positions count as gated.
        if (position < 0 || position >= datas.size()) return true;
        int playables = 0;
        for (int i = 0; i <= position; i++) {
            if (datas.get(i).typeItem == 2) playables++;
        }
        // Only items with typeItem 2 count, including the one at position. For types 1,2,2,1,2,
        // position 3 counts two and is free, while position 4 counts three and is gated.
        return playables > 2;
    }

    public static boolean isMember(boolean vip, long expiration, long now) {
        // An expiration of zero or less means the membership never expires.
        return vip && (expiration <= 0 || expiration > now);
    }
}
