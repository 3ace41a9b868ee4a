/*
 * Checks the filter engine against one rule list parsed once per test instance. analizzafnz turns
 * the text into a structure, and both queries read that structure: richiestabloccatafnz decides
 * network blocking from a URL, the page host and an optional resource type, and
 * selettoriperdominiofnz returns the cosmetic selectors for a host. The list covers a comment
 * line, third-party and domain options, an exception, a type option, an anchor and an
 * element-hiding exception.
 */
package it.dortalin.browser

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

// Le regole su cui poggiano le decisioni di rete e cosmetiche.
class MotoreFiltriTest {
    /**
     * ${'$'} puts a literal dollar into the raw string, because a bare $ would start a Kotlin
     * template.
     */
    private val struttura = MotoreFiltri.analizzafnz(
        """
        ! commento
        ||terzi.example^${'$'}third-party
        @@||terzi.example/ok^
        ||solosito.example^${'$'}domain=a.it|~b.a.it
        /banner/${'$'}image
        |http://ancorato.example/
        ##.generico
        news.it##.locale
        sub.news.it#@#.generico
        """.trimIndent()
    )

    private fun bloccatafnz(url: String, pagina: String, tipo: String? = null) = MotoreFiltri.richiestabloccatafnz(struttura, url, pagina, tipo)

    @Test
    fun terzaParteEdEccezioni() {
        assertTrue(bloccatafnz("https://terzi.example/x.js", "sito.it"))
        // A request to a subdomain of the page host must not count as third-party.
        assertFalse(bloccatafnz("https://cdn.terzi.example/x.js", "terzi.example"))
        assertFalse(bloccatafnz("https://terzi.example/ok/x.js", "sito.it"))
    }

    @Test
    fun dominiConsentitiEdEsclusi() {
        assertTrue(bloccatafnz("https://solosito.example/x", "www.a.it"))
        assertFalse(bloccatafnz("https://solosito.example/x", "b.a.it"))
        assertFalse(bloccatafnz("https://solosito.example/x", "c.it"))
    }

    @Test
    fun tipiDiRisorsaEAncoraggi() {
        assertTrue(bloccatafnz("https://x.it/banner/1.png", "x.it", "image"))
        assertFalse(bloccatafnz("https://x.it/banner/1.js", "x.it", "script"))
        assertTrue(bloccatafnz("https://x.it/banner/1", "x.it", null))
        assertTrue(bloccatafnz("http://ancorato.example/a", "p.it"))
        // ^ needs a separator after the name, so terzi.examples.it does not match
        // ||terzi.example^.
        assertFalse(bloccatafnz("https://terzi.examples.it/x.js", "sito.it"))
        assertFalse(bloccatafnz("https://p.it/?u=http://ancorato.example/", "p.it"))
    }

    @Test
    fun selettoriCosmeticiConEccezioni() {
        assertEquals(setOf(".generico", ".locale"), MotoreFiltri.selettoriperdominiofnz(struttura, "www.news.it"))
        assertEquals(setOf(".locale"), MotoreFiltri.selettoriperdominiofnz(struttura, "sub.news.it"))
        assertEquals(setOf(".generico"), MotoreFiltri.selettoriperdominiofnz(struttura, "altro.it"))
    }
}
