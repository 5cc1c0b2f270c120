/*
 * Renders one match as a tappable card with three parts: a header holding a LIVE badge or league
 * name, a view count and an action button; two team columns around a fixed-size centre that shows
 * the score, the period or a kickoff countdown; and a row of vote pills. MatchCard derives the
 * view count and the starting vote percentages from the hash of the match id, so a given id always
 * shows the same numbers. A once-per-second ticker updates a remembered timestamp, but only for
 * upcoming matches with a positive kickoff, and that timestamp drives the countdown text. The vote
 * selection lives only inside the card and shifts the percentages, while taps on the card, watch
 * button and remind button go out through the callbacks. OddsPredictionPill draws each vote
 * option, with its border and colours following the selection.
 */
package com.lanrelin.plus.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Poll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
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
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanrelin.plus.R
import com.lanrelin.plus.model.MatchDto
import com.lanrelin.plus.util.TimeFormatter
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * Callers own the reminder state: isReminded only picks the bell icon and the button colour, and
 * onRemindClick reports the tap without changing anything here. onWatchClick and onRemindClick
 * default to no-ops, so a caller that omits them gets buttons that do nothing.
 */
@Composable
fun MatchCard(
    match: MatchDto,
    onClick: (MatchDto) -> Unit,
    onWatchClick: (MatchDto) -> Unit = {},
    onRemindClick: (MatchDto) -> Unit = {},
    isReminded: Boolean = false,
    modifier: Modifier = Modifier
) {
    // Status is compared after lowercasing, so "LIVE" and "Live" both count. A null or any other
    // status makes both flags false, which shows the score with "FT" and no action button.
    val isLive = match.status?.lowercase() == "live"
    val isUpcoming = match.status?.lowercase() == "upcoming"

    val primaryColor = MaterialTheme.colorScheme.primary

    // Holds the clock the countdown is measured against. It is remembered without a key, so it
    // survives recompositions and changes only through the effect below. For matches that are not
    // upcoming, it stays at the time of first composition.
    val nowMsState = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Keyed on isUpcoming and kickoff, so the loop is cancelled and restarted when either changes,
    // and cancelled when the card leaves composition. Without a positive kickoff the effect
    // returns at once and nothing ticks.
    LaunchedEffect(isUpcoming, match.kickoff) {
        if (isUpcoming && match.kickoff != null && match.kickoff!! > 0L) {
            while (true) {
                // Because the wait comes before the write, the first update lands one second after
                // start. Each write to the long state recomposes the readers of nowMsState,
                // including the countdown.
                delay(1000L)
                nowMsState.longValue = System.currentTimeMillis()
            }
        }
    }

    // A non-negative hash of the id seeds the view count and the starting percentages, so they
    // stay the same for a given id across recompositions and scrolling.
    val hash = remember(match.id) { match.id.hashCode().let { if (it < 0) -it else it } }
    val viewsCountStr = remember(hash) {
        // hash % 2000000 plus 500000 gives 500000..2499999, so the label ranges from 0.5M to 2.5M.
        // Example: hash 1234567 gives 1734567, then 1.734567, shown as "1.7M". Locale.US fixes the
        // decimal separator as a dot.
        val rawViewsThousands = (hash % 2000000) + 500000
        val rawViewsMillions = rawViewsThousands / 1_000_000f
        "${"%.1f".format(Locale.US, rawViewsMillions)}M"
    }

    // sportName is preferred over sport, and the check is a substring match on the lowercased
    // name, so "NBA" or "Table Tennis" both count as two-outcome. Two-outcome sports get a draw of
    // 0 and no Draw pill.
    val isTwoOutcomeSport = remember(match.sportName, match.sport) {
        val sport = (match.sportName ?: match.sport ?: "").lowercase()
        sport.contains("basketball") || sport.contains("nba") || sport.contains("tennis") || sport.contains("esports")
    }

    // Keyed on the id, so a recycled card showing another match starts with no vote. The vote is
    // local UI state only and is not passed to any callback.
    var selectedVote by remember(match.id) { mutableStateOf<String?>(null) }

    // hash % 45 puts team 1 at 35..79. The draw is 5..16 for three-outcome sports and 0 otherwise,
    // and team 2 takes the remainder: never below 5 with a draw, and 21..65 without one. Example
    // for hash 44 in a two-outcome sport: 79/0/21.
    val rawT1Pct = remember(hash) { 35 + (hash % 45) }
    val rawDrawPct = remember(hash, isTwoOutcomeSport) {
        if (isTwoOutcomeSport) 0 else (5 + (hash % 12))
    }
    val rawT2Pct = 100 - rawT1Pct - rawDrawPct

    // Voting shifts points toward the chosen outcome. The clamps keep each shown value at least 1 and
    // the chosen one at most 95 (draw at most 90). For hash 100: t1 gives 55/6/39, draw gives
    // 40/19/41, t2 gives 38/6/56.
    val (t1Pct, drawPct, t2Pct) = remember(selectedVote, rawT1Pct, rawDrawPct, rawT2Pct) {
        // When there is no draw, the side that was not chosen is set to 100 minus the chosen side,
        // so the pair still sums to 100. For hash 44 without a draw, voting t1 gives 89/0/11 and
        // voting t2 gives 69/0/31. Clearing the vote falls back to the raw triple.
        when (selectedVote) {
            "t1" -> {
                val newT1 = (rawT1Pct + 10).coerceAtMost(95)
                val newDraw = if (rawDrawPct == 0) 0 else (rawDrawPct - 3).coerceAtLeast(1)
                val newT2 = if (rawDrawPct == 0) 100 - newT1 else (rawT2Pct - 7).coerceAtLeast(1)
                Triple(newT1, newDraw, newT2)
            }
            "t2" -> {
                val newT1 = if (rawDrawPct == 0) 100 - (rawT2Pct + 10).coerceAtMost(95) else (rawT1Pct - 7).coerceAtLeast(1)
                val newDraw = if (rawDrawPct == 0) 0 else (rawDrawPct - 3).coerceAtLeast(1)
                val newT2 = (rawT2Pct + 10).coerceAtMost(95)
                Triple(newT1, newDraw, newT2)
            }
            "draw" -> {
                // This branch is reachable only for three-outcome sports, because the Draw pill
                // that sets "draw" is hidden otherwise.
                val newT1 = (rawT1Pct - 5).coerceAtLeast(1)
                val newDraw = (rawDrawPct + 10).coerceAtMost(90)
                val newT2 = (rawT2Pct - 5).coerceAtLeast(1)
                Triple(newT1, newDraw, newT2)
            }
            else -> {
                Triple(rawT1Pct, rawDrawPct, rawT2Pct)
            }
        }
    }

    // Resolve nice 3-letter codes
    val team1Code = match.team1?.displayCode?.takeIf { it.isNotBlank() }
        ?: match.team1?.displayName?.take(3)?.uppercase() ?: "T1"
    // Uses the same fallback as team 1. A blank code falls back to the first three characters of
    // the name, uppercased, so "Arsenal" becomes "ARS". Names shorter than three characters are
    // used whole, and a missing team gives "T1" or "T2".
    val team2Code = match.team2?.displayCode?.takeIf { it.isNotBlank() }
        ?: match.team2?.displayName?.take(3)?.uppercase() ?: "T2"

    // clip comes before clickable so the press ripple stays inside the rounded corners. A tap
    // anywhere not taken by an inner clickable calls onClick with the match.
    Card(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .clickable { onClick(match) },
        colors = CardDefaults.cardColors(containerColor = Color(0xFF1E232A)),
        border = BorderStroke(1.dp, Color(0xFF2B323D)),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            // 1. Top row header with consistent height for combined spacing
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(36.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Top-Left: LIVE badge (only when live)
                if (isLive) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Surface(
                            shape = RoundedCornerShape(4.dp),
                            color = Color(0xFF22C55E).copy(alpha = 0.15f)
                        ) {
                            Row(
                                modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Box(
                                    modifier = Modifier
                                        .size(5.dp)
                                        .clip(CircleShape)
                                        .background(Color(0xFF10B981))
                                )
                                Spacer(Modifier.width(4.dp))
                                Text(
                                    text = "LIVE",
                                    color = Color(0xFF10B981),
                                    fontSize = 9.sp,
                                    fontWeight = FontWeight.ExtraBold,
                                    letterSpacing = 0.5.sp
                                )
                            }
                        }
                    }
                } else {
                    // If not live, Top-Left shows league name
                    val displayLeague = match.leagueName?.takeIf { it.isNotBlank() } ?: match.sportName ?: "Match"
                    // Falls back to sportName when the league is null or blank, and to "Match" if
                    // sportName is null too. weight with fill = false lets a long name shrink and
                    // ellipsize instead of pushing the views and button group off the row, while a
                    // short name takes only its own width.
                    Text(
                        text = displayLeague,
                        color = Color.White,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        modifier = Modifier.weight(1f, fill = false)
                    )
                }

                // Top-Right: Watch action + Popular Views
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        imageVector = Icons.Default.Poll,
                        contentDescription = "Engagement",
                        modifier = Modifier.size(13.dp),
                        tint = Color(0xFF848E9C)
                    )
                    Spacer(Modifier.width(4.dp))
                    Text(
                        text = viewsCountStr,
                        color = Color(0xFF848E9C),
                        fontSize = 11.5.sp,
                        fontWeight = FontWeight.Medium
                    )
                    
                    Spacer(Modifier.width(8.dp))
                    if (isLive) {
                        Surface(
                            shape = CircleShape,
                            color = Color(0xFF22C55E),
                            modifier = Modifier
                                .size(34.dp)
                                .clickable { onWatchClick(match) }
                        ) {}
                    } else if (isUpcoming) {
                        // Shown only for upcoming matches. The fill and the bell icon both follow
                        // isReminded, so the button's look changes only after the caller
                        // recomposes with a new value.
                        Surface(
                            shape = CircleShape,
                            color = if (isReminded) primaryColor else Color.White.copy(alpha = 0.12f),
                            modifier = Modifier
                                .size(34.dp)
                                .clickable { onRemindClick(match) }
                        ) {
                            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                Icon( painter = if (isReminded) painterResource(R.drawable.ic_bell_active) else painterResource(
                                    R.drawable.ic_cb_notification
                                ),
                                    contentDescription = "Remind Me",
                                    tint = Color.White,
                                    modifier = Modifier.size(18.dp))
                            }
                        }
                    }
                }
            }

            Spacer(Modifier.height(10.dp))

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Both team columns take weight 1 around the fixed 96dp centre, so they split the
                // leftover width equally and the score stays centred.
                Column(
                    modifier = Modifier.weight(1f),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    TeamLogo(
                        team = match.team1,
                        size = 44.dp
                    )
                    Spacer(Modifier.height(6.dp))
                    // The fixed 34dp name box keeps one-line and two-line team names from changing
                    // the card height or misaligning the two columns.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(34.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = match.team1?.displayName ?: "Team 1",
                            color = Color.White,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }

                // CENTER: fixed shared layout height (96 x 50dp)
                Box(
                    modifier = Modifier
                        .width(96.dp)
                        .height(50.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // The fixed 96x50dp parent means switching between score and kickoff content
                    // does not move the team columns.
                    Column(
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        if (!isUpcoming) {
                            // A missing score shows as "0", so a match with no scores reads "0 -
                            // 0".
                            Text(
                                text = "${match.team1?.displayScore ?: "0"} - ${match.team2?.displayScore ?: "0"}",
                                color = Color.White,
                                fontSize = 26.sp,
                                fontWeight = FontWeight.ExtraBold,
                                textAlign = TextAlign.Center
                            )
                            if (isLive) {
                                // Live matches show "Q" plus minute, and "Q1" when minute is null.
                                Text(
                                    text = "Q${match.minute ?: "1"}",
                                    color = Color(0xFF848E9C),
                                    fontSize = 11.sp,
                                    fontWeight = FontWeight.SemiBold
                                )
                            } else {
                                // Every status that is neither live nor upcoming, including null,
                                // is labelled "FT".
                                Text(
                                    text = "FT",
                                    color = Color(0xFF848E9C),
                                    fontSize = 11.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                        } else {
                            val formattedTime = TimeFormatter.formatKickoff(match.kickoff)
                            // This reads nowMsState during composition, so each tick of the effect
                            // above recomputes the countdown string.
                            val countdown = TimeFormatter.formatCountdown(match.kickoff, nowMsState.longValue)

                            // Styled countdown; the "Time left: " prefix is dimmed when present
                            val styledCountdown = remember(countdown) {
                                if (countdown.startsWith("Time left: ")) {
                                    val timeValue = countdown.removePrefix("Time left: ")
                                    buildAnnotatedString {
                                        withStyle(SpanStyle(color = Color.White.copy(alpha = 0.65f), fontWeight = FontWeight.Normal)) {
                                            append("Time left: ")
                                        }
                                        withStyle(SpanStyle(color = Color(0xFF22C55E), fontWeight = FontWeight.Bold)) {
                                            append(timeValue)
                                        }
                                    }
                                } else {
                                    buildAnnotatedString {
                                        withStyle(SpanStyle(color = Color(0xFF22C55E), fontWeight = FontWeight.Bold)) {
                                            append(countdown)
                                        }
                                    }
                                }
                            }

                            Text(
                                text = formattedTime,
                                color = Color.White,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Bold,
                                textAlign = TextAlign.Center,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1
                            )
                            Spacer(Modifier.height(3.dp))
                            // No colour is passed here, because the spans in styledCountdown
                            // supply it.
                            Text(
                                text = styledCountdown,
                                fontSize = 10.5.sp,
                                textAlign = TextAlign.Center,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1
                            )
                        }
                    }
                }

                Column(
                    modifier = Modifier.weight(1f),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    TeamLogo(
                        team = match.team2,
                        size = 44.dp
                    )
                    Spacer(Modifier.height(6.dp))
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(34.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = match.team2?.displayName ?: "Team 2",
                            color = Color.White,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }
            }

            Spacer(Modifier.height(16.dp))

            // Every pill uses weight 1, so three pills share the row in thirds, or in halves when
            // the Draw pill is hidden. Each onClick toggles: tapping the selected pill clears the
            // vote, and tapping another moves it, so at most one option is selected.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Team 1 Odd
                OddsPredictionPill(
                    label = team1Code,
                    pct = "$t1Pct%",
                    isSelected = selectedVote == "t1",
                    backgroundColor = if (selectedVote == "t1") primaryColor.copy(alpha = 0.3f) else Color(0xFF322736),
                    onClick = {
                        selectedVote = if (selectedVote == "t1") null else "t1"
                    },
                    modifier = Modifier.weight(1f)
                )

                // Draw Odd (conditional)
                if (!isTwoOutcomeSport) {
                    OddsPredictionPill(
                        label = "Draw",
                        pct = "$drawPct%",
                        isSelected = selectedVote == "draw",
                        backgroundColor = if (selectedVote == "draw") primaryColor.copy(alpha = 0.3f) else Color(0xFF222830),
                        onClick = {
                            selectedVote = if (selectedVote == "draw") null else "draw"
                        },
                        modifier = Modifier.weight(1f)
                    )
                }

                // Team 2 Odd
                OddsPredictionPill(
                    label = team2Code,
                    pct = "$t2Pct%",
                    isSelected = selectedVote == "t2",
                    backgroundColor = if (selectedVote == "t2") primaryColor.copy(alpha = 0.3f) else Color(0xFF1E2D3A),
                    onClick = {
                        selectedVote = if (selectedVote == "t2") null else "t2"
                    },
                    modifier = Modifier.weight(1f)
                )
            }
        }
    }
}

/**
 * Draws one vote option, with the label on top and the percentage below. The 1dp border is always
 * present and only turns transparent when unselected, so selecting a pill does not change its
 * size.
 */
@Composable
private fun OddsPredictionPill(
    label: String,
    pct: String,
    isSelected: Boolean,
    backgroundColor: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val shape = RoundedCornerShape(10.dp)
    val borderColor = if (isSelected) MaterialTheme.colorScheme.primary else Color.Transparent

    // The clickable Surface overload makes the whole 44dp-high pill the tap target.
    Surface(
        onClick = onClick,
        modifier = modifier.height(44.dp),
        shape = shape,
        color = backgroundColor,
        border = BorderStroke(1.dp, borderColor)
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            Text(
                text = label,
                color = Color.White,
                fontSize = 12.5.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1
            )
            // Selection colours both the border and the percentage with the theme primary, while
            // the background comes from the caller.
            val pctColor = if (isSelected) MaterialTheme.colorScheme.primary else Color(0xFF848E9C)
            Text(
                text = pct,
                color = pctColor,
                fontSize = 10.5.sp,
                fontWeight = FontWeight.Medium
            )
        }
    }
}
