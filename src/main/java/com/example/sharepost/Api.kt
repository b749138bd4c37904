/*
 * Wraps the site's REST API as blocking calls, each sending basic-auth credentials to the base URL
 * from SITE. Every request goes through call, which returns the response body or throws with the
 * server's message. The client's state is the credentials and displayName. displayName is filled
 * only by me(), which also returns the user id that groups and post take. Videos take a set order:
 * uploadVideo, then post with the returned id, then videoIdForActivity to find the stored video,
 * then setVideoPoster.
 */
package com.example.sharepost

import android.text.Html
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.Credentials
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * A getter, so the system property is read on every access and can redirect later requests.
 */
val SITE: String get() = System.getProperty("sharepost.site") ?: "https://community.example"
const val SITE_NAME = "ShareSite"

/** BuddyBoss REST client authenticating with HTTP basic auth. */
class Api(user: String, pass: String) {
    private val http = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .build()
    private val auth = Credentials.basic(user, pass)
    /**
     * Stays empty until me() succeeds.
     */
    var displayName: String = ""

    private fun req(path: String) =
        Request.Builder().url("$SITE$path").header("Authorization", auth)

    /**
     * Blocks the calling thread, and reads the body before the status check so an error body can
     * be used. On failure it takes the JSON "message", strips HTML from it and throws. A blank or
     * non-JSON body falls back to the status, e.g. "HTTP 401".
     */
    private fun call(r: Request): String = http.newCall(r).execute().use { resp ->
        val body = resp.body?.string().orEmpty()
        if (!resp.isSuccessful) {
            val msg = Html.fromHtml(
                runCatching { JSONObject(body).optString("message") }.getOrDefault(""), Html.FROM_HTML_MODE_LEGACY
            ).toString().trim()
            throw IllegalStateException(msg.ifBlank { "HTTP ${resp.code}" })
        }
        body
    }

    /** Returns the user's id; also stores the display name. Throws if credentials are wrong. */
    fun me(): Int {
        val o = JSONObject(call(req("/wp-json/wp/v2/users/me").build()))
        displayName = o.optString("name", "")
        return o.getInt("id")
    }

    /**
     * Accepts either a bare array or an object holding a "topics" or "data" array. Any other shape
     * yields an empty list.
     */
    private fun options(json: String): List<Option> {
        val t = json.trim()
        val arr = if (t.startsWith("[")) JSONArray(t)
        else (JSONObject(t).optJSONArray("topics") ?: JSONObject(t).optJSONArray("data") ?: JSONArray())
        return (0 until arr.length()).mapNotNull { i ->
            val it = arr.optJSONObject(i) ?: return@mapNotNull null
            // Falls back to "topic_id", then -1. With the name check below, this drops entries
            // lacking an id or a non-blank name.
            val id = it.optInt("id", it.optInt("topic_id", -1))
            val name = Html.fromHtml(it.optString("name", it.optString("title", "")), Html.FROM_HTML_MODE_LEGACY).toString()
            if (id >= 0 && name.isNotBlank()) Option(id, name) else null
        }
    }

    /**
     * Tries the paths in order and returns the first non-empty result. A failed request or
     * unparsable reply counts as empty, so errors are swallowed here. If every path fails, the
     * result is an empty list.
     */
    private fun firstNonEmpty(paths: List<String>): List<Option> {
        for (p in paths) {
            val r = runCatching { options(call(req(p).build())) }.getOrDefault(emptyList())
            if (r.isNotEmpty()) return r
        }
        return emptyList()
    }

    /**
     * Ordered from the user's groups including hidden ones, to the user's groups, to all groups.
     * Each request fetches only one page of at most 100.
     */
    fun groups(uid: Int): List<Option> = firstNonEmpty(listOf(
        "/wp-json/buddyboss/v1/groups?user_id=$uid&show_hidden=true&per_page=100",
        "/wp-json/buddyboss/v1/groups?user_id=$uid&per_page=100",
        "/wp-json/buddyboss/v1/groups?per_page=100"
    ))

    fun topics(): List<Option> = firstNonEmpty(listOf(
        "/wp-json/buddyboss/v1/activity/topics",
        "/wp-json/buddyboss/v1/activity-topics"
    ))

