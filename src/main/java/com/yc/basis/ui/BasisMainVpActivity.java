/*
 * onCreate runs initView before initData, so a subclass must set pager and fill mData in initView,
 * or initData fails. The tab text views and their selected and unselected drawables and colors are
 * kept in lists for subclasses to use in setSelect. Every click handed to onClick goes on to
 * baseClick.
 */
package com.yc.basis.ui;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;

import com.yc.basis.widget.ViewPagerFixed;

import java.util.ArrayList;
import java.util.List;

/** A main screen of tabs over a pager: initView fills the lists, initData joins mData to the pager. */
public abstract class BasisMainVpActivity extends AppCompatActivity implements View.OnClickListener {

    protected ViewPagerFixed pager;
    protected List<Fragment> mData = new ArrayList<>();
    protected List<TextView> textViews = new ArrayList<>();
    protected List<Drawable> drawablesY = new ArrayList<>();
    protected List<Drawable> drawablesN = new ArrayList<>();
    protected int colorN;
    protected int colorY;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        initData();
    }

    protected abstract void initView();

    protected void initData() {
        // Every page stays alive, so a mix keeps playing while another tab is shown.
        pager.setOffscreenPageLimit(mData.size());
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(),
                FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                // Hands out the mData instances. The pager asks only for positions that have no
                // fragment in the manager yet.
                return mData.get(position);
            }

            @Override
            public int getCount() {
                return mData.size();
            }
        });
    }

    protected abstract void setSelect(int position);

    protected abstract void baseClick(View v);

    @Override
    public void onClick(View v) {
        baseClick(v);
    }
}
