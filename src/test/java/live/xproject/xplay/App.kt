/*
 * Drives the real MainActivity under Robolectric with native graphics. Launcher.start runs as a
 * JUnit test but acts as the program's entry point: it seeds preferences from system properties,
 * launches the activity, prints the route and on-screen texts, and saves a PNG of the window. App
 * starts a StandIn server, points getJson at it and seeds preferences. It launches the activity
 * and idles the main looper until navigation leaves intro. It also reads and clicks the Compose
 * semantics tree. The server it keeps is the one stop shuts down.
 */
package live.xproject.xplay

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import java.io.FileOutputStream
import java.io.StringReader
import java.util.Properties
import live.xproject.xplay.data.prefs.Accounts
import live.xproject.xplay.data.prefs.SavedAccount
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.StandIn

/** The program's start here, not a test: see the README. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {
    @Test
    fun start() {
        App.seed(System.getProperty("account"), System.getProperty("grant"), System.getProperty("logoutOwed") == "true")
        val a = App.launch()
        // The condition is never met, so this always waits the full 3 seconds and lets late
        // fetches post their results before the capture.
        App.idleUntil(3) { false }
        println("route: ${a.nav.currentDestination?.route}")
        App.texts(a).forEach { println("text: $it") }
        val view = a.window.decorView
        val screen = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(screen))
        // This is a relative path, so a target folder must exist under the working directory or
        // FileOutputStream throws.
        FileOutputStream("target/screen.png").use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}

/** The device's state, then MainActivity until its first screen is up. */
object App {
    var server: StandIn? = null

    /** {self} in account or grant is the stand-in, serving [data]. */
    fun start(data: String, account: String? = null, grant: String? = null, logoutOwed: Boolean = false): MainActivity {
        val self = StandIn(0, Properties().apply { load(StringReader(data)) }).also { server = it }.url()
        System.setProperty("xplay.platform", self)
        seed(account?.replace("{self}", self), grant?.replace("{self}", self), logoutOwed)
        return launch()
    }

    /** Lets the fetches end: what they post to the main looper after a test is lost. */
    fun stop() {
        server?.stop()
        idleUntil(1) { false }
    }

    fun seed(account: String?, grant: String?, logoutOwed: Boolean) {
        // A spec is portal,user,password. Fewer than three parts throws IndexOutOfBoundsException,
        // and a blank portal, as in ",ann,pw", stays empty.
        fun parse(spec: String?) = spec?.split(",")?.let { SavedAccount(it[0], it[1], it[2]) }
        val ctx = RuntimeEnvironment.getApplication()
        parse(account)?.let { Accounts(ctx).upsert(it) }
        // Writes the keys DeviceGuard reads: logout_owed every time, and portal, u and p only when
        // there is a grant.
        val guard = ctx.getSharedPreferences("device_guard", 0).edit().putBoolean("logout_owed", logoutOwed)
        parse(grant)?.let { guard.putString("portal", it.portal).putString("u", it.u).putString("p", it.p) }
        // commit writes synchronously, so the values are stored before launch starts the activity.
        guard.commit()
    }

    fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also {
        // Returns once the route leaves intro, or after 10 seconds without failing.
        idleUntil { it.nav.currentDestination?.route != "intro" }
    }

    fun idleUntil(seconds: Int = 10, done: () -> Boolean): Boolean {
        // Fifty rounds of roughly 20 ms each per second, so 3 seconds gives 150 idles.
        repeat(seconds * 50) {
            shadowOf(Looper.getMainLooper()).idle()
            // Checked after every idle, so a condition that is already true returns after one pass
            // without sleeping.
            if (done()) return true
            Thread.sleep(20)
        }
        return false
    }

    private fun nodes(a: MainActivity): List<SemanticsNode> {
        // Assumes content's first child is the ComposeView, whose first child is the view
        // implementing ViewRootForTest.
        val compose = (a.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0)
        // With merging on, a clickable node carries its children's text, so click can find a
        // button by its label.
        return (compose as ViewRootForTest).semanticsOwner.getAllSemanticsNodes(true)
    }

    private fun SemanticsNode.labels() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    fun texts(a: MainActivity): List<String> = nodes(a).flatMap { it.labels() }

    fun click(a: MainActivity, label: String) {
        // The first node carrying the label must have OnClick, or the lookup throws.
        nodes(a).first { label in it.labels() }.config[SemanticsActions.OnClick].action!!()
        // A single idle pass, so the click's effects are processed before returning.
        idleUntil(1) { true }
    }
}
