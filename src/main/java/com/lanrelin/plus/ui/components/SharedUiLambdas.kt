/*
 * Fixed pieces of UI (icons, labels, sheet titles and the comment formatting help) are held in
 * private top-level composable lambdas that read no parameters or outside state. SharedUiLambdas
 * exposes each one as an internal val pointing at the same instance, so callers that pass them
 * into slots hand Compose one stable object on every recomposition. CommentFormattingHelpSheet and
 * ReportCommentSheet build two bottom sheets from the private lambdas directly. FormattingHelpRow
 * lays out each entry of the help body. The file-level opt-in covers the experimental Material3
 * APIs used here, such as ModalBottomSheet.
 */
@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)

package com.lanrelin.plus.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanrelin.plus.R

/**
 * Shared composable lambdas without captured state, held once so that they keep
 * the same instance across recompositions.
 */

private val studioSearchPlaceholder_: @Composable() () -> Unit = { Text(text = """Search studio or company...""", fontSize = 13.sp) }

/**
 * The contentDescription is null, so screen readers treat the search glyph as decorative.
 */
private val studioSearchIcon_: @Composable() () -> Unit = { Icon(Icons.Default.Search, contentDescription = null,
    modifier = Modifier.size(18.dp)) }

/**
 * The tint reads MaterialTheme.colorScheme.primary each time the lambda runs, so the shared
 * instance still follows whatever theme is current where it is placed.
 */
private val companyIcon_: @Composable() () -> Unit = { Box(contentAlignment = Alignment.Center) {
    Icon(Icons.Default.Business, contentDescription = null,
        modifier = Modifier.size(18.dp), tint = MaterialTheme.colorScheme.primary)
} }

/**
 * Draws nothing; it fills a slot that requires a lambda while leaving it empty.
 */
private val emptySlot_: @Composable() () -> Unit = {  }

/**
 * The tint is fixed to white rather than taken from the theme, and the description "Close" is what
 * accessibility services announce.
 */
private val largeCloseIcon_: @Composable() () -> Unit = {
    Icon(
        imageVector = Icons.Default.Close,
        contentDescription = "Close",
        modifier = Modifier.size(28.dp),
        tint = Color.White
    )
}

/**
 * painterResource is composable, so the drawable is resolved inside composition wherever this
 * lambda is placed.
 */
private val downloadIcon_: @Composable() () -> Unit = {
    Icon(
        painter = painterResource(id = R.drawable.ic_cb_download),
        contentDescription = "Download",
        modifier = Modifier.size(24.dp),
        tint = Color.White
    )
}

/**
 * The Row's own padding gives the label inner spacing, whatever the surrounding container adds.
 */
private val visitAdLinkLabel_: @Composable() () -> Unit = { Row(
    modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
    horizontalArrangement = Arrangement.spacedBy(4.dp),
    verticalAlignment = Alignment.CenterVertically
) {
    Text(
        text = "Visit",
        color = Color.White,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold
    )
    Icon(
        imageVector = Icons.Default.OpenInNew,
        contentDescription = "Open Ad Link",
        modifier = Modifier.size(13.dp),
        tint = Color.White
    )
} }

private val formattingHelpTitle_: @Composable() () -> Unit = { Text(text = """Comment Formatting & Tools ❔""", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold) }

/**
 * rememberScrollState is keyed to the spot where this lambda is called, so each place it is
 * composed keeps its own scroll offset, and the nine rows can scroll when the sheet is short.
 */
