/*
 * A sound page shows its catalog entries in a list driven by an anonymous SoundAdapter, which
 * lives from onCreateView to onDestroyView. Whenever the adapter's selection changes and still
 * holds a sound, the page names itself to MainActivity so the other pages clear. onResume rechecks
 * access, and onDestroyView releases the players.
 */
package com.kx.asmr.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.kx.asmr.R;
import com.kx.asmr.adapter.SoundAdapter;
import com.kx.asmr.ui.MainActivity;
import com.kx.asmr.utils.VideoUtils;

/** A sound page: its part of the catalog, keyed by the page's simple class name, in a list. */
public abstract class SoundFragment extends Fragment {

    /**
     * Null before the view exists and after it is destroyed.
     */
    protected SoundAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout's root must itself be a RecyclerView, or this cast fails.
        RecyclerView list = (RecyclerView) inflater.inflate(R.layout.fragment_sound, container, false);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        // The subclass's simple name, for example AsmrFragment, is both the sounds.json key and
        // the id sent to MainActivity.update.
        String page = getClass().getSimpleName();
        adapter = new SoundAdapter(requireContext(), VideoUtils.page(page)) {
            @Override
            protected void update() {
                // A page with a selection clears the mixes of the other pages.
                if (getSize() > 0 && getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).update(page);
                }
            }
        };
        list.setAdapter(adapter);
        return list;
    }

    public void deleteAll() {
        if (adapter != null) adapter.deleteAll();
    }

    @Override
    public void onResume() {
        super.onResume();
        // SoundPagesTest shows a lapsed membership dropping paid sounds here on resume.
        adapter.refreshAccess();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        adapter.release();
        // Cleared so that deleteAll skips a released adapter.
        adapter = null;
    }
}
