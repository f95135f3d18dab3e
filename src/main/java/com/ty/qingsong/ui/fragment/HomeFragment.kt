/*
 * Shows the home screen's category tabs by posting a signed request for the tab list and handling
 * the reply through a main-looper Handler. A failed, empty or HTML reply shows a toast and reveals
 * a reload layout whose click repeats the request. A good reply replaces tabsList, and initTabs
 * builds one pager page per entry and links a ViewPager2 to the TabLayout through a
 * TabLayoutMediator, which onDestroy detaches. switchTab selects a tab by an entry's id and only
 * has entries to match once a list has loaded.
 */
package com.ty.qingsong.ui.fragment

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.ty.qingsong.MyApp
import com.ty.qingsong.R
import com.ty.qingsong.adapter.ViewPagerAdapter
import com.ty.qingsong.base.BaseFragment
import com.ty.qingsong.entity.HypnosisTab
import com.ty.qingsong.http.IHttpCallback
import com.ty.qingsong.http.OkhttpHelper
import com.ty.qingsong.http.httpBodyMap
import com.ty.qingsong.http.sign
import com.ty.qingsong.livedatabus.LiveDataBus
import com.ty.qingsong.livedatabus.event.EVENT_HYPNOSIS
import com.ty.qingsong.ui.activity.MainActivity
import com.ty.qingsong.util.showToast
import java.util.ArrayList
import java.util.Collections
import java.util.Comparator

class HomeFragment : BaseFragment() {

    //从服务器获取的Tab信息List
    private var tabsList: MutableList<HypnosisTab.DataList> = ArrayList()

    //Tab对应的fragment list
    private var fragments: MutableList<Fragment> = ArrayList()

    //创建TAB Layout中介
    private lateinit var tabLayoutMediator: TabLayoutMediator

    //Handler 常量
    private var TAB_LOAD_SUCCESS = 0
    /**
     * Message.what codes shared by the HTTP callbacks in getTabDataList and the handler below.
     */
    private val TAB_LOAD_FAILURE = 1

    companion object {

        fun getInstance(): HomeFragment {
            return HomeFragment()
        }
    }

    override fun alwaysNeedReload() {
        super.alwaysNeedReload()
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_home
    }

    override fun isNeedReload(): Boolean {
        return false
    }

    private var activity: MainActivity? = null

    /**
     * The host must be a MainActivity, because any other context makes this cast throw
     * ClassCastException.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        this.activity = context as MainActivity
    }

    /**
     * Every time this page resumes, a "pause" event goes out on the hypnosis channel.
     */
    override fun onResume() {
        super.onResume()

        //通知催眠停止播放
        LiveDataBus.send(EVENT_HYPNOSIS, "pause")
        Log.d(TAG, "onResume: send to hypnosis pause")
    }

    /**
     * The reload layout starts hidden, and its click re-runs the same request as initData, so a
     * failed load can be retried in place.
     */
    override fun initView(view: View) {

        //注册点击事件
        requireView().findViewById<View>(R.id.layout_reload_data).setOnClickListener {
            getTabDataList()
        }

        //首先将重新加载界面隐藏
        requireView().findViewById<View>(R.id.layout_reload_data).visibility = View.GONE
    }

    override fun initData() {

        //从服务器请求tab数据
        getTabDataList()

    }

    /**
     * Runs only from the handler after a non-empty list arrives, and it fills fragments so that
     * fragments[i] pairs with tabsList[i].
     */
    private fun initTabs() {

        //全部
        fragments.add(HomeAllLevelFragment.newInstance())

        //为每个Tab添加标签和对应的Fragment
        for (i in 1..tabsList.size - 1) {
            requireView().findViewById<TabLayout>(R.id.tabLayout)
                .addTab(
                    requireView().findViewById<TabLayout>(R.id.tabLayout).newTab().setText(
                        (tabsList[i]).name
                    )
                )
            fragments.add(HomeLevelFragment.newInstance(tabsList[i]))
        }

        val viewPagerAdapter = ViewPagerAdapter(
            fragments, childFragmentManager, lifecycle
        )

        requireView().findViewById<ViewPager2>(R.id.viewPager2).adapter = viewPagerAdapter

        requireView().findViewById<ViewPager2>(R.id.viewPager2)
            .registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {

                override fun onPageSelected(position: Int) {
                    super.onPageSelected(position)

                }
            })
        //设置预加载的页面数量为tab数量
        requireView().findViewById<ViewPager2>(R.id.viewPager2).offscreenPageLimit =
            tabsList.size

        tabLayoutMediator = TabLayoutMediator(
            requireView().findViewById(R.id.tabLayout),
            requireView().findViewById(R.id.viewPager2),
            TabLayoutMediator.TabConfigurationStrategy { tab, position ->
                tab.text = tabsList[position].name
            })
        tabLayoutMediator.attach()

        requireView().findViewById<TabLayout>(R.id.tabLayout)
            .addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabSelected(tab: TabLayout.Tab?) {
                    requireView().findViewById<ViewPager2>(R.id.viewPager2)
                        .setCurrentItem(tab?.position!!)

                }

                override fun onTabUnselected(tab: TabLayout.Tab?) {

                }

