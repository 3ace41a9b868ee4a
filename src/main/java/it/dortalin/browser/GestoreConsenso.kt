/*
 * Injects a cookie-consent script from the assets into a WebView, prefixed with a shim that
 * supplies chrome.storage.local.get. The script is read once and cached in this object for the
 * life of the process. An unreadable asset caches an empty string, so every later injection is
 * skipped silently.
 */
package it.dortalin.browser

import android.content.Context
import android.webkit.WebView

object GestoreConsenso {
    // Cache dello script letto dagli asset.
    private var glocachescript: String? = null

    private fun leggiscriptoriginalefnz(contesto: Context): String {
        glocachescript?.let { return it }
        val codice = try {
            contesto.assets.open("gestore_consenso.js").bufferedReader().use { it.readText() }
        } catch (e: Exception) { "" }
        glocachescript = codice
        return codice
    }

    internal fun iniettafnz(contesto: Context, webview: WebView) {
        val originale = leggiscriptoriginalefnz(contesto)
        if (originale.isEmpty()) return
        // Shim: definisce chrome.storage.local se assente, restituendo l'impostazione
        // del consenso cookie automatico.
        val valoreInizialeAutoAccept = Impostazioni.leggifnz(contesto).consensoCookieAutomatico
        // Every get call answers with the auto-accept setting read at injection time and ignores
        // the requested keys; for example, false gives callback({consensocookieautomatico:
        // false}). An existing chrome.storage is left untouched.
        val shim = """
            (function() {
                if (!window.chrome) { window.chrome = {}; }
                if (!window.chrome.storage) {
                    window.chrome.storage = {
                        local: {
                            get: function(chiavi, callback) {
                                callback({ consensocookieautomatico: ${valoreInizialeAutoAccept} });
                            }
                        }
                    };
                }
            })();
        """.trimIndent()
        // The shim goes first so that storage exists before the script runs.
        webview.evaluateJavascript(shim + "\n" + originale, null)
    }
}
