/*
 * Recognises Instagram post, reel or tv links and TikTok video links, and passes a URL to a
 * separate app as a plain-text share when that app is installed. elinksocialefnz only tests the
 * URL, while delegaselinkfnz does the install check and the send. delegaselinkfnz returns false so
 * the caller can handle the link itself.
 */
package it.dortalin.browser

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent

// Smista i link social (Instagram, TikTok) verso l'app esterna "Scarica Social" se
// installata.
object DelegaScaricaSocial {

    private const val glonomepackagescaricasocial = "it.dortalin.scaricasocial"

    // Pattern per riconoscere link social che ha senso delegare all'app esterna.
    private val glomodellilinkistagram = Regex(
        """https?://(www\.)?instagram\.com/(p|reel|tv)/[A-Za-z0-9_-]+"""
    )
    private val glomodellilinktiktok = Regex(
        """https?://(www\.)?tiktok\.com/@[^/]+/video/\d+"""
    )

    internal fun elinksocialefnz(url: String): Boolean {
        return glomodellilinkistagram.containsMatchIn(url) || glomodellilinktiktok.containsMatchIn(url)
    }

    internal fun appinstallatafnz(contesto: Context): Boolean {
        return try {
            contesto.packageManager.getPackageInfo(glonomepackagescaricasocial, 0)
            true
        } catch (e: Exception) {
            false
        }
    }

    internal fun delegaselinkfnz(contesto: Context, url: String): Boolean {
        if (!appinstallatafnz(contesto)) return false
        return try {
            val intent = Intent(Intent.ACTION_SEND).apply {
                setPackage(glonomepackagescaricasocial)
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, url)
            }
            contesto.startActivity(intent)
            true
        } catch (e: ActivityNotFoundException) {
            false
        }
    }
}
