package live.xproject.xplay.core

import android.content.Context
import live.xproject.xplay.data.prefs.SavedAccount

/** The account granted to this device, and a logout that is owed, in their own preferences. */
object DeviceGuard {
    private fun prefs(ctx: Context) = ctx.getSharedPreferences("device_guard", Context.MODE_PRIVATE)

    fun logoutOwed(ctx: Context): Boolean = prefs(ctx).getBoolean("logout_owed", false)

    /** Finishes the owed logout: the grant and the flag are cleared; true when that was saved. */
    fun settleLogout(ctx: Context): Boolean = prefs(ctx).edit().clear().commit()

    fun restore(ctx: Context): SavedAccount? {
        val prefs = prefs(ctx)
        val u = prefs.getString("u", null) ?: return null
        return SavedAccount(prefs.getString("portal", null).orEmpty(), u, prefs.getString("p", null).orEmpty())
    }
}
