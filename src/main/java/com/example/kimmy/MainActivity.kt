/*
 * Shows the login screen until a user signs in, then the chat screen for that user. Logging out
 * clears the shared token and returns to login. The signed-in user lives only in remembered
 * Compose state, so it is lost if the activity is recreated.
 */
package com.example.kimmy

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.example.kimmy.data.api.RetrofitClient
import com.example.kimmy.data.model.UserInfo
import com.example.kimmy.ui.screen.ChatScreen
import com.example.kimmy.ui.screen.LoginScreen

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                var user by remember { mutableStateOf<UserInfo?>(null) }
                // Copied into a local val so the null check smart-casts, since a delegated var
                // cannot be smart-cast.
                val signedIn = user
                if (signedIn == null) {
                    LoginScreen(onLoggedIn = { user = it })
                } else {
                    // Logout clears the token kept in RetrofitClient as well as the user, so the
                    // next sign-in starts with no token.
                    ChatScreen(
                        userId = signedIn.id,
                        onLogout = {
                            RetrofitClient.setAuthToken(null)
                            user = null
                        }
                    )
                }
            }
        }
    }
}
