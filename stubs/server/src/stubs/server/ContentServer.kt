// Stand-in for the app's content backend (which can't be had here): an HTTP server on localhost
// that answers the app's calls (config, fixtures, live checks, video feeds, search, boxsets, KS,
// fan code, favourite teams, upgrade, account deletion, /api/me) from a data folder. Users, their
// favourite teams and upgrades live in memory only; the data folder is never written.
package stubs.server

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.TimeZone
import java.util.zip.CRC32

class ContentServer(private val dataDir: File, private val port: Int = 80) {

    private class User(val name: String, var upgraded: Boolean)

    private class Reply(val code: Int, val body: Any?, val type: String = "application/json; charset=utf-8")

    private val gson = GsonBuilder().disableHtmlEscaping().create()
    private fun read(name: String) = JsonParser.parseString(File(dataDir, name).readText())

    private val config = File(dataDir, "config.json").readText()
    private val videos = read("videos.json").asJsonArray.map { it.asJsonObject }
    private val fixtureData = read("fixtures.json").asJsonObject
    private val feeds = read("feeds.json").asJsonObject
    private val boxsets = read("boxsets.json").asJsonObject
    private val users = read("users.json").asJsonArray.associateTo(HashMap()) {
        val u = it.asJsonObject
        u["sub"].asString to User(u["name"].asString, u["upgraded"].asBoolean)
    }
    private val deleted = HashSet<String>()
    private val favClubs = HashMap<Long, List<Map<String, String>>>()

    // Entries that only upgraded members may watch: videos and fixtures marked "membersOnly".
    private val membersOnly = (videos + fixtureData["fixtures"].asJsonArray.map { it.asJsonObject })
        .filter { it["membersOnly"]?.asBoolean == true }
        .flatMap { values(it, "mediaData.entryId") }.toSet()

    private var server: HttpServer? = null

