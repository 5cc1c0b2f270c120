package com.lanrelin.plus.viewmodel

// The clips feed, starting at the given clip when there is one.
fun MainViewModel.openClips(initialClipId: String? = null) = navigateTo(Screen.Clips(initialClipId))
