/*
 * A sound page whose catalog key is its class name, TwoFragment.
 */
package com.kx.asmr.ui.fragment;

public class TwoFragment extends SoundFragment {
}
