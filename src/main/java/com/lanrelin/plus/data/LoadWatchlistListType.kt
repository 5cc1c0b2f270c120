/*
 * Gson type token for List<WatchlistItem>, keeping the element type at runtime.
 */
package com.lanrelin.plus.data

import com.google.gson.reflect.TypeToken

class LoadWatchlistListType : TypeToken<List<WatchlistItem>>()
