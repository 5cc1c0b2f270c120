package com.lanrelin.plus.ui.screens

/** Default content type for list items: every item maps to null. */
object NullContentType : (Any?) -> Any? {
  /**
   * The argument is ignored, so every item shares one content type.
   */
  override fun invoke(it: Any?): Any? {
    return null
  }
}
