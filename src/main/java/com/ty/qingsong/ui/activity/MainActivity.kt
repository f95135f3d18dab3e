/*
 * MainActivity hosts three sections (home, hypnosis, mine) and keeps them in step across two
 * navigation paths: a RadioGroup that hides and shows fragments from fragmentList, and a TabLayout
 * linked to a ViewPager2. initView loads the stored login token and requests user info, adds the
 * home fragment, wires both navigation paths, then requests base info. Both responses are handled
 * on mHandler, parsed with Gson, and stored in MyApp's shared fields (userData, isLogin, share). A
 * bus event can jump to the hypnosis tab, and the back key needs two presses within 2000 to
 * finish.
 */
package com.ty.qingsong.ui.activity

import android.text.TextUtils
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RadioGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2

import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.google.gson.Gson
import com.ty.qingsong.MyApp
import com.ty.qingsong.R
import com.ty.qingsong.base.BaseActivity
import com.ty.qingsong.entity.BasicInfo
import com.ty.qingsong.entity.UserInfo
import com.ty.qingsong.http.IHttpCallback
import com.ty.qingsong.http.OkhttpHelper
import com.ty.qingsong.http.httpBodyMap
import com.ty.qingsong.http.sign
import com.ty.qingsong.livedatabus.LiveDataBus
import com.ty.qingsong.livedatabus.event.EVENT_MAINACTIVITY_TAG
import com.ty.qingsong.ui.fragment.HomeFragment
import com.ty.qingsong.ui.fragment.HypnosisFragment
import com.ty.qingsong.ui.fragment.MineFragment
import com.ty.qingsong.util.DateUtils
import com.ty.qingsong.util.getCurrentVersion
import com.ty.qingsong.util.getLoginToken
import com.ty.qingsong.util.showToast
import com.ty.qingsong.util.showUpdateDialog
import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.android.synthetic.main.main_tab_item.view.*

class MainActivity : BaseActivity() {
    // Time of the last back press that showed the exit toast, in DateUtils.curTime's units;
    // onKeyDown compares against it.
    private var exitTime = 0L
    // Position in fragmentList of the fragment now shown; starts at 0 to match the HomeFragment
    // added by initFragment.
    private var mIndex = 0
    // Assigned in initNavigation while the last tab is built, so reading it before initView has
    // run throws.
    private lateinit var adapter : FragmentStateAdapter
    // Order must match the radio ids and tab positions: 0 home, 1 hypnosis, 2 mine; showFragment
    // indexes this list.
    private val fragmentList = mutableListOf(
        HomeFragment.getInstance(),
        HypnosisFragment.getInstance(),
        MineFragment.getInstance()
    )

    override fun getLayoutResId(): Int {
        return R.layout.activity_main
    }

