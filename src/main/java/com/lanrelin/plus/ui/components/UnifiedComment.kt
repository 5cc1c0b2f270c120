/*
 * Turns comment text with lightweight markup into styled, tappable text, and draws a comment
 * bubble and a comment input bar in Jetpack Compose. buildRichCommentAnnotatedString scans the
 * text with one regex per markup kind, keeps the earliest non-overlapping matches and emits styled
 * spans. It attaches string annotations tagged movie_tag, URL and USER_MENTION to the parts that
 * can be tapped. UnifiedCommentBubble builds that string once per comment text, and on a tap it
 * reads the annotation under the tapped offset to call a callback or open a link.
 * UnifiedCommentInputBar holds no text of its own: the caller owns value and must feed edits back
 * through onValueChange, and the bar switches between a compact one-line field and a multi-line
 * editor depending on whether value is blank.
 */
package com.lanrelin.plus.ui.components

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.HelpOutline
import androidx.compose.material.icons.filled.AddPhotoAlternate
import androidx.compose.material.icons.filled.AlternateEmail
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.lanrelin.plus.data.Badge
import com.lanrelin.plus.data.UserDataStore

/**
 * Finds links to a fixed set of host names, ignoring case: an optional scheme, optional subdomain
 * labels, the host, then optionally a path, query or fragment that runs up to the next whitespace.
 * It is used with findAll, so a link may sit anywhere inside the comment.
 */
private val lanrelinDomainRegex = Regex("(https?://)?(www\\.)?([a-zA-Z0-9-]+\\.)*(cinebeta\\.(com|net|site|cc|store)|app-cinebeta\\.cc)([/?#][^\\s]*)?", RegexOption.IGNORE_CASE)

/**
 * As in the pattern above, whatever follows the host must begin with "/", "?" or "#". It is used
 * with matches() to check button-link targets.
 */
private val lanrelinUrlRegex = Regex("(https?://)?([a-zA-Z0-9-]+\\.)*(cinebeta\\.(com|net|site|cc|store)|app-cinebeta\\.cc)([/?#][^\\s]*)?", RegexOption.IGNORE_CASE)

/**
 * Matching runs on the raw text, but the output is shorter or longer than the input because
 * markers are dropped and code is padded. Annotation offsets must therefore be read from the
 * returned string, never from the input text.
 */
