/*
 * Runs the app's jobs end to end under Robolectric: each test launches MainActivity through
 * ActivityScenario and drives its Compose screen with the empty compose rule, while a
 * BuddyBossSite served on loopback answers the app's requests. startSite must run before any
 * launch, because it registers the PickedMedia provider, points the sharepost.site property at the
 * site and seeds one user, three groups and a topic. Helpers log in through saved preferences or
 * the login form, pick dropdown options and send. Each test then checks what the site stored
 * (activities, uploads, videos), the saved preferences or the text on screen.
 */
package com.example.sharepost

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.sharepost.stubs.BuddyBossSite
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowToast

/** One test a job of the app, started as MainActivity against the stand-in site. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class JobsTest {
    /**
     * The empty rule launches no activity itself, so it only sees the Compose content of whatever
     * ActivityScenario has started in the test.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * JUnit builds a new test instance per test, so every test gets its own site with empty lists
     * and fresh ids.
     */
    private val site = BuddyBossSite()
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * A getter rather than a stored value, so each read goes to the "login" preferences; the tests
     * use the keys "user" and "pass".
     */
    private val prefs get() = ctx.getSharedPreferences("login", Context.MODE_PRIVATE)

    @Before fun startSite() {
        Robolectric.setupContentProvider(PickedMedia::class.java, "picked")
        System.setProperty("sharepost.site", site.start())
        // User 7 is a member of groups 3 and 4 but not 5; group 4 is hidden and its name is
        // HTML-escaped, so the group list must decode entities and include hidden groups.
        site.users += BuddyBossSite.User(7, "anna", "geheim", "Anna de Vries")
        site.groups += BuddyBossSite.Group(3, "Zeilclub", setOf(7))
        site.groups += BuddyBossSite.Group(4, "Koor &amp; Orkest", setOf(7), hidden = true)
        site.groups += BuddyBossSite.Group(5, "Bestuur", setOf(8))
        site.topics += BuddyBossSite.Topic(11, "Nieuws")
    }

    @After fun stopSite() = site.stop()

    /**
     * setClass only sets the target component, so the action, type and extras of a share intent
     * reach MainActivity unchanged.
     */
    private fun start(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)) =
        ActivityScenario.launch<MainActivity>(intent.setClass(ctx, MainActivity::class.java))

    /**
     * commit writes synchronously, so the login is stored before the launch reads it; "Onderwerp:
     * Geen onderwerp" is taken as the sign that the post screen has loaded.
     */
    private fun loggedIn(intent: Intent = Intent(Intent.ACTION_MAIN)) = run {
        prefs.edit().putString("user", "anna").putString("pass", "geheim").commit()
        start(intent).also { waitFor("Onderwerp: Geen onderwerp") }
    }

    /**
     * Polls for up to 10 s and throws a ComposeTimeoutException if no node with the text ever
     * appears.
     */
    private fun waitFor(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Requiring a click action skips plain labels that share the text; onNode throws if more or
     * fewer than one node matches.
     */
    private fun click(text: String) = compose.onNode(hasText(text) and hasClickAction()).performScrollTo().performClick()

    private fun choose(picker: String, option: String) {
        click(picker)
        click(option)
    }

    private fun send(status: String) {
        click("Verzendt bericht")
        waitFor(status)
    }

    /** Answers the type of a test's media; their bytes are registered with the resolver. */
    class PickedMedia : ContentProvider() {
        override fun onCreate() = true
        override fun getType(uri: Uri) = uri.pathSegments.take(2).joinToString("/")
        override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
        override fun insert(u: Uri, v: ContentValues?) = null
        override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
        override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    private fun media(type: String, bytes: ByteArray) = Uri.parse("content://picked/$type/${bytes.size}").also { uri ->
        shadowOf(ctx.contentResolver).registerInputStreamSupplier(uri) { bytes.inputStream() }
    }

    private fun share(type: String, bytes: ByteArray) =
        Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, media(type, bytes))

    private fun login(name: String, pass: String) {
        compose.onNodeWithText("Gebruikersnaam").performTextInput(name)
        compose.onNodeWithText("Wachtwoord").performTextInput(pass)
        compose.onNode(hasText("Inloggen") and hasClickAction()).performClick()
    }

    /**
     * A solid red bitmap; PNG is lossless, so the quality value of 100 has no effect.
     */
    private fun png(w: Int, h: Int) = ByteArrayOutputStream().also {
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
            .compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    /**
     * Checks for the JPEG start-of-image marker; a body shorter than two bytes throws.
     */
    private fun isJpeg(bytes: ByteArray) = bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte()

    @Test fun launcherWithoutLoginShowsLoginScreenAndEmptyFieldDisablesIt() {
        start()
        compose.onNodeWithText("Gebruikersnaam").performTextInput("anna")
        // Only the user name is filled in; with the password empty the login button stays
        // disabled.
        compose.onNode(hasText("Inloggen") and hasClickAction()).assertIsNotEnabled()
    }

    @Test fun savedLoginShowsGroupsSortedAndTopics() {
        loggedIn()
        click("Plaatsen in: kies…")
        // Sorted top coordinates prove the on-screen order: the placeholder, then Mijn feed, then
        // the groups by name, with the hidden group's name decoded.
        val tops = listOf("kies…", "Mijn feed", "Koor & Orkest", "Zeilclub")
            .map { compose.onNodeWithText(it).fetchSemanticsNode().boundsInRoot.top }
        assertEquals(tops.sorted(), tops)
        compose.onNodeWithText("Bestuur").assertDoesNotExist()
        compose.onNodeWithText("Hoi Anna de Vries").assertExists()
    }

    @Test fun loginIsCheckedAtSiteAndSaved() {
        start()
        login("anna", "geheim")
        waitFor("Hoi Anna de Vries")
        assertEquals("geheim", prefs.getString("pass", null))
    }

    @Test fun wrongLoginShowsSiteMessageAndStays() {
        start()
        login("anna", "fout")
        // A toast is not part of the Compose tree, so the main looper is idled on each poll until
        // one is shown; the text is the site's 401 message without tags and with &amp; decoded.
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Fout: gebruikersnaam of wachtwoord klopt niet & is geweigerd.", ShadowToast.getTextOfLatestToast())
        compose.onNodeWithText("Gebruikersnaam").assertExists()
        assertNull(prefs.getString("user", null))
    }

    @Test fun logoutForgetsLogin() {
        loggedIn()
        click("Uitloggen")
        waitFor("Gebruikersnaam")
        assertNull(prefs.getString("user", null))
    }

    @Test fun sharedTextPostsToMyFeed() {
        loggedIn(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Hallo wereld"))
        compose.onNodeWithText("Hallo wereld").assertExists()
        choose("Plaatsen in: kies…", "Mijn feed")
        send("Geplaatst — staat op Mijn feed!")
        val a = site.activities.single()
        // A feed post carries no group or topic, and the site records user 7 as its author.
        assertEquals(listOf("Hallo wereld", null, null, 7), listOf(a.content, a.groupId, a.topicId, a.userId))
    }

    @Test fun titleAndTextPostToGroupWithTopic() {
        loggedIn()
        compose.onNodeWithText("Titel (optioneel)").performTextInput(" Regatta ")
        compose.onNodeWithText("Tekst").performTextInput("Zaterdag om tien uur. ")
        choose("Plaatsen in: kies…", "Zeilclub")
        choose("Onderwerp: Geen onderwerp", "Nieuws")
        send("Geplaatst — staat op de groep!")
        val a = site.activities.single()
        // Title and text are trimmed and joined by a blank line: " Regatta " and "Zaterdag om tien
        // uur. " become "Regatta\n\nZaterdag om tien uur.".
        assertEquals(listOf("Regatta\n\nZaterdag om tien uur.", 3, 11), listOf(a.content, a.groupId, a.topicId))
    }

    @Test fun sharedImageIsShrunkUploadedAndAttached() {
        loggedIn(share("image/png", png(40, 30)))
        compose.onNodeWithText("1 afbeelding toegevoegd").assertExists()
        choose("Plaatsen in: kies…", "Mijn feed")
        send("Geplaatst — staat op Mijn feed!")
        val media = site.activities.single().mediaIds.single()
        // Only the format is checked: the 40×30 PNG reaches the site as a JPEG.
        assert(isJpeg(site.uploads.getValue(media)))
    }

    @Test fun sharedVideoIsUploadedAttachedAndGetsPoster() {
        val video = "not really an mp4".toByteArray()
        loggedIn(share("video/mp4", video))
        compose.onNodeWithText("1 video toegevoegd (wordt eerst verkleind)").assertExists()
        // Registers a 32×18 frame at time 0 for cacheDir/share.mp4, so a frame read from that path
        // can yield a poster; it must be set before send.
        ShadowMediaMetadataRetriever.addFrame(File(ctx.cacheDir, "share.mp4").path, 0,
            Bitmap.createBitmap(32, 18, Bitmap.Config.ARGB_8888))
        choose("Plaatsen in: kies…", "Zeilclub")
        send("Geplaatst — staat op de groep!")
        val v = site.videos.single()
        assertEquals(listOf(site.activities.single().id), listOf(v.activityId))
        // The video's bytes reach the site unchanged, and the site links the video record to the
        // new activity.
        assertArrayEquals(video, site.uploads.getValue(v.uploadId))
        assert(isJpeg(site.uploads.getValue(v.posterId!!)))
    }

    @Test fun pickedVideoIsKeptPickedImageReplacesItAndNoneDropsAll() {
        val scenario = loggedIn()
        // Runs on the main thread: clicks the button, takes the pending activity-for-result
        // request and answers it with RESULT_OK and the uri.
        fun pick(button: String, uri: Uri) = scenario.onActivity { activity ->
            click(button)
            val request = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
        pick("Foto of video kiezen", media("video/mp4", ByteArray(9)))
        waitFor("1 video toegevoegd (wordt eerst verkleind)")
        pick("Andere kiezen", media("image/png", png(20, 20)))
        waitFor("1 afbeelding toegevoegd")
        compose.onNodeWithText("1 video toegevoegd (wordt eerst verkleind)").assertDoesNotExist()
        click("Geen")
        waitFor("Foto of video kiezen")
        compose.onNodeWithText("1 afbeelding toegevoegd").assertDoesNotExist()
    }

    @Test fun refusedPostShowsSiteMessage() {
        loggedIn(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Hallo"))
        choose("Plaatsen in: kies…", "Zeilclub")
        // Clearing the groups after choosing one makes the site's membership check fail on send,
        // so it answers 403 and stores nothing.
        site.groups.clear()
        send("Fout: Je bent geen lid van deze groep.")
        assertEquals(0, site.activities.size)
    }
}
