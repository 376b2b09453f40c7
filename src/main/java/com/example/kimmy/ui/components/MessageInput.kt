/*
 * A text field with a Send button. The draft is kept in local state, trimmed and handed to onSend,
 * then cleared. The button is disabled while isLoading is true or while the field holds only
 * whitespace, so onSend never receives an empty string.
 */
package com.example.kimmy.ui.components

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun MessageInput(
    onSend: (String) -> Unit,
    isLoading: Boolean
) {
    // Remembered for this composition only; the caller sees nothing of the draft until Send.
    var text by remember { mutableStateOf("") }
    Row(
        modifier = Modifier.fillMaxWidth().padding(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        OutlinedTextField(
            value = text,
            onValueChange = { text = it },
            placeholder = { Text("Type a message...") },
            modifier = Modifier.weight(1f)
        )
        // The field is cleared right after onSend returns, whether or not the send later succeeds.
        Button(
            onClick = {
                onSend(text.trim())
                text = ""
            },
            enabled = !isLoading && text.isNotBlank(),
            modifier = Modifier.padding(start = 8.dp)
        ) {
            Text("Send")
        }
    }
}
