package live.xproject.xplay.ui.home

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import live.xproject.xplay.core.AccountIssue
import live.xproject.xplay.core.AccountState
import live.xproject.xplay.data.model.UserInfo

private val Amber = Color(0xFFFFCE6A)
private const val WARN_DAYS = 7L
private val BannerFrame = Modifier.fillMaxWidth()
    .background(Color.Black.copy(alpha = 0.35f), RoundedCornerShape(8.dp))
    .border(1.dp, Amber.copy(alpha = 0.6f), RoundedCornerShape(8.dp))
    .padding(horizontal = 12.dp, vertical = 8.dp)

/**
 * Mostra un avviso giallo quando l'abbonamento si avvicina alla scadenza o quando il
 * provider ha respinto gli streaming.
 *
 * Tutti i numeri letti dall'API sono coercibili: un campo con "5" al posto di 5 non deve
 * far cadere la Home.
 */
@Composable
internal fun ExpiryBanner() {
    val expSec = remember { mutableLongStateOf(0L) }
    // Because this is held with remember, the dismissal only lasts while the composable stays in
    // composition.
    val hidden = remember { mutableStateOf(false) }
    // Refusal dalla revalidate (XproxyClient.fetchUserInfo): il dettaglio del provider
    // ("additional streams reached" ecc.), da mostrare quando NON c'è una
    // data di scadenza da mostrare.
    val issue = remember { mutableStateOf<AccountIssue?>(null) }
    val context = LocalContext.current

    runCatching {
        // Una volta sola, best-effort: niente data (oppure parse fallito) → nessun banner.
        // La revalidate gira nella stessa fetch (XproxyClient.fetchUserInfo): niente seconda chiamata.
        // Rete sul main thread → va in IO.
        LaunchedEffect(Unit) {
            runCatching {
                val user: UserInfo? = withContext(Dispatchers.IO) { XproxyClient.fetchUserInfo() }
                // A missing or non-numeric expDate becomes 0, which selects the no-expiry branch
                // below.
                val exp = user?.expDate?.toLongOrNull() ?: 0L
                expSec.longValue = exp
                // The issue is only set when the fetch returned a user; a null result leaves it
                // null, so no banner is shown.
                user?.let { issue.value = AccountState.refusal(it) }
            }
        }
    }

    // Nessuna scadenza da mostrare → se c'è una refusal, il suo dettaglio al posto
    // dell'avviso scadenza; altrimenti niente banner.
    if (expSec.longValue <= 0L) {
        // Dismissing the banner also suppresses the refusal banner.
        if (!hidden.value) issue.value?.let { RefusalBanner(it) }
        return
    }

    runCatching {
        if (hidden.value) return
        // expSec is in epoch seconds, and the integer division truncates toward zero. With 3.5
        // days left this gives 3; with 12 hours left, or up to a day past expiry, it gives 0,
        // which shows the "expired" text.
        val daysLeft = (expSec.longValue - System.currentTimeMillis() / 1000L) / 86_400L
        // The banner appears once daysLeft is 7 or less, so anything under 8 days remaining (for
        // example 7.9 days, truncated to 7) triggers it.
        if (daysLeft > WARN_DAYS) return

        Row(
            BannerFrame,
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            runCatching {
                Icon(
                    Icons.Filled.Warning, contentDescription = null, tint = Amber,
                    modifier = Modifier.size(18.dp),
                )
            }
            runCatching {
                Text(
                    if (daysLeft <= 0L) "Il tuo abbonamento è scaduto"
                    else "Il tuo abbonamento scade tra $daysLeft giorni",
                    color = Amber, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f),
                )
            }
            runCatching {
                Text(
                    "Rinnova",
                    color = Amber, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier
                        .background(Amber.copy(alpha = 0.20f), RoundedCornerShape(6.dp))
                        .clickable {
                            // If no app can open the link, the resulting exception is swallowed
                            // and the tap does nothing.
                            runCatching {
                                context.startActivity(Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://renew.example/"))
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                            }
                        }
                        .padding(horizontal = 10.dp, vertical = 5.dp),
                )
            }
            runCatching {
                Icon(
                    Icons.Filled.Close, contentDescription = "Chiudi", tint = Amber,
                    modifier = Modifier.size(18.dp).clickable { hidden.value = true },
                )
            }
        }
    }
}

/** The provider's refusal of the account, with its detail. */
@Composable
internal fun RefusalBanner(issue: AccountIssue) {
    Row(
        BannerFrame,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Icon(Icons.Filled.Warning, contentDescription = null, tint = Amber, modifier = Modifier.size(18.dp))
        Text(issue.detail, color = Amber, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
}
