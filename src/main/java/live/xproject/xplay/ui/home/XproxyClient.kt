package live.xproject.xplay.ui.home

import live.xproject.xplay.BuildConfig
import live.xproject.xplay.core.ServiceLocator
import live.xproject.xplay.core.getJson
import live.xproject.xplay.data.model.TrialInfo
import live.xproject.xplay.data.model.UserInfo
import live.xproject.xplay.data.model.text

/** The home's calls to the account's portal and to the platform. */
object XproxyClient {
    /** Revalidates the saved account at its portal: its user_info, a refused one's included. */
    suspend fun fetchUserInfo(): UserInfo? = ServiceLocator.xtream.accountInfo()

    suspend fun fetchTrialInfo(): TrialInfo = getJson(BuildConfig.TRIAL_INFO_URL).let {
        TrialInfo(it.text("subscribe").orEmpty(), it.text("telegram").orEmpty(), it.text("price").orEmpty())
    }
}
