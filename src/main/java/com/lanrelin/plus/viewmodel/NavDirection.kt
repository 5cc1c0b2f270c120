package com.lanrelin.plus.viewmodel

/** Which way the last navigation went, so the screen change can animate to match. */
enum class NavDirection { FORWARD, BACKWARD }
