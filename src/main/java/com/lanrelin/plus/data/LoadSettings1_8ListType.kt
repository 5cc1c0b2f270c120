/*
 * Gson type token for a List of UserDataStore.SavedPassword entries.
 */
package com.lanrelin.plus.data

import com.google.gson.reflect.TypeToken

class LoadSettings1_8ListType : TypeToken<List<UserDataStore.SavedPassword>>()
