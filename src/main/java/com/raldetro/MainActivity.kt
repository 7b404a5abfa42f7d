package com.raldetro

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Call super.onCreate first; setContent then makes the RaldeTroRoot Compose tree the
        // screen.
        setContent {
            RaldeTroRoot()
        }
    }
}
