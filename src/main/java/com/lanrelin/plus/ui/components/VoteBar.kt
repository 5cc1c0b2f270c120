/*
 * Renders a three-option poll for a match (first team, draw, second team) from a nullable
 * VoteResponseDto. Each option row draws a bar filled to its percent, highlights the option
 * matching the user's current pick, and reports taps through onVote with the key "team1", "draw"
 * or "team2". When the data is null, every row shows 0%, nothing is highlighted and the vote total
 * is hidden.
 */
package com.lanrelin.plus.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanrelin.plus.model.VoteResponseDto

@Composable
fun VoteBar(
    voteData: VoteResponseDto?,
    team1Name: String,
    team2Name: String,
    onVote: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    val primaryColor = MaterialTheme.colorScheme.primary
    // A null voteData or null percents falls back to no pick and 0 for each share, so all three
    // bars render empty.
    val myPick = voteData?.myPick
    val p1 = voteData?.percents?.team1 ?: 0
    val pDraw = voteData?.percents?.draw ?: 0
    val p2 = voteData?.percents?.team2 ?: 0

    Column(
        modifier = modifier.fillMaxWidth().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text("Who will win?", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)

        // The key tested against myPick is the same string passed to onVote, so the highlighted
        // row matches the option the user tapped.
        VoteOptionRow(team1Name, p1, myPick == "team1", primaryColor) { onVote("team1") }
        VoteOptionRow("Draw", pDraw, myPick == "draw", primaryColor) { onVote("draw") }
        VoteOptionRow(team2Name, p2, myPick == "team2", primaryColor) { onVote("team2") }

        // The total line appears only when data exists and at least one vote is counted.
        if (voteData != null && voteData.total > 0) {
            Text(
                "${voteData.total} votes cast",
                color = Color.Gray, fontSize = 12.sp,
                modifier = Modifier.align(Alignment.End)
            )
        }
    }
}

@Composable
private fun VoteOptionRow(
    label: String, percent: Int, isSelected: Boolean,
    primaryColor: Color, onClick: () -> Unit
) {
    // Converts the whole-number percent to a fraction, so 45 becomes 0.45, and animates toward it
    // so the bar slides when the counts change.
    val animatedPercent by animateFloatAsState(targetValue = percent / 100f, label = "vote_anim")
    // The whole rounded row is the tap target, and only a selected row gets a visible border.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(44.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(Color(0xFF1E1E2C))
            .border(if (isSelected) 2.dp else 0.dp, if (isSelected) primaryColor else Color.Transparent, RoundedCornerShape(10.dp))
            .clickable { onClick() }
    ) {
        // The fill is drawn before the Row, so the text sits on top of it. The clamp keeps a value
        // such as 120 from widening the fill past the row.
        Box(
            modifier = Modifier
                .fillMaxHeight()
                .fillMaxWidth(animatedPercent.coerceIn(0f, 1f))
                .background(if (isSelected) primaryColor.copy(alpha = 0.35f) else Color.White.copy(alpha = 0.1f))
        )
        Row(
            modifier = Modifier.fillMaxSize().padding(horizontal = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Text(label, color = if (isSelected) primaryColor else Color.White, fontSize = 14.sp, fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium)
            // Shows the raw percent at once, while the bar width is still animating.
            Text("$percent%", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }
    }
}