private val formattingHelpBody_: @Composable() () -> Unit = { Column(
    modifier = Modifier
        .fillMaxWidth()
        .verticalScroll(rememberScrollState()),
    verticalArrangement = Arrangement.spacedBy(12.dp),
    horizontalAlignment = Alignment.Start
) {
    Text(
        text = "You can style your text or tag users and content titles using the formatting shortcuts below:",
        color = Color.LightGray,
        fontSize = 12.5.sp
    )
    // White at 10% alpha gives a faint line on the dark sheet background.
    HorizontalDivider(color = Color.White.copy(alpha = 0.1f))
    
    // Each call passes the syntax, what it does and an example; FormattingHelpRow prints the
    // example on its own line prefixed with "e.g.".
    FormattingHelpRow("@username", "Tag a user in comment", "@johndoe")
    FormattingHelpRow("/content title", "Tag movie, show or anime title", "/Money Heist")
    FormattingHelpRow("*text*", "Bold Text", "*Bold Text*")
    FormattingHelpRow("_text_", "Italic Text", "_Italic Text_")
    FormattingHelpRow("~text~", "Strikethrough / Line-through", "~Strikethrough~")
    FormattingHelpRow("__text__", "Underlined Text", "__Underlined Text__")
    FormattingHelpRow("`text`", "Highlighted Code / Text", "`Highlighted Code`")
    // The syntax column shows the whole pattern: label between single asterisks, then the URL,
    // then a closing double asterisk.
    FormattingHelpRow("*Text*URL**", "Clickable Button Link", "*Watch Here*https://movies.example**")
    // Unlike the rows above, this entry is a single character rather than a wrapping pair, so its
    // example is an instruction instead of sample text.
    FormattingHelpRow("+", "Show photo upload icon while typing", "Type + anywhere to add image")
} }

/**
 * The mic icon has no description because the text beside it already names the sheet.
 */
private val voiceCommentTitle_: @Composable() () -> Unit = { Row(
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.spacedBy(8.dp)
) {
    Icon(
        imageVector = Icons.Default.Mic,
        contentDescription = null,
        tint = MaterialTheme.colorScheme.primary
    )
    Text(
        text = "Voice Comment 🎙️",
        color = Color.White,
        fontSize = 18.sp,
        fontWeight = FontWeight.Bold
    )
} }

/**
 * The RowScope receiver matches the content slot type of Button and TextButton, so this can be
 * passed there directly.
 */
private val recordIcon_: @Composable() RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Default.Mic,
        contentDescription = "Record",
        modifier = Modifier.size(28.dp),
        tint = Color.Black
    )
}

private val attachVoiceLabel_: @Composable() RowScope.() -> Unit = {
    Text(
        text = "Attach Voice",
        color = Color.Black,
        fontWeight = FontWeight.Bold
    )
}

/**
 * Draws nothing, like emptySlot, but is a separate instance.
 */
private val emptyVoiceSheetSlot_: @Composable() () -> Unit = {  }

private val voiceSheetCancelLabel_: @Composable() RowScope.() -> Unit = {
    Text(
        text = "Cancel",
        color = Color.Gray
    )
}

/**
 * Both sheets below pass this as their dragHandle, giving them Material3's default handle.
 */
private val sheetDragHandle_: @Composable() () -> Unit = { BottomSheetDefaults.DragHandle() }

private val closeIcon_: @Composable() () -> Unit = {
    Icon(
        imageVector = Icons.Default.Close,
        contentDescription = "Close",
        tint = Color.White
    )
}

private val reportCommentTitle_: @Composable() () -> Unit = {
    Text(
        text = "Report this comment",
        color = Color.White,
        fontSize = 18.sp,
        fontWeight = FontWeight.Bold
    )
}

private val reportLabel_: @Composable() RowScope.() -> Unit = {
    Text(
        text = "Report",
        color = Color.Black,
        fontWeight = FontWeight.Bold
    )
}

private val reportSheetCancelLabel_: @Composable() RowScope.() -> Unit = {
    Text(
        text = "Cancel",
        color = Color.Gray
    )
}

/**
 * Each val returns the same private instance every time it is read; the sheets in this file use
 * the private vals directly instead of going through the object.
 */
internal object SharedUiLambdas {
    internal val studioSearchPlaceholder: @Composable () -> Unit = studioSearchPlaceholder_

