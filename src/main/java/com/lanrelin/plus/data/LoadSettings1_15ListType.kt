/*
 * Gson type token for List<String>, keeping the element type at runtime.
 */
package com.lanrelin.plus.data

import com.google.gson.reflect.TypeToken

class LoadSettings1_15ListType : TypeToken<List<String>>()
