/*
 * Tests the update core with no server involved: SemanticVersion parsing and ordering,
 * UpdatePolicy choosing among candidates, the strict Json reader, and Digest parsing and
 * comparison. Each test feeds in literal inputs and compares normalized strings, decisions or
 * exact error messages.
 */
package cn.dalrenia.realtime.update

import cn.dalrenia.realtime.core.update.Digest
import cn.dalrenia.realtime.core.update.DigestAlgorithm
import cn.dalrenia.realtime.core.update.Json
import cn.dalrenia.realtime.core.update.JsonException
import cn.dalrenia.realtime.core.update.JsonValue
import cn.dalrenia.realtime.core.update.SemanticVersion
import cn.dalrenia.realtime.core.update.UpdateChannel
import cn.dalrenia.realtime.core.update.UpdateDecision
import cn.dalrenia.realtime.core.update.UpdateManifest
import cn.dalrenia.realtime.core.update.UpdatePolicy
import cn.dalrenia.realtime.core.update.UpdateSource
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class UpdateCoreRulesTest {
    private fun v(text: String) = SemanticVersion.parse(text)

    @Test
    fun `semantic versions parse strictly and order by precedence`() {
        // The leading v is dropped and the missing patch part is filled with 0.
        assertEquals("1.2.0", v("v1.2").normalized())
        // Surrounding whitespace and an uppercase V are tolerated, and the pre-release and build
        // parts are kept.
        assertEquals("2.0.0-rc.1+build5", v(" V2-rc.1+build5 ").normalized())
        // Rejects empty or missing parts, four numbers, trailing separators, a negative number and
        // a part too large to hold.
        for (bad in listOf("", "x", "1.2.3.4", "1..2", "1.0.0-", "1.0.0-a..b", "1.0+", "1.-1", "99999999999")) {
            assertNull(SemanticVersion.parseOrNull(bad), bad)
        }
        // Numeric identifiers compare as numbers (2 before 10) and rank below alphanumeric ones, a
        // longer identifier list ranks higher, and a release outranks its pre-releases.
        val ordered = listOf("1.0.0-2", "1.0.0-10", "1.0.0-alpha", "1.0.0-alpha.1", "1.0.0-beta", "1.0.0", "1.0.1", "1.10.0").map(::v)
        // A fixed seed makes the shuffle the same on every run.
        assertEquals(ordered, ordered.shuffled(java.util.Random(7)).sorted())
        // Build metadata is ignored when comparing.
        assertEquals(0, v("1.0.0+a").compareTo(v("1.0.0+b")))
        // SNAPSHOT counts in either the build or the pre-release part, regardless of case.
        assertTrue(v("1.0.0+SNAPSHOT").isSnapshot && v("1.0.0-snapshot").isSnapshot && !v("1.0.0-rc").isSnapshot)
    }

    private fun manifest(version: String, url: String = "https://example.com/$version.jar") =
        UpdateManifest(v(version), url, null, null, UpdateSource.HANGAR)

    @Test
    fun `the policy filters by channel and transport before choosing the highest`() {
        val current = v("1.0.0")
        val candidates = listOf(
            manifest("3.0.0", "http://example.com/3.jar"), manifest("2.0.0-rc.1"), manifest("1.5.0", "http://localhost:8080/1.5.jar"),
            manifest("1.2.0"), manifest("4.0.0", "ftp://example.com/4.jar"),
        )
        // RELEASE drops the rc, and 3.0.0 over http and 4.0.0 over ftp are filtered out while http
        // to localhost passes, which leaves 1.5.0 above 1.2.0.
        assertEquals("1.5.0", (UpdatePolicy.decide(current, candidates, UpdateChannel.RELEASE) as UpdateDecision.Available).manifest.version.normalized())
        // ANY admits the rc, which outranks 1.5.0.
        assertEquals("2.0.0-rc.1", (UpdatePolicy.decide(current, candidates, UpdateChannel.ANY) as UpdateDecision.Available).manifest.version.normalized())
        // A candidate equal to the current version gives UpToDate.
        assertEquals(UpdateDecision.UpToDate(current), UpdatePolicy.decide(current, listOf(manifest("1.0.0")), UpdateChannel.RELEASE))
        // When the channel filters out every candidate, the result is NoCandidate rather than
        // UpToDate.
        assertEquals(UpdateDecision.NoCandidate, UpdatePolicy.decide(current, listOf(manifest("2.0.0-rc.1")), UpdateChannel.RELEASE))
        assertEquals(UpdateChannel.RELEASE, UpdateChannel.fromConfig(" RELEASE "))
    }

    @Test
    fun `json is read strictly within its limits`() {
        assertEquals(
            JsonValue.Obj(mapOf("a" to JsonValue.Arr(listOf(JsonValue.Num("-1.5e3"), JsonValue.Str("é\n\"/"), JsonValue.Bool(true), JsonValue.Null)))),
            Json.parse(""" { "a" : [ -1.5e3, "\u00e9\n\"\/", true, null ] } """),
        )
        // 1.5 has no exact whole-number form, so toLong gives null.
        assertNull(Json.parse("1.5").let { (it as JsonValue.Num).toLong() })
        for ((text, error) in listOf(
            "{} {}" to "unexpected trailing content at offset 3",
            "01" to "unexpected trailing content at offset 1",
            "[1,]" to "unexpected ']' at offset 3",
            "\"a\u0001\"" to "control character in string at offset 2",
            "\"\\x\"" to "invalid escape '\\x' at offset 2",
            "{a:1}" to "object key must be a string at offset 1",
            "tru" to "truncated literal at offset 0",
            "[".repeat(49) to "nesting deeper than 48 levels at offset 48",
            "+1" to "unexpected '+' at offset 0",
        )) {
            assertEquals(error, assertThrows<JsonException> { Json.parse(text) }.message, text)
        }
        // The length limit is checked on character count before parsing starts.
        assertEquals("JSON payload is 11 characters, limit is 10", assertThrows<JsonException> { Json.parse("[1,2,3,4,5]", 10) }.message)
    }

    @Test
    fun `digests name their algorithm and compare only within it`() {
        val abc = Digest.compute(DigestAlgorithm.SHA256, "abc".toByteArray())
        // The text form is the lowercase algorithm name, a colon, then lowercase hex; this value
        // is the well-known SHA-256 of abc.
        assertEquals("sha256:ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", abc.toString())
        // Parsing ignores case and surrounding whitespace, and the bare hex form below defaults to
        // SHA-256.
        assertTrue(abc.matches(Digest.parse("SHA256:BA7816BF8F01CFEA414140DE5DAE2223B00361A396177A9CB410FF61F20015AD")))
        assertTrue(abc.matches(Digest.parse(" ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad ")))
        // Digests made with different algorithms never match.
        assertFalse(abc.matches(Digest.compute(DigestAlgorithm.SHA512, "abc".toByteArray())))
        assertFalse(abc.matches(null))
        // Refused inputs: null and empty, a misspelled algorithm, a wrong length, unsupported md5,
        // an empty algorithm name and non-hex characters.
        for (bad in listOf(null, "", "sha-256:${"a".repeat(64)}", "sha256:${"a".repeat(63)}", "md5:${"a".repeat(32)}", ":${"a".repeat(64)}", "g".repeat(64))) {
            assertNull(Digest.parse(bad), bad)
        }
        // A default algorithm can be passed in, so 128 bare hex characters parse as SHA-512.
        assertEquals(DigestAlgorithm.SHA512, Digest.parse("a".repeat(128), DigestAlgorithm.SHA512)!!.algorithm)
    }
}
