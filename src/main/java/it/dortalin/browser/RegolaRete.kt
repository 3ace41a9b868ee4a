package it.dortalin.browser

/**
 * The domain lists hold bare names without "~", and matching also accepts their subdomains. An
 * empty tipiRisorsa means any type.
 */
data class RegolaRete(
    val pattern: String,                        // forma ripulita dai modificatori
    val eccezione: Boolean,                     // true se inizia con @@
    val terzaParte: Boolean?,                   // $third-party / $~third-party
    val dominiConsentiti: List<String>,         // $domain=a.it|b.com
    val dominiEsclusi: List<String>,            // $domain=~a.it
    val tipiRisorsa: List<String>               // $script, $image, $stylesheet, ecc.
)
