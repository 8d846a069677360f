/*
 * Calls getUTSAlipayOauthCode through Host.call with an auth URL, a scheme and resolve and reject
 * callbacks, then checks which callback answers and with what. OpenAuthTask builds its answer from
 * the URL's query: app_id, scope and state pass through, while a missing app_id gives code 4001
 * and no auth code.
 */
package uts.sdk.modules.ohyesAlipayOauth

import host.Host
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UniActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AlipayOauthTest {
    private val answers = ArrayList<Pair<String, UTSAlipayOAuthResponse>>()

    private fun authorize(url: String) {
        // The scheme is part of the text OpenAuthTask hashes into auth_code.
        val options = UTSJSONObject(mapOf("url" to url, "scheme" to "demoapp",
            "resolve" to UTSCallback { answers.add("resolve" to it[0] as UTSAlipayOAuthResponse) },
            "reject" to UTSCallback { answers.add("reject" to it[0] as UTSAlipayOAuthResponse) }))
        Host.call("ohyes-alipay-oauth", "getUTSAlipayOauthCode", options)
    }

    @Test
    fun authCodeResolvesWithTheResultFields() {
        Host.start()
        authorize("https://authweb.alipay.com/auth?auth_type=PURE_OAUTH_SDK&app_id=2021&scope=auth_user&state=s1")
        // Exactly one answer must have arrived for the call.
        val (how, response) = answers.single()
        assertEquals("resolve", how)
        assertEquals(9000, response.resultCode)
        assertEquals("2021", response.appId)
        assertEquals("auth_user", response.scope)
        assertEquals("s1", response.state)
        assertEquals("SUCCESS", response.resultCodeAuth)
        // auth_code is the first 32 hex digits of a SHA-256 digest.
        assertEquals(32, response.authCode!!.length)
    }

    @Test
    fun noAuthCodeOrNoActivityRejects() {
        Host.start()
        authorize("https://authweb.alipay.com/auth?scope=auth_user")
        // Another UniActivity is built and destroyed before the second call. That call must then
        // reject with code -1 and the module's error text, even though its URL has an app_id.
        Robolectric.buildActivity(UniActivity::class.java).setup().destroy()
        authorize("https://authweb.alipay.com/auth?app_id=2021")
        assertEquals(listOf("reject", "reject"), answers.map { it.first })
        assertEquals(4001, answers[0].second.resultCode)
        assertNull(answers[0].second.authCode)
        assertEquals(-1, answers[1].second.resultCode)
        assertEquals("SDK 错误", answers[1].second.error)
    }
}
