/*
 * Builds a click callback passing the clip's id as text to onOpenClips.
 */
package com.lanrelin.plus.ui.screens

import com.lanrelin.plus.domain.model.Clip

private fun clipClick(onOpenClips: (String) -> Unit, clip: Clip): () -> Unit {
    return { onOpenClips(clip.id.toString()) }
}
