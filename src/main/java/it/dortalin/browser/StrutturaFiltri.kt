/*
 * Mutable holder for network rules, generic cosmetic selectors and string-keyed selector sets;
 * each default is a fresh empty collection, and copy() shares these collections.
 */
package it.dortalin.browser

data class StrutturaFiltri(
    val regoleRete: MutableList<RegolaRete> = mutableListOf(),
    val selettoriCosmeticiGenerici: MutableSet<String> = mutableSetOf(),
    val selettoriCosmeticiPerDominio: MutableMap<String, MutableSet<String>> = mutableMapOf(),
    val eccezioniCosmetiche: MutableMap<String, MutableSet<String>> = mutableMapOf()
)
