/*
 * The sign-in form: username and password fields, an error line and a Login button. Login first
 * checks that both fields are filled, then calls KimmyRepository.login in a coroutine tied to this
 * composable. On success it stores the token in RetrofitClient before handing the user to
 * onLoggedIn; on failure it shows the server's reason. isLoading disables the button so that one
 * attempt runs at a time.
 */
package com.example.kimmy.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.example.kimmy.data.api.RetrofitClient
import com.example.kimmy.data.model.UserInfo
import com.example.kimmy.data.repository.KimmyRepository
import kotlinx.coroutines.launch

@Composable
fun LoginScreen(onLoggedIn: (UserInfo) -> Unit) {
    // Built once per composition from the shared Retrofit services.
    val repository = remember { KimmyRepository(RetrofitClient.apiService, RetrofitClient.dashScopeApiService) }
    // This scope is cancelled when LoginScreen leaves composition, which also cancels a pending
    // login.
    val scope = rememberCoroutineScope()
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // null hides the error line. Nothing here resets it on typing or success, so the last error
    // stays until another replaces it.
    var error by remember { mutableStateOf<String?>(null) }
    var isLoading by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically)
    ) {
        Text("Kimmy", style = MaterialTheme.typography.headlineMedium)
        OutlinedTextField(
            value = username,
            onValueChange = { username = it },
            label = { Text("Username") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            label = { Text("Password") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            modifier = Modifier.fillMaxWidth()
        )
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Button(
            onClick = {
                if (username.isBlank() || password.isBlank()) {
                    // The blank check uses the raw text, so whitespace-only fields are refused.
                    // Only the username is trimmed when sent; the password is sent as typed.
                    error = "Please enter username and password"
                    return@Button
                }
                isLoading = true
                scope.launch {
                    // Example: "  erin " signs in as "erin".
                    repository.login(username.trim(), password)
                        .onSuccess {
                            // The token is set before onLoggedIn because the chat view model that
                            // follows reads it; ChatViewModelTest expects "Not logged in" when it
                            // is missing.
                            RetrofitClient.setAuthToken(it.token)
                            onLoggedIn(it.user)
                        }
                        .onFailure { error = "Login failed: ${it.message}" }
                    // Reset after either outcome so that a failed attempt can be retried.
                    isLoading = false
                }
            },
            enabled = !isLoading,
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("Login")
        }
    }
}
