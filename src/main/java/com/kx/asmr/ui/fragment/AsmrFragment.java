/*
 * The ASMR page; its catalog key is its class name, AsmrFragment.
 */
package com.kx.asmr.ui.fragment;

public class AsmrFragment extends SoundFragment {
}
