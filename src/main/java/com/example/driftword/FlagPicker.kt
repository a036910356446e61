/*
 * Filters CountryData.allOptions by a typed prefix and shows the matches in a height-capped lazy
 * list, with the selected code's row highlighted. Tapping a row reports that country's code
 * through onSelect. The picker does not keep the selection itself, so the highlight moves only
 * when the caller passes a new selectedCode. The search text is its only local state.
 */
package com.example.driftword

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * A searchable list of CountryData's flags: the suggested (priority) flags first while the
 * search is empty, otherwise every flag whose name or code starts with the search text.
 */
@Composable
fun FlagPicker(selectedCode: String, onSelect: (String) -> Unit) {
    var query by remember { mutableStateOf("") }
    // The filter runs again only when the query changes. Trimming makes " w" match the same rows
    // as "w".
    val options = remember(query) {
        val search = query.trim()
        if (search.isEmpty()) CountryData.allOptions
        else CountryData.allOptions.filter {
            // This is a case-insensitive prefix match on either field, so "w" matches any name or
            // code that begins with W.
            it.name.startsWith(search, ignoreCase = true) || it.code.startsWith(search, ignoreCase = true)
        }
    }
    Column {
        TextField(
            value = query,
            onValueChange = { query = it },
            singleLine = true,
            placeholder = FlagPickerLabels.searchPlaceholder
        )
        // The height cap keeps a long list from filling the dialog; extra rows scroll inside the
        // list.
        LazyColumn(Modifier.fillMaxWidth().heightIn(max = 220.dp)) {
            // The header appears only while the query is blank, which is the same case in which
            // the trimmed search is empty and no filter is applied.
            if (query.isBlank()) item(content = FlagPickerLabels.suggestedHeader)
            // Rows are keyed by code, so every code in allOptions must be unique; a duplicate key
            // makes the lazy list throw.
            items(options, key = { it.code }) { country ->
                Text(
                    text = "${country.emoji}  ${country.name}",
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(if (country.code == selectedCode) DriftWordColors.HexFill else Color.Transparent)
                        .clickable { onSelect(country.code) }
                        .padding(horizontal = 16.dp, vertical = 8.dp)
                )
            }
        }
    }
}