    /** Uploads a file to the BuddyBoss media component; returns its upload_id. */
    fun upload(file: File, mime: String): Int {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", file.name, file.asRequestBody(mime.toMediaTypeOrNull()))
            .build()
        val t = call(req("/wp-json/buddyboss/v1/media/upload").post(body).build()).trim()
        // An array reply uses its first element, and an empty array throws.
        val o = if (t.startsWith("[")) JSONArray(t).getJSONObject(0) else JSONObject(t)
        // Falls back to "id", then 0 when neither is present.
        return o.optInt("upload_id", o.optInt("id"))
    }

    /** Uploads an MP4 to the BuddyBoss video component; returns its upload_id. */
    fun uploadVideo(file: File): Int {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", file.name, file.asRequestBody("video/mp4".toMediaTypeOrNull()))
            .build()
        val t = call(req("/wp-json/buddyboss/v1/video/upload").post(body).build()).trim()
        val o = if (t.startsWith("[")) JSONArray(t).getJSONObject(0) else JSONObject(t)
        return o.optInt("upload_id", o.optInt("id"))
    }

    /**
     * Creates an activity attached to [groupId] (or the author's wall when null).
     * Topic, media and video ids are included only when given.
     * Returns the new activity id.
     */
    fun post(content: String, groupId: Int?, topicId: Int?, mediaIds: List<Int>, uid: Int,
             videoIds: List<Int> = emptyList()): Int {
        val j = JSONObject().put("content", content).put("privacy", "public")
        // "privacy" is always "public". Without a group, no component is sent.
        if (groupId != null) j.put("component", "groups").put("primary_item_id", groupId)
        if (topicId != null) j.put("topic_id", topicId)
        if (mediaIds.isNotEmpty()) j.put("bp_media_ids", JSONArray(mediaIds))
        if (videoIds.isNotEmpty()) j.put("bp_videos", JSONArray(videoIds))
        val t = call(
            req("/wp-json/buddyboss/v1/activity")
                .post(j.toString().toRequestBody("application/json".toMediaTypeOrNull())).build()
        ).trim()
        val o = if (t.startsWith("[")) JSONArray(t).getJSONObject(0) else JSONObject(t)
        // Returns 0 when the reply has no id.
        return o.optInt("id", 0)
    }

    /** Polls up to five times for the video attached to an activity; null if none shows up. */
    fun videoIdForActivity(activityId: Int): Int? {
        // An HTTP error ends polling with an exception. Each miss waits 2 s, so about 10 s pass
        // before null.
        repeat(5) {
            val t = call(
                req("/wp-json/buddyboss/v1/video?activity_id=$activityId").build()
            ).trim()
            val arr = if (t.startsWith("[")) JSONArray(t)
            else JSONObject(t).optJSONArray("data") ?: JSONArray()
            if (arr.length() > 0) {
                val id = arr.getJSONObject(0).optInt("id", 0)
                // Only a positive id counts as found.
                if (id > 0) return id
            }
            Thread.sleep(2000)
        }
        return null
    }

    /** Uploads a JPEG poster for the video, then assigns it as the video's poster. */
    fun setVideoPoster(videoId: Int, image: File) {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", image.name, image.asRequestBody("image/jpeg".toMediaTypeOrNull()))
            .build()
        val t = call(
            req("/wp-json/buddyboss/v1/video/$videoId/upload_poster").post(body).build()
        ).trim()
        val o = if (t.startsWith("[")) JSONArray(t).getJSONObject(0) else JSONObject(t)
        // Tries "attachment_id", then "upload_id", then "id".
        val attachmentId = o.optInt("attachment_id", o.optInt("upload_id", o.optInt("id", 0)))
        if (attachmentId <= 0) {
            throw IllegalStateException("Poster upload answered: ${t.take(150)}")
        }
        val j = JSONObject().put("attachment_id", attachmentId)
        // The second step links the uploaded image to the video. Its reply is ignored, but an HTTP
        // error still throws.
        call(
            req("/wp-json/buddyboss/v1/video/$videoId/poster")
                .post(j.toString().toRequestBody("application/json".toMediaTypeOrNull())).build()
        )
    }
}
