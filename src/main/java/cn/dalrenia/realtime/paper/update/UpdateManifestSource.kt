package cn.dalrenia.realtime.paper.update

import cn.dalrenia.realtime.core.update.UpdateManifest

/**
 * Where release metadata comes from — the seam that lets different sources sit behind one updater.
 */
interface UpdateManifestSource {

  /** Fetch the published releases. Network or parse failures surface as an exception, never a status. */
  fun fetch(): List<UpdateManifest>

  /** Where this source gets its data from, for log lines. */
  val displayName: String

  /** The origin this source fetches from. */
  val apiBase: String
}

/**
 * Exactly one slash joins the parts: ("a/", "/b") gives "a/b".
 */
internal fun joinUrl(base: String, path: String): String =
    base.trimEnd('/') + "/" + path.trimStart('/')
