/*
 * Checks how Api reads the site's answers and how shrinkImage resizes images. Each Api test queues
 * scripted replies on a MockWebServer, which serves them in order, one per request, and then
 * inspects what Api returned or threw and which requests it sent. api is built when the test
 * instance is created, before startServer sets sharepost.site. The image tests write JPEGs with a
 * chosen EXIF orientation and decode the result.
 */
package com.example.sharepost

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ExifInterface
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import java.io.File
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The rules that the jobs rest on: Api's replies read from a scripted server, and shrinkImage. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RulesTest {
    private val server = MockWebServer()
    private val api = Api("anna", "geheim")
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Before fun startServer() {
        server.start()
        System.setProperty("sharepost.site", server.url("/").toString().trimEnd('/'))
    }

    @After fun stopServer() = server.shutdown()

    private fun reply(code: Int, body: String) = server.enqueue(MockResponse().setResponseCode(code).setBody(body))

    /**
     * topics() must use up both of the first two replies, since groups(7) gets the third.
     * "topic_id" and "title" count as id and name, the name is entity-decoded, and the entry
     * without an id and the one with a blank name are dropped.
     */
    @Test fun listsAreReadBareOrWrappedAndIncompleteEntriesDropped() {
        reply(200, """{"other":[{"id":1,"name":"a"}]}""")
        reply(200, """{"data":[{"topic_id":4,"title":"Zee &amp; strand"},{"name":"zonder id"},{"id":5,"name":" "}]}""")
        assertEquals(listOf(Option(4, "Zee & strand")), api.topics())
        reply(200, """[{"id":3,"name":"Zeilclub"}]""")
        assertEquals(listOf(Option(3, "Zeilclub")), api.groups(7))
    }

    /**
     * A 500 on the hidden query and an empty list on the member query each lead to the next, wider
     * query; the three paths are checked in order.
     */
    @Test fun groupsFallBackFromHiddenToVisibleToAll() {
        reply(500, "")
        reply(200, "[]")
        reply(200, """[{"id":1,"name":"Open"}]""")
        assertEquals(listOf(Option(1, "Open")), api.groups(7))
        assertEquals(listOf(
            "/wp-json/buddyboss/v1/groups?user_id=7&show_hidden=true&per_page=100",
            "/wp-json/buddyboss/v1/groups?user_id=7&per_page=100",
            "/wp-json/buddyboss/v1/groups?per_page=100"
        ), List(3) { server.takeRequest().path })
    }

    @Test fun errorsCarryTheSiteMessageWithoutHtmlElseTheStatus() {
        reply(401, """{"message":"<strong>Fout:</strong> onbekend &amp; geweigerd"}""")
        // A JSON message has its tags stripped and &amp; decoded; a body that is not JSON gives
        // only the status, "HTTP 502".
        assertEquals("Fout: onbekend & geweigerd", assertThrows(IllegalStateException::class.java) { api.me() }.message)
        reply(502, "<html>Bad gateway</html>")
        assertEquals("HTTP 502", assertThrows(IllegalStateException::class.java) { api.me() }.message)
    }

    @Test fun videoIdIsPolledUntilTheRecordShowsUp() {
        reply(200, "[]")
        reply(200, """{"data":[{"id":9}]}""")
        // The empty first answer makes Api ask again, and the second answer, wrapped in "data",
        // gives 9.
        assertEquals(9, api.videoIdForActivity(5))
    }

    @Test fun posterUploadWithoutIdFailsBeforeSettingIt() {
        reply(200, """{"status":"ok"}""")
        val e = assertThrows(IllegalStateException::class.java) { api.setVideoPoster(9, File.createTempFile("poster", ".jpg")) }
        assertEquals("Poster upload answered: {\"status\":\"ok\"}", e.message)
        // The upload answer holds no id, so Api throws with the raw body and never sends the
        // request that would set the poster.
        assertEquals(1, server.requestCount)
    }

    private fun image(w: Int, h: Int, orientation: Int = ExifInterface.ORIENTATION_NORMAL): Uri {
        val file = File.createTempFile("image", ".jpg", ctx.cacheDir)
        file.outputStream().use { Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // saveAttributes rewrites the file with the orientation tag set.
        ExifInterface(file.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "$orientation"); saveAttributes() }
        return Uri.fromFile(file)
    }

    private fun size(file: File?) = file!!.inputStream().use { BitmapFactory.decodeStream(it) }.let { it.width to it.height }

    @Test fun shrinkImageSamplesScalesDownOnlyAndFollowsExif() {
        // 300×150 with maxSide 100 becomes 100×50 (longest side capped, ratio kept); 80×40 stays
        // as it is, so images are never enlarged; ROTATE_90 swaps it to 40×80; a file that is not
        // an image gives null.
        assertEquals(100 to 50, size(shrinkImage(ctx, image(300, 150), maxSide = 100)))
        assertEquals(80 to 40, size(shrinkImage(ctx, image(80, 40), maxSide = 100)))
        assertEquals(40 to 80, size(shrinkImage(ctx, image(80, 40, ExifInterface.ORIENTATION_ROTATE_90), maxSide = 100)))
        val text = File.createTempFile("text", ".jpg", ctx.cacheDir).apply { writeText("geen beeld") }
        assertNull(shrinkImage(ctx, Uri.fromFile(text)))
    }
}
