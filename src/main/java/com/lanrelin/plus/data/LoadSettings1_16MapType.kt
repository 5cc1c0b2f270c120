/*
 * Gson type token for Map<String, String>, preserving key and value types.
 */
package com.lanrelin.plus.data

import com.google.gson.reflect.TypeToken

class LoadSettings1_16MapType : TypeToken<Map<String, String>>()
