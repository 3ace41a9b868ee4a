/*
 * Holds a profile with a fixed id and a changeable name and colour.
 */
package it.dortalin.browser

/**
 * Equality and hashing also compare the mutable nome and colore.
 */
data class Profilo(val id: String, var nome: String, var colore: Long)