fun buildRichCommentAnnotatedString(text: String, primaryColor: Color): AnnotatedString = buildAnnotatedString {
    val boldRegex = Regex("\\*([^*]+)\\*")
    val italicRegex = Regex("_([^_]+)_")
    // Double underscores also contain an italic match one character in. For "__ab__", UNDERLINE
    // covers 0..5 and ITALIC covers 1..4, and the overlap filter keeps UNDERLINE because it starts
    // first.
    val underlineRegex = Regex("__([^_]+)__")
    val strikethroughRegex = Regex("~([^~]+)~")
    val codeRegex = Regex("`([^`]+)`")
    // The form is *label*target**. For example, "*Watch*lanrelin.com/x**" gives the label "Watch"
    // and the target "lanrelin.com/x".
    val buttonLinkRegex = Regex("\\*([^*]+)\\*([^*]+)\\*\\*")
    // Only letters, digits and underscores count, so "#tag-x" is styled as "#tag" followed by
    // plain "-x".
    val hashtagRegex = Regex("#[a-zA-Z0-9_]+")
    // Group 1 is the name without the "@"; it becomes the USER_MENTION annotation.
    val mentionRegex = Regex("@([a-zA-Z0-9_]+)")
    // "{{MENTION|42|1|Dune}}" yields id "42", flag "1" and title "Dune". One optional extra field
    // before the title is skipped, so "{{MENTION|42|0|x|Dune}}" also gives the title "Dune". An id
    // of any length is accepted here, and it is parsed to a number only when tapped.
    val movieContentTagRegex = Regex("\\{\\{MENTION\\|(\\d+)\\|(0|1)(?:\\|[^|}]*)?\\|([^}]+)\\}\\}")

    // The type strings must match the when branches below exactly. Because that when has no else,
    // an unmatched type would emit nothing but still advance currentFormatIndex, so its text would
    // vanish.
    data class MatchInfo(val range: IntRange, val type: String, val result: MatchResult)

    // Concatenation order sets priority. After the stable sort by start, a match earlier in this
    // list beats one of another kind that starts at the same index. For "*Go*lanrelin.com**",
    // BUTTON_LINK and BOLD both start at 0, and the button link wins.
    val allMatches = movieContentTagRegex.findAll(text).map { MatchInfo(it.range, "CONTENT_MENTION", it) } +
            buttonLinkRegex.findAll(text).map { MatchInfo(it.range, "BUTTON_LINK", it) } +
            underlineRegex.findAll(text).map { MatchInfo(it.range, "UNDERLINE", it) } +
            codeRegex.findAll(text).map { MatchInfo(it.range, "CODE", it) } +
            strikethroughRegex.findAll(text).map { MatchInfo(it.range, "STRIKETHROUGH", it) } +
            italicRegex.findAll(text).map { MatchInfo(it.range, "ITALIC", it) } +
            hashtagRegex.findAll(text).map { MatchInfo(it.range, "HASHTAG", it) } +
            boldRegex.findAll(text).map { MatchInfo(it.range, "BOLD", it) } +
            mentionRegex.findAll(text).map { MatchInfo(it.range, "MENTION", it) } +
            lanrelinDomainRegex.findAll(text).map { MatchInfo(it.range, "LINK", it) }

    // sortedBy is stable, so matches with equal starts keep the concatenation order above. toList
    // evaluates the lazy sequence once.
    val sortedMatches = allMatches.sortedBy { it.range.first }.toList()
    val filteredMatches = mutableListOf<MatchInfo>()

    // Keep only matches that don't overlap one already accepted
    for (match in sortedMatches) {
        // Since candidates arrive sorted by start, an accepted match never starts after the
        // candidate. The second test therefore only catches equal starts. A match nested inside an
        // accepted one is caught by the first test and dropped.
        val overlaps = filteredMatches.any { existing -> existing.range.contains(match.range.first) || match.range.contains(existing.range.first) }
        if (!overlaps) {
            filteredMatches.add(match)
        }
    }

    // This is the first input index not yet emitted; the text between it and the next match's
    // start is copied unstyled.
    var currentFormatIndex = 0
    for (m in filteredMatches) {
        val matchRange = m.range
        val type = m.type
        val result = m.result

        if (matchRange.first > currentFormatIndex) {
            // Plain text between two matches, or before the first one, is copied as is.
            append(text.substring(currentFormatIndex, matchRange.first))
        }

        when (type) {
            "MENTION" -> {
                val username = result.groupValues[1]
                // Each pushStringAnnotation is paired with a pop below. A missing pop would
                // stretch the tag over all text emitted afterwards.
                pushStringAnnotation(tag = "USER_MENTION", annotation = username)
                withStyle(SpanStyle(color = Color(0xFF098999), fontWeight = FontWeight.Bold)) {
                    // The "@" is re-added because group 1 excludes it.
                    append("@$username")
                }
                pop()
            }
            "CONTENT_MENTION" -> {
                val id = result.groupValues[1]
                val isMovieStr = result.groupValues[2]
                // Only "1" counts as a movie; the regex allows nothing but "0" or "1" here.
                val isMovie = isMovieStr == "1"
                // The title is the third group, after the id and the 0/1 flag
                val title = result.groupValues[3].ifBlank { "Title" }
                // Produces, for example, "42|true". The click handler splits this on "|" and
                // compares the second part to "true", so both sides must keep this format.
                val annotationData = "$id|$isMovie"
                pushStringAnnotation(tag = "movie_tag", annotation = annotationData)
                withStyle(SpanStyle(color = Color(0xFF098981), fontWeight = FontWeight.Bold)) {
                    append(title)
                }
                pop()
            }
            "LINK" -> {
                val urlStr = result.value
                val fullUrl = if (urlStr.startsWith("http://", ignoreCase = true) || urlStr.startsWith("https://", ignoreCase = true)) urlStr else "https://$urlStr"
                pushStringAnnotation(tag = "URL", annotation = fullUrl)
                withStyle(SpanStyle(color = Color(0xFF098999), fontWeight = FontWeight.Bold, textDecoration = TextDecoration.Underline)) {
                    append(urlStr)
                }
                pop()
            }
            "BUTTON_LINK" -> {
                val labelText = result.groupValues[1]
                val targetUrl = result.groupValues[2]
                // matches() needs the whole target to be such a URL, so any extra text around it
                // makes this false.
                val isLanrelinUrl = lanrelinUrlRegex.matches(targetUrl)
                if (isLanrelinUrl) {
                    // The target gets the same scheme completion as a plain LINK.
                    val fullUrl = if (targetUrl.startsWith("http://", ignoreCase = true) || targetUrl.startsWith("https://", ignoreCase = true)) targetUrl else "https://$targetUrl"
                    pushStringAnnotation(tag = "URL", annotation = fullUrl)
                    withStyle(SpanStyle(color = Color(0xFF4CF1E6), fontWeight = FontWeight.Bold, textDecoration = TextDecoration.Underline)) {
                        // Only the label is shown; the target lives only in the URL annotation.
                        append(labelText)
                    }
                    pop()
                } else {
                    // For other targets the label is shown bold with no annotation, so the target
                    // text disappears from the output and a tap does nothing.
                    withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(labelText) }
                }
            }
            "HASHTAG" -> {
                // Hashtags get colour only and no annotation, so a tap on one calls no callback.
                withStyle(SpanStyle(color = Color(0xFF099999), fontWeight = FontWeight.Bold)) {
                    append(result.value)
                }
            }
            "BOLD" -> {
                val innerText = result.groupValues[1]
                // Only the inner text is emitted; the surrounding asterisks are dropped.
                withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(innerText) }
            }
            "ITALIC" -> {
                val innerText = result.groupValues[1]
                withStyle(SpanStyle(fontStyle = FontStyle.Italic)) { append(innerText) }
            }
            "UNDERLINE" -> {
                val innerText = result.groupValues[1]
                withStyle(SpanStyle(textDecoration = TextDecoration.Underline)) { append(innerText) }
            }
            "STRIKETHROUGH" -> {
                val innerText = result.groupValues[1]
                withStyle(SpanStyle(textDecoration = TextDecoration.LineThrough)) { append(innerText) }
            }
            "CODE" -> {
                val innerText = result.groupValues[1]
                // One space is added on each side, so "`ls`" renders as " ls " with the background
                // behind the spaces too.
                withStyle(SpanStyle(color = Color(0xFF098999), fontWeight = FontWeight.Bold, background = Color.Black)) { append(" $innerText ") }
            }
        }

        // Emission resumes after the match, so its markers and any text hidden inside it are never
        // copied again.
        currentFormatIndex = matchRange.last + 1
    }

    // The text after the last match, or the whole text when nothing matched, is appended plain.
    if (currentFormatIndex < text.length) {
        append(text.substring(currentFormatIndex))
    }
}

