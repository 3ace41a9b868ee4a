/*
 * Immutable value holding a percentage, phase text and a nullable seconds count.
 */
package it.dortalin.browser

data class StatoTest(
    val percentuale: Int,
    val faseTesto: String,
    val etaSecondi: Int?
)
