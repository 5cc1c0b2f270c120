/*
 * Gson TypeToken that captures List<MatchDto> for reading the live-matches cache.
 */
package com.lanrelin.plus.data

import com.lanrelin.plus.model.MatchDto
import com.google.gson.reflect.TypeToken

class LiveMatchesTypeToken : TypeToken<List<MatchDto>>()
