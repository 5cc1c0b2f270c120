/*
 * Gson type token describing a List<HistoryItem> so element types survive erasure.
 */
package com.lanrelin.plus.data

import com.google.gson.reflect.TypeToken

class LoadSettings1_11ListType : TypeToken<List<HistoryItem>>()
