/*
 * Hands a download URL either to another installed app as a plain-text share or to the system
 * DownloadManager. gestiscidownloadfnz tries delegaselinkfnz first, and only when that returns
 * false does scaricaconfallbackfnz build a DownloadManager request. That request carries the
 * WebView's cookies and user agent and saves the file into the public Downloads folder. Failures
 * in the fallback path are reported with a toast rather than thrown.
 */
package it.dortalin.browser

import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.webkit.CookieManager
import android.widget.Toast

// Affida i download all'app esterna se installata, altrimenti usa il DownloadManager di sistema.
object DelegaDownload {
    private const val glonomepackagescaricadownload = "it.dortalin.nasosandownload"
    /**
     * getPackageInfo throws when the package is missing, and any exception here is read as not
     * installed.
     */
    internal fun appinstallatafnz(contesto: Context): Boolean {
        return try { contesto.packageManager.getPackageInfo(glonomepackagescaricadownload, 0); true } catch (e: Exception) { false }
    }
    /**
     * Returns true only when the app is installed and its activity starts, and false tells the
     * caller to use the fallback.
     */
    internal fun delegaselinkfnz(contesto: Context, url: String): Boolean {
        if (!appinstallatafnz(contesto)) return false
        return try {
            val intent = Intent(Intent.ACTION_SEND).apply { setPackage(glonomepackagescaricadownload); type = "text/plain"; putExtra(Intent.EXTRA_TEXT, url) }
            contesto.startActivity(intent); true
        } catch (e: ActivityNotFoundException) { false }
    }
    internal fun scaricaconfallbackfnz(contesto: Context, url: String, useragent: String, tipomime: String?, disposizionecontenuto: String?) {
        // Any exception, such as the IllegalArgumentException that Request throws for a non-HTTP
        // or HTTPS URL, ends in the failure toast instead of reaching the caller.
        try {
            val richiesta = DownloadManager.Request(Uri.parse(url))
            // Cookies from the WebView's shared store are forwarded so the download is made with
            // the same session as the page.
            val cookie = CookieManager.getInstance().getCookie(url)
            if (cookie != null) richiesta.addRequestHeader("cookie", cookie)
            richiesta.addRequestHeader("User-Agent", useragent)
            richiesta.setMimeType(tipomime)
            richiesta.allowScanningByMediaScanner()
            richiesta.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            // Uses the last path segment as the file name, for example "/files/a.pdf" gives
            // "a.pdf". Only what follows a decoded "/" is kept, so the file stays in Downloads;
            // URLs with no path, and names "." or "..", fall back to "download".
            val nomefile = Uri.parse(url).lastPathSegment?.substringAfterLast('/')?.takeUnless { it.isEmpty() || it == "." || it == ".." } ?: "download"
            richiesta.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, nomefile)
            val gestoreDownload = contesto.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            gestoreDownload.enqueue(richiesta)
            Toast.makeText(contesto, "Download avviato: $nomefile", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) { Toast.makeText(contesto, "Download non riuscito.", Toast.LENGTH_SHORT).show() }
    }
    internal fun gestiscidownloadfnz(contesto: Context, url: String, useragent: String, tipomime: String?, disposizionecontenuto: String?) {
        if (delegaselinkfnz(contesto, url)) return
        scaricaconfallbackfnz(contesto, url, useragent, tipomime, disposizionecontenuto)
    }
}
