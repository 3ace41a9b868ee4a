/*
 * Checks Google sign-in and sync when Google Play services are absent. With sync enabled, the menu
 * entry starts the sign-in activity for a result. Without an account, sincronizzafnz returns null
 * and the saved tabs stay as they were. With sync disabled, the menu has no sign-in entry at all.
 */
package it.dortalin.browser

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// Accesso Google e sincronizzazione: qui non ci sono i Google Play services.
@RunWith(RobolectricTestRunner::class)
class SyncTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun conLaSincronizzazioneIlMenuAvviaLAccessoGoogleESenzaAccountNienteCambia() {
        impostazionitestfnz()
        avviafnz().use { scenario ->
            val schede = GestoreSchede.leggischedefnz(contestotest)
            compose.menufnz("Accedi con Google")
            scenario.onActivity {
                val avviata = shadowOf(it).nextStartedActivityForResult.intent
                // Only the target class of the started intent is checked, and the sign-in activity
                // itself does not run.
                assertEquals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity", avviata.component!!.className)
            }
            // The payload is the current tabs with timestamp 1, and the checks are that the result
            // is null and that the stored list still equals the one read before.
            assertNull(Sync.sincronizzafnz(contestotest, JSONObject().put("schede", GestoreSchede.schedeinjsonfnz(schede)).put("timestamp", 1L)))
            assertEquals(schede, GestoreSchede.leggischedefnz(contestotest))
        }
    }

    @Test
    fun senzaSincronizzazioneNessunAccesso() {
        impostazionitestfnz { sincronizzazioneAttiva = false }
        avviafnz().use {
            compose.onNodeWithContentDescription("Menu").performClick()
            compose.onNodeWithText("Impostazioni").assertExists()
            compose.onNodeWithText("Accedi con Google").assertDoesNotExist()
        }
    }
}
