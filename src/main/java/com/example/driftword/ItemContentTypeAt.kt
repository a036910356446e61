/*
 * Adapts a per-item content-type function into a lookup by list index.
 */
package com.example.driftword

internal class ItemContentTypeAt(private val contentType: Function1<Any, Any?>, private val items: List<Any>) : Function1<Int, Any?> {
  override operator fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
