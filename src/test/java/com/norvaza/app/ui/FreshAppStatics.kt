package com.norvaza.app.ui

import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.junit.rules.ExternalResource
import kotlin.coroutines.ContinuationInterceptor

/**
 * AndroidViewModelFactory and FileProvider keep the first test's Application and paths in statics
 * that outlive it under the host; chained outside the compose rule, each test that starts
 * MainActivity gets its own (and so a fresh view model). Compose's main dispatcher is static too:
 * when the host resets the main looper with its dispatch still queued, it stays marked as
 * scheduled and never runs again, so its marks are cleared and a dispatch is queued afresh.
 */
internal val freshStatics
    get() = object : ExternalResource() {
        override fun before() = after()

        override fun after() {
            ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
            (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
            val main = AndroidUiDispatcher.Main[ContinuationInterceptor]!!
            listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch")
                .forEach { AndroidUiDispatcher::class.java.getDeclaredField(it).apply { isAccessible = true }.set(main, false) }
            CoroutineScope(AndroidUiDispatcher.Main).launch { }
        }
    }
