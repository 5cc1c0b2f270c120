/*
 * Gson type token for Map<String, Int>, preserving key and value types.
 */
package com.lanrelin.plus.data

import com.google.gson.reflect.TypeToken

class LoadSettings1_5MapType : TypeToken<Map<String, Int>>()
