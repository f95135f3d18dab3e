/*
 * Shows the user's saved voice entries in a vertical list, loaded from the collection endpoint
 * with type 1. initData and pull-to-refresh both clear the shared list and call getCollectionList.
 * That method posts a signed request and forwards the reply to a main-looper handler as a Message.
 * The handler validates and parses the JSON, appends the entries to the list, passes it to the
 * adapter and shows the list, empty or reload layout through the three show methods.
 */
package com.ty.qingsong.ui.fragment

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import com.ty.qingsong.MyApp
import com.ty.qingsong.R
import com.ty.qingsong.adapter.CollectionVoiceAdapter
import com.ty.qingsong.base.BaseFragment
import com.ty.qingsong.entity.Collection
import com.ty.qingsong.http.IHttpCallback
import com.ty.qingsong.http.OkhttpHelper
import com.ty.qingsong.http.httpBodyMap
import com.ty.qingsong.http.sign
import com.ty.qingsong.ui.activity.CollectionActivity
import com.ty.qingsong.util.showToast
import kotlinx.android.synthetic.main.fragment_collection_voice.*

class CollectionVoiceFragment : BaseFragment() {

    // Message.what codes matched in handleMessage; they must differ for success and failure to be
    // told apart.
    private var LOAD_SUCCESS = 0;
    private val LOAD_FAILURE = 1;

    // Declared before lists and adapter, but it reads them only when a message arrives, long after
    // construction. Bound to the main looper, so the view updates below run on the main thread.
    private val handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            // A reply that arrives after the view is gone has nothing to show.
            if (view == null) return
            // Ends the refresh animation for both outcomes, ahead of the branch.
            refreshLayout_voice.finishRefresh()
            when (msg.what) {
                LOAD_SUCCESS -> {
                    // A null or empty body shows the no-data layout, not the reload one.
                    if (msg.obj == null || msg.obj == "") {
                        showNoDataView()
                        showToast("当前没有数据")
                        return
                    }
                    // A body starting with <html> is treated as an error page and is never handed
                    // to Gson.
                    if (msg.obj.toString().startsWith("<html>")) {
                        showToast("获取失败，请稍后重试")
                        showReloadView()
                        return
                    }
                    val data = try {
                        // The payload must be a String for this cast; only JSON syntax errors are
                        // caught.
                        Gson().fromJson(msg.obj as String, Collection.CollectionBean::class.java)
                    } catch (e: JsonSyntaxException) {
                        // Any other body that is not JSON is a failed load as well.
                        showToast("获取失败，请稍后重试")
                        showReloadView()
                        return
                    }
                    if (data.code == 200) {
                        // The safe call covers both a null data and a null list, so either case
                        // falls to the no-data layout.
                        if (data.data?.list == null || data.data.list.isEmpty()) {
                            showNoDataView()
                        } else {
                            if (data.data.list.isEmpty()) {
                                showNoDataView()
                            } else {
                                // Appends rather than replaces; correctness depends on lists
                                // having been cleared before the request.
                                lists.addAll(data.data.list)
                                adapter.setData(lists)
                                showListView()
                            }
                        }
                    } else {
                        showNoDataView()
                    }
                }
                LOAD_FAILURE -> {
                    showToast("数据请求失败")
                    showReloadView()
                }
            }
        }
    }
    // Shared by the refresh path and the handler. It is cleared before each request and refilled
    // on success, so repeated refreshes do not duplicate entries.
    private val lists = mutableListOf<Collection.DateList>()
    private lateinit var adapter: CollectionVoiceAdapter
    private var page = 1
    private var limit = 10

    // Assigned in onAttach through a cast, so attaching to anything other than a
    // CollectionActivity throws ClassCastException.
    private lateinit var activity: CollectionActivity

    override fun getLayoutId(): Int {
        return R.layout.fragment_collection_voice
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        activity = context as CollectionActivity
    }

    override fun initView(view: View) {
        val layoutManager = LinearLayoutManager(mContext)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        recycler_voice.layoutManager = layoutManager
        adapter = CollectionVoiceAdapter(mContext)
        recycler_voice.adapter = adapter
        adapter.notifyDataSetChanged()
        // Empties the list before re-requesting, so the reloaded entries replace the old ones.
        refreshLayout_voice.setOnRefreshListener(OnRefreshListener {
            //网络请求
            lists.clear()
            getCollectionList()
        })
        refreshLayout_voice.setOnLoadMoreListener(OnLoadMoreListener {
        })
    }

    override fun initData() {
        //界面初始化网络请求
        lists.clear()
        getCollectionList()
    }

    companion object {
        @JvmStatic
        fun newInstance() =
            CollectionVoiceFragment()
    }

    // Both callers pass no arguments, so with these defaults each request asks for page 1 with a
    // limit of 200.
    private fun getCollectionList(page: Int = 1, limit: Int = 200) {
        val param = httpBodyMap()
        param["type"] = 1
        param["page"] = page
        param["limit"] = limit
        // The sign is taken over the map as filled so far, so it must stay the last entry set.
        param["sign"] = sign(param)
        Log.d(TAG, "Collection_List: param = $param")
        OkhttpHelper.post(
            param,
            "https://api.example/api/v1/user/collection",
            MyApp.loginToken,
            object : IHttpCallback {
                // The raw body goes to the handler unparsed; all checks happen on the main thread.
                override fun onSuccess(data: Any?) {
                    Log.d(TAG, "onSuccess:Collection_List data = $data")
                    val msg = Message()
                    msg.obj = data
                    msg.what = LOAD_SUCCESS
                    handler.sendMessage(msg)
                }

                override fun onFailed(error: Any?) {
                    Log.d(TAG, "onFailed: error = $error")
                    handler.sendEmptyMessage(LOAD_FAILURE)
                }

            })
    }

    // Exactly one of the three layouts is left visible by each show method. The view!!
    // dereferences depend on the null-view guard in handleMessage.
    private fun showNoDataView() {
        view!!.findViewById<View>(R.id.layout_reload_data).visibility = View.GONE
        view!!.findViewById<View>(R.id.layout_no_data).visibility = View.VISIBLE
        view!!.findViewById<View>(R.id.refreshLayout_voice).visibility = View.GONE
    }

    private fun showReloadView() {
        view!!.findViewById<View>(R.id.layout_reload_data).visibility = View.VISIBLE
        view!!.findViewById<View>(R.id.layout_no_data).visibility = View.GONE
        view!!.findViewById<View>(R.id.refreshLayout_voice).visibility = View.GONE
    }

    private fun showListView() {
        view!!.findViewById<View>(R.id.layout_reload_data).visibility = View.GONE
        view!!.findViewById<View>(R.id.layout_no_data).visibility = View.GONE
        view!!.findViewById<View>(R.id.refreshLayout_voice).visibility = View.VISIBLE
    }

}