    override fun initView() {
        // Runs first so MyApp.loginToken is set before getUserInfo and getBasicInfo send it.
        initData()
        initFragment()
        initNavigation()
        getBasicInfo()

        // Only the "show_hypnosis" message on EVENT_MAINACTIVITY_TAG switches tabs. The payload is
        // compared through toString(), so any value type is accepted.
        LiveDataBus.with(EVENT_MAINACTIVITY_TAG).observeForever(this) {
            Log.d(TAG, "收到一条普通事件消息 ：$it")
            if (TextUtils.equals("show_hypnosis", it.toString())) {
                switchHypnosis()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        Log.e(TAG, "initView: this = $this  login = ${MyApp.isLogin}")
        // Only whether the token is empty is logged, never its value.
        Log.e(TAG, "initView: this = $this  token = ${if (MyApp.loginToken.isNullOrEmpty()) "empty" else "***"}")
    }

    private fun initNavigation() {
        // Each checked id picks a fragment index, an initImmersionbar mode and the divider's
        // visibility; only hypnosis passes false and hides the divider.
        findViewById<RadioGroup>(R.id.radioGroup).setOnCheckedChangeListener { _, checkedId ->
            when (checkedId) {
                R.id.rb_home -> {
                    showFragment(0)
                    initImmersionbar(true)
                    line_horizontal.visibility = View.VISIBLE
                }
                R.id.rb_hypnosis -> {
                    initImmersionbar(false)
                    showFragment(1)
                    line_horizontal.visibility = View.GONE
                }
                R.id.rb_mine -> {
                    showFragment(2)
                    initImmersionbar(true)
                    line_horizontal.visibility = View.VISIBLE
                }
            }
        }

        // Parallel arrays indexed by tab position, so they must stay the same length.
        val tabNames = arrayOf("首页", "催眠", "我的")
        val tabIcons = intArrayOf(R.mipmap.ic_home_select, R.mipmap.ic_hypnosis_select, R.mipmap.ic_mine_select)

        // Each pass adds one grey tab (color_ADB1BB); the pager, listeners and mediator are set up
        // only on the last pass, after all three tabs exist.
        tabNames.forEachIndexed { index, _ ->
            val tab = tab_layout.newTab()
            // The parent is only used for layout params, since attachToRoot is false.
            val view = LayoutInflater.from(context).inflate(R.layout.main_tab_item, tab.parent as ViewGroup, false)
            view.name.text = tabNames[index]
            view.name.setTextColor(ContextCompat.getColor(view.name.context, R.color.color_ADB1BB))
            view.icon.setImageResource(tabIcons[index])
            view.icon.setColorFilter(ContextCompat.getColor(view.icon.context, R.color.color_ADB1BB))
            tab.customView = view
            tab_layout.addTab(tab)

            if (index == 2) {
                // Positions outside 0..2 throw, which getItemCount's value of 3 rules out.
                adapter = object : FragmentStateAdapter(this) {
                    override fun getItemCount() = tabNames.size

                    override fun createFragment(position: Int): Fragment {
                        return when (position) {
                            0 -> HomeFragment.getInstance()
                            1 -> HypnosisFragment.getInstance()
                            2 -> MineFragment.getInstance()
                            else -> throw ArrayIndexOutOfBoundsException("length=$itemCount; index=$position")
                        }
                    }
                }

                viewpager2.adapter = adapter
                // Swiping is off, so pages change only through tab selection or switchHypnosis.
                viewpager2.isUserInputEnabled = false
                // A limit of 3 covers all three pages from any position, so no created page is
                // dropped while offscreen.
                viewpager2.offscreenPageLimit = 3
                // Selection recolors the tab's icon and name to color_05C4C6, and unselection
                // returns them to color_ADB1BB.
                tab_layout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                    override fun onTabSelected(tab: TabLayout.Tab) {
                        Log.d(TAG, "onTabSelected: tab id = ${tab.position}")
                        setColorFilter(tab.customView, R.color.color_05C4C6, R.color.color_05C4C6)
                    }

                    override fun onTabUnselected(tab: TabLayout.Tab) {
                        Log.d(TAG, "onTabUnselected: tab id = ${tab.position}")
                        setColorFilter(tab.customView, R.color.color_ADB1BB, R.color.color_ADB1BB)
                    }

                    override fun onTabReselected(tab: TabLayout.Tab) {
                    }
                })
                // attach() removes all existing tabs and rebuilds one per adapter item through
                // this lambda, so these views replace the ones added in the loop; autoRefresh and
                // smoothScroll are both off.
                TabLayoutMediator(tab_layout, viewpager2, false, false) { tab, position ->
                    val view = LayoutInflater.from(context).inflate(R.layout.main_tab_item, tab.parent as ViewGroup, false)
                    view.name.text = tabNames[position]
                    view.name.setTextColor(ContextCompat.getColor(view.name.context, R.color.color_ADB1BB))
                    view.icon.setImageResource(tabIcons[position])
                    view.icon.setColorFilter(ContextCompat.getColor(view.icon.context, R.color.color_ADB1BB))
                    tab.customView = view
                }.attach()
            }
        }
    }

