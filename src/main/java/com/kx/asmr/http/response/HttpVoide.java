/*
 * Turns a sound path into a local file that MediaPlayer can open, kept under the cache's audio
 * folder. loadOne tries three sources in turn: a file already cached, an asset copied out on the
 * calling thread, or a download on a background pool. The cache file name is derived from the path
 * alone, so each source ends at the same file and later calls find it there. Download progress and
 * results reach the listener through a main-looper Handler; the other two branches call the
 * listener before loadOne returns.
 */
package com.kx.asmr.http.response;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.yc.basis.base.BasisApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Hands back a playable local path for a sound: a bundled asset, a cached file or a download. */
public final class HttpVoide {

    /** Every call arrives on the main thread. */
    public interface AudioListener {
        void progress(int value);
        void success(Object value);
        void error(String message);
    }

    /**
     * An unbounded cached pool: each waiting download gets a thread, and idle threads are reused.
     */
    private static final ExecutorService DOWNLOADS = Executors.newCachedThreadPool();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private HttpVoide() {}

    private static Context context() {
        return BasisApplication.getContext();
    }

    /** True for an asset bundled with the app. */
    public static boolean isBundled(String path) {
        // Opening the asset is the existence test; the stream closes at once, and any IOException,
        // such as a missing file, means the path is not bundled.
        try (InputStream ignored = context().getAssets().open(path)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean isCached(String url) {
        return cacheFile(url).exists();
    }

    private static File cacheFile(String path) {
        // Uri.encode also escapes slashes and colons, so a whole URL or asset path becomes one
        // flat name; for example, a/b.wav becomes a%2Fb.wav.
        return new File(new File(context().getCacheDir(), "audio"), Uri.encode(path));
    }

    public static void loadOne(String path, AudioListener listener) {
        File file = cacheFile(path);
        // The cache wins over both other sources. The file only appears after copy's rename, so a
        // file found here is always complete.
        if (file.exists()) {
            listener.success(file.getPath());
        } else if (isBundled(path)) {
            // MediaPlayer plays a path, so the asset is copied out once.
            try (InputStream in = context().getAssets().open(path)) {
                // With length 0 and no listener, an asset copy reports no progress.
                copy(in, file, 0, null);
                listener.success(file.getPath());
            } catch (IOException e) {
                listener.error("音频读取失败");
            }
        } else {
            // Returns at once; the listener hears back later on the main thread.
            DOWNLOADS.execute(() -> download(path, file, listener));
        }
    }

    private static void download(String url, File file, AudioListener listener) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            // Any status other than 200 counts as failure and goes to the catch below, with
            // nothing written.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream()) {
                // The length is -1 when the server sends none, and copy then reports 0 percent
                // throughout.
                copy(in, file, connection.getContentLengthLong(), listener);
            }
            MAIN.post(() -> listener.success(file.getPath()));
        } catch (IOException e) {
            MAIN.post(() -> listener.error("下载失败，请检查网络"));
        }
    }

    /** Writes to a part file first, so an unfinished download never counts as cached. */
    private static void copy(InputStream in, File file, long length, AudioListener listener) throws IOException {
        file.getParentFile().mkdirs();
        File part = new File(file.getPath() + ".part");
        try (OutputStream out = new FileOutputStream(part)) {
            byte[] buffer = new byte[8192];
            long done = 0;
            int reported = -1;
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
                done += n;
                // The product is a long, so large files do not overflow. For example, 8192 bytes
                // done of 200000 gives 819200 / 200000 = 4 percent.
                int percent = length > 0 ? (int) (done * 100 / length) : 0;
                // reported starts at -1, so the first chunk always posts. After that, only a
                // change in the whole percent posts, which caps the posts at 101 per file.
                if (listener != null && percent != reported) {
                    reported = percent;
                    MAIN.post(() -> listener.progress(percent));
                }
            }
        }
        // The rename is the commit step. A failed rename throws, and download or loadOne then
        // reports an error.
        if (!part.renameTo(file)) throw new IOException("rename " + part);
    }
}
