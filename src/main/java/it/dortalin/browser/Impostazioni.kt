/*
 * Loads and saves the browser's global settings as one JSON file in the folder that
 * Identita.cartellaConfigurazionefnz returns, and keeps the last result in a single in-memory
 * cache. leggifnz returns the cache when it is set; otherwise it parses the file, or falls back to
 * defaults, and stores the result. scrivifnz writes every field back as JSON and puts the given
 * object in the cache, even when the write fails. After the first read, later reads never touch
 * the disk, so the file and the cache can differ until the next write.
 */
package it.dortalin.browser

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Persiste le impostazioni globali del browser in un file JSON unico.
 *
 * L'intera configurazione viene tenuta **in cache in memoria** (vedi
 * `glocache`), cosi' il file viene letto al piu' una volta.
 */
object Impostazioni {

    private const val glonomefile = "cfg_DortaLinBrowser.json"

    /**
     * Cache in memoria delle impostazioni globali. Popolata al primo
     * `leggifnz()` e aggiornata ad ogni `scrivifnz()`.
     */
    private var glocache: DatiImpostazioni? = null

    private fun percorsofilefnz(contesto: Context): File {
        val cartella = Identita.cartellaConfigurazionefnz(contesto)
        return File(cartella, glonomefile)
    }

    /**
     * Restituisce la configurazione globale corrente.
     *
     * Se il file non esiste ancora o non e' leggibile restituisce la
     * configurazione predefinita.
     */
    internal fun leggifnz(contesto: Context): DatiImpostazioni {
        glocache?.let { return it }

        var impostazioni: DatiImpostazioni

        try {
            val file = percorsofilefnz(contesto)
            // A missing file gives defaults, but nothing is written to disk here.
            if (!file.exists()) {
                impostazioni = DatiImpostazioni()
            } else {
                // Missing keys fall back to the defaults given to each opt call, while malformed
                // JSON throws and goes to the catch below.
                val json = JSONObject(file.readText())
                impostazioni = DatiImpostazioni(
                    unitaVelocita = json.optString("unitaVelocita", "auto"),
                    consensoCookieAutomatico = json.optBoolean("consensoCookieAutomatico", true),
                    sincronizzazioneAttiva = json.optBoolean("sincronizzazioneAttiva", true),
                    modalitaScuraPagine = json.optBoolean("modalitaScuraPagine", true),
                    comportamentoNuovaScheda = json.optString(
                        "comportamentoNuovaScheda",
                        "chiediasempresolobase"
                    ),
                    profiloPredefinitoId = json.optString("profiloPredefinitoId", "base"),
                    profili = leggiprofilifnz(json.optJSONArray("profili")),
                    listeFiltroSelezionate = leggilistefiltrofnz(json.optJSONArray("listeFiltroSelezionate")),
                    sitoRipiegoListeFiltro = json.optString("sitoRipiegoListeFiltro", ""),
                    ultimoAggiornamentoListeFiltro = json.optLong("ultimoAggiornamentoListeFiltro", 0L)
                )
            }
        } catch (e: Exception) {
            // Any exception, such as an unreadable file, bad JSON or a profile without "id" or
            // "nome", throws away the whole file. The defaults are then cached, so the file is not
            // read again in this process.
            impostazioni = DatiImpostazioni()
        }

        glocache = impostazioni
        return impostazioni
    }

    private fun leggiprofilifnz(array: JSONArray?): MutableList<Profilo> {
        // An absent or empty array gives one "base" profile, so the list is never empty. This
        // matches the default profiloPredefinitoId of "base".
        if (array == null || array.length() == 0) {
            return mutableListOf(Profilo("base", "Base", 0xFF64C8FF))
        }

        val lista = mutableListOf<Profilo>()
        for (i in 0 until array.length()) {
            val oggetto = array.getJSONObject(i)
            // "id" and "nome" are required, since getString throws and sends the caller to its
            // defaults, while "colore" falls back to the same colour as the base profile.
            lista.add(
                Profilo(
                    id = oggetto.getString("id"),
                    nome = oggetto.getString("nome"),
                    colore = oggetto.optLong("colore", 0xFF64C8FF)
                )
            )
        }
        return lista
    }

    // Se il campo non esiste proprio, la lista di riferimento resta
    // quella di default "easylist" ed "easyprivacy".
    private fun leggilistefiltrofnz(array: JSONArray?): MutableList<String> {
        // An empty array stays empty, unlike in leggiprofilifnz, so a saved choice of no filter
        // lists survives a reload.
        if (array == null) {
            return mutableListOf("easylist", "easyprivacy")
        }

        val lista = mutableListOf<String>()
        for (i in 0 until array.length()) {
            lista.add(array.getString(i))
        }
        return lista
    }

    internal fun scrivifnz(contesto: Context, dati: DatiImpostazioni) {
        try {
            val json = JSONObject().apply {
                put("unitaVelocita", dati.unitaVelocita)
                put("consensoCookieAutomatico", dati.consensoCookieAutomatico)
                put("sincronizzazioneAttiva", dati.sincronizzazioneAttiva)
                put("modalitaScuraPagine", dati.modalitaScuraPagine)
                put("comportamentoNuovaScheda", dati.comportamentoNuovaScheda)
                put("profiloPredefinitoId", dati.profiloPredefinitoId)

                put("profili", JSONArray().apply {
                    dati.profili.forEach { profilo ->
                        put(JSONObject().apply {
                            put("id", profilo.id)
                            put("nome", profilo.nome)
                            // The colour is stored as a Long and read back with optLong, so values
                            // such as 0xFF64C8FF keep their alpha byte.
                            put("colore", profilo.colore)
                        })
                    }
                })

                put("listeFiltroSelezionate", JSONArray().apply {
                    dati.listeFiltroSelezionate.forEach { put(it) }
                })
                put("sitoRipiegoListeFiltro", dati.sitoRipiegoListeFiltro)
                put("ultimoAggiornamentoListeFiltro", dati.ultimoAggiornamentoListeFiltro)
            }

            // Replaces the whole file, using an indent of 2 spaces.
            percorsofilefnz(contesto).writeText(json.toString(2))
            // The cache holds the caller's object itself, so the next leggifnz returns it without
            // reading the file again.
            glocache = dati
        } catch (e: Exception) {
            // Persistenza fallita: la configurazione resta comunque
            // valida in memoria per la sessione corrente.
            glocache = dati
        }
    }
}