    // A tab without a custom view passes null and is skipped; both colors are resource ids
    // resolved through ContextCompat.
    private fun setColorFilter(view: View?, iconColor : Int, nameColor: Int = R.color.color_05C4C6) {
        view?.let {
            val iconView = it.findViewById<ImageView>(R.id.icon)
            val nameView = it.findViewById<TextView>(R.id.name)
            iconView.setColorFilter(ContextCompat.getColor(iconView.context, iconColor))  // 设置图标颜色
            nameView.setTextColor(ContextCompat.getColor(nameView.context, nameColor))  // 设置文字颜色
        }
    }
    // Adds the home fragment without a tag, allowing state loss if the state is already saved.
    private fun initFragment() {
        val fragmentTransaction: FragmentTransaction = supportFragmentManager.beginTransaction()
        fragmentTransaction.add(R.id.fragment_content, HomeFragment.getInstance())
            .commitAllowingStateLoss()
    }

    // Returns early for the current index; otherwise hides the current fragment and shows the
    // target if it is added or found by its class-name tag, else adds it with that tag on the back
    // stack. Example: moving from 0 to 2 the first time hides entry 0, adds entry 2 and sets
    // mIndex to 2.
    private fun showFragment(index: Int = 0) {
        Log.d(TAG, "showFragment:mIndex = $mIndex + index = $index ")
        if (mIndex == index) return
        val fragmentTransaction: FragmentTransaction = supportFragmentManager.beginTransaction()
        fragmentTransaction.hide(fragmentList[mIndex])
        if (fragmentList[index].isAdded
            || supportFragmentManager.findFragmentByTag(fragmentList[index].javaClass.name) != null
        ) {
            fragmentTransaction.show(fragmentList[index])
        } else {
            // Flushes commits still pending before this add is queued.
            supportFragmentManager.executePendingTransactions();
            fragmentTransaction.add(
                R.id.fragment_content,
                fragmentList[index],
                fragmentList[index].javaClass.name
            )
            fragmentTransaction.addToBackStack(null)
        }
        fragmentTransaction.commitAllowingStateLoss();
        mIndex = index
    }

    // GONE takes the tab bar out of the layout, not just out of sight.
    fun setNavigationBarVisible(isShow: Boolean = true)  {
        tab_layout.visibility = if(isShow) View.VISIBLE else View.GONE
    }

    fun oneKeyLogin() {

    }

    // Posted to tab_layout's queue so it runs after the current message; selecting tab 1 also
    // fires the recolor listener.
    private fun switchHypnosis() {
        tab_layout.post {
            findViewById<ViewPager2>(R.id.viewpager2).currentItem = 1
            findViewById<TabLayout>(R.id.tab_layout).getTabAt(1)?.select()
            Log.d(TAG, "switchHypnosis: position = ${findViewById<TabLayout>(R.id.tab_layout).getTabAt(1)?.isSelected}")
        }
    }

