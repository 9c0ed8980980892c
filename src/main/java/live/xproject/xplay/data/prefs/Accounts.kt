package live.xproject.xplay.data.prefs

import android.content.Context

data class SavedAccount(val portal: String, val u: String, val p: String)

/** The saved accounts, one entry per portal and user, and which was saved last. */
class Accounts(context: Context) {
    private val prefs = context.getSharedPreferences("accounts", Context.MODE_PRIVATE)

    fun upsert(account: SavedAccount) {
        val key = "${account.portal}\n${account.u}"
        prefs.edit().putString(key, account.p).putString("last", key).apply()
    }

    fun last(): SavedAccount? {
        val key = prefs.getString("last", null) ?: return null
        val (portal, u) = key.split("\n", limit = 2)
        return SavedAccount(portal, u, prefs.getString(key, null) ?: return null)
    }
}
