/*
 * Stand-in for the system's print service (the print spooler and a printer), which the Robolectric
 * host lacks: a shadow of android.print.PrintManager whose print() takes the app's adapter through
 * what the spooler does with it (onStart, onLayout with plain default attributes, onWrite of all
 * pages, onFinish) and spools the written PDF to the app's cache, print-spool/<job name>.pdf. It
 * returns a PrintJob that is completed when the adapter wrote the document and failed otherwise.
 */
package com.norvaza.app.host

import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintJob
import android.print.PrintJobId
import android.print.PrintJobInfo
import android.print.PrintManager
import java.io.File
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(PrintManager::class)
class ShadowPrintManager {

    @RealObject
    private lateinit var realManager: PrintManager

    @Implementation
    fun print(printJobName: String, documentAdapter: PrintDocumentAdapter, attributes: PrintAttributes?): PrintJob {
        val used = attributes ?: PrintAttributes.Builder()
            .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
            .setResolution(PrintAttributes.Resolution("default", "Default", 300, 300))
            .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
            .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
            .build()
        val out = File(RuntimeEnvironment.getApplication().cacheDir, "print-spool/$printJobName.pdf")
        out.parentFile!!.mkdirs()
        var document: PrintDocumentInfo? = null
        var written = false
        documentAdapter.onStart()
        documentAdapter.onLayout(null, used, CancellationSignal(), object : PrintDocumentAdapter.LayoutResultCallback() {
            override fun onLayoutFinished(info: PrintDocumentInfo, changed: Boolean) {
                document = info
            }
        }, Bundle())
        if (document != null) {
            val fd = ParcelFileDescriptor.open(
                out, ParcelFileDescriptor.MODE_CREATE or ParcelFileDescriptor.MODE_TRUNCATE or ParcelFileDescriptor.MODE_WRITE_ONLY
            )
            fd.use {
                documentAdapter.onWrite(arrayOf(PageRange.ALL_PAGES), it, CancellationSignal(), object : PrintDocumentAdapter.WriteResultCallback() {
                    override fun onWriteFinished(pages: Array<out PageRange>) {
                        written = true
                    }
                })
            }
        }
        documentAdapter.onFinish()
        val info = PrintJobInfo().apply {
            setId(PrintJobId())
            label = printJobName
            this.attributes = used
            documentInfo = document
            state = if (written) PrintJobInfo.STATE_COMPLETED else PrintJobInfo.STATE_FAILED
        }
        return ReflectionHelpers.callConstructor(
            PrintJob::class.java,
            ClassParameter.from(PrintJobInfo::class.java, info),
            ClassParameter.from(PrintManager::class.java, realManager)
        )
    }
}
