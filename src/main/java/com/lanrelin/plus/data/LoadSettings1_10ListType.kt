/*
 * Gson type token describing a List<WatchlistItem> so element types survive erasure.
 */
package com.lanrelin.plus.data

import com.google.gson.reflect.TypeToken

class LoadSettings1_10ListType : TypeToken<List<WatchlistItem>>()
