package cn.dalrenia.realtime.paper.update

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.URI
import java.net.URISyntaxException
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration

/**
 * Remote requests for the updater.
 *
 * One class owns the transport so the safety rules cannot drift between call sites:
 *  * an explicit **host allow-list** checked on every URL, redirects included;
 *  * **plain HTTP** only to loopback and only behind the config flag;
 *  * **redirects followed by hand** so each `Location` is re-validated instead of trusting
 *    `java.net.http`'s own policy (which does not know about our allow-list);
 *  * **streaming with a hard byte cap** on the response body, not just `Content-Length` —
 *    a server can lie about that header;
 *  * **no credentials** in URLs.
 */
class UpdateHttp(
  private val allowedHosts: Set<String>,
  private val allowInsecureHttp: Boolean,
  private val userAgent: String,
  private val connectTimeout: Duration = Duration.ofSeconds(10),
  private val requestTimeout: Duration = Duration.ofSeconds(20),
  private val client: HttpClient = defaultClient(connectTimeout),
) {

  /** GET a small textual response. Bounded by [MAX_JSON_BYTES]. */
  fun getText(url: String, maxBytes: Int = MAX_JSON_BYTES): String {
    val response = send(url, maxBytes.toLong())
    // The body is closed even when the size cap throws partway through reading.
    response.body().use { body ->
      val bytes = readBytesLimited(body, maxBytes)
      return bytes.toString(Charsets.UTF_8)
    }
  }

  /**
   * GET a potentially large body and hand the stream to [consumer]. The stream is capped at
   * [maxBytes] as it is read, independent of any `Content-Length` the server claims.
   */
  fun <T> stream(url: String, maxBytes: Long, consumer: (InputStream) -> T): T {
    val response = send(url, maxBytes)
    // The body is closed once consumer returns, so consumer must finish reading inside the lambda
    // and must not return the stream or anything that reads it lazily.
    response.body().use { body ->
      return consumer(CountingLimitInputStream(body, maxBytes))
    }
  }

  /**
   * Issue the request, following redirects manually so every hop is checked against the allow-list.
   * On success the returned body stream is still open — the caller owns it.
   */
  private fun send(url: String, maxBytes: Long): HttpResponse<InputStream> {
    var current = parseUrl(url)
    var redirects = 0
    while (true) {
      checkAllowed(current)
      // The timeout applies to each hop on its own, so a chain of six responses with the default
      // 20 seconds may take up to about 120 seconds in all.
      val request = HttpRequest.newBuilder(current)
        .timeout(requestTimeout)
        .header("User-Agent", userAgent)
        .header("Accept", "application/json, application/java-archive, */*")
        .GET()
        .build()
      val response = try {
        client.send(request, HttpResponse.BodyHandlers.ofInputStream())
      } catch (ex: IOException) {
        throw UpdateHttpException("request to ${current.host} failed: ${ex.message}", ex)
      } catch (ex: InterruptedException) {
        // Restore the interrupt flag so callers further up still see that the thread was
        // interrupted.
        Thread.currentThread().interrupt()
        throw UpdateHttpException("request to ${current.host} was interrupted", ex)
      }

      val status = response.statusCode()
      if (status in REDIRECTS) {
        // The redirect body is never read, so close it to release the connection before the next
        // hop.
        response.body().close()
        val location = response.headers().firstValue("Location").orElse(null)
          ?: throw UpdateHttpException("HTTP $status without a Location header")
        // The post-increment allows exactly MAX_REDIRECTS hops: with 5, counts 0 to 4 pass, and
        // the sixth redirect, seen at count 5, throws, so at most six requests are made.
        if (redirects++ >= MAX_REDIRECTS) {
          throw UpdateHttpException("too many redirects for $url")
        }
        // A relative Location resolves against the current hop; the result is only validated by
        // checkAllowed at the top of the next iteration.
        current = current.resolve(location)
        continue
      }
      if (status !in 200..299) {
        response.body().close()
        throw UpdateHttpException("HTTP $status from ${current.host}")
      }

      // The value is -1 when the header is absent, for example with chunked transfer, and then
      // only the streaming cap applies.
      val declared = response.headers().firstValueAsLong("Content-Length").orElse(-1L)
      if (declared > maxBytes) {
        response.body().close()
        throw UpdateHttpException("response of $declared bytes exceeds the $maxBytes byte limit")
      }
      return response
    }
  }

  /** Parse a URL, requiring scheme and host and rejecting any userinfo. */
  private fun parseUrl(url: String): URI {
    val uri = try {
      URI(url)
    } catch (ex: URISyntaxException) {
      throw UpdateHttpException("invalid update URL: $url", ex)
    }
    if (uri.scheme == null || uri.host == null) {
      throw UpdateHttpException("update URL must be absolute: $url")
    }
    // `java.net.http` can honour a smuggled `user:pass@host` userinfo; reject it outright.
    if (uri.rawUserInfo != null) {
      throw UpdateHttpException("update URL must not carry credentials: $url")
    }
    return uri
  }

  /**
   * Enforce the allow-list. Scheme and host are checked *together*: plain HTTP is accepted only
   * for loopback, and only when the config explicitly opts in — otherwise a checksum over plain
   * HTTP would authenticate nothing, since an on-path attacker rewrites both files at once.
   */
  private fun checkAllowed(uri: URI) {
    val scheme = uri.scheme.lowercase()
    val host = uri.host.lowercase()
    val isLoopback = host == "127.0.0.1" || host == "localhost" || host == "::1" || host == "[::1]"

    when (scheme) {
      "https" -> Unit
      "http" -> {
        if (!allowInsecureHttp || !isLoopback) {
          throw UpdateHttpException("refusing plain HTTP to $host (only loopback with safety.allow-insecure-http)")
        }
      }
      else -> throw UpdateHttpException("refusing '$scheme' URLs")
    }

    // With the insecure flag on, a loopback host passes this check over https as well, even if it
    // is not listed in allowedHosts.
    if (host !in allowedHosts && !(allowInsecureHttp && isLoopback)) {
      throw UpdateHttpException("host '$host' is not in safety.allowed-hosts")
    }

    // Plain HTTP to loopback may use any port; everything else must use the default 443.
    if (allowInsecureHttp && isLoopback && scheme == "http") return
    // A port of -1 means the URL named none, so the scheme default is used. Only https reaches
    // this line, because plain http either returned above or was rejected.
    if (uri.port != -1 && uri.port != 443) {
      throw UpdateHttpException("unexpected port ${uri.port} for host $host")
    }
  }

  private fun readBytesLimited(input: InputStream, maxBytes: Int): ByteArray {
    val out = ByteArrayOutputStream()
    val buffer = ByteArray(8 * 1024)
    while (true) {
      val read = input.read(buffer)
      if (read < 0) break
      // The limit is checked before writing, so the buffer never grows past maxBytes, and a body
      // of exactly maxBytes is accepted.
      if (out.size() + read > maxBytes) {
        throw UpdateHttpException("response exceeds the $maxBytes byte limit")
      }
      out.write(buffer, 0, read)
    }
    return out.toByteArray()
  }

  /** Wraps the body stream and aborts once more than [limit] bytes have been read. */
  private class CountingLimitInputStream(
    private val delegate: InputStream,
    private val limit: Long,
  ) : InputStream() {
    private var counted = 0L

    override fun read(): Int {
      val value = delegate.read()
      // Only real bytes are counted. End of stream (-1) adds nothing.
      if (value >= 0) account(1)
      return value
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
      val read = delegate.read(buffer, offset, length)
      if (read > 0) account(read.toLong())
      return read
    }

    /**
     * Closing the wrapper closes the response body too, so a consumer that closes its stream
     * releases the connection.
     */
    override fun close() = delegate.close()

    private fun account(bytes: Long) {
      counted += bytes
      // Exactly limit bytes are allowed; the read that goes past it throws instead of returning.
      if (counted > limit) {
        throw UpdateHttpException("download exceeds the $limit byte limit")
      }
    }
  }

  private companion object {
    /**
     * 1 MiB, which is 1,048,576 bytes.
     */
    const val MAX_JSON_BYTES: Int = 1 * 1024 * 1024

    /** Redirects chased by hand; each is re-validated against the allow-list. */
    const val MAX_REDIRECTS: Int = 5

    val REDIRECTS = setOf(301, 302, 303, 307, 308)

    fun defaultClient(connectTimeout: Duration): HttpClient = HttpClient.newBuilder()
      .connectTimeout(connectTimeout)
      // No automatic redirects: the allow-list has to see every hop.
      .followRedirects(HttpClient.Redirect.NEVER)
      .build()
  }
}