/**
 * Shows one comment: an avatar, a bubble with the author, badges, rich text and an optional
 * attachment, and then a row with the time, Like, Reply and, for one's own comments, Delete. Every
 * action goes to a caller callback. The only state kept here is the remembered rich text, and like
 * status and deletion are left to the caller.
 */
@Composable
fun UnifiedCommentBubble(
    authorName: String,
    authorAvatar: String?,
    authorBadges: List<Badge>,
    commentText: String,
    createdAt: String,
    isLiked: Boolean,
    isMyComment: Boolean,
    onLike: () -> Unit,
    onReply: () -> Unit,
    onDelete: () -> Unit = {},
    onUserClick: () -> Unit = {},
    onMentionUser: (String) -> Unit = {},
    onTagClick: (Long, Boolean) -> Unit = { _, _ -> },
    attachmentUrl: String? = null,
    attachmentType: String? = null
) {
    // The context is needed to start an activity when a URL annotation is tapped.
    val context = LocalContext.current
    val primaryColor = MaterialTheme.colorScheme.primary

    Row(
        modifier = Modifier
            .padding(bottom = 12.dp)
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // A null avatar falls back to a fixed default-avatar URL. Tapping the image calls
        // onUserClick, just like the name row.
        AsyncImage(
            model = authorAvatar ?: "https://www.gravatar.com/avatar/?d=mp",
            contentDescription = null,
            modifier = Modifier
                .size(38.dp)
                .clip(CircleShape)
                .background(Color.Gray)
                .clickable { onUserClick() },
            contentScale = ContentScale.Crop
        )
        Spacer(modifier = Modifier.width(10.dp))

        // weight(1f) gives this column the width that remains after the 38 dp avatar and the 10 dp
        // spacer.
        Column(
            modifier = Modifier.weight(1f)
        ) {
            // wrapContentWidth lets the bubble shrink to short comments instead of always spanning
            // the column.
            Surface(
                modifier = Modifier.wrapContentWidth(),
                shape = RoundedCornerShape(18.dp),
                color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f),
                tonalElevation = 0.dp
            ) {
                Column(
                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp)
                ) {
                    Row(
                        modifier = Modifier.clickable { onUserClick() },
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        Text(
                            text = authorName,
                            color = MaterialTheme.colorScheme.onSurface,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        // The badge row is composed only when there are badges; they are drawn in
                        // list order, 2 dp apart.
                        if (authorBadges.isNotEmpty()) {
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(2.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                authorBadges.forEach { badge ->
                                    BadgeIcon(badge)
                                }
                            }
                        }
                    }
                    Spacer(modifier = Modifier.height(4.dp))
                    
                    // Keyed on commentText, so the regex pass runs again only when the text
                    // changes, not on every recomposition.
                    val richText = remember(commentText) {
                        buildRichCommentAnnotatedString(commentText, primaryColor)
                    }

                    // onClick receives a character offset in richText. The builder emits each
                    // match once with at most one annotation and never overlaps them, so at most
                    // one tag is found at that offset; movie_tag is checked first, then URL, then
                    // USER_MENTION.
                    ClickableText(
                        text = richText,
                        style = TextStyle(
                            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.95f),
                            fontSize = 14.sp,
                            lineHeight = 19.sp
                        ),
                        onClick = { offset ->
                            val movieAnnotations = richText.getStringAnnotations("movie_tag", offset, offset)
                            if (movieAnnotations.isNotEmpty()) {
                                val annotation = movieAnnotations.first().item
                                // "42|true" splits into ["42", "true"]. A missing part gives null
                                // or false instead of throwing.
                                val parts = annotation.split("|")
                                // An id too large for a Long gives null, and the tap is then
                                // ignored.
                                val id = parts.getOrNull(0)?.toLongOrNull()
                                val isMovie = parts.getOrNull(1) == "true"
                                if (id != null) {
                                    onTagClick(id, isMovie)
                                }
                            } else {
                                val urlAnnotations = richText.getStringAnnotations("URL", offset, offset)
                                if (urlAnnotations.isNotEmpty()) {
                                    val url = urlAnnotations.first().item
                                    try {
                                        // ACTION_VIEW hands the https URL to whatever app handles
                                        // it on the device.
                                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                                        // FLAG_ACTIVITY_NEW_TASK allows startActivity even when
                                        // the context is not an Activity.
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                        // Any exception here, such as having no app to handle the
                                        // URL, is dropped, so the tap simply has no effect.
                                        context.startActivity(intent)
                                    } catch (e: Exception) {}
                                } else {
                                    val userMentionAnnotations = richText.getStringAnnotations("USER_MENTION", offset, offset)
                                    if (userMentionAnnotations.isNotEmpty()) {
                                        // The username is passed without the "@".
                                        onMentionUser(userMentionAnnotations.first().item)
                                    }
                                }
                            }
                        }
                    )
                    // The attachment is shown only when a URL is given; the type may still be
                    // null.
                    if (attachmentUrl != null) CommentAttachment(attachmentUrl, attachmentType)
                }
            }

            Row(
                modifier = Modifier.padding(start = 12.dp, top = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                Text(
                    text = createdAt,
                    color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
                    fontSize = 11.sp
                )
                // The label and colour only reflect isLiked. Toggling the like is up to the caller
                // through onLike, which must pass a new isLiked back in.
                Text(
                    text = if (isLiked) "Liked" else "Like",
                    color = if (isLiked) Color.Red else MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.clickable { onLike() }
                )
                Text(
                    text = "Reply",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.clickable { onReply() }
                )
                // Delete is offered only when isMyComment is true.
                if (isMyComment) {
                    Text(
                        text = "Delete",
                        color = Color.Red.copy(alpha = 0.8f),
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.clickable { onDelete() }
                    )
                }
            }
        }
    }
}