    internal val studioSearchIcon: @Composable () -> Unit = studioSearchIcon_

    internal val companyIcon: @Composable () -> Unit = companyIcon_

    internal val emptySlot: @Composable () -> Unit = emptySlot_

    internal val largeCloseIcon: @Composable () -> Unit = largeCloseIcon_

    internal val downloadIcon: @Composable () -> Unit = downloadIcon_

    internal val visitAdLinkLabel: @Composable () -> Unit = visitAdLinkLabel_

    // Formatting help sheet
    internal val formattingHelpTitle: @Composable () -> Unit = formattingHelpTitle_

    internal val formattingHelpBody: @Composable () -> Unit = formattingHelpBody_

    // Voice comment sheet
    internal val voiceCommentTitle: @Composable () -> Unit = voiceCommentTitle_

    internal val recordIcon: @Composable RowScope.() -> Unit = recordIcon_

    internal val attachVoiceLabel: @Composable RowScope.() -> Unit = attachVoiceLabel_

    internal val emptyVoiceSheetSlot: @Composable () -> Unit = emptyVoiceSheetSlot_

    internal val voiceSheetCancelLabel: @Composable RowScope.() -> Unit = voiceSheetCancelLabel_

    internal val sheetDragHandle: @Composable () -> Unit = sheetDragHandle_

    internal val closeIcon: @Composable () -> Unit = closeIcon_

    // Report comment sheet
    internal val reportCommentTitle: @Composable () -> Unit = reportCommentTitle_

    internal val reportLabel: @Composable RowScope.() -> Unit = reportLabel_

    internal val reportSheetCancelLabel: @Composable RowScope.() -> Unit = reportSheetCancelLabel_
}

/** One line of the formatting help: what to type, what it does, and an example. */
@Composable
private fun FormattingHelpRow(syntax: String, description: String, example: String) {
    // For example, FormattingHelpRow("*text*", "Bold Text", "*Bold Text*") shows "*text*" in bold
    // primary color beside "Bold Text", then "e.g. *Bold Text*" in gray below.
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(text = syntax, color = MaterialTheme.colorScheme.primary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Text(text = description, color = Color.White, fontSize = 12.5.sp)
        }
        Text(text = "e.g. $example", color = Color.Gray, fontSize = 11.5.sp)
    }
}

/** The formatting help, opened from the comment input bar. */
@Composable
internal fun CommentFormattingHelpSheet(onDismiss: () -> Unit) {
    // The sheet stays up as long as the caller keeps it in composition; onDismiss fires on a swipe
    // down or a tap outside, and the caller must stop composing it then. The fixed dark container
    // is what the white and gray text in the lambdas is drawn against.
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = Color(0xFF1E1E1E), dragHandle = sheetDragHandle_) {
        // There is no top padding because the drag handle already sits above this column.
        Column(Modifier.padding(start = 20.dp, end = 20.dp, bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            formattingHelpTitle_()
            formattingHelpBody_()
        }
    }
}

/** Asks before a comment is reported: Report sends it, Cancel closes the sheet. */
@Composable
internal fun ReportCommentSheet(onReport: () -> Unit, onDismiss: () -> Unit) {
    // Same shell as the formatting sheet: fixed dark container, the shared drag handle, and
    // closing left to the caller through onDismiss.
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = Color(0xFF1E1E1E), dragHandle = sheetDragHandle_) {
        Column(Modifier.padding(start = 20.dp, end = 20.dp, bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            reportCommentTitle_()
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // onDismiss runs before onReport, so one tap both asks for the sheet to close and
                // triggers the report; if onDismiss throws, onReport never runs.
                Button(onClick = { onDismiss(); onReport() }, content = reportLabel_)
                // Cancel only dismisses and never calls onReport.
                TextButton(onClick = onDismiss, content = reportSheetCancelLabel_)
            }
        }
    }
}
