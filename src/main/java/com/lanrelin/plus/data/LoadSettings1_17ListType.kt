/*
 * Gson type token for List<Badge>, keeping the element type at runtime.
 */
package com.lanrelin.plus.data

import com.google.gson.reflect.TypeToken

class LoadSettings1_17ListType : TypeToken<List<Badge>>()
