/*
 * Loads the home screen's full list of columns and shows it in one of three panels: the list, a
 * no-data panel or a reload panel. getAll posts a signed request, and its callback passes the raw
 * reply or a failure code to a main-thread handler as a Message. The handler parses the JSON with
 * Gson and picks the panel. initView must run before any reply arrives, because it sets up the
 * recycler, the adapter and the listeners that call getAll again.
 */
package com.ty.qingsong.ui.fragment

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.ty.qingsong.MyApp
import com.ty.qingsong.R
import com.ty.qingsong.adapter.HomeAllLevelAdapter
import com.ty.qingsong.base.BaseFragment
import com.ty.qingsong.entity.Home
import com.ty.qingsong.http.IHttpCallback
import com.ty.qingsong.http.OkhttpHelper
import com.ty.qingsong.http.httpBodyMap
import com.ty.qingsong.http.sign
import com.ty.qingsong.ui.activity.MainActivity
import com.ty.qingsong.util.showToast

/**
 * 主页的全部栏目
 */
class HomeAllLevelFragment : BaseFragment() {

    /**
     * These Message.what codes must stay distinct, because the handler's when block picks its
     * branch by them.
     */
    private var LOAD_SUCCESS = 0
    private val LOAD_FAILURE = 1

    private var activity: MainActivity? = null

    private var lists: List<Home.Data> = java.util.ArrayList()
    private var adapter: HomeAllLevelAdapter? = null

    /**
     * Bound to the main looper, so the panel switches and adapter updates run on the UI thread
     * whatever thread the HTTP callback uses.
     */
    private val handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            // A reply that arrives after the view is gone has nothing to show.
            if (view == null) return

            // This runs before any branch or early return, so the refresh spinner stops on
            // success, failure, empty data and parse errors alike.
            view?.findViewById<SmartRefreshLayout>(R.id.refreshLayout)!!.finishRefresh()

            when (msg.what) {
                LOAD_SUCCESS -> {

                    try {
                        val data = msg.obj

                        // A null or empty body returns before parsing and shows the no-data panel,
                        // not the reload panel.
                        if (data == null || data == "") {
                            showNoDataView()
                            showToast("当前没有数据")
                            return
                        }

                        // A body starting with "<html>" is treated as a server error page rather
                        // than JSON, so the user gets the reload panel.
                        if (data.toString().startsWith("<html>")) {
                            showToast("获取失败，请稍后重试")
                            showReloadView()
                            return
                        }

                        // The cast requires obj to be a String; anything else throws and falls
                        // into the catch below.
                        val home = Gson().fromJson(data as String, Home.HomeAllLevel::class.java)

                        // Only code 200 with a non-empty data list fills the adapter. Any other
                        // code shows the no-data panel, not the reload panel.
                        if (home.code == 200) {

                            if (home.data == null || home.data.isEmpty()) {
                                //显示没有数据的页面
                                showNoDataView()
                            } else {
                                adapter?.setData(home.data)
                                showListView()
                            }
                        } else {
                            showNoDataView()
                        }
                    } catch (e: Exception) {
                        // A parse error only shows the exception text; the panel visibility is
                        // left as it was.
                        showToast(e.toString())
                        Log.e(TAG, "handleMessage: Exception = $e")
                    }
                }
                LOAD_FAILURE -> {
                    showToast("数据请求失败")
                    showReloadView()
                }
            }
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_home_all_level
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // The fragment can attach only to a MainActivity; any other host makes this cast throw.
        activity = context as MainActivity
    }

    override fun initView(view: View) {
        // The list panel is visible until the first reply picks a panel.
        showListView()

        val linearLayoutManager = LinearLayoutManager(mContext)
        linearLayoutManager.orientation = RecyclerView.VERTICAL
        this.view?.findViewById<RecyclerView>(R.id.recycler_all_level)!!.layoutManager = linearLayoutManager

        adapter = HomeAllLevelAdapter(mContext)

        this.view?.findViewById<RecyclerView>(R.id.recycler_all_level)!!.adapter = adapter

        adapter?.setOnItemClickListener(object : HomeAllLevelAdapter.OnItemClickListener{

            override fun click(data: Home.Data) {
                // The parent must be a HomeFragment. The clicked item's id selects the tab to
                // switch to.
                val fragment = parentFragment as HomeFragment
                fragment.switchTab(data.id)
            }

        })

        this.view?.findViewById<TextView>(R.id.tv_reload)!!.setOnClickListener {
            getAll()
        }

        // Pull-to-refresh and the reload text both re-run the same full request; nothing is paged.
        this.view?.findViewById<SmartRefreshLayout>(R.id.refreshLayout)!!.setOnRefreshListener {
            getAll()
        }
        this.view?.findViewById<SmartRefreshLayout>(R.id.refreshLayout)!!.setOnLoadMoreListener {

        }
    }

    /**
     * Each of these three helpers makes exactly one of the three panels visible and hides the
     * other two.
     */
    private fun showListView() {
        view?.findViewById<View>(R.id.layout_reload_data)!!.visibility = View.GONE
        view?.findViewById<View>(R.id.layout_no_data)!!.visibility = View.GONE
        view?.findViewById<View>(R.id.refreshLayout)!!.visibility = View.VISIBLE
    }

    private fun showNoDataView() {
        view?.findViewById<View>(R.id.layout_reload_data)!!.visibility = View.GONE
        view?.findViewById<View>(R.id.layout_no_data)!!.visibility = View.VISIBLE
        view?.findViewById<View>(R.id.refreshLayout)!!.visibility = View.GONE
    }

    private fun showReloadView() {
        view?.findViewById<View>(R.id.layout_reload_data)!!.visibility = View.VISIBLE
        view?.findViewById<View>(R.id.layout_no_data)!!.visibility = View.GONE
        view?.findViewById<View>(R.id.refreshLayout)!!.visibility = View.GONE
    }

    override fun initData() {
        getAll()
    }

    private fun getAll() {
        val map = httpBodyMap()

        // The sign is computed from the map before the "sign" key is added, so the signature never
        // covers itself.
        map["sign"] = sign(map)

        Log.d(TAG, "Home_All_Url: map = " + map)
        OkhttpHelper.post(
            map,
            "https://api.example/api/v1/whole/homeBannerByQS",
            MyApp.loginToken,
            object : IHttpCallback {
                override fun onSuccess(data: Any?) {
                    Log.d(TAG, "onSuccess: Home_All_Url data = " + data)
                    val message = Message().apply {
                        obj = data
                    }
                    // what selects the success branch, and obj carries the raw reply for parsing.
                    message.what = LOAD_SUCCESS
                    handler.sendMessage(message)
                }

                override fun onFailed(error: Any?) {
                    Log.d(TAG, "onFailed: error = " + error)
                    // Only the failure code is sent; the error details reach the log but not the
                    // handler.
                    handler.sendEmptyMessage(LOAD_FAILURE)
                }
            }
        )
    }

    override fun isNeedReload(): Boolean {
        return false
    }

    companion object {

        @JvmStatic
        fun newInstance(): HomeAllLevelFragment {
            return HomeAllLevelFragment()
        }

    }
}