    private fun getBasicInfo() {
        val param = httpBodyMap().apply {
            // sign(this) runs before put, so the signature covers the map without its own "sign"
            // entry.
            put("sign", sign(this))
        }
        Log.d(TAG, "Base_Info: map =$param ")
        Log.d(TAG, "Base_Info: token =${if (MyApp.loginToken.isNullOrEmpty()) "empty" else "***"} ")
        // The token may be null or empty when no login was stored.
        OkhttpHelper.post(param, "https://api.service.example/api/v1/whole/baseInfo", MyApp.loginToken, object : IHttpCallback {
            override fun onSuccess(data: Any?) {
                Log.d(TAG, "onSuccess: Base_Info data = $data")
                // UI work (toast, reload layout) runs through mHandler rather than on the
                // callback's thread; the try is inside it, where the body is parsed.
                mHandler.post {
                    try {
                        val basic: BasicInfo.BasicIBean?
                        if (data == null || data == "") {
                            showToast("当前没有数据")
                            // An empty body and an HTML error page (next branch) both show the
                            // reload layout.
                            layout_reload_data.visibility = View.VISIBLE
                        } else if (data.toString().startsWith("<html>")) {
                            showToast("服务器出错")
                            layout_reload_data.visibility = View.VISIBLE
                        } else {
                            basic = Gson().fromJson(data as String, BasicInfo.BasicIBean::class.java)
                            // Only code 200 with non-null data updates MyApp.share and checks the
                            // version.
                            if (basic.code == 200 && basic.data != null) {
                                MyApp.share = basic.data.share
                                val contact = basic.data.contact
                                if (contact != null) {
                                    val version = contact.version
                                    Log.d(TAG, "Base_Info: version = $version current version = ${getCurrentVersion()}")
                                    // Any mismatch, including a null version, opens the update
                                    // dialog; it is not limited to a newer version.
                                    if (!TextUtils.equals(getCurrentVersion(), version)) {
                                        showUpdateDialog(this@MainActivity)
                                    }
                                }
                            }
                        }

                    }catch (e:Exception) {
                        // Gson errors and a non-String body failing the cast both end here and are
                        // only logged.
                        Log.e(TAG, "onSuccess: Exception = $e", )
                    }
                }
            }

            // Network failures are only logged; the reload layout is not shown.
            override fun onFailed(error: Any?) {
                Log.e(TAG, "onFailed: error = $error")

            }
        })
    }

    // The back key is always consumed. With presses at 10000 and 11500 the gap is 1500, which is
    // not over 2000, so the activity finishes; at 10000 and 12500 the toast shows again and
    // exitTime resets.
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            when {
                DateUtils.curTime - exitTime > 2000 -> {
                    showToast("再按一次退出")
                    exitTime = DateUtils.curTime
                }
                else -> {
                    finish()
                }
            }
            return true
        }
        // Every other key goes to the default handling.
        return super.onKeyDown(keyCode, event)
    }

    private fun initData() {
        // Loads the stored token into MyApp so both requests and onResume read the same value.
        MyApp.loginToken = getLoginToken()
        getUserInfo()
    }
    private fun getUserInfo() {
        val param = httpBodyMap().apply {
            // Same signing order as getBasicInfo: the signature covers the map before "sign" is
            // added.
            put("sign", sign(this))
        }
        Log.d(TAG, "User_Info: param = $param")
        Log.d(TAG, "User_Info: token = ${if (MyApp.loginToken.isNullOrEmpty()) "empty" else "***"}")
        OkhttpHelper.post(param, "https://api.service.example/api/v1/user/info", MyApp.loginToken, object : IHttpCallback {
            override fun onSuccess(data: Any?) {
                Log.d(TAG, "onSuccess:User_Info data = $data")
                mHandler.post {
                    try {
                        if ((data != null) && (data != "")) {
                            if (data.toString().startsWith("<html>")) {
                                showToast("获取失败，请稍后重试")
                            } else {
                                val userInfo = Gson().fromJson(
                                    data as String,
                                    UserInfo.UserInfoBean::class.java
                                )
                                // A non-200 code leaves MyApp.userData and MyApp.isLogin
                                // unchanged.
                                if (userInfo.code == 200) {
                                    MyApp.userData = userInfo.data
                                    MyApp.isLogin = true
                                }
                            }
                        } else {
                            // A null or empty body shows the toast without touching the login
                            // state.
                            showToast("当前没有数据")
                        }
                    }catch (e:Exception) {
                        Log.e(TAG, "handleMessage: Exception = $e")
                    }

                }
            }

            // Failures are only logged, so isLogin keeps its earlier value.
            override fun onFailed(error: Any?) {
                Log.e(TAG, "onFailed: error = $error")
            }

        })
    }
}
