/*
 * Gson type token for Map<String, Long>, preserving key and value types.
 */
package com.lanrelin.plus.data

import com.google.gson.reflect.TypeToken

class LoadSettings1_6MapType : TypeToken<Map<String, Long>>()
