// Stand-in for the content backend's filter language (the backend can't be had here): parses the
// q= and query= filters the app builds, e.g. "(type:fixture OR type:event) AND (competition.id:1)"
// or "((metaData.contenttags:(northern)) AND (metaData.title:(*goal*)))", and tests JSON items.
package stubs.server

import com.google.gson.JsonElement

/** Gives the values of a field (a dotted path such as "homeTeam.id") of one item. */
typealias Fields = (String) -> List<String>

typealias Filter = (Fields) -> Boolean

/**
 * Terms are field:value or field:(value); a value matches case-insensitively and may hold "*"
 * wildcards. Terms join with AND (binding first) and OR, grouped by parentheses. A bare value ends
 * at ")" or at " AND " / " OR ", so "metaData.teams:Red Lions" keeps its space.
 */
class Query(private val s: String) {
    private var i = 0

    fun parse(): Filter = or()

    private fun or(): Filter {
        val parts = mutableListOf(and())
        while (keyword("OR")) parts += and()
        return { f -> parts.any { it(f) } }
    }

    private fun and(): Filter {
        val parts = mutableListOf(term())
        while (keyword("AND")) parts += term()
        return { f -> parts.all { it(f) } }
    }

    private fun term(): Filter {
        while (s.startsWith(" ", i)) i++
        if (s.startsWith("(", i)) {
            i++
            val group = or()
            while (s.startsWith(" ", i)) i++
            if (s.startsWith(")", i)) i++
            return group
        }
        val colon = s.indexOf(':', i)
        require(colon > i) { "term expected at $i in $s" }
        val field = s.substring(i, colon).trim()
        i = colon + 1
        val value: String
        if (s.startsWith("(", i)) {
            var depth = 0
            var end = i
            do {
                if (s[end] == '(') depth++ else if (s[end] == ')') depth--
                end++
            } while (depth > 0 && end < s.length)
            value = s.substring(i + 1, end - 1)
            i = end
        } else {
            val start = i
            while (i < s.length && s[i] != ')' && !s.startsWith(" AND ", i) && !s.startsWith(" OR ", i)) i++
            value = s.substring(start, i)
        }
        val pattern = Regex(value.trim().split('*').joinToString(".*") { Regex.escape(it) }, RegexOption.IGNORE_CASE)
        return { f -> f(field).any { pattern.matches(it) } }
    }

    private fun keyword(word: String): Boolean {
        while (s.startsWith(" ", i)) i++
        if (!s.startsWith("$word ", i) && !s.startsWith("$word(", i)) return false
        i += word.length
        return true
    }
}

/** The values at a dotted path of a JSON item; arrays on the way are flattened. */
fun values(e: JsonElement?, path: String): List<String> = values(e, path.split('.'))

private fun values(e: JsonElement?, path: List<String>): List<String> = when {
    e == null || e.isJsonNull -> emptyList()
    e.isJsonArray -> e.asJsonArray.flatMap { values(it, path) }
    path.isEmpty() -> if (e.isJsonPrimitive) listOf(e.asString) else emptyList()
    e.isJsonObject -> values(e.asJsonObject.get(path[0]), path.drop(1))
    else -> emptyList()
}
