/*
 * Holds the generic List<MyListItem> type so that Gson can deserialize whole lists.
 */
package com.lanrelin.plus.data

import com.google.gson.reflect.TypeToken

internal class MyListItemListType : TypeToken<List<MyListItem>>()
