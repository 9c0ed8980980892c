package live.xproject.xplay.core

import android.content.Context
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import live.xproject.xplay.BuildConfig
import live.xproject.xplay.data.model.Config
import live.xproject.xplay.data.model.Portal
import live.xproject.xplay.data.model.UserInfo
import live.xproject.xplay.data.model.text
import live.xproject.xplay.data.prefs.Accounts
import live.xproject.xplay.data.prefs.SavedAccount
import org.json.JSONObject

/** The app's shared services, set up from the application context. */
object ServiceLocator {
    lateinit var accounts: Accounts
    lateinit var xtream: Xtream
    val config = RemoteConfig

    fun init(context: Context) {
        accounts = Accounts(context)
        xtream = Xtream(accounts)
    }
}

/** The Xtream session: the account in use, checked at its portal's player_api.php. */
class Xtream(private val accounts: Accounts) {
    private var session: SavedAccount? = null

    /** The account last saved becomes the session, without the network; true when there is one. */
    fun restore(): Boolean {
        session = accounts.last()
        return session != null
    }

    /** Succeeds when [portal] answers auth 1; that account then becomes the session. */
    suspend fun login(portal: String, u: String, p: String): Result<UserInfo> = runCatching {
        val account = SavedAccount(portal, u, p)
        userInfo(account).also {
            check(it.auth == 1) { it.message ?: "login refused" }
            session = account
        }
    }

    /** The session's user_info, fresh from its portal (a refused account's too); null without one. */
    suspend fun accountInfo(): UserInfo? = session?.let { userInfo(it) }

    private suspend fun userInfo(a: SavedAccount): UserInfo {
        fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
        val url = "${a.portal.trimEnd('/')}/player_api.php?username=${enc(a.u)}&password=${enc(a.p)}"
        return UserInfo.from(getJson(url).optJSONObject("user_info") ?: JSONObject())
    }
}

/** The platform's remote config for this tenant. */
object RemoteConfig {
    suspend fun load(): Config {
        val o = getJson(BuildConfig.REMOTE_CONFIG_URL + BuildConfig.TENANT_CODE)
        val portals = o.optJSONArray("portals")
        return Config(
            portals?.let { List(it.length()) { i -> Portal(it.getJSONObject(i).getString("url")) } },
            o.text("primaryPortal")?.ifBlank { null },
        )
    }
}

/** GETs [url] as JSON off the main thread; the system property xplay.platform replaces PLATFORM_URL. */
internal suspend fun getJson(url: String): JSONObject = withContext(Dispatchers.IO) {
    val platform = System.getProperty("xplay.platform")
    JSONObject(URL(if (platform == null) url else url.replace(BuildConfig.PLATFORM_URL, platform)).readText())
}
