/*
 * Reads the app's version and name once from the bundled app.json, caches them in two fields and
 * falls back to fixed defaults when the asset is missing or unreadable; it also supplies the
 * configuration folder, creating it on first use.
 */
package it.dortalin.browser

import android.content.Context
import org.json.JSONObject
import java.io.File

internal object Identita {

    private var glocacheversione: String? = null
    private var glocachenome: String? = null

    private fun leggiappjsonfnz(contesto: Context) {
        if (glocacheversione != null && glocachenome != null) {
            return
        }
        // Defaults are set before reading, so after a failed read both fields are non-null and
        // later calls skip the asset entirely.
        glocacheversione = "0.0.0"
        glocachenome = "DortaLinBrowser"
        try {
            val testo = contesto.assets.open("app.json").bufferedReader(Charsets.UTF_8).use { it.readText() }
            val obj = JSONObject(testo)
            glocacheversione = obj.optString("versione", "0.0.0")
            glocachenome = obj.optString("nome", "DortaLinBrowser")
        } catch (e: Exception) {
            // fallisce in silenzio, usa i default gia' impostati sopra
        }
    }

    internal fun leggiVersioneAppfnz(contesto: Context): String {
        leggiappjsonfnz(contesto)
        return glocacheversione ?: "0.0.0"
    }

    internal fun leggiNomeAppfnz(contesto: Context): String {
        leggiappjsonfnz(contesto)
        return glocachenome ?: "DortaLinBrowser"
    }

    internal fun cartellaConfigurazionefnz(contesto: Context): File {
        // Creating the folder on demand lets callers write files into it directly.
        val dir = File(contesto.filesDir, "cfg")
        if (!dir.exists()) {
            dir.mkdirs()
        }
        return dir
    }
}
