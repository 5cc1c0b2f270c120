/*
 * Captures List<NotificationItem> as a runtime generic type for Gson parsing.
 */
package com.lanrelin.plus.data

import com.google.gson.reflect.TypeToken

class LoadNotificationsListType : TypeToken<List<NotificationItem>>()
