package it.dortalin.browser

import java.net.URI
import java.util.LinkedHashSet

/**
 * Motore di blocco pubblicità basato su filtri in formato EasyList.
 *
 *  1) RETE: regole di blocco/eccezione con opzioni third-party, domain= e tipo di risorsa,
 *     interrogate tramite richiestabloccatafnz().
 *  2) COSMETICO: selettori CSS generici o per dominio, con eccezioni,
 *     composti tramite selettoriperdominiofnz().
 */
object MotoreFiltri {

    // ------------------------------------------------------------------ PARSING

    /**
     * Analizza un testo di filtri EasyList (riga per riga) e produce una struttura interrogabile.
     */
    internal fun analizzafnz(testo: String): StrutturaFiltri {
        val struttura = StrutturaFiltri()
        for (s in testo.lines()) {
            val riga = s.trim()
            // Blank lines and lines starting with "!" are skipped before any parsing. A cosmetic
            // match stops the line from also being read as a network rule.
            if (riga.isEmpty() || riga.startsWith("!")) continue      // commento/metadato/vuota
            if (analizzacosmeticafnz(riga, struttura)) continue
            analizzaretefnz(riga, struttura)
        }
        return struttura
    }

    // Cerca separatori di filtri cosmetici; ritorna true se la riga è stata gestita.
    private fun analizzacosmeticafnz(riga: String, struttura: StrutturaFiltri): Boolean {
        // Eccezione cosmetica: dominio#@#selettore  (il selettore non va applicato su quel dominio)
        val ecc = riga.indexOf("#@#")
        // "#@#" is checked before "##" because an exception line also contains "##" two characters
        // later. Read as a normal filter, it would add a selector starting with "@".
        if (ecc >= 0) {
            val dom = riga.substring(0, ecc)
            val sel = riga.substring(ecc + 3)
            // A separator with no selector is consumed and dropped, so it never falls through to
            // network parsing.
            if (sel.isEmpty()) return true
            // An empty domain part adds nothing, so "#@#sel" with no domain creates no exception
            // at all.
            dom.split(",").map { it.trim() }.filter { it.isNotEmpty() }.forEach { d ->
                struttura.eccezioniCosmetiche.getOrPut(d) { mutableSetOf() }.add(sel)
            }
            return true
        }
        // Filtro normale: dominio##selettore   oppure   ##selettore (valido ovunque)
        val normale = riga.indexOf("##")
        if (normale >= 0) {
            val dom = riga.substring(0, normale)
            val sel = riga.substring(normale + 2)
            if (sel.isEmpty()) return true
            if (dom.isEmpty()) {
                // Filtro generico: vale su ogni dominio.
                struttura.selettoriCosmeticiGenerici.add(sel)
            } else {
                // Può avere più domini separati da virgola.
                dom.split(",").map { it.trim() }.filter { it.isNotEmpty() }.forEach { d ->
                    struttura.selettoriCosmeticiPerDominio.getOrPut(d) { mutableSetOf() }.add(sel)
                }
            }
            return true
        }
        return false
    }

    // Analizza un filtro di rete (blocco/eccezione, opzioni, tipo di risorsa).
    private fun analizzaretefnz(rigaoriginale: String, struttura: StrutturaFiltri) {
        var riga = rigaoriginale
        // The "@@" prefix is stripped before options are split. A lone "@@" leaves nothing to
        // store.
        val eccezione = riga.startsWith("@@")
        if (eccezione) riga = riga.substring(2)
        if (riga.isEmpty()) return

        var pattern = riga
        var terzaparte: Boolean? = null
        val dcons = mutableListOf<String>()
        val descl = mutableListOf<String>()
        val tipi = mutableListOf<String>()
        // Only the first "$" splits pattern from options. For example, "ads.js$script,third-party"
        // gives pattern "ads.js", type script and terzaparte true.
        val idx = riga.indexOf('$')
        if (idx >= 0) {
            pattern = riga.substring(0, idx)
            for (opz in riga.substring(idx + 1).split(",").map { it.trim() }.filter { it.isNotEmpty() }) {
                when {
                    opz == "third-party" -> terzaparte = true
                    opz == "~third-party" -> terzaparte = false
                    // A "~" entry is an excluded domain, and the rest are allowed. For example,
                    // "domain=a.it|~b.a.it" gives dcons [a.it] and descl [b.a.it].
                    opz.startsWith("domain=") ->
                        opz.substring(7).split("|").map { it.trim() }.filter { it.isNotEmpty() }.forEach {
                            if (it.startsWith("~")) descl.add(it.substring(1)) else dcons.add(it)
                        }
                    else -> glomappatiporisorsa[opz]?.let { tipi.add(it) }
                    // altre opzioni non supportate vengono ignorate
                }
            }
        }
        // A line that is only options, such as "$script", is not stored.
        if (pattern.isEmpty()) return
        struttura.regoleRete.add(RegolaRete(pattern, eccezione, terzaparte, dcons, descl, tipi))
    }

