/*
 * One theme colour, declared at top level so any file can import it.
 */
package live.xproject.xplay.ui.theme

import androidx.compose.ui.graphics.Color

val xBlue = Color(0xFF2B6FF0)
