/*
 * Shows the user's collections as two swipeable pages, CollectionVoiceFragment and
 * CollectionHypnosisFragment, in a ViewPager2 labelled by a TabLayout. Both fragments are created
 * when the activity is constructed and given to ViewPagerAdapter together with the fragment
 * manager and lifecycle. A TabLayoutMediator links the tabs to the pager and is detached in
 * onDestroy.
 */
package com.ty.qingsong.ui.activity

import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2

import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.ty.qingsong.R
import com.ty.qingsong.adapter.ViewPagerAdapter
import com.ty.qingsong.base.BaseActivity
import com.ty.qingsong.ui.fragment.CollectionHypnosisFragment
import com.ty.qingsong.ui.fragment.CollectionVoiceFragment

class CollectionActivity : BaseActivity() {
    private lateinit var tabLayoutMediator: TabLayoutMediator
    /**
     * Titles match fragments by index: position 0 gets the first title and
     * CollectionVoiceFragment, position 1 the second and CollectionHypnosisFragment, so both lists
     * must keep the same length and order.
     */
    private var tabs= listOf( "声音" ,"催眠")
    private val fragments = listOf<Fragment>(
        CollectionVoiceFragment.newInstance(),
        CollectionHypnosisFragment.newInstance()
    )

    override fun initView() {
        findViewById<TextView>(R.id.tv_title).text = "我的收藏"
        findViewById<RelativeLayout>(R.id.linear_back).setOnClickListener { finish() }
        //viewpager
        findViewById<ViewPager2>(R.id.viewPager2).adapter =
            ViewPagerAdapter(fragments, supportFragmentManager, lifecycle)
        // The callback only calls the superclass, so a page change triggers nothing here.
        findViewById<ViewPager2>(R.id.viewPager2).registerOnPageChangeCallback(object :
            ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
            }
        })
        //补充Tablayout
        tabLayoutMediator = TabLayoutMediator(findViewById<TabLayout>(R.id.tab), findViewById<ViewPager2>(R.id.viewPager2)
        ) { tab, position ->
            tab.text = tabs[position]
        }
        // TabLayoutMediator.attach throws if the pager has no adapter, which is why the adapter is
        // assigned first.
        tabLayoutMediator.attach()

    }

    override fun onDestroy() {
        // Detaching before super.onDestroy removes the mediator's listeners from the tab layout
        // and the pager.
        tabLayoutMediator.detach()
        super.onDestroy()

    }

    override fun getLayoutResId() = R.layout.activity_collection
}
