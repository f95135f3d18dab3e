/*
 * Shows the user's saved hypnosis entries in a two-column grid, loaded from the collection
 * endpoint with type 2. Both initData and the pull-to-refresh listener clear the shared list and
 * call getCollectionList. Its HTTP callback only packs the reply into a Message for the
 * main-looper handler. The handler parses the JSON, appends the entries, hands the list to the
 * adapter and switches among the list, empty and reload layouts through the three show methods.
 * Tapping an entry publishes it on the LiveDataBus together with a tag string and then closes the
 * hosting activity.
 */
package com.ty.qingsong.ui.fragment

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.ty.qingsong.MyApp
import com.ty.qingsong.R
import com.ty.qingsong.adapter.CollectionHypnosisAdapter
import com.ty.qingsong.base.BaseFragment
import com.ty.qingsong.entity.Collection
import com.ty.qingsong.http.IHttpCallback
import com.ty.qingsong.http.OkhttpHelper
import com.ty.qingsong.http.httpBodyMap
import com.ty.qingsong.http.sign
import com.ty.qingsong.livedatabus.LiveDataBus
import com.ty.qingsong.livedatabus.event.EVENT_HYPNOSIS
import com.ty.qingsong.livedatabus.event.EVENT_MAINACTIVITY_TAG
import com.ty.qingsong.ui.activity.CollectionActivity
import com.ty.qingsong.util.showToast
import kotlinx.android.synthetic.main.fragment_collection_hypnosis.*

class CollectionHypnosisFragment : BaseFragment() {
    // Set in onAttach. Because of the cast there, this fragment can only attach to a
    // CollectionActivity; any other host throws ClassCastException.
    private lateinit var activity: CollectionActivity
    private lateinit var adapter: CollectionHypnosisAdapter
    // Backing list shared by the refresh path and the handler. It is cleared before each request,
    // filled on success and passed whole to the adapter, so a refresh that returns 3 entries shows
    // 3, not the old ones plus 3.
    private val lists = mutableListOf<Collection.DateList>()
    // Values for Message.what that the handler's when branches on; the two must stay different or
    // a failure would be read as a success.
    private var LOAD_SUCCESS = 0
    private val LOAD_FAILURE = 1
    private var page = 1
    private var limit = 10

    override fun getLayoutId(): Int {
        return R.layout.fragment_collection_hypnosis
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        activity = context as CollectionActivity
    }

    override fun initView(view: View) {
        val layoutManager = GridLayoutManager(mContext, 2)
        recyclerView.layoutManager = layoutManager
        adapter = CollectionHypnosisAdapter(mContext)
        // On a tap, the entry is published before the tag, and both are sent before the activity
        // finishes.
        adapter.setOnItemClickListener(object : CollectionHypnosisAdapter.OnItemClickListener {
            override fun play(data: Collection.DateList) {
                LiveDataBus.send(EVENT_HYPNOSIS, data);
                LiveDataBus.send(EVENT_MAINACTIVITY_TAG, "show_hypnosis");
                activity.finish()
            }
        })
        recyclerView.adapter = adapter
        // Clearing first keeps a pull-to-refresh from appending a second copy of the entries
        // already shown.
        refreshLayout_hypnosis.setOnRefreshListener {
            lists.clear()
            getCollectionList()
        }
        refreshLayout_hypnosis.setOnLoadMoreListener {
        }
    }

    override fun initData() {
        //界面初始化网络请求
        lists.clear()
        getCollectionList()
    }

    companion object {
        @JvmStatic
        fun newInstance() =
            CollectionHypnosisFragment()
    }

    // Builds the signed body and posts it with the login token. No view is touched here: the
    // callback forwards the raw body as a LOAD_SUCCESS message, or sends an empty LOAD_FAILURE
    // message.
    private fun getCollectionList(page: Int = 1, limit: Int = 200) {
        val param = httpBodyMap()
        param["type"] = 2
        // The request body sets page 1 and a limit of 200 entries.
        param["page"] = 1
        param["limit"] = 200
        // The sign is computed from the map after type, page and limit are in place, so any new
        // field must be added before this line to be covered by it.
        param["sign"] = sign(param)
        Log.d(TAG, "Collection_List_Hypnosis: param = $param")
        OkhttpHelper.post(
            param,
            "https://api.example/api/v1/user/collection",
            MyApp.loginToken,
            object : IHttpCallback {
                override fun onSuccess(data: Any?) {
                    Log.d(TAG, "onSuccess:Collection_List_Hypnosis data = $data")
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

    // Bound to the main looper, so handleMessage and every view change in it run on the main
    // thread, whichever thread the HTTP callback uses.
    private val handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            // A reply that arrives after the view is gone has nothing to show.
            if (view == null) return
            // Stops the refresh indicator for every outcome, before the success or failure branch
            // runs.
            refreshLayout_hypnosis.finishRefresh()
            when (msg.what) {
                LOAD_SUCCESS -> {
                    // An absent or empty body counts as no data, not as a failed load.
                    if (msg.obj == null || msg.obj == "") {
                        showNoDataView()
                        showToast("当前没有数据")
                        return
                    }
                    // A body beginning with <html> is taken as an error page and shows the reload
                    // layout without any parse attempt.
                    if (msg.obj.toString().startsWith("<html>")) {
                        showToast("获取失败，请稍后重试")
                        showReloadView()
                        return
                    }
                    val data = try {
                        // The cast requires the success payload to be a String; only JSON syntax
                        // errors are caught below.
                        Gson().fromJson(msg.obj as String, Collection.CollectionBean::class.java)
                    } catch (e: JsonSyntaxException) {
                        // Any other body that is not JSON is a failed load as well.
                        showToast("获取失败，请稍后重试")
                        showReloadView()
                        return
                    }
                    // Only code 200 with a non-null data and a non-empty list reaches the grid.
                    // Any other code, a null data or an empty list shows the no-data layout.
                    if (data.code == 200) {
                        Log.e(TAG, "onSuccess: name =" + Thread.currentThread().name + " ");
                        if (data.data == null || data.data.list.isEmpty()) {
                            showNoDataView()
                        } else {
                            if (data.data.list.isEmpty()) {
                                showNoDataView()
                            } else {
                                // Appends to whatever lists already holds, which relies on callers
                                // clearing it before each request.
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

    // Each of the three show methods makes exactly one of the reload, no-data and refresh layouts
    // visible. They dereference view with !!, which is why handleMessage returns early once the
    // view is gone.
    private fun showNoDataView() {
        view!!.findViewById<View>(R.id.layout_reload_data).visibility = View.GONE
        view!!.findViewById<View>(R.id.layout_no_data).visibility = View.VISIBLE
        view!!.findViewById<View>(R.id.refreshLayout_hypnosis).visibility = View.GONE
    }

    private fun showReloadView() {
        view!!.findViewById<View>(R.id.layout_reload_data).visibility = View.VISIBLE
        view!!.findViewById<View>(R.id.layout_no_data).visibility = View.GONE
        view!!.findViewById<View>(R.id.refreshLayout_hypnosis).visibility = View.GONE
    }

    private fun showListView() {
        view!!.findViewById<View>(R.id.layout_reload_data).visibility = View.GONE
        view!!.findViewById<View>(R.id.layout_no_data).visibility = View.GONE
        view!!.findViewById<View>(R.id.refreshLayout_hypnosis).visibility = View.VISIBLE
    }
}
