/*
 * Drives a list of group headers, sound rows and a footer drawn from one shared list, and mixes up
 * to 5 chosen sounds. Tapping a sound row marks it selected and loading, fetches its audio through
 * HttpVoide.loadOne, then registers a player under the sound's name with its stored volume. The
 * selected map, the players, the playingWanted pause flag and the alive flag are shared by every
 * row listener. Each item's loadGeneration lets later deletes or reselections invalidate pending
 * load callbacks. The subclass's update() is called after the selection set changes, and release()
 * ends all callbacks.
 */
package com.kx.asmr.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.kx.asmr.R;
import com.kx.asmr.entity.TypeEntity;
import com.kx.asmr.http.response.HttpVoide;
import com.kx.asmr.utils.AudioAccess;
import com.kx.asmr.utils.PlayUtil;
import com.kx.asmr.utils.TimeTheme;
import com.kx.asmr.utils.VideoUtils;
import com.yc.basis.base.RecyclerViewHolder;
import com.yc.basis.utils.GlideUtil;
import com.yc.basis.utils.Toaster;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 音频列表面板。
 * 每个音频按名称单独播放，最多同时混音 5 个。
 */
public abstract class SoundAdapter extends RecyclerView.Adapter<RecyclerViewHolder> {

    /**
     * Indexed by adapter position; the listeners and bulk methods change the items' fields in
     * place.
     */
    protected final Context context;
    private final List<TypeEntity> data;


    /**
     * 已加入混音列表的音频。
     * LinkedHashMap 保持用户选择顺序。
     */
    private final Map<String, TypeEntity> selected = new LinkedHashMap<>();

    /**
     * 按音频名称管理播放器，音量分别设置。
     */
    private final PlayUtil players = new PlayUtil();
    /**
     * Only consulted when an item has no asmrName of its own.
     */
    private final VideoUtils catalog = new VideoUtils();
    /**
     * Cleared by release() and never set back, so any load or playback-failure callback that
     * arrives afterwards does nothing.
     */
    private boolean alive = true;
    /**
     * Global play/pause intent; shown as playing or paused on selected rows and applied to players
     * whose load finishes while paused.
     */
    private boolean playingWanted = true;

    /**
     * The caller's list is stored as is, so its later changes show up on the next notify.
     */
    protected SoundAdapter(Context context, List<TypeEntity> data) {
        this.context = context;
        this.data = data;
    }

    /**
     * asmrName wins when present; the result is the key used for loading and for the bundled and
     * cached checks.
     */
    private String asset(TypeEntity item) {
        return item.asmrName == null ? catalog.getUrl(item.name) : item.asmrName;
    }

    @Override
    public int getItemViewType(int position) {
        // The view type is the item's own typeItem: 1 is a header, 2 a sound row, 3 the footer.
        return data.get(position).typeItem;
    }

    @Override
    public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        /*
         * Footer 必须返回真实 View：
         * RecyclerView 不允许 onCreateViewHolder 返回空布局，这里使用 1px 的占位 View。
         */
        if (viewType == 3) {
            View footerView = new View(context);
            footerView.setLayoutParams(new ViewGroup.LayoutParams(1, 1));
            return new RecyclerViewHolder(footerView);
        }

