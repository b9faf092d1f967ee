/*
 * Main screen that pairs a pager of fragments with a bottom row of tab labels. initView fills four
 * parallel lists (pages, tab views, selected icons, normal icons) in the same order, dropping two
 * tabs on HuaWei builds, and initData then wires paging and clicks. Swiping pages and tapping tabs
 * both go through setSelect, which restyles every tab by index. As a time-theme observer, it also
 * rebinds list pages when the theme changes.
 */
package com.kx.asmr.ui

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.kx.asmr.R
import com.kx.asmr.ui.fragment.AsmrFragment
import com.kx.asmr.ui.fragment.FourFragment
import com.kx.asmr.ui.fragment.OneFragment
import com.kx.asmr.ui.fragment.TwoFragment
import com.kx.asmr.utils.BuildConfigUtils
import com.kx.asmr.utils.TimeTheme
import com.yc.basis.ui.BasisMainVpActivity
import com.yc.basis.utils.DrawableUtil
import com.yc.basis.widget.ViewPagerFixed

class MainActivity : BasisMainVpActivity(), TimeTheme.Observer {

    /** Rebinds the sound rows, whose label and icon colours the adapter sets from the theme. */
    override fun onTimeThemeChanged() {
        // Only pages whose root view is a RecyclerView are rebound; the safe cast skips the rest.
        for (page in mData) (page.view as? RecyclerView)?.adapter?.notifyDataSetChanged()
    }

    override fun initView() {
        setContentView(R.layout.activity_main)

        pager = findViewById(R.id.vp_main)

        // mData, textViews, drawablesY and drawablesN must keep the same order and length, because
        // setSelect and setClick index them together: four entries each normally, two (Asmr, Four)
        // on HuaWei.
        if(!BuildConfigUtils.isHuaWei()) {
            mData.add(OneFragment())
        }
        mData.add(AsmrFragment())
        if(!BuildConfigUtils.isHuaWei()) {
            mData.add(TwoFragment())
        }
        mData.add(FourFragment())

        // On HuaWei this tab is hidden and never added to textViews, so tab indices stay aligned
        // with the shortened page list.
        if(BuildConfigUtils.isHuaWei()) {
            findViewById<TextView>(R.id.tv_main_two).visibility = View.GONE
        }else{
            textViews.add(findViewById(R.id.tv_main_two))
            findViewById<TextView>(R.id.tv_main_two).visibility = View.VISIBLE
        }
        textViews.add(findViewById(R.id.tv_main_one))
        if(BuildConfigUtils.isHuaWei()) {
            findViewById<TextView>(R.id.tv_main_three).visibility = View.GONE
        }else{
            textViews.add(findViewById(R.id.tv_main_three))
            findViewById<TextView>(R.id.tv_main_three).visibility = View.VISIBLE
        }
        textViews.add(findViewById(R.id.tv_main_four))

        if(!BuildConfigUtils.isHuaWei()) {
            drawablesY.add(DrawableUtil.getDrawable(R.drawable.baizao_s))
        }
        drawablesY.add(DrawableUtil.getDrawable(R.drawable.asmr_s))
        if(!BuildConfigUtils.isHuaWei()) {
            drawablesY.add(DrawableUtil.getDrawable(R.drawable.mx_s))
        }
        drawablesY.add(DrawableUtil.getDrawable(R.drawable.mine_s))

        if(!BuildConfigUtils.isHuaWei()) {
            drawablesN.add(DrawableUtil.getDrawable(R.drawable.baizao))
        }
        drawablesN.add(DrawableUtil.getDrawable(R.drawable.asmr))
        if(!BuildConfigUtils.isHuaWei()) {
            drawablesN.add(DrawableUtil.getDrawable(R.drawable.mx))
        }
        drawablesN.add(DrawableUtil.getDrawable(R.drawable.mine))

        colorN = resources.getColor(R.color.color_999999)
        colorY = resources.getColor(R.color.main_color)
    }


    override fun initData() {
        super.initData()
        pager.addOnPageChangeListener(object : ViewPagerFixed.pageChangeListener{
            override fun onPageSelected(position: Int) {
                setSelect(position)
            }
        })

        setClick()
        // Highlights the first tab at start; this relies on initView having already filled
        // textViews and both drawable lists.
        setSelect(0)
    }

    /**
     * Calls deleteAll on each One, Asmr and Two page except the one whose class name matches name;
     * for example, "AsmrFragment" clears One and Two. FourFragment is never touched.
     */
    fun update(name : String){
        for (i in mData.indices) {
            if(mData[i] is OneFragment && name != "OneFragment") {
                (mData[i] as OneFragment).deleteAll()
            }else if(mData[i] is AsmrFragment && name != "AsmrFragment") {
                (mData[i] as AsmrFragment).deleteAll()
            }else if(mData[i] is TwoFragment && name != "TwoFragment") {
                (mData[i] as TwoFragment).deleteAll()
            }
        }
    }



    /**
     * Gives the tab at posi the selected colour and icon and every other tab the normal ones; an
     * out-of-range posi leaves all tabs unselected.
     */
    override fun setSelect(posi: Int) {
        for (i in textViews.indices) {
            if (posi == i) {
                textViews[i].setTextColor(colorY)
                DrawableUtil.drawableTop(textViews[i], drawablesY[i])
            } else {
                textViews[i].setTextColor(colorN)
                DrawableUtil.drawableTop(textViews[i], drawablesN[i])
            }
        }
    }

    override fun baseClick(v: View) {

    }

    private fun setClick() {
        for (i in textViews.indices) {
            // Stores the tab's index on the view so that the click listener can find which page to
            // show.
            textViews[i].setTag(R.id.main_id, i)
            textViews[i].setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    val tag = view.getTag(R.id.main_id) as Int
                    setSelect(tag)

                    // The tab is restyled before the pager moves to the matching page.
                    pager.setCurrentItem (tag)
                }

            })

        }
    }

    /**
     * Always returns true, whatever the device state.
     */
    fun isPermission(): Boolean {
        return true
    }

}
