package it.dortalin.browser

// Modello dati per le impostazioni globali dell'app.
// Tutti i campi hanno un valore predefinito.
data class DatiImpostazioni(
    var unitaVelocita: String = "auto",
    var consensoCookieAutomatico: Boolean = true,      // accetta cookie dialog in automatico
    var sincronizzazioneAttiva: Boolean = true,        // la sincronizzazione è abilitata
    var modalitaScuraPagine: Boolean = true,           // applica tema scuro alle pagine web visitate
    var comportamentoNuovaScheda: String = "chiediasempresolobase",
    var profiloPredefinitoId: String = "base",
    var profili: MutableList<Profilo> = mutableListOf(Profilo("base", "Base", 0xFF64C8FF)),
    // Identificativi delle liste di filtro ad-block attive.
    var listeFiltroSelezionate: MutableList<String> = mutableListOf(
        "easylist",
        "easyprivacy"
    ),
    // Sito di ripiego per le liste di filtro.
    var sitoRipiegoListeFiltro: String = "",
    // Momento dell'ultimo aggiornamento delle liste di filtro.
    var ultimoAggiornamentoListeFiltro: Long = 0L
)
