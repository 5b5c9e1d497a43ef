/*
 * Stand-in for pdfbox-android's com.tom_roush.pdfbox.android.PDFBoxResourceLoader (the library is
 * not served). Apache PDFBox, which the stand-in classes hand on to, loads its fonts and glyph
 * lists from its own jar, so init only records the application context it was given.
 */
package com.tom_roush.pdfbox.android

import android.content.Context

object PDFBoxResourceLoader {

    /** The application context passed to init, or null before init. */
    var context: Context? = null
        private set

    @JvmStatic
    fun init(context: Context) {
        this.context = context.applicationContext ?: context
    }

    @JvmStatic
    fun isReady(): Boolean = context != null
}
