/*
 * Shows one hypnosis tab's items in a two-column grid, fetched from the server by category. The
 * tab comes in through the argument bundle built by newInstance and read in onCreate. initView
 * wires the grid, the reload button and pull-to-refresh, and initData starts the first request.
 * getData posts the signed parameters and turns the callback into a Message for the main-looper
 * handler, which parses the body and switches between the list, empty and reload layouts. Loaded
 * items pile up in lists, which only a pull-to-refresh empties before refetching.
 */
package com.ty.qingsong.ui.fragment

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.ty.qingsong.MyApp
import com.ty.qingsong.R
import com.ty.qingsong.adapter.HomeLevelAdapter
import com.ty.qingsong.base.BaseFragment
import com.ty.qingsong.entity.HomeLevel
import com.ty.qingsong.entity.HypnosisTab
import com.ty.qingsong.http.IHttpCallback
import com.ty.qingsong.http.OkhttpHelper
import com.ty.qingsong.http.httpBodyMap
import com.ty.qingsong.http.sign
import com.ty.qingsong.util.showToast

class HomeLevelFragment : BaseFragment() {
    /**
     * Set from the arguments in onCreate; its id picks the category that is requested.
     */
    private var tabData: HypnosisTab.DataList? = null
    private var page: Int = 1
    private var limit: Int = 10
    private lateinit var adapter: HomeLevelAdapter
    /**
     * Holds every successful load; the adapter is given this same list each time.
     */
    private val lists: MutableList<HomeLevel.Data> = ArrayList()
    /**
     * Values for Message.what that tell the handler whether the request came back or failed.
     */
    private var LOAD_SUCCESS = 0
    private val LOAD_FAILURE = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // The cast throws if the bundle holds another type under ARG_PARAM1, so the fragment
            // should be built through newInstance.
            tabData = (it.getSerializable(ARG_PARAM1) as HypnosisTab.DataList)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_home_level
    }

    override fun isNeedReload(): Boolean {
        return false
    }

    override fun initView(view: View) {
        // Starts from the list layout; the handler swaps to the empty or reload view once a reply
        // arrives.
        showListView()
        //进行适配器设置
        val gridLayoutManager = GridLayoutManager(mContext, 2)
        gridLayoutManager.orientation = GridLayoutManager.VERTICAL //设置方向
        requireView().findViewById<RecyclerView>(R.id.home_level_recycler).setLayoutManager(gridLayoutManager)

        adapter = HomeLevelAdapter(mContext)
        requireView().findViewById<RecyclerView>(R.id.home_level_recycler).adapter = adapter
        requireView().findViewById<TextView>(R.id.tv_reload).setOnClickListener {
                // Refetches without clearing lists; the reload view is shown only on paths that
                // add no items.
                getData()
        }
        requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout_level).setOnRefreshListener {
            // Cleared first because the handler appends with addAll; without this, refreshing 10
            // loaded items would show 20.
            lists.clear()
            getData()
        }
        requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout_level).setOnLoadMoreListener {
        }
    }

    /**
     * Exactly one of the three layouts is visible at a time; the two functions below set the other
     * combinations.
     */
    private fun showListView(){
        requireView().findViewById<View>(R.id.layout_reload_data).visibility=View.GONE
        requireView().findViewById<View>(R.id.layout_no_data).visibility=View.GONE
        requireView().findViewById<View>(R.id.refreshLayout_level).visibility=View.VISIBLE
    }
    private fun showNoDataView(){
        requireView().findViewById<View>(R.id.layout_reload_data).visibility=View.GONE
        requireView().findViewById<View>(R.id.layout_no_data).visibility=View.VISIBLE
        requireView().findViewById<View>(R.id.refreshLayout_level).visibility=View.GONE
    }
    private fun showReloadView(){
        requireView().findViewById<View>(R.id.layout_reload_data).visibility=View.VISIBLE
        requireView().findViewById<View>(R.id.layout_no_data).visibility=View.GONE
        requireView().findViewById<View>(R.id.refreshLayout_level).visibility=View.GONE
    }
    override fun initData() {
        getData()
    }

    @SuppressLint("HandlerLeak")
    private val handler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            // A reply that arrives after the view is gone has nothing to show.
            if (view == null) return
            // Stops the refresh spinner for every reply, success or failure, before the body is
            // inspected.
            requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout_level).finishRefresh()
            if (msg.what == LOAD_SUCCESS) {
                val data = msg.obj
                if (data == null || data == "") {
                    showNoDataView()
                    showToast("当前没有数据")
                    return
                }
                // An HTML page in place of JSON, such as a server error page, counts as a failed
                // load.
                if (data.toString().startsWith("<html>")) {
                    showToast("获取失败，请稍后重试")
                    showReloadView()
                    return
                }
                val homeLevelBean = try {
                    Gson().fromJson(data as String, HomeLevel.HomeLevelBean::class.java)
                } catch (e: JsonSyntaxException) {
                    // Any other body that is not JSON is a failed request as well.
                    showToast("获取失败，请稍后重试")
                    showReloadView()
                    return
                }
                // A code other than 200, or a 200 with a null or empty data list, shows the empty
                // layout and leaves lists as it was.
                if (homeLevelBean.code == 200) {
                    if (homeLevelBean.data!=null&&homeLevelBean.data.isNotEmpty()){
                        lists.addAll(homeLevelBean.data)
                        adapter.setData(lists)
                        showListView()
                    }else{
                        showNoDataView()
                    }
                }else{
                    showNoDataView()
                }
            } else if (msg.what == LOAD_FAILURE) {
                showToast("数据请求失败")
                showReloadView()
            }
        }
    } //声明一个handler


    /**
     * Defaults ask for page 1 with up to 200 items; these parameters shadow the page and limit
     * fields.
     */
    private fun getData(page: Int = 1, limit: Int = 200) {
        val hashMap = httpBodyMap()
        hashMap["type"] = 3
        hashMap["scenario"] = 1
        hashMap["page"] = page
        hashMap["limit"] = limit
        // A null tabData sends the text "null" here, because toString on a null receiver returns
        // that.
        hashMap["category_ids"] = tabData?.id.toString()
        // Signed before the sign key is added, so the map passed to sign holds only the request
        // fields.
        val sign = sign(hashMap)
        hashMap["sign"] = sign
        Log.d(TAG, "Playing_Background: param = $hashMap")
        OkhttpHelper.post(hashMap, "https://api.example/api/v1/whole/banner", MyApp.loginToken, object : IHttpCallback {
            override fun onSuccess(data: Any?) {
                Log.d(TAG, "onSuccess:Playing_Background data = $data")
                val msg = Message()
                msg.obj = data
                msg.what = LOAD_SUCCESS
                // Passing the raw body to the handler moves parsing and view updates onto the main
                // thread.
                handler.sendMessage(msg)
            }

            override fun onFailed(error: Any?) {
                Log.d(TAG, "onFailed: error = $error")
                handler.sendEmptyMessage(LOAD_FAILURE)
            }
        })
    }

    companion object {
        private const val ARG_PARAM1 = "param1"

        @JvmStatic
        fun newInstance(tabData: HypnosisTab.DataList) =
            HomeLevelFragment().apply {
                arguments = Bundle().apply {
                    putSerializable(ARG_PARAM1, tabData)
                }
            }
    }
}
