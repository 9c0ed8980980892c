package live.xproject.xplay

import androidx.navigation.NavHostController
import live.xproject.xplay.core.DeviceGuard
import live.xproject.xplay.core.ServiceLocator
import live.xproject.xplay.data.prefs.SavedAccount

/**
 * Pick the first screen on start:
 *
 * 1. Xtream restored from the store  →  "profiles", unless the account has
 *    expired (see 4).
 * 2. Restore failed and this install owes a logout settlement  →  settle it
 *    first; if settling fails, nothing else is tried.
 * 3. Device-bound grant returned an identity  →  silently re-authenticate with
 *    it and save the account on success.
 * 4. Logged in, but the account's expiry date lies in the past  →
 *    "trial_ended"; not logged in at all  →  "trial_start".
 */
suspend fun NavHostController.navigateAfterStartup(activity: MainActivity) {
    var started = ServiceLocator.xtream.restore()

    // Settle a logout that didn't finish saving before restoring the grant;
    // a failed settlement skips the silent login.
    val proceed = started || !DeviceGuard.logoutOwed(activity.applicationContext) ||
        DeviceGuard.settleLogout(activity.applicationContext)
    if (!started && proceed) {
        val grant = DeviceGuard.restore(activity.applicationContext)
        if (grant != null) {
            // Resolve the portal: re-use the one in the grant; otherwise fall
            // back to the server's current first portal, then its primary one.
            val portal = grant.portal.ifBlank {
                // A config load that throws yields an empty portal, so the silent login is
                // skipped.
                runCatching { ServiceLocator.config.load() }.getOrNull()
                    ?.let { it.portals?.firstOrNull()?.url ?: it.primaryPortal }
                    .orEmpty()
            }
            if (portal.isNotBlank()) {
                // A throwing login counts as not started, leading to "trial_start".
                started = runCatching {
                    ServiceLocator.xtream.login(portal, grant.u, grant.p).isSuccess
                }.getOrDefault(false)
                if (started) {
                    // A failed save is ignored, so the login still counts as started.
                    runCatching { ServiceLocator.accounts.upsert(SavedAccount(portal, grant.u, grant.p)) }
                }
            }
        }
    }

    // Expiry is in epoch seconds; any value between 1 and now means expired.
    val lapsed = started && runCatching { ServiceLocator.xtream.accountInfo() }.getOrNull()?.let { info ->
        val expiry = info.expDate?.toLongOrNull() ?: return@let false
        // A zero or negative expiry never counts as lapsed. The clock is divided by 1000 to
        // compare in seconds, as the range is exclusive of now.
        expiry in 1 until System.currentTimeMillis() / 1000
    } == true

    // Lapsed is checked first because it can only be true when started is.
    val destination = when {
        lapsed -> "trial_ended"
        started -> "profiles"
        else -> "trial_start"
    }
    // popUpTo("intro") pops the anchor so back doesn't return to it.
    navigate(destination) { popUpTo("intro") { inclusive = true } }
}
