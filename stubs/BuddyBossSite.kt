// Stand-in for the BuddyBoss site's REST API (the endpoints that Api.kt calls), for tests and runs
// on this machine. It serves HTTP on loopback through okhttp's MockWebServer, starts empty, and
// answers every request from what has been stored so far. It prints a line for each request.
package com.example.sharepost.stubs

import java.net.InetAddress
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okhttp3.ResponseBody.Companion.toResponseBody
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString.Companion.decodeBase64
import org.json.JSONArray
import org.json.JSONObject

class BuddyBossSite : Dispatcher() {
    class User(val id: Int, val login: String, val pass: String, val name: String)
    class Group(val id: Int, val name: String, val members: Set<Int>, val hidden: Boolean = false)
    class Topic(val id: Int, val name: String)
    class Activity(val id: Int, val userId: Int, val content: String, val groupId: Int?, val topicId: Int?,
                   val mediaIds: List<Int>, val videoIds: List<Int>)
    class Video(val id: Int, val activityId: Int, val uploadId: Int, var posterId: Int? = null)

    val users = mutableListOf<User>()
    val groups = mutableListOf<Group>()
    val topics = mutableListOf<Topic>()
    /** Every stored file (media, videos, posters) by its upload id. */
    val uploads = mutableMapOf<Int, ByteArray>()
    val activities = mutableListOf<Activity>()
    val videos = mutableListOf<Video>()
    private var lastId = 0
    private val server = MockWebServer().also { it.dispatcher = this }

    /** Starts serving on a free loopback port; returns the site's address. */
    fun start(): String {
        server.start(InetAddress.getLoopbackAddress(), 0)
        return server.url("/").toString().trimEnd('/')
    }

    fun stop() = server.shutdown()

    private class Reply(val code: Int, val json: Any)

    @Synchronized
    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val r = runCatching { answer(request, url) }.getOrElse { Reply(400, error(it.toString())) }
        println("stand-in: ${request.method} ${url.encodedPath} ${r.code}")
        return MockResponse().setResponseCode(r.code).setHeader("Content-Type", "application/json")
            .setBody(r.json.toString())
    }

    private fun error(message: String) = JSONObject().put("message", message)

    private fun answer(request: RecordedRequest, url: HttpUrl): Reply {
        val (login, pass) = request.getHeader("Authorization")?.removePrefix("Basic ")?.decodeBase64()
            ?.utf8()?.split(":", limit = 2).orEmpty() + listOf("", "")
        val user = users.firstOrNull { it.login == login && it.pass == pass }
            ?: return Reply(401, error("<strong>Fout:</strong> gebruikersnaam of wachtwoord klopt niet &amp; is geweigerd."))
        val path = url.encodedPath
        val post = request.method == "POST"
        val video = Regex("/wp-json/buddyboss/v1/video/(\\d+)/(upload_poster|poster)").matchEntire(path)
        return when {
            // The reply holds only id and name, unlike the WordPress REST API, whose users/me
            // answer also carries fields such as slug, link and avatar_urls.
            path == "/wp-json/wp/v2/users/me" -> Reply(200, JSONObject().put("id", user.id).put("name", user.name))
            path == "/wp-json/buddyboss/v1/groups" -> {
                val uid = url.queryParameter("user_id")?.toInt()
                val showHidden = url.queryParameter("show_hidden") == "true"
                // per_page is never read, so every matching group comes back in one answer, unlike
                // the WordPress REST convention, where per_page caps a page at 100 entries.
                val list = groups.filter { if (uid == null) !it.hidden else uid in it.members && (showHidden || !it.hidden) }
                Reply(200, JSONArray(list.map { JSONObject().put("id", it.id).put("name", it.name) }))
            }
            path == "/wp-json/buddyboss/v1/activity/topics" ->
                Reply(200, JSONObject().put("topics", JSONArray(topics.map { JSONObject().put("topic_id", it.id).put("name", it.name) })))
            post && (path == "/wp-json/buddyboss/v1/media/upload" || path == "/wp-json/buddyboss/v1/video/upload") ->
                Reply(200, JSONObject().put("upload_id", store(request)))
            post && path == "/wp-json/buddyboss/v1/activity" -> postActivity(user, JSONObject(request.body.readUtf8()))
            path == "/wp-json/buddyboss/v1/video" -> {
                val activityId = url.queryParameter("activity_id")?.toInt()
                Reply(200, JSONArray(videos.filter { it.activityId == activityId }.map {
                    JSONObject().put("id", it.id).put("activity_id", it.activityId).put("poster_id", it.posterId ?: 0)
                }))
            }
            post && video != null -> {
                val v = videos.firstOrNull { it.id == video.groupValues[1].toInt() }
                    ?: return Reply(404, error("Video bestaat niet."))
                if (video.groupValues[2] == "upload_poster") return Reply(200, JSONObject().put("attachment_id", store(request)))
                val attachmentId = JSONObject(request.body.readUtf8()).getInt("attachment_id")
                if (attachmentId !in uploads) return Reply(400, error("Bijlage $attachmentId bestaat niet."))
                v.posterId = attachmentId
                Reply(200, JSONObject().put("id", v.id).put("poster_id", attachmentId))
            }
            else -> Reply(404, error("Geen route voor ${request.method} $path."))
        }
    }

    /** Stores the multipart part "file"; returns its upload id. */
    private fun store(request: RecordedRequest): Int {
        val reader = MultipartReader(request.body.readByteArray().toResponseBody(request.getHeader("Content-Type")?.toMediaTypeOrNull()))
        while (true) {
            val part = reader.nextPart() ?: throw IllegalArgumentException("no part \"file\"")
            if (part.headers["Content-Disposition"]?.contains("name=\"file\"") == true) {
                uploads[++lastId] = part.body.readByteArray()
                return lastId
            }
        }
    }

    private fun postActivity(user: User, j: JSONObject): Reply {
        val groupId = if (j.optString("component") == "groups") j.getInt("primary_item_id") else null
        if (groupId != null && groups.none { it.id == groupId && user.id in it.members }) {
            return Reply(403, error("Je bent geen lid van deze groep."))
        }
        fun ids(key: String) = j.optJSONArray(key)?.let { a -> (0 until a.length()).map { a.getInt(it) } }.orEmpty()
        val a = Activity(++lastId, user.id, j.getString("content"), groupId,
            if (j.has("topic_id")) j.getInt("topic_id") else null, ids("bp_media_ids"), ids("bp_videos"))
        activities += a
        a.videoIds.forEach { videos += Video(++lastId, a.id, it) }
        return Reply(200, JSONObject().put("id", a.id).put("user_id", a.userId).put("content", a.content))
    }
}
