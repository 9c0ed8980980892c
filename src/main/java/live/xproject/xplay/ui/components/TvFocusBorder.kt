package live.xproject.xplay.ui.components

import androidx.compose.foundation.border
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** A white border with corners of [radius] dp while what follows it has the focus (D-pad). */
fun Modifier.tvFocusBorder(radius: Int): Modifier = composed {
    val focused = remember { mutableStateOf(false) }
    onFocusChanged { focused.value = it.hasFocus }
        .then(if (focused.value) Modifier.border(2.dp, Color.White, RoundedCornerShape(radius.dp)) else Modifier)
}
