/*
 * Subclass that captures List<MatchDto> as a concrete generic type for Gson.
 */
package com.lanrelin.plus.data

import com.lanrelin.plus.model.MatchDto
import com.google.gson.reflect.TypeToken

internal class MatchListTypeToken : TypeToken<List<MatchDto>>()
