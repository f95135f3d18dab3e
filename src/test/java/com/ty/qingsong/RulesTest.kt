/*
 * Checks the helpers the screens depend on: request signing against the backend's bodySign, the
 * phone number rule, the fast-click guard and LiveDataBus delivery across threads and lifecycles.
 * post sends a map through OkhttpHelper, waits until either callback has stored an answer, and
 * parses that answer as JSON. A failure text therefore makes the JSONObject constructor throw.
 */
package com.ty.qingsong

import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import com.ty.qingsong.backend.bodySign
import com.ty.qingsong.http.IHttpCallback
import com.ty.qingsong.http.OkhttpHelper
import com.ty.qingsong.http.httpBodyMap
import com.ty.qingsong.http.sign
import com.ty.qingsong.livedatabus.LiveDataBus
import com.ty.qingsong.util.checkPhoneNum
import com.ty.qingsong.util.isFastClick
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Signed requests, the event bus and the rules the screens rest on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @get:Rule
    val rule = BackendRule()

    private fun post(map: Map<String, Any>, endpoint: String): JSONObject {
        var answer: Any? = null
        OkhttpHelper.post(map, "https://api.example/api/v1/$endpoint", "", object : IHttpCallback {
            override fun onSuccess(data: Any?) {
                answer = data
            }

            override fun onFailed(error: Any?) {
                answer = "failed $error"
            }
        })
        waitFor { answer != null }
        return JSONObject(answer.toString())
    }

    @Test
    fun theServerAcceptsTheAppsSignAndRefusesAChangedField() {
        val map = httpBodyMap()
        map["scenario"] = 1
        // The sign is computed while the map has no sign entry. Changing scenario afterwards keeps
        // the old sign, and the server must answer 403 with 签名错误.
        map["sign"] = sign(map)
        assertEquals(bodySign(map.mapValues { it.value.toString() }), map["sign"])
        assertEquals(200, post(map, "whole/categoryByAudio").getInt("code"))

        map["scenario"] = 2
        val refused = post(map, "whole/categoryByAudio")
        assertEquals(403, refused.getInt("code"))
        assertEquals("签名错误", refused.getString("msg"))
    }

    @Test
    fun phoneNumbersAreElevenDigitsFrom13To19() {
        // Prefixes 13 and 19 pass. A 12 prefix, lengths 10 and 12, and a trailing letter all fail.
        assertTrue(checkPhoneNum("13912345678"))
        assertTrue(checkPhoneNum("19912345678"))
        assertFalse(checkPhoneNum("12912345678"))
        assertFalse(checkPhoneNum("1391234567"))
        assertFalse(checkPhoneNum("139123456789"))
        assertFalse(checkPhoneNum("1391234567a"))
    }

    @Test
    fun clicksWithinASecondAreFast() {
        // Sleeping over a second first makes the next call not fast whatever came before; the call
        // right after it is fast.
        Thread.sleep(1100)
        assertFalse(isFastClick())
        assertTrue(isFastClick())
        Thread.sleep(1100)
        assertFalse(isFastClick())
    }

    @Test
    fun busDeliversFromAnyThreadUntilTheOwnerIsDestroyed() {
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java).setup()
        val received = mutableListOf<Any>()
        // A send from a worker thread arrives only after the main looper idles. After the owner is
        // destroyed, a send is not delivered.
        LiveDataBus.with(10099).observeForever(controller.get()) { received.add(it) }
        val sender = Thread { LiveDataBus.send(10099, "from a worker") }
        sender.start()
        sender.join()
        shadowOf(Looper.getMainLooper()).idle()
        LiveDataBus.send(10099, "from main")
        assertEquals(listOf<Any>("from a worker", "from main"), received)

        controller.destroy()
        LiveDataBus.send(10099, "after destroy")
        assertEquals(2, received.size)
    }
}
