/*
 * A page with no behaviour of its own, only the fragment_four layout.
 */
package com.kx.asmr.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.kx.asmr.R;

/** The plain 我的 page. */
public class FourFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the pager adds the view itself.
        return inflater.inflate(R.layout.fragment_four, container, false);
    }
}
