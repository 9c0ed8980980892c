package live.xproject.xplay.data.model

import org.json.JSONObject

/** Xtream's user_info. A number may come as "5" or 5: both are read alike. */
data class UserInfo(val auth: Int, val status: String?, val expDate: String?, val message: String?) {
    companion object {
        fun from(o: JSONObject) = UserInfo(o.optInt("auth"), o.text("status"), o.text("exp_date"), o.text("message"))
    }
}

/** The value at [key] as text; null when absent or JSON null (optString would give "null"). */
internal fun JSONObject.text(key: String) = if (isNull(key)) null else optString(key)

data class Portal(val url: String)

data class Config(val portals: List<Portal>?, val primaryPortal: String?)

data class TrialInfo(val subscribe: String, val telegram: String, val price: String)
