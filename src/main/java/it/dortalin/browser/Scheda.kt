package it.dortalin.browser

// ============================================================
//  MODELLI
// ============================================================

data class Scheda(
    val id: String,
    var url: String,
    var titolo: String,
    val profiloId: String
)
