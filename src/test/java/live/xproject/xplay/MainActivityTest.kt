/*
 * End-to-end checks of startup routing and the home banners. Each test starts a fresh StandIn
 * through App.start with properties as data and seeds an account or grant in which {self} becomes
 * the server's URL. It then asserts the route, the stored preferences, the visible texts or the
 * URL an Intent opened. App.stop after each test shuts the server down. One test pins UserInfo's
 * number coercion and AccountState's refusal rule directly.
 */
package live.xproject.xplay

import live.xproject.xplay.core.AccountIssue
import live.xproject.xplay.core.AccountState
import live.xproject.xplay.core.DeviceGuard
import live.xproject.xplay.data.model.UserInfo
import live.xproject.xplay.data.prefs.Accounts
import live.xproject.xplay.data.prefs.SavedAccount
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @After
    fun stop() = App.stop()

    private fun route(a: MainActivity) = a.nav.currentDestination?.route

    /**
     * Seeds ann as the saved account with a telegram link, so each test's data adds only what it
     * varies.
     */
    private fun home(data: String) = App.start("user.ann.password=pw\ntrial.telegram=https://t.example\n$data", "{self},ann,pw")

    private fun shows(a: MainActivity, text: String) = App.idleUntil { text in App.texts(a) }

    /**
     * nextStartedActivity consumes the recorded intent and is null when none was started, which
     * makes dataString throw.
     */
    private fun opened(a: MainActivity) = shadowOf(a).nextStartedActivity.dataString

    @Test
    fun savedAccountIsRestored() {
        assertEquals("profiles", route(App.start("user.ann.password=pw\nuser.ann.exp=+5d", "{self},ann,pw")))
    }

    @Test
    fun savedAccountPastItsExpiryEndsTheTrial() {
        // -1h puts exp_date one hour in the past.
        assertEquals("trial_ended", route(App.start("user.ann.password=pw\nuser.ann.exp=-1h", "{self},ann,pw")))
    }

    @Test
    fun grantWithBlankPortalLogsInAtTheConfigsFirstPortalAndIsSaved() {
        val data = "user.ann.password=pw\nconfig.portals={self}\nconfig.primaryPortal=http://127.0.0.1:9"
        // Blank portal in the grant: the saved account is expected at the config's first portal
        // ({self}), not at the primaryPortal address.
        val a = App.start(data, grant = ",ann,pw")
        assertEquals("profiles", route(a))
        assertEquals(SavedAccount(App.server!!.url(), "ann", "pw"), Accounts(a).last())
    }

    @Test
    fun loginThePortalRefusesStartsTheTrial() {
        val a = App.start("user.ann.password=pw", grant = "{self},ann,wrong")
        assertEquals("trial_start", route(a))
        assertNull(Accounts(a).last())
    }

    @Test
    fun settledLogoutLeavesTheGrantUnused() {
        // With a logout owed, the grant is cleared rather than used, so DeviceGuard.restore gives
        // null.
        val a = App.start("user.ann.password=pw", grant = "{self},ann,pw", logoutOwed = true)
        assertEquals("trial_start", route(a))
        assertNull(DeviceGuard.restore(a))
    }

    @Test
    fun expiryWithinAWeekWarnsRenewsAndCloses() {
        // +73h is 3.04 days, expected to show as 3 days.
        val a = home("user.ann.exp=+73h")
        assertTrue(shows(a, "Il tuo abbonamento scade tra 3 giorni"))
        App.click(a, "Rinnova")
        assertEquals("https://renew.example/", opened(a))
        App.click(a, "Chiudi")
        assertFalse("Rinnova" in App.texts(a))
    }

    @Test
    fun expiryUnderADayShowsExpired() {
        // +12h is under a day and is expected to show as expired, not as 0 days.
        assertTrue(shows(home("user.ann.exp=+12h"), "Il tuo abbonamento è scaduto"))
    }

    @Test
    fun refusedAccountWithoutExpiryShowsTheDetailAndNoTrial() {
        val a = home("user.ann.status=Banned\nuser.ann.message=Max connections reached")
        assertTrue(shows(a, "Max connections reached"))
        // Waits another second so a late trial banner would have had time to appear before its
        // absence is asserted.
        App.idleUntil(1) { false }
        assertFalse(App.texts(a).any { it.startsWith("Free trial") })
    }

    @Test
    fun refusalRuleAndNumberCoercion() {
        // A string "1" for auth reads as 1, and a numeric exp_date 5 reads as the text "5".
        assertEquals(UserInfo(1, "Active", "5", null), UserInfo.from(JSONObject("""{"auth":"1","status":"Active","exp_date":5}""")))
        assertNull(AccountState.refusal(UserInfo(1, "Active", null, null)))
        // A blank message falls back to the status, so the detail is "Banned".
        assertEquals(AccountIssue("Banned"), AccountState.refusal(UserInfo(1, "Banned", null, "")))
        // auth 0 is refused even when the status is Active, and the message becomes the detail.
        assertEquals(AccountIssue("Bad login"), AccountState.refusal(UserInfo(0, "Active", null, "Bad login")))
    }

    @Test
    fun trialCountsDownAndSubscribes() {
        // An absolute time 5430 s ahead is 1 h 30 m 30 s, expected to show as 1h 30m.
        val a = home("user.ann.exp=${System.currentTimeMillis() / 1000 + 5430}\ntrial.subscribe=https://sub.example\ntrial.price=€5")
        assertTrue(shows(a, "Free trial: 1h 30m left"))
        assertTrue(shows(a, "Subscribe €5"))
        App.click(a, "Subscribe €5")
        assertEquals("https://sub.example", opened(a))
    }

    @Test
    fun withoutSubscribeLinkTheButtonOpensTelegram() {
        val a = home("user.ann.exp=+2h")
        assertTrue(shows(a, "Subscribe"))
        App.click(a, "Subscribe")
        assertEquals("https://t.example", opened(a))
    }
}
