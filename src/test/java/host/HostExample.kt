/*
 * The start of the program: a uni-app page's part, done by the host under Robolectric.
 *   mvn -q test -Dtest=HostExample -Dexample=FaceAISDK-Core.addFaceBySDKImage -Dargs='["u1","@face.jpg","cb"]'
 * example names module.method (or module.id); args is the JSON array of its arguments, where
 * "@path" is that image file as base64 and "cb" a callback that prints what it receives (as an
 * options key: success, fail, complete, resolve, reject). Several calls in one run:
 * example 'A.m1;A.m2' with args '[[...],[...]]'; "$name" is the name field of the last result.
 * After each call it waits, for a bounded time, until each argument that holds a callback has
 * received an answer and the SDK's background work is done (Host.await). Bitmaps are drawn with
 * native graphics, as under the SDK's tests.
 */
package host

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSObject
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HostExample {
    private var last: Any? = null
    /** The indexes of the current call's arguments that hold a callback, and of those that have answered. */
    private val owed = mutableSetOf<Int>()
    private val answered = mutableSetOf<Int>()

    @Test
    fun run() {
        val calls = System.getProperty("example").orEmpty().split(';').filter { it.isNotBlank() }
        if (calls.isEmpty()) {
            println("usage: mvn -q test -Dtest=HostExample -Dexample=module.method -Dargs='[json...]'")
            return
        }
        val text = System.getProperty("args").orEmpty().takeUnless { it.isBlank() || it.startsWith("\${") } ?: "[]"
        val args = JSONArray(text)
        Host.start()
        calls.forEachIndexed { i, call ->
            val callArgs = if (calls.size > 1) args.getJSONArray(i) else args
            println("> $call ${callArgs}")
            owed.clear()
            answered.clear()
            val result = Host.call(call.substringBeforeLast('.'), call.substringAfterLast('.'),
                *Array(callArgs.length()) { value(callArgs.get(it), "callback", it) })
            if (result != null && result != Unit) println("return: $result")
            Host.await(Duration.ofSeconds(30)) { answered.containsAll(owed) }
        }
    }

    private fun value(json: Any?, key: String, arg: Int): Any? = when {
        json == JSONObject.NULL -> null
        json is JSONObject -> UTSJSONObject(json.keys().asSequence().associateWith { value(json.get(it), it, arg) })
        json is JSONArray -> UTSArray((0 until json.length()).map { value(json.get(it), key, arg) })
        json == "cb" -> UTSCallback { received ->
            answered += arg
            last = received.firstOrNull()
            println("$key: ${received.joinToString(", ")}")
        }.also { owed += arg }
        json is String && json.startsWith("@") -> Base64.getEncoder().encodeToString(File(json.substring(1)).readBytes())
        json is String && json.startsWith("$") -> when (val source = last) {
            is UTSObject -> source[json.substring(1)]
            is UTSJSONObject -> source[json.substring(1)]
            else -> null
        }
        else -> json
    }
}
