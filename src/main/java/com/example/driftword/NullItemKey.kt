/*
 * Key function that ignores its item and always returns null.
 */
package com.example.driftword

internal object NullItemKey : Function1<Any?, Any?> {
  override operator fun invoke(item: Any?): Any? {
    return null
  }
}
