/*
 * Lists the modes a PIN dialog can run in: set, verify, change.
 */
package com.lanrelin.plus.ui.screens

enum class PinDialogMode {
  SET,
  VERIFY,
  CHANGE
}
