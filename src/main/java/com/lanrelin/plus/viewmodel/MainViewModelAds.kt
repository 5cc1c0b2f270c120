package com.lanrelin.plus.viewmodel

import com.lanrelin.plus.data.NativeAdController
import kotlinx.coroutines.flow.update

// Each screen change is a user action and a natural transition: NativeAdController decides whether
// an interstitial is due (free users only, after the start delay, cooldown and action count).
fun MainViewModel.showNativeAdOnTransition() {
    NativeAdController.recordAction()
    if (!NativeAdController.shouldTriggerAd(isNaturalTransition = true)) return
    val url = NativeAdController.getNextAdAndMark() ?: return
    _uiState.update { it.copy(nativeAdUrl = url) }
}

// An interstitial a screen asked for (e.g. before a play, PlayClick); NativeAdOverlay shows it until closed.
fun MainViewModel.showInterstitial(url: String) = _uiState.update { it.copy(nativeAdUrl = url) }

fun MainViewModel.closeNativeAd() = _uiState.update { it.copy(nativeAdUrl = "") }
