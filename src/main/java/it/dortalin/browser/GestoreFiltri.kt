package it.dortalin.browser

import android.content.Context
import java.io.File

internal object GestoreFiltri {

    private var glocachestruttura: StrutturaFiltri? = null
    private const val glonomefilepersonalizzato = "filtri_personalizzati.txt"

    /**
     * The first call builds the structure from three sources in a fixed order: the bundled base,
     * the cached public lists, then the user's own lines. Later calls return the cached structure
     * until something sets it back to null. Synchronized because the page client asks from several
     * network threads: after an invalidation only one of them rebuilds, the others wait for it.
     */
    @Synchronized
    internal fun caricastrutturafnz(contesto: Context): StrutturaFiltri {
        glocachestruttura?.let { return it }
        // Each source sits in its own try, so a missing or unreadable source is skipped and the
        // others still load. If all three fail, the structure is built from empty text.
        val testocomposito = StringBuilder()

        // base di default, sempre presente, inclusa nel pacchetto
        try {
            val basedefault = contesto.assets.open("filtri_default.txt")
                .bufferedReader(Charsets.UTF_8).use { it.readText() }
            testocomposito.append(basedefault)
        } catch (e: Exception) {}

        // listone pubblico: le sole liste effettivamente scaricate e
        // selezionate dall'utente. Ogni lista selezionata senza cache
        // valida e' semplicemente assente dal merge: nessun tentativo
        // di rete qui, il download e' gestito altrove (GestoreFiltriPubblici).
        try {
            val impostazioni = Impostazioni.leggifnz(contesto)
            val testomerge = GestoreFiltriPubblici.testoMergeListeSelezionatefnz(
                contesto, impostazioni.listeFiltroSelezionate
            )
            // The newline keeps the last line of one source from running into the first line of
            // the next.
            testocomposito.append("\n").append(testomerge)
        } catch (e: Exception) {}

        // aggiunte manuali dell'utente, scritte tramite aggiungifiltropersonalizzatofnz
        try {
            val filepers = File(Identita.cartellaConfigurazionefnz(contesto), glonomefilepersonalizzato)
            if (filepers.exists()) {
                testocomposito.append("\n").append(filepers.readText())
            }
        } catch (e: Exception) {}

        val struttura = MotoreFiltri.analizzafnz(testocomposito.toString())
        glocachestruttura = struttura
        return struttura
    }

    internal fun invalidacachefnz() {
        glocachestruttura = null
    }

    internal fun aggiungifiltropersonalizzatofnz(contesto: Context, riga: String) {
        try {
            val filepers = File(Identita.cartellaConfigurazionefnz(contesto), glonomefilepersonalizzato)
            filepers.appendText(riga.trim() + "\n")
            // Dropping the cache here makes the next load re-read the file and include the new
            // line.
            glocachestruttura = null
        } catch (e: Exception) {}
    }
}
