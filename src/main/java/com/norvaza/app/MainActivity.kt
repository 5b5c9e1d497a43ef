/*
 * The app's start: takes the drawings view model and shows the app's screens.
 */
package com.norvaza.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import com.norvaza.app.ui.BluePrintTheme
import com.norvaza.app.ui.BlueprintApp
import com.norvaza.app.ui.DrawingsViewModel

class MainActivity : ComponentActivity() {
    private val viewModel by viewModels<DrawingsViewModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { BluePrintTheme { BlueprintApp(viewModel) } }
    }
}