/**
 * Draws a quick-emoji row with a formatting-help button over one of two layouts. A compact
 * one-line field with the user's avatar is shown while value is blank, and a multi-line editor
 * with mention, media, voice and send buttons is shown otherwise. Each edit goes out through
 * onValueChange; onSend does not clear the text, so clearing it is the caller's job. The help
 * sheet's visibility and a focus hand-off flag are the only local state.
 */
@Composable
fun UnifiedCommentInputBar(
    value: String,
    onValueChange: (String) -> Unit,
    onSend: () -> Unit,
    modifier: Modifier = Modifier,
    onAddMedia: (() -> Unit)? = null,
    onVoice: (() -> Unit)? = null
) {
    val primaryColor = MaterialTheme.colorScheme.primary
    // Whitespace-only text counts as not typing, so typing spaces keeps the compact layout.
    val isTyping = value.isNotBlank()
    // The first character typed into the compact field swaps it for the editor, which then takes the
    // focus, so the keyboard stays open.
    val editorFocus = remember { FocusRequester() }
    // Set only by the compact field's own edits. Emoji or mention inserts leave it false, so those
    // switch layouts without moving focus to the editor.
    var typedInCompactField by remember { mutableStateOf(false) }
    // Runs after the composition in which isTyping flips, when the editor and its focusRequester
    // are already in place. The flag is cleared on every flip, including back to blank, so an
    // earlier edit cannot trigger a later focus request.
    LaunchedEffect(isTyping) {
        if (isTyping && typedInCompactField) editorFocus.requestFocus()
        typedInCompactField = false
    }

    // Emojis are always appended at the end of the text, wherever the cursor is.
    val insertEmoji = { emoji: String ->
        onValueChange(value + emoji)
    }

    // "" gives "@", "hi" gives "hi @", and "hi " gives "hi @". Text ending in "@" gets another
    // "@", and whitespace-only text such as "  " is caught by the first test and becomes "  @".
    val insertMention = {
        val newValue = if (value.endsWith("@") || value.endsWith(" ")) {
            "$value@"
        } else if (value.isBlank()) {
            "@"
        } else {
            "$value @"
        }
        onValueChange(newValue)
    }

    val quickEmojis = listOf("😄", "😍", "😂", "😳", "😏", "😅")
    // The help sheet is composed while this is true; its dismiss lambda sets it back to false.
    var showFormattingHelp by remember { mutableStateOf(false) }
    if (showFormattingHelp) CommentFormattingHelpSheet { showFormattingHelp = false }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 8.dp)
    ) {
        // The emoji row and the help button are shown in both layouts.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 6.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically
        ) {
            quickEmojis.forEach { emoji ->
                Text(
                    text = emoji,
                    fontSize = 20.sp,
                    modifier = Modifier
                        .clip(CircleShape)
                        .clickable { insertEmoji(emoji) }
                        .padding(4.dp)
                )
            }
            IconButton(onClick = { showFormattingHelp = true }, modifier = Modifier.size(30.dp)) {
                Icon(Icons.AutoMirrored.Filled.HelpOutline, contentDescription = "Formatting help", tint = primaryColor, modifier = Modifier.size(20.dp))
            }
        }

        // This chooses the layout. Changing value between blank and non-blank swaps one TextField
        // for the other, which is why focus must be handed over above.
        if (!isTyping) {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The avatar falls back to the same default URL as the comment bubble when
                // UserDataStore has none.
                AsyncImage(
                    model = UserDataStore.currentAvatarUrl ?: "https://www.gravatar.com/avatar/?d=mp",
                    contentDescription = null,
                    modifier = Modifier
                        .size(36.dp)
                        .clip(CircleShape),
                    contentScale = ContentScale.Crop
                )
                Spacer(modifier = Modifier.width(8.dp))

                Surface(
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(24.dp),
                    color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
                ) {
                    // A blank stored username shows as "user" in the placeholder.
                    val activeUsername = if (UserDataStore.username.isBlank()) "user" else UserDataStore.username
                    Row(
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        IconButton(
                            onClick = insertMention,
                            modifier = Modifier.size(30.dp)
                        ) {
                            Icon(
                                imageVector = Icons.Default.AttachFile,
                                contentDescription = "Attach",
                                tint = primaryColor,
                                modifier = Modifier.size(20.dp)
                            )
                        }

                        // The compact field marks the edit before forwarding it, so the
                        // LaunchedEffect can tell typing apart from button inserts.
                        TextField(
                            value = value,
                            onValueChange = { typedInCompactField = true; onValueChange(it) },
                            modifier = Modifier.weight(1f),
                            placeholder = {
                                Text(
                                    text = "Comment as @$activeUsername...",
                                    color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f),
                                    fontSize = 12.5.sp,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                    softWrap = false
                                )
                            },
                            maxLines = 1,
                            singleLine = true,
                            colors = TextFieldDefaults.colors(
                                focusedContainerColor = Color.Transparent,
                                unfocusedContainerColor = Color.Transparent,
                                disabledContainerColor = Color.Transparent,
                                focusedIndicatorColor = Color.Transparent,
                                unfocusedIndicatorColor = Color.Transparent,
                                disabledIndicatorColor = Color.Transparent
                            )
                        )
                        // Each optional button is shown only when its callback is given.
                        if (onVoice != null) IconButton(onClick = onVoice, modifier = Modifier.size(30.dp)) {
                            Icon(Icons.Default.Mic, contentDescription = "Voice comment", tint = primaryColor, modifier = Modifier.size(20.dp))
                        }
                    }
                }
            }
        } else {
            Column(
                modifier = Modifier.fillMaxWidth()
            ) {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(18.dp),
                    color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f),
                    tonalElevation = 0.dp
                ) {
                    // Attaching editorFocus is what lets the LaunchedEffect move focus into this
                    // field right after it appears.
                    TextField(
                        value = value,
                        onValueChange = onValueChange,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 4.dp)
                            .focusRequester(editorFocus),
                        placeholder = {
                            Text(
                                text = "What's on your mindhit me?",
                                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f),
                                fontSize = 14.sp
                            )
                        },
                        maxLines = 5,
                        minLines = 2,
                        colors = TextFieldDefaults.colors(
                            focusedContainerColor = Color.Transparent,
                            unfocusedContainerColor = Color.Transparent,
                            disabledContainerColor = Color.Transparent,
                            focusedIndicatorColor = Color.Transparent,
                            unfocusedIndicatorColor = Color.Transparent,
                            disabledIndicatorColor = Color.Transparent
                        )
                    )
                }

                Spacer(modifier = Modifier.height(8.dp))
                Row(
                    modifier = Modifier
                        .fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Inserts an "@" using the same spacing rules as insertMention describes.
                        IconButton(
                            onClick = insertMention,
                            modifier = Modifier.size(32.dp)
                        ) {
                            Icon(
                                imageVector = Icons.Default.AlternateEmail,
                                contentDescription = "Mention",
                                tint = primaryColor,
                                modifier = Modifier.size(20.dp)
                            )
                        }
                        // Typing + anywhere shows the photo icon (the formatting help's "+" row).
                        if (onAddMedia != null && value.contains("+")) IconButton(onClick = onAddMedia, modifier = Modifier.size(32.dp)) {
                            Icon(Icons.Default.AddPhotoAlternate, contentDescription = "Add photo or video", tint = primaryColor, modifier = Modifier.size(20.dp))
                        }
                        // Voice input gets the same button here as in the compact layout.
                        if (onVoice != null) IconButton(onClick = onVoice, modifier = Modifier.size(32.dp)) {
                            Icon(Icons.Default.Mic, contentDescription = "Voice comment", tint = primaryColor, modifier = Modifier.size(20.dp))
                        }
                    }

                    // The clickable is enabled only for non-blank text, which repeats the isTyping
                    // check that already chose this branch.
                    Surface(
                        modifier = Modifier
                            .height(38.dp)
                            .width(52.dp)
                            .clip(RoundedCornerShape(20.dp))
                            .clickable(enabled = value.isNotBlank()) { onSend() },
                        shape = RoundedCornerShape(20.dp),
                        color = primaryColor
                    ) {
                        Icon(
                            imageVector = Icons.Default.Send,
                            contentDescription = "Send",
                            modifier = Modifier.padding(10.dp).size(18.dp)
                        )
                    }
                }
            }
        }
    }
}
