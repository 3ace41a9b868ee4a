package it.dortalin.browser

/**
 * Una lista di filtri a cui l'utente puo' scegliere di aderire.
 */
data class ListaFiltroNota(
    val id: String,
    val nome: String,
    val urlUfficiale: String
)
