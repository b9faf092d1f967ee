/*
 * A sound page whose catalog key is its class name, OneFragment.
 */
package com.kx.asmr.ui.fragment;

public class OneFragment extends SoundFragment {
}