    fun start(): ContentServer {
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
            createContext("/") { handle(it) }
            start()
        }
        return this
    }

    fun stop() {
        server?.stop(0)
    }

    private fun handle(ex: HttpExchange) {
        val reply = try {
            route(ex)
        } catch (e: IllegalArgumentException) {
            Reply(400, mapOf("Message" to e.toString()))
        } catch (e: Exception) {
            Reply(500, mapOf("Message" to e.toString()))
        }
        val bytes = (reply.body as? String ?: gson.toJson(reply.body)).toByteArray()
        ex.responseHeaders.set("Content-Type", reply.type)
        ex.sendResponseHeaders(reply.code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(ex: HttpExchange): Reply {
        val path = ex.requestURI.rawPath
        val parts = path.trim('/').split('/')
        val post = ex.requestMethod == "POST"
        val p = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
        val jwt = claims(ex.requestHeaders.getFirst("jwt"))
        return when {
            path == "/config" -> Reply(200, config)
            path == "/fixtures" -> fixtures(p)
            parts[0] == "islive" && parts.size == 2 -> isLive(parts[1])
            parts[0] == "feeds" && (parts.size == 2 || parts.size == 3 && parts[2] == "search") -> anywhere(parts[1], p)
            path == "/search" -> Reply(200, page(search(p["query"], p["sortBy"], p["sortOrder"] != "asc"), p))
            parts[0] == "boxsets" && parts.size == 2 -> boxsets[parts[1]]?.let { Reply(200, it) } ?: notFound()
            path == "/ks" -> ks(jwt, p["entryId"].orEmpty())
            path == "/fancode" -> fanCodeOf(jwt)
            parts[0] == "favteams" -> favTeams(ex, parts, post)
            path == "/upgrade" && post -> upgrade(jwt)
            path == "/delete-account" && post -> deleteAccount(jwt)
            path == "/api/me" -> me(ex.requestHeaders.getFirst("Authorization"))
            parts[0] == "pages" && parts.size == 2 ->
                Reply(200, "<html><body><h1>${parts[1]}</h1></body></html>", "text/html; charset=utf-8")
            else -> notFound()
        }
    }

    private fun notFound() = Reply(404, mapOf("Message" to "Not found"))

    private fun gmt(time: Long) =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").apply { timeZone = TimeZone.getTimeZone("GMT") }.format(Date(time))

    /** The fixtures with startDate and endDate worked out from their offsets to the current minute. */
    private fun fixtureList(): List<JsonObject> {
        val now = System.currentTimeMillis() / 60000 * 60000
        return fixtureData["fixtures"].asJsonArray.map {
            val f = it.asJsonObject.deepCopy()
            val start = now + f.remove("startOffsetMinutes").asLong * 60000
            f.addProperty("startDate", gmt(start))
            f.addProperty("endDate", gmt(start + f.remove("durationMinutes").asLong * 60000))
            f
        }
    }

    // A streamplay_filter such as "teams:11" names a team on either side.
    private fun fixtureFields(f: JsonObject): Fields = { field ->
        if (field == "teams") values(f, "homeTeam.id") + values(f, "awayTeam.id") else values(f, field)
    }

    private fun fixtures(p: Map<String, String>): Reply {
        val filter = p["q"]?.takeIf { it.isNotEmpty() }?.let { Query(it).parse() }
        val found = fixtureList().filter { filter == null || filter(fixtureFields(it)) }.sortedBy { it["startDate"].asString }
        val offset = p["offset"]?.toInt() ?: 0
        val limit = p["limit"]?.toInt() ?: found.size
        return Reply(200, mapOf("total" to found.size, "limit" to limit, "offset" to offset, "fixtures" to found.drop(offset).take(limit)))
    }

    private fun isLive(id: String): Reply {
        val f = fixtureList().firstOrNull { it["id"].asString == id } ?: return notFound()
        val now = gmt(System.currentTimeMillis())
        val live = f["startDate"].asString <= now && now < f["endDate"].asString
        return Reply(200, mapOf("isLive" to live, "pollingFrequency" to fixtureData["pollingFrequency"]))
    }

    /** Videos matching the query (all without one), sorted by the sortBy field. */
    private fun search(query: String?, sortBy: String?, descending: Boolean): List<JsonObject> {
        val filter = query?.takeIf { it.isNotEmpty() }?.let { Query(it).parse() }
        val found = videos.filter { v -> filter == null || filter { values(v, it) } }
        val key = sortBy ?: "publicationData.releaseFrom"
        val sorted = found.sortedBy { values(it, key).firstOrNull().orEmpty() }
        return if (descending) sorted.reversed() else sorted
    }

    /** One page of items with its paging data, as a Section's itemData and pagingData. */
    private fun page(items: List<JsonObject>, p: Map<String, String>): Map<String, Any> {
        val size = p["pageSize"]?.toInt() ?: 20
        val index = p["pageIndex"]?.toInt() ?: 0
        val pageItems = items.drop(index * size).take(size)
        return mapOf(
            "itemData" to pageItems,
            "pagingData" to mapOf(
                "totalCount" to items.size, "itemCount" to pageItems.size,
                "pageCount" to (items.size + size - 1) / size, "pageSize" to size, "pageIndex" to index
            )
        )
    }

    /** An anywhere feed: each of its sections (or only ?section=) paged over the videos its query finds. */
    private fun anywhere(id: String, p: Map<String, String>): Reply {
        val feed = feeds[id]?.asJsonObject ?: return notFound()
        val sections = feed["sections"].asJsonArray.map { it.asJsonObject }
            .filter { p["section"] == null || it["id"].asString == p["section"] }
            .map { s ->
                mapOf("id" to s["id"], "name" to s["name"]) + page(search(s["query"].asString, null, true), p)
            }
        val meta = mapOf("id" to id, "name" to id, "title" to feed["title"], "description" to feed["description"])
        return Reply(200, mapOf("feedMetaData" to meta, "sections" to sections))
    }

    /** The payload of an unsigned JWT (header.payload.signature, base64url), if it names a subject. */
    private fun claims(token: String?): JsonObject? = try {
        JsonParser.parseString(String(Base64.getUrlDecoder().decode(token!!.split('.')[1])))
            .asJsonObject.takeIf { it.has("sub") }
    } catch (e: Exception) {
        null
    }

    /** The user a token names, added on first sight; null once deleted in this run. */
    private fun user(claims: JsonObject): User? {
        val sub = claims["sub"].asString
        if (sub in deleted) return null
        return users.getOrPut(sub) { User(claims["name"]?.asString ?: sub, false) }
    }

    private fun fanCode(sub: String) = CRC32().apply { update(sub.toByteArray()) }.value

    private fun status(status: Int, message: String) =
        Reply(200, mapOf("Status" to status, "Message" to message, "Timestamp" to gmt(System.currentTimeMillis())))

    private fun ks(jwt: JsonObject?, entryId: String): Reply {
        val user = jwt?.let { user(it) } ?: return status(0, "Sign in to watch")
        if (entryId in membersOnly && !user.upgraded) return status(1, "Upgrade your account to watch")
        val sub = jwt["sub"].asString
        val now = System.currentTimeMillis()
        val session = Base64.getEncoder().encodeToString("$sub:$entryId:${now / 1000 + 86400}".toByteArray())
        return Reply(200, mapOf("Status" to -1, "Message" to "OK", "KSession" to session, "FanCode" to fanCode(sub), "Timestamp" to gmt(now)))
    }

    private fun fanCodeOf(jwt: JsonObject?): Reply {
        jwt?.let { user(it) } ?: return status(0, "Sign in first")
        return Reply(200, mapOf("Status" to -1, "Message" to "OK", "FanCode" to fanCode(jwt["sub"].asString), "Timestamp" to gmt(System.currentTimeMillis())))
    }

    private fun favTeams(ex: HttpExchange, parts: List<String>, post: Boolean): Reply {
        if (ex.requestHeaders.getFirst("Ocp-Apim-Subscription-Key").isNullOrEmpty()) return Reply(401, "\"Error\"")
        if (!post) {
            if (parts.size != 2) return notFound()
            val uid = parts[1].toLong()
            return Reply(200, mapOf("uid" to uid, "fav_clubs" to (favClubs[uid] ?: emptyList())))
        }
        try {
            val body = JsonParser.parseString(ex.requestBody.reader().readText()).asJsonObject
            favClubs[body["uid"].asLong] = body["fav_clubs"].asJsonArray.map {
                val c = it.asJsonObject
                mapOf("club_id" to c["club_id"].asString, "club_name" to c["club_name"].asString)
            }
        } catch (e: Exception) {
            return Reply(400, "\"Error\"")
        }
        return Reply(200, "\"Success\"")
    }

    private fun upgrade(jwt: JsonObject?): Reply {
        jwt ?: return status(0, "Sign in to upgrade")
        val user = user(jwt) ?: return status(5, "Account not found")
        user.upgraded = true
        return Reply(200, mapOf("Status" to -1, "Message" to "Account ${user.name} upgraded", "FanCode" to fanCode(jwt["sub"].asString), "Timestamp" to gmt(System.currentTimeMillis())))
    }

    private fun deleteAccount(jwt: JsonObject?): Reply {
        jwt ?: return status(0, "Sign in to delete your account")
        val user = user(jwt) ?: return status(5, "Account not found")
        val sub = jwt["sub"].asString
        users.remove(sub)
        deleted += sub
        favClubs.remove(fanCode(sub))
        return Reply(200, mapOf("Status" to -1, "Message" to "Account ${user.name} deleted", "SignInName" to user.name, "Timestamp" to gmt(System.currentTimeMillis())))
    }

    private fun me(authorization: String?): Reply {
        val jwt = claims(authorization?.removePrefix("Bearer ")) ?: return Reply(401, mapOf("Message" to "Bearer token required"))
        return Reply(200, mapOf("name" to (jwt["name"] ?: jwt["sub"])))
    }
}

fun main(args: Array<String>) {
    val dir = File(args.getOrNull(0) ?: System.getProperty("content.data") ?: "stubs/server/data")
    val port = System.getProperty("content.port")?.toInt() ?: 80
    ContentServer(dir, port).start()
    println("Content server on http://localhost:$port/ (config: http://localhost:$port/config, data: ${dir.path})")
}
