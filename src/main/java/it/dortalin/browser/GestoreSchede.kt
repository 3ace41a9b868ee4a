package it.dortalin.browser

import android.content.Context
import android.webkit.WebView
import androidx.webkit.ProfileStore
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.UUID

internal object GestoreSchede {

    private const val glonomefile = "schede_DortaLinBrowser.json"

    // true se la webview del dispositivo supporta i profili multipli
    // (MULTI_PROFILE); aggiornato a ogni verifica.
    internal var gloisolamentodisponibile = false
        private set

    // segna che la mancanza di isolamento e' gia' stata rilevata in questa sessione
    private var gloavvisoisolamentoregistrato = false

    internal fun isolamentosupportatofnz(): Boolean {
        var ok = false
        try {
            // If the feature check throws, isolation is treated as not supported.
            ok = WebViewFeature.isFeatureSupported(WebViewFeature.MULTI_PROFILE)
        } catch (e: Exception) {}
        gloisolamentodisponibile = ok
        return ok
    }

    // applica il profilo alla webview, cosi' cookie, storage e cache restano
    // isolati per id profilo. senza supporto MULTI_PROFILE non si applica
    // alcun profilo e la navigazione resta globale.
    internal fun applicaprofilofnz(webview: WebView, profiloId: String) {
        // The support check runs again on every call, so the public flag always reflects the
        // latest check.
        if (!isolamentosupportatofnz()) {
            if (!gloavvisoisolamentoregistrato) {
                gloavvisoisolamentoregistrato = true
            }
            return
        }
        try {
            val store = ProfileStore.getInstance()
            // The profile is created before it is assigned, because setProfile needs the name to
            // exist in the ProfileStore.
            store.getOrCreateProfile(profiloId)
            WebViewCompat.setProfile(webview, profiloId)
        } catch (e: Exception) {
            // fallback silenzioso: la webview resta senza profilo
        }
    }

    internal fun percorsofilefnz(contesto: Context): File {
        val dir = Identita.cartellaConfigurazionefnz(contesto)
        return File(dir, glonomefile)
    }

    internal fun leggischedefnz(contesto: Context): MutableList<Scheda> {
        val lista = mutableListOf<Scheda>()
        try {
            val file = percorsofilefnz(contesto)
            if (!file.exists()) {
                return lista
            }
            val testo = file.readText()
            val array = JSONArray(testo)
            schededajsonfnz(array, lista)
        } catch (e: Exception) {
            // fallisce in silenzio, si restituiscono le schede lette fino all'errore
        }
        return lista
    }

    // Legge in 'lista' le schede di un array JSON, come le scrive schedeinjsonfnz.
    internal fun schededajsonfnz(array: JSONArray, lista: MutableList<Scheda>) {
        // Parsing stops at the first entry without an "id", and the entries already read are
        // kept. If the JSON is invalid, the list comes back empty.
        for (i in 0 until array.length()) {
            val obj = array.getJSONObject(i)
            val id = obj.getString("id")
            val url = obj.optString("url", "")
            val titolo = obj.optString("titolo", "")
            // schede senza il campo profiloId finiscono nel profilo predefinito "base"
            val profiloId = obj.optString("profiloId", "base")
            lista.add(Scheda(id, url, titolo, profiloId))
        }
    }

    internal fun scrivischedefnz(contesto: Context, schede: MutableList<Scheda>) {
        try {
            val array = schedeinjsonfnz(schede)
            val file = percorsofilefnz(contesto)
            // The whole file is rewritten each time. If the write fails, the previous content is
            // not restored.
            file.writeText(array.toString())
        } catch (e: Exception) {
            // fallisce in silenzio
        }
    }

    internal fun schedeinjsonfnz(schede: List<Scheda>): JSONArray {
        val array = JSONArray()
        for (scheda in schede) {
            val obj = JSONObject()
            obj.put("id", scheda.id)
            obj.put("url", scheda.url)
            obj.put("titolo", scheda.titolo)
            obj.put("profiloId", scheda.profiloId)
            array.put(obj)
        }
        return array
    }

    internal fun nuovaschedafnz(profiloId: String): Scheda {
        return Scheda(
            id = UUID.randomUUID().toString(),
            url = "",
            titolo = "",
            profiloId = profiloId
        )
    }
}
