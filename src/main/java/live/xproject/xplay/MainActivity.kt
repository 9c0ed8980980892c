/*
 * Hosts the app's Compose navigation. ServiceLocator is set up first, then a NavHost starting at
 * "intro" hands control to navigateAfterStartup, which chooses the next route. The profiles route
 * stacks the trial and expiry banners in a padded column. The two trial routes show only their
 * route name as white text.
 */
package live.xproject.xplay

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import live.xproject.xplay.core.ServiceLocator
import live.xproject.xplay.ui.home.ExpiryBanner
import live.xproject.xplay.ui.home.TrialBanner

/** Starts at "intro", which routes once to the first screen (see navigateAfterStartup). */
class MainActivity : ComponentActivity() {
    /**
     * Read by the test harness for the current route. It is assigned only when setContent's
     * content first composes, so reading it earlier throws.
     */
    lateinit var nav: NavHostController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before setContent. Anything composed below that reaches ServiceLocator.accounts
        // or xtream needs them set, because they are lateinit.
        ServiceLocator.init(applicationContext)
        setContent {
            nav = rememberNavController()
            NavHost(nav, startDestination = "intro") {
                // LaunchedEffect(Unit) runs the startup routing once each time this destination
                // enters composition, not on every recomposition.
                composable("intro") { LaunchedEffect(Unit) { nav.navigateAfterStartup(this@MainActivity) } }
                composable("profiles") {
                    Column(Modifier.padding(12.dp)) {
                        TrialBanner()
                        ExpiryBanner()
                    }
                }
                composable("trial_start") { Text("trial_start", color = Color.White) }
                composable("trial_ended") { Text("trial_ended", color = Color.White) }
            }
        }
    }
}
