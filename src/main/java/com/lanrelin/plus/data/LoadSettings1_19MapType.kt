/*
 * Gson type token for Map<String, Int>, preserving key and value types.
 */
package com.lanrelin.plus.data

import com.google.gson.reflect.TypeToken

class LoadSettings1_19MapType : TypeToken<Map<String, Int>>()
