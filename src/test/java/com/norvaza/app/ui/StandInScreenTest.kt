package com.norvaza.app.ui

import android.app.Activity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.norvaza.app.MainActivity
import com.norvaza.app.model.DrawingRecord
import com.norvaza.app.model.Project
import com.norvaza.app.stubs.HostStandIns
import com.norvaza.app.stubs.ShadowIdentity
import kotlinx.coroutines.job
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.junit.After
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboIntentSender
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit
import java.io.File

/** MainActivity against the Drive, sign-in and team bridge stand-ins, emptied before each test. */
abstract class StandInScreenTest {
    @get:Rule(order = 0)
    val statics = freshStatics

    /** The hosts start, emptied, before MainActivity. */
    @get:Rule(order = 1)
    val hosts = object : ExternalResource() {
        override fun before() {
            HostStandIns.start()
            HostStandIns.reset()
        }
    }

    @get:Rule(order = 2)
    val rule = createAndroidComposeRule<MainActivity>()

    val vm get() = ViewModelProvider(rule.activity)[DrawingsViewModel::class.java]

    /** Waits, letting frames pass (effects such as the consent launch run on frames). */
    fun waitFor(condition: () -> Boolean) = rule.waitUntil(30_000) {
        rule.mainClock.advanceTimeByFrame()
        ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
        condition()
    }

    /** Waits until every coroutine the view model launched, such as a silent refresh, has ended. */
    @After
    fun settle() = waitFor { vm.viewModelScope.coroutineContext.job.children.none() }

    fun waitForBanner(part: String): String {
        runCatching { waitFor { vm.statusBannerMessage?.contains(part) == true } }
            .onFailure { throw AssertionError("Banner: ${vm.statusBannerMessage}", it) }
        return vm.statusBannerMessage!!
    }

    fun tap(text: String) {
        val node = rule.onAllNodesWithText(text).onFirst()
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    private var answered: Any? = null

    /** Answers the consent screen the app launched as the user tapping Allow. */
    fun allowConsent() {
        val activity = shadowOf(rule.activity)
        waitFor { activity.lastIntentSenderRequest.let { it != null && it !== answered } }
        val request = activity.lastIntentSenderRequest
        answered = request
        val result = ShadowIdentity.approveConsent((request.intentSender as RoboIntentSender).pendingIntent)
        activity.callOnActivityResult(request.requestCode, Activity.RESULT_OK, result)
    }

    /** Connects Google Drive from the dashboard's cloud chip and the hub, as the device's account. */
    fun connectFromHub() {
        tap("☁ Connect")
        tap("Sign in with Google")
        allowConsent()
        waitFor { vm.isCloudConnected }
        settle()
        tap("Close")
    }

    fun createDriveProject(name: String): Project {
        rule.runOnUiThread { vm.createGoogleDriveProject(name) }
        waitFor { vm.projects.any { it.name == name && it.isCloudProject } }
        settle()
        rule.runOnUiThread { vm.selectedProjectId = null }
        return vm.projects.first { it.name == name && it.isCloudProject }
    }

    /** A one-page PDF kept in the app's files, recorded as a drawing of [project]. */
    fun localDrawing(name: String, project: Project = vm.projects.first { it.id < 0 }, annotations: String? = null): DrawingRecord {
        val file = File(rule.activity.filesDir, "$name.pdf")
        PDDocument().use { it.addPage(PDPage()); it.save(file) }
        val record = DrawingRecord(
            localId = "bp_$name", name = name, projectId = project.id, projectName = project.name,
            originalPath = file.name, localFilePath = file.path, annotationsData = annotations
        )
        rule.runOnUiThread {
            vm.localStore.upsertLocalDrawing(record)
            vm.drawings = listOf(record) + vm.drawings
        }
        return record
    }

    /** A [localDrawing] that the view model uploads to the cloud [project], once the upload's refresh has ended. */
    fun uploadedDrawing(name: String, project: Project, annotations: String): DrawingRecord {
        localDrawing(name, annotations = annotations)
        rule.runOnUiThread { vm.uploadLocalDrawingToCloudProject(drawing(name), project) }
        waitForBanner("Uploaded")
        settle()
        return drawing(name)
    }

    fun drawing(name: String) = vm.drawings.first { it.name == name }
}
