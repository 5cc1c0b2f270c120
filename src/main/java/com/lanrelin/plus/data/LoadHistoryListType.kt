/*
 * Captures List<HistoryItem> as a runtime generic type for Gson deserialization.
 */
package com.lanrelin.plus.data

import com.google.gson.reflect.TypeToken

class LoadHistoryListType : TypeToken<List<HistoryItem>>()
