package com.example.driftword

// Touches the item for the index but reports no content type.
private fun IndexedItemContentType(items: List<Any?>): (Int) -> Any? = { index ->
    items[index]
    null
}
