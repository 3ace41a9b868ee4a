package it.dortalin.browser

import android.accounts.Account
import android.content.Context
import com.google.android.gms.auth.GoogleAuthUtil
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.Scope
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

// Sincronizzazione dati su Google Drive nello spazio privato dell'app (appDataFolder).
// Lo spazio è invisibile all'utente ma accessibile in modo autenticato ad ogni
// dispositivo con lo stesso account Google. Unisce i dati in modo "l'ultimo
// aggiornamento vince" basandosi sul campo timestamp.
object Sync {
    private const val glonomefileremoto = "nasosanbrowser_dati.json"
    private const val gloscopeappdata = "https://www.googleapis.com/auth/drive.appdata"
    internal const val glointervallosincronizzazioneminuti = 2

    internal fun clienteaccessofnz(contesto: Context): GoogleSignInClient {
        val opzioni = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestScopes(Scope(gloscopeappdata))
            .requestEmail()
            .build()
        return GoogleSignIn.getClient(contesto, opzioni)
    }

    internal fun accountattualefnz(contesto: Context): GoogleSignInAccount? =
        GoogleSignIn.getLastSignedInAccount(contesto)

    private fun ottienitokenfnz(contesto: Context, account: GoogleSignInAccount): String? {
        val email = account.email ?: return null
        return try {
            // The "oauth2:" prefix asks for a token for the app-data scope only. Any failure,
            // including a missing grant, yields null, and sincronizzafnz then returns null.
            GoogleAuthUtil.getToken(contesto,
                Account(email, "com.google"), "oauth2:$gloscopeappdata")
        } catch (e: Exception) { null }
    }

    // Sincronizza i dati locali con Drive.
    // Restituisce i dati "uniti" (quelli che vanno salvati in locale se potrebbero
    // essere più recenti) oppure null se la sincronizzazione è fallita.
    internal fun sincronizzafnz(contesto: Context, datilocali: JSONObject): JSONObject? {
        val account = accountattualefnz(contesto) ?: return null
        val token = ottienitokenfnz(contesto, account) ?: return null
        // If no remote file is found, the local data are uploaded as the first copy and returned
        // unchanged. A failed search, like a remote file that can't be read, fails the sync and
        // leaves the remote copy as it is.
        val idfile = trovaidfilefnz(token) ?: return null
        if (idfile.isEmpty()) return creafiledatifnz(token, datilocali)
        val dariferimento = leggifiledatifnz(token, idfile) ?: return null
        val datifinali = unisciultimofnz(datilocali, dariferimento)
        aggiornafiledatifnz(token, idfile, datifinali)
        return datifinali
    }

    // Prende i dati con timestamp più recente tra locali e remoti
    private fun unisciultimofnz(locali: JSONObject, remoti: JSONObject): JSONObject {
        val tLocale = locali.optLong("timestamp", 0L)
        val tRemoto = remoti.optLong("timestamp", 0L)
        // A missing timestamp counts as 0. On equal timestamps the local data win. Example: local
        // 100 and remote 100 give local; local 100 and remote 101 give remote.
        return if (tRemoto > tLocale) remoti else locali
    }

    private fun trovaidfilefnz(token: String): String? {
        return try {
            // The name is wrapped in single quotes as the Drive query syntax expects. The whole
            // query is URL-encoded before it is added.
            val q = "name='$glonomefileremoto'"
            val url = "https://www.googleapis.com/drive/v3/files?spaces=appDataFolder" +
                "&q=${URLEncoder.encode(q, "UTF-8")}"
            val conn = apricollegamentofnz(url, "GET", token)
            val testo = conn.inputStream.bufferedReader().use { it.readText() }
            val json = JSONObject(testo)
            conn.disconnect()
            val files = json.optJSONArray("files")
            // If several files share the name, only the first one returned is used. No file gives
            // "", a failure null.
            if (files != null && files.length() > 0) files.getJSONObject(0).getString("id") else ""
        } catch (e: Exception) { null }
    }

    private fun leggifiledatifnz(token: String, idfile: String): JSONObject? {
        return try {
            val url = "https://www.googleapis.com/drive/v3/files/$idfile?alt=media"
            val conn = apricollegamentofnz(url, "GET", token)
            val testo = conn.inputStream.bufferedReader().use { it.readText() }
            conn.disconnect()
            JSONObject(testo)
        } catch (e: Exception) { null }
    }

    private fun aggiornafiledatifnz(token: String, idfile: String, dati: JSONObject) {
        try {
            val url = "https://www.googleapis.com/upload/drive/v3/files/$idfile?uploadType=media"
            val conn = apricollegamentofnz(url, "PATCH", token)
            conn.setRequestProperty("Content-Type", "application/json")
            conn.doOutput = true
            OutputStreamWriter(conn.outputStream).use { it.write(dati.toString()) }
            // Reading responseCode makes HttpURLConnection send the request and wait for the
            // reply. The value itself is discarded.
            conn.responseCode
            conn.disconnect()
        } catch (_: Exception) { }
    }

    private fun creafiledatifnz(token: String, dati: JSONObject): JSONObject? {
        return try {
            val confine = "nasosanbrowser_confine"
            val metadati = JSONObject()
            metadati.put("name", glonomefileremoto)
            // Setting appDataFolder as the parent places the file in the app's hidden space, where
            // trovaidfilefnz searches.
            metadati.put("parents", JSONArray().put("appDataFolder"))
            val corpo = StringBuilder()
            // This is a multipart/related body: the metadata part first, then the content part.
            // The closing delimiter needs the trailing "--", and the same boundary must appear in
            // the Content-Type header.
            corpo.append("--$confine\r\nContent-Type: application/json; charset=UTF-8\r\n\r\n")
                .append(metadati.toString()).append("\r\n")
                .append("--$confine\r\nContent-Type: application/json\r\n\r\n")
                .append(dati.toString()).append("\r\n")
                .append("--$confine--")
            val url = "https://www.googleapis.com/upload/drive/v3/files?uploadType=multipart"
            val conn = apricollegamentofnz(url, "POST", token)
            conn.setRequestProperty("Content-Type", "multipart/related; boundary=$confine")
            conn.doOutput = true
            OutputStreamWriter(conn.outputStream).use { it.write(corpo.toString()) }
            conn.responseCode
            conn.disconnect()
            // The data are returned as sent, without reading what the server stored.
            dati
        } catch (e: Exception) { null }
    }

    private fun apricollegamentofnz(url: String, metodo: String, token: String): HttpURLConnection {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.requestMethod = metodo
        conn.setRequestProperty("Authorization", "Bearer $token")
        // The timeouts are in milliseconds, so 10 s to connect and 15 s per read. Each request can
        // block, so these calls belong off the main thread.
        conn.connectTimeout = 10_000
        conn.readTimeout = 15_000
        return conn
    }
}