                override fun onTabReselected(tab: TabLayout.Tab?) {

                }

            })
        object : FragmentPagerAdapter(
            childFragmentManager
        ) {
            override fun getItem(position: Int): Fragment {
                return fragments[position]
            }

            override fun getCount(): Int {
                return fragments.size
            }
        }
    }

    override fun onDestroy() {
        // The mediator exists only once a tab list has arrived.
        if (::tabLayoutMediator.isInitialized) tabLayoutMediator.detach()
        super.onDestroy()
    }

    /**
     * Handler变量
     */
    private val handler: Handler = @SuppressLint("HandlerLeak") object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            // A reply that arrives after the view is gone has nothing to show.
            if (view == null) return
            when (msg.what) {
                TAB_LOAD_SUCCESS -> {
                    // The reply is checked in order: a null or empty body shows "no data", then a
                    // body starting with "<html>" shows a server error, and anything else is
                    // parsed as JSON.
                    if (msg.obj == null || msg.obj == "") {
                        showToast("当前没有数据")

                        requireView().findViewById<View>(R.id.layout_reload_data).visibility =
                            View.VISIBLE
                    } else if (msg.obj.toString().startsWith("<html>")) {
                        showToast("服务器出错")

                        requireView().findViewById<View>(R.id.layout_reload_data).visibility =
                            View.VISIBLE
                    } else {
                        //隐藏
                        requireView().findViewById<View>(R.id.layout_reload_data).visibility =
                            View.GONE
                        //直接从resp中获得的Json
                        val bean = try {
                            // The result is used below only when the code is 200 and the list is
                            // not empty.
                            Gson().fromJson(msg.obj as String, HypnosisTab.TabBean::class.java)
                        } catch (e: JsonSyntaxException) {
                            // A body that is not JSON is a server error as well.
                            showToast("服务器出错")
                            requireView().findViewById<View>(R.id.layout_reload_data).visibility = View.VISIBLE
                            // This return leaves handleMessage, so no tabs are built from a body
                            // that fails to parse.
                            return
                        }

                        // Any other code, or an empty list, builds no tabs and leaves the reload
                        // layout hidden.
                        if (bean.code == 200 && bean.data.list.isNotEmpty()){
                            tabsList = bean.data.list
                            initTabs()
                        }
                    }
                }
                TAB_LOAD_FAILURE -> {
                    showToast("数据请求失败")

                    requireView().findViewById<View>(R.id.layout_reload_data).visibility = View.VISIBLE

                }
            }
        }
    }

    /**
     * 从服务器获取音频Tab数据
     */
    private fun getTabDataList() {
        // The request body is built by adding scenario first and then passing the whole map to
        // sign, so the sign entry is computed from a map that already holds scenario.
        val map = httpBodyMap()
        map["scenario"] = 1
        map["sign"] = sign(map)
        Log.d(TAG, "Home_tab: map =${map} ")
        // Only whether a token exists is logged, not the token itself.
        Log.d(TAG, "Home_tab: token set = ${!MyApp.loginToken.isNullOrEmpty()} ")
        OkhttpHelper.post(
            map,
            "https://api.example/api/v1/whole/categoryByAudio",
            MyApp.loginToken,
            object :
                IHttpCallback {
                override fun onSuccess(data: Any?) {
                    Log.d(TAG, "onSuccess: Home_tab data = $data")
                    // The raw response is handed to the handler unchanged, and the handler does
                    // all checking and parsing on the main thread.
                    val msg: Message = Message()
                    msg.obj = data
                    msg.what = TAB_LOAD_SUCCESS
                    handler.sendMessage(msg)
                }

                override fun onFailed(error: Any?) {
                    Log.d(TAG, "onFailed: error = $error")
                    handler.sendEmptyMessage(TAB_LOAD_FAILURE)                }
            })
    }

    /**
     * 更新tab 跳转
     */
    fun switchTab(tabId: Int) {
        // A starting index of 0 means an id with no match selects the first tab.
        var index = 0
        for (i in 1..tabsList.size - 1) {
            // Ids are compared through their text as a double, so an id printed as "3.0" becomes 3
            // and matches tabId 3. When several ids match, the last one wins.
            if (tabId == tabsList[i].id.toString().toDouble().toInt())
                index = i
            Log.d(TAG, "switchTab: index = $index")
            Log.d(TAG, "switchTab: i = $i")
            Log.d(TAG, "switchTab: tabId = $tabId " + " tabsList[i].id = ${tabsList[i].id}")
        }
        //选中对应下标的tab
        requireView().findViewById<TabLayout>(R.id.tabLayout).getTabAt(index)?.select()

    }


    //对数据进行排序
    private fun tabSort() {
        // Orders entries by ascending integer id. For ids 5.0 and 2.0, 5 > 2 returns 1, so the
        // entry with id 2 sorts first. Equal ids return -1, never 0.
        val comparator = object : Comparator<HypnosisTab.DataList> {
            override fun compare(o1: HypnosisTab.DataList?, o2: HypnosisTab.DataList?): Int {
                return if (o1!!.id.toString().toDouble().toInt() > o2!!.id.toString().toDouble().toInt()) 1 else -1
            }
        }

        Collections.sort(tabsList, comparator)
    }
}
