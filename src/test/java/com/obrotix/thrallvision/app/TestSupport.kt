package com.obrotix.thrallvision.app

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.obrotix.thrallvision.stubs.AppHost
import com.obrotix.thrallvision.stubs.ThrallServer
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/** Runs the main looper (and lets background threads work) until [condition] holds. */
fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(10)
    }
}

/** Advances the app's clock by [ms], letting background threads keep up. */
fun idleFor(ms: Long) {
    var left = ms
    while (left > 0) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(minOf(left, 250)))
        Thread.sleep(5)
        left -= 250
    }
}

fun prefs() = RuntimeEnvironment.getApplication().getSharedPreferences("ThrallPrefs", Context.MODE_PRIVATE)

/** A host prepared as the start command does it, with the splash already seen. */
fun prepareHost(grantPermissions: Boolean = true, welcomeSeen: Boolean = true): ThrallServer =
    AppHost.prepare(grantPermissions).also { prefs().edit().putBoolean("welcome_seen", welcomeSeen).commit() }

/** Saves a signed-in session for the demo account, as a previous run would have left it. */
fun saveSession(server: ThrallServer, expiresAt: Long? = null) {
    val reply = server.auth.signIn("demo")
    SecureSessionStore(RuntimeEnvironment.getApplication()).saveTokenPair(
        reply["accessToken"] as String, reply["refreshToken"] as String,
        expiresAt ?: (reply["accessTokenExpiresAtEpochMilliseconds"] as Number).toLong()
    )
    prefs().edit().putLong("party_id", (reply["partyId"] as Number).toLong()).commit()
}

private val launched = mutableListOf<ActivityController<MainActivity>>()

/** The app as the launcher starts it. */
@Suppress("UNCHECKED_CAST")
fun launch(): ActivityController<MainActivity> =
    (AppHost.launchFromLauncher() as ActivityController<MainActivity>).setup().also { launched += it }

/**
 * Ends the test's app as Android would (each activity destroyed, closing its connections), then the
 * server, so that no late callback of this test reaches the next one.
 */
fun endApp(server: ThrallServer?) {
    launched.forEach { runCatching { if (!it.get().isDestroyed) it.pause().stop().destroy() } }
    launched.clear()
    shadowOf(Looper.getMainLooper()).idle()
    server?.stop()
    Thread.sleep(100)
    shadowOf(Looper.getMainLooper()).idle()
}

/** The visible views under this one whose text is [text]. */
fun View.findTexts(text: String): List<TextView> = when {
    this is TextView && this.text.toString() == text && isShown -> listOf(this)
    this is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).findTexts(text) }
    else -> emptyList()
}

/** Clicks the first visible view showing [text] that is, or sits in, something clickable. */
fun MainActivity.tap(text: String) {
    val target = window.decorView.findTexts(text).firstNotNullOfOrNull { found ->
        generateSequence<View>(found) { it.parent as? View }.firstOrNull { it.isClickable }
    } ?: error("no visible clickable \"$text\"")
    target.performClick()
    shadowOf(Looper.getMainLooper()).idle()
}
