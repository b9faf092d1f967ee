/*
 * page parses the whole sounds.json on every call into a map from page name to rows. It returns
 * that page's list, or null if the key is absent, and turns a read failure into an
 * IllegalStateException.
 */
package com.kx.asmr.utils;

import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.kx.asmr.entity.TypeEntity;
import com.yc.basis.base.BasisApplication;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/** The sound catalog (assets/sounds.json, one list per page) and the audio host's URLs. */
public class VideoUtils {

    public static List<TypeEntity> page(String page) {
        try (Reader in = new InputStreamReader(BasisApplication.getContext().getAssets().open("sounds.json"),
                StandardCharsets.UTF_8)) {
            Map<String, List<TypeEntity>> pages = new Gson().fromJson(in,
                    new TypeToken<Map<String, List<TypeEntity>>>() {}.getType());
            return pages.get(page);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getUrl(String name) {
        // For a base ending in /audio/ and the name rain drop, the URL ends in
        // /audio/rain%20drop.wav.
        return BuildConfigUtils.get("audio.base") + Uri.encode(name) + ".wav";
    }
}
