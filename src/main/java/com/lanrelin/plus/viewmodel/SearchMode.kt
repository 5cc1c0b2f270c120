package com.lanrelin.plus.viewmodel

// ── Search ────────────────────────────────────────────────────────────────────

enum class SearchMode { ALL, MOVIES, TV, ANIME, ACTOR }