        // Every type other than 1 and 3 gets the sound row layout, but only type 2 is bound below.
        int layoutId = viewType == 1 ? R.layout.fragment_one_group_item : R.layout.fragment_one_son_itm;
        return new RecyclerViewHolder(LayoutInflater.from(context).inflate(layoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerViewHolder holder, int position) {
        TypeEntity item = data.get(position);
        // Reapplied on every bind because recycled holders may carry an older theme.
        TimeTheme.applyTree(holder.itemView);

        if (item.typeItem == 1) {
            ((TextView) holder.getView(R.id.tv_group)).setText(item.name);
            return;
        }
        // Footer and any other type need no binding.
        if (item.typeItem != 2) {
            return;
        }

        // Recomputed on each bind from the list and position and stored on the item for the labels
        // below.
        item.isVip = AudioAccess.requiresMembership(data, position);

        TextView title = (TextView) holder.getView(R.id.tv_one_son_name);
        TextView vip = (TextView) holder.getView(R.id.iv_son_vip);
        TextView state = (TextView) holder.getView(R.id.tv_audio_status);
        ImageView icon = (ImageView) holder.getView(R.id.iv_one_son_photo);
        SeekBar seekBar = (SeekBar) holder.getView(R.id.sb_one_son);
        View root = holder.getView(R.id.ll_one_son);

        title.setText(item.name);
        vip.setText(item.isVip ? "会员" : "免费");
        vip.setTextColor(TimeTheme.color(context, item.isVip ? R.color.audio_gold : R.color.audio_accent));
        // Priority: loading beats selected, which beats bundled, cached, then VIP/free; e.g.
        // loading with loadProgress 40 reads "加载 40% · 可取消".
        state.setText(item.loading
                ? ("加载 " + item.loadProgress + "% · 可取消")
                : item.isSelect ? (playingWanted ? "正在播放" : "已暂停")
                : HttpVoide.isBundled(asset(item)) ? "离线可播"
                : HttpVoide.isCached(asset(item)) ? "已缓存"
                : item.isVip ? "会员专享" : "免费畅听");
        GlideUtil.loadImage(item.icon, icon);
        icon.setColorFilter(TimeTheme.color(context, item.isSelect ? R.color.audio_accent : R.color.audio_text));
        root.setSelected(item.isSelect);
        root.setContentDescription(item.name + (item.isVip ? "，会员音频" : "，免费音频")
                + (item.loading ? "，加载中，再次点击取消" : ""));

        /*
         * 点击行：切换混音状态。
         */
        root.setOnClickListener(v -> {
            // A second tap on a selected row, even mid-load, deselects it; delete bumps
            // loadGeneration, which is how a load is cancelled.
            if (item.isSelect) {
                delete(item);
                update();
                return;
            }
            // If access is denied, nothing is changed.
            if (!AudioAccess.ensure(context, data, position)) return;
            // Loading items are already in selected, so they count toward the limit of 5.
            if (selected.size() >= 5) {
                Toaster.toast("最多同时搭配 5 个声音");
                return;
            }
            item.isSelect = true;
            item.loading = true;
            item.loadProgress = 0;
            // Captured for this load; any later delete or reselect raises loadGeneration and makes
            // this listener's callbacks stale.
            final int generation = ++item.loadGeneration;
            // Keyed by name, so two items sharing a name would share one entry and one player.
            selected.put(item.name, item);
            playingWanted = true;
            notifyDataSetChanged();
            update();
            HttpVoide.loadOne(asset(item), new HttpVoide.AudioListener() {
                // A callback counts only while the adapter is alive, the item is still selected
                // and no newer load has started.
                private boolean current() { return alive && item.isSelect && item.loadGeneration == generation; }
                @Override public void progress(int value) { if (current()) { item.loadProgress = value; notifyDataSetChanged(); } }
                @Override public void success(Object value) {
                    if (!current()) return;
                    // Access is checked again because it may have changed during the download.
                    if (!AudioAccess.canPlay(item)) { delete(item); update(); return; }
                    item.loading = false;
                    item.ypUrl = (String) value;
                    // The callback passed here runs on playback failure and removes only this
                    // item.
                    players.add(item.name, item.ypUrl, () -> {
                        /*
                         * 播放失败时只移除这一条音频。
                         */
                        if (!alive) return;
                        delete(item);
                        update();
                        Toaster.toast("播放失败，请重新选择");
                    });
                    players.setVolume(item.name, item.yl);
                    // Keeps a player whose load finished during a pause in step with the paused
                    // state.
                    if (!playingWanted) players.stop(item.name);
                    notifyDataSetChanged();
                }
                @Override public void error(String message) { if (!current()) return; delete(item); update(); Toaster.toast(message); }
            });
        });

        /*
         * 音量条：仅选中且加载完成后显示。
         */
        seekBar.setVisibility(item.isSelect && !item.loading ? View.VISIBLE : View.INVISIBLE);
        // Drops the listener left from the item this holder showed before, so it cannot act on
        // that old item while the progress is set.
        seekBar.setOnSeekBarChangeListener(null);
        // Volume 0–1 maps to 0–100 with truncation; e.g. 0.355 gives 35.
        seekBar.setProgress((int) (item.yl * 100));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                /*
                 * 进度 0-100 对应音量 0-1，只响应用户拖动。
                 */
                if (fromUser) {
                    // E.g. progress 35 gives volume 0.35.
                    item.yl = progress / 100f;
                    players.setVolume(item.name, item.yl);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /**
     * Bumping loadGeneration invalidates any load still running for this item; update() is left to
     * the caller.
     */
    public void delete(TypeEntity entity) {
        entity.isSelect = false;
        entity.loading = false;
        entity.loadGeneration++;
        selected.remove(entity.name);
        players.remove(entity.name);
        notifyDataSetChanged();
    }

    public void deleteAll() {
        // Iterates a copy because delete removes entries from selected.
        for (TypeEntity entity : new ArrayList<>(selected.values())) {
            delete(entity);
        }
        update();
    }

    public void refreshAccess() {
        // Removes selections whose access was revoked, iterating a copy for the same reason.
        for (TypeEntity entity : new ArrayList<>(selected.values())) if (!AudioAccess.canPlay(entity)) delete(entity);
        notifyDataSetChanged();
        update();
    }

    public void startAll() {
        playingWanted = true;
        // Revoked items are removed first so only playable ones are started.
        refreshAccess();
        for (String key : selected.keySet()) players.start(key);
    }

    public void stopAll() {
        // Set before stopping so loads that finish later also stop their player.
        playingWanted = false;
        for (String key : selected.keySet()) players.stop(key);
        notifyDataSetChanged();
    }

    /**
     * Pushes a volume already stored on the entity to its player.
     */
    public void upDateYl(TypeEntity entity) {
        players.setVolume(entity.name, entity.yl);
        notifyDataSetChanged();
    }

    /*
     * 批量设置全部正在混音音频的音量，范围 0-1。
     */
    public void setAllYl(float yl) {
        // Only selected items change; unselected ones keep their own volume.
        for (TypeEntity entity : selected.values()) {
            entity.yl = yl;
            players.setVolume(entity.name, yl);
        }
        notifyDataSetChanged();
    }

    public void release() {
        // Cleared first so callbacks fired while players close are ignored.
        alive = false;
        for (TypeEntity entity : selected.values()) { entity.isSelect = false; entity.loadGeneration++; }
        selected.clear();
        players.close();
    }

    public boolean isPlayingRequested() {
        return playingWanted;
    }

    /**
     * Includes items still loading.
     */
    public int getSize() {
        return selected.size();
    }

    public List<TypeEntity> getPlays() {
        // A copy, in the order the user selected them.
        return new ArrayList<>(selected.values());
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Called after each change to the selection set.
     */
    protected abstract void update();
}
