/*
 * Renders the chord generator panel as a stateless Compose view. All of its data comes in through
 * the constructor, and every user action goes out through a callback, so the caller owns the state
 * and must supply new values for any change to show. invoke() builds a bordered, scrolling column
 * with these parts: a header with the number of available labels, steppers for count and length,
 * toggle buttons for voices, voicing mode and flow mode, two status lines, and a TRY/Apply/Cancel
 * row. The draft workflow hinges on draftActive, which enables Apply, marks TRY and Apply as
 * selected, and tints the draft line.
 */
package com.lorvitro.multisampleplayer

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorvitro.multisampleplayer.performance.ChordFlowMode
import com.lorvitro.multisampleplayer.performance.ChordVoicingMode
import com.lorvitro.multisampleplayer.performance.QuantizeGrid

/**
 * Each displayed value is paired with the callback that reports a change to it, such as voices
 * with onVoicesChange. The panel never updates these values itself, so a callback that does not
 * lead to a new instance or recomposition with the new value leaves the control unchanged.
 */
class ChordGeneratorPanelContent(
    private val panelShape: RoundedCornerShape,
    private val availableLabels: List<String>,
    private val quantizeGrid: QuantizeGrid,
    private val poolText: String,
    private val draftActive: Boolean,
    private val draftText: String,
    private val chordCount: Int,
    private val maxChordCount: Int,
    private val onChordCountChange: (Int) -> Unit,
    private val lengthSteps: Int,
    private val maxLengthSteps: Int,
    private val onLengthStepsChange: (Int) -> Unit,
    private val onVoicesChange: (Int) -> Unit,
    private val voices: Int,
    private val onVoicingModeChange: (ChordVoicingMode) -> Unit,
    private val voicingMode: ChordVoicingMode,
    private val onFlowModeChange: (ChordFlowMode) -> Unit,
    private val flowMode: ChordFlowMode,
    private val canGenerate: Boolean,
    private val onTry: () -> Unit,
    private val onApply: () -> Unit,
    private val onCancel: () -> Unit,
) {
    /**
     * As an invoke operator, an instance is called like a function from inside a composition, for
     * example content().
     */
    @Composable
    operator fun invoke() {
        // Modifier order matters here. The border comes before verticalScroll, so it stays on the
        // outer bounds while the contents scroll. The padding comes after, so it sits inside the
        // scrolled content.
        Column(
            modifier = Modifier
                .border(1.dp, Amber.copy(alpha = 0.46f), panelShape)
                .verticalScroll(rememberScrollState())
                .padding(8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The weight fills the remaining row width, which pushes the choices count to the
                // right edge.
                Text(
                    text = "Chord Generator",
                    modifier = Modifier.weight(1f),
                    color = Amber,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Black,
                    maxLines = 1,
                )
                // This counts availableLabels, so seven labels show "7 choices". An empty list
                // shows "0 choices" and also makes the pool text below amber.
                Text(
                    text = "${availableLabels.size} choices",
                    color = TextMuted,
                    fontSize = 11.sp,
                    maxLines = 1,
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Both steppers share the row equally through weight(1f), and each is given a
                // lower bound of 1 and a caller-supplied upper bound.
                ChordStepper(
                    label = "Count",
                    value = chordCount,
                    minValue = 1,
                    maxValue = maxChordCount,
                    onValueChange = onChordCountChange,
                    modifier = Modifier.weight(1f),
                )
                ChordStepper(
                    label = "Len",
                    value = lengthSteps,
                    minValue = 1,
                    maxValue = maxLengthSteps,
                    onValueChange = onLengthStepsChange,
                    modifier = Modifier.weight(1f),
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The voice buttons only ever send 3 or 4. A button counts as selected by
                // equality, so any other voices value leaves both unselected.
                ChordPanelButton(
                    label = "3v",
                    enabled = true,
                    onClick = { onVoicesChange(3) },
                    modifier = Modifier.width(42.dp),
                    selected = voices == 3,
                )
                ChordPanelButton(
                    label = "4v",
                    enabled = true,
                    onClick = { onVoicesChange(4) },
                    modifier = Modifier.width(42.dp),
                    selected = voices == 4,
                )
                // Only Any and Root get buttons here. A voicingMode matching neither leaves both
                // unselected, and the button labels come from the enum values themselves.
                ChordPanelButton(
                    label = ChordVoicingMode.Any.label,
                    enabled = true,
                    onClick = { onVoicingModeChange(ChordVoicingMode.Any) },
                    modifier = Modifier.width(60.dp),
                    selected = voicingMode == ChordVoicingMode.Any,
                )
                ChordPanelButton(
                    label = ChordVoicingMode.Root.label,
                    enabled = true,
                    onClick = { onVoicingModeChange(ChordVoicingMode.Root) },
                    modifier = Modifier.width(60.dp),
                    selected = voicingMode == ChordVoicingMode.Root,
                )
                // The flow buttons follow the same pattern for Smooth and Random. They are wider
                // at 72dp, possibly to fit longer labels.
                ChordPanelButton(
                    label = ChordFlowMode.Smooth.label,
                    enabled = true,
                    onClick = { onFlowModeChange(ChordFlowMode.Smooth) },
                    modifier = Modifier.width(72.dp),
                    selected = flowMode == ChordFlowMode.Smooth,
                )
                ChordPanelButton(
                    label = ChordFlowMode.Random.label,
                    enabled = true,
                    onClick = { onFlowModeChange(ChordFlowMode.Random) },
                    modifier = Modifier.width(72.dp),
                    selected = flowMode == ChordFlowMode.Random,
                )
            }
            // Highlighted when there is nothing to pick from or quantize is off
            Text(
                text = poolText,
                color = if (availableLabels.isEmpty() || quantizeGrid == QuantizeGrid.Off) {
                    Amber
                } else {
                    TextMuted
                },
                fontSize = 11.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
            // The draft line turns cyan only while a draft is active and is cut to one ellipsized
            // line, while the pool text above is allowed two lines.
            Text(
                text = draftText,
                color = if (draftActive) Cyan else TextMuted,
                fontSize = 11.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // TRY is gated only by canGenerate, not by draftActive, so it can be pressed again
                // while a draft is pending. Its selected state shows that a draft exists.
                ChordPanelButton(
                    label = "TRY",
                    enabled = canGenerate,
                    onClick = onTry,
                    modifier = Modifier.width(68.dp),
                    selected = draftActive,
                    cyan = true,
                )
                // Both enabled and selected follow draftActive, so onApply can only fire while a
                // draft is pending.
                ChordPanelButton(
                    label = "Apply",
                    enabled = draftActive,
                    onClick = onApply,
                    modifier = Modifier.width(66.dp),
                    selected = draftActive,
                )
                // Cancel is always enabled, so onCancel can be called when no draft is active and
                // has to handle that case.
                ChordPanelButton(
                    label = "Cancel",
                    enabled = true,
                    onClick = onCancel,
                    modifier = Modifier.width(68.dp),
                )
                // The hint takes whatever width the three fixed buttons leave. Those use 68 + 66 +
                // 68 = 202dp, plus three 8dp gaps for 226dp in total. The hint is right-aligned
                // and kept to one line.
                Text(
                    text = "Adds from current scale pads",
                    modifier = Modifier.weight(1f),
                    color = TextMuted,
                    fontSize = 11.sp,
                    textAlign = TextAlign.End,
                    maxLines = 1,
                )
            }
        }
    }
}