    // Mappa le opzioni $option di EasyList ai tipi di risorsa usati nelle regole.
    private val glomappatiporisorsa = mapOf(
        "script" to "script", "image" to "image", "stylesheet" to "stylesheet",
        "xmlhttprequest" to "xmlhttprequest", "media" to "media", "font" to "font",
        "document" to "main_frame", "subdocument" to "sub_frame"
    )

    // ------------------------------------------------------- DECISIONE DI RETE

    // Decide se una richiesta va bloccata (true se c'è almeno una regola di blocco e nessuna eccezione).
    internal fun richiestabloccatafnz(struttura: StrutturaFiltri, urlrichiesta: String, dominiopagina: String, tiporisorsa: String?): Boolean {
        var blocca = false
        for (regola in struttura.regoleRete) {
            // Type, third-party and domain checks only skip the rule. Only a rule that passes
            // every check can block or except.
            if (!corrispondepatternfnz(regola.pattern, urlrichiesta)) continue
            // limite per tipo di risorsa
            if (regola.tipiRisorsa.isNotEmpty() && tiporisorsa != null &&
                tiporisorsa !in regola.tipiRisorsa
            ) continue
            // limite di terza parte
            if (regola.terzaParte != null) {
                val dominioreq = estraidominiofnz(urlrichiesta)
                // The request counts as first-party when its host equals the page domain or is a
                // subdomain of it. For example, cdn.x.it on page x.it is first-party.
                val terzaparterich = dominioreq != dominiopagina && !dominioreq.endsWith(".$dominiopagina")
                if (regola.terzaParte != terzaparterich) continue
            }
            // opzione domain= (consentiti / esclusi)
            if (regola.dominiConsentiti.isNotEmpty()) {
                val ok = regola.dominiConsentiti.any { d ->
                    dominiopagina == d || dominiopagina.endsWith(".$d")
                }
                if (!ok) continue
            }
            if (regola.dominiEsclusi.any { d -> dominiopagina == d || dominiopagina.endsWith(".$d") }) continue

            // An exception returns at once, whatever block rules came before or after it in the
            // list.
            if (regola.eccezione) return false      // un'eccezione esplicita vince sempre
            blocca = true
        }
        return blocca
    }

    // Verifica se un URL corrisponde a un pattern di filtro EasyList (dominio, ancoraggio, parte).
    private fun corrispondepatternfnz(pattern: String, url: String): Boolean {
        return when {
            // dominio e tutti i suoi sottodomini a qualsiasi schema
            pattern.startsWith("||") -> {
                // The trailing "^" separator is dropped, so "||ads.it^" compares against "ads.it".
                val dom = pattern.substring(2).removeSuffix("^")
                val hosturl = estraidominiofnz(url)
                // After "://" the rule's host must end where the URL's host ends, so "||ads.it" does
                // not match ads.itaxi.com.
                val finehost = if ('/' in dom) "" else "(?![\\w.-])"
                url.contains(dom) && (hosturl == dom || hosturl.endsWith(".$dom") ||
                    Regex("://(www\\.)?${Regex.escape(dom)}$finehost").containsMatchIn(url))
            }
            // ancorato all'inizio dell'URL
            pattern.startsWith("|") -> url.startsWith(pattern.substring(1))
            // corrispondenza di parte (con wildcard '*' non interpretate in questa versione leggera)
            else -> url.contains(pattern.removeSuffix("^"))
        }
    }

    // Estrae l'host di un URL; stringa vuota se assente o non valido.
    private fun estraidominiofnz(url: String): String {
        // URI throws on malformed input. The empty host then never equals a non-empty page domain,
        // so third-party rules treat the request as third-party.
        return try { URI(url).host ?: "" } catch (_: Exception) { "" }
    }

    // ---------------------------------------------------- DECISIONE COSMETICA

    // Componi l'insieme di selettori da applicare su UN dominio (generici + per-dominio − eccezioni).
    internal fun selettoriperdominiofnz(struttura: StrutturaFiltri, dominio: String): Set<String> {
        val selettori = LinkedHashSet<String>()
        selettori.addAll(struttura.selettoriCosmeticiGenerici)
        struttura.selettoriCosmeticiPerDominio.forEach { (d, sels) ->
            if (dominio == d || dominio.endsWith(".$d")) selettori.addAll(sels)
        }
        // Exceptions are removed last, so they also cancel generic selectors for that domain.
        struttura.eccezioniCosmetiche.forEach { (d, sels) ->
            if (dominio == d || dominio.endsWith(".$d")) selettori.removeAll(sels)
        }
        return selettori
    }
}
