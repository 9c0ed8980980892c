/*
 * Shows a free-trial countdown row on the home screen, and offers a subscribe button when a link
 * is known. On first composition a one-time effect loads the expiry time and the trial link and
 * price off the main thread, then writes them into remembered state, which triggers recomposition.
 * Each composition then compares the expiry with the current clock and draws nothing once the
 * trial has run out.
 */
package live.xproject.xplay.ui.home

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import live.xproject.xplay.ui.components.tvFocusBorder
import live.xproject.xplay.ui.theme.xBlue

/** Free-trial countdown. Hidden when no trial expiry is known or it has already passed. */
@Composable
fun TrialBanner() {
    val ctx = LocalContext.current
    var expSec by remember { mutableLongStateOf(0L) }
    var subscribe by remember { mutableStateOf("") }
    var price by remember { mutableStateOf("") }

    // Keyed on Unit, so both fetches run once per time the banner enters composition. If either
    // fetch throws, the rest of the block is skipped, so an expiry can appear without a button.
    LaunchedEffect(Unit) {
        runCatching {
            val user = withContext(Dispatchers.IO) { XproxyClient.fetchUserInfo() }
            // A missing or non-numeric expiry becomes 0, which hides the banner.
            expSec = user?.expDate?.toLongOrNull() ?: 0L
            val trial = withContext(Dispatchers.IO) { XproxyClient.fetchTrialInfo() }
            // A blank subscribe link falls back to the telegram value.
            subscribe = trial.subscribe.ifBlank { trial.telegram }
            price = trial.price
        }
    }

    // The clock is read only during composition, so the shown time changes only when something
    // else triggers recomposition.
    val now = System.currentTimeMillis() / 1000
    val rem = expSec - now
    if (expSec <= 0 || rem <= 0) return

    // For example, rem = 5400 gives h = 1 and m = 30, shown as "1h 30m". rem = 59 gives "0m".
    val h = rem / 3600; val m = (rem % 3600) / 60
    val text = if (h > 0) "${h}h ${m}m" else "${m}m"

    Row(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(xBlue.copy(alpha = 0.2f))
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Rounded.Info, null, Modifier.size(18.dp), tint = xBlue)
        Spacer(Modifier.width(8.dp))
        // Weight 1 lets the text take the free width, which pushes the button to the row's end.
        Text("Free trial: $text left", color = Color.White, fontSize = 12.sp, modifier = Modifier.weight(1f))
        if (subscribe.isNotBlank()) {
            Box(
                Modifier.clip(RoundedCornerShape(8.dp)).background(xBlue).tvFocusBorder(8)
                    .clickable {
                        runCatching {
                            // NEW_TASK lets the start work when the context is not an Activity,
                            // and runCatching swallows errors such as no app being able to open
                            // the link.
                            ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(subscribe))
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                        }
                    }
                    .padding(horizontal = 12.dp, vertical = 6.dp),
            ) {
                Text(
                    if (price.isNotBlank()) "Subscribe $price" else "Subscribe",
                    color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}
