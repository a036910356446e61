/*
 * Turns a key function of index and item into a lookup that takes only an index.
 */
package com.example.driftword

private fun IndexedItemKey(key: (Int, Any?) -> Any, items: List<Any?>): (Int) -> Any? =
    { index -> key(index, items[index]) }
