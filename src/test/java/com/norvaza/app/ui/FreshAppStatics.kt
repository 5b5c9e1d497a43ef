package com.norvaza.app.ui

import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import org.junit.rules.ExternalResource

/**
 * AndroidViewModelFactory and FileProvider keep the first test's Application and paths in statics
 * that outlive it under the host; chained outside the compose rule, each test that starts
 * MainActivity gets its own (and so a fresh view model).
 */
internal val freshStatics
    get() = object : ExternalResource() {
        override fun before() = after()

        override fun after() {
            ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
            (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        }
    }
