/*
 * Builds MainActivity under Robolectric with native graphics and a fixed screen size, then lets
 * the main looper run pending work. It prints every text found on screen and draws the decor view
 * into a PNG. testifnz walks the View tree down to each Compose root. testinodofnz gathers text,
 * editable text and content descriptions recursively from the unmerged semantics tree.
 */
package it.dortalin.browser

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Avvio dell'app con Robolectric come host Android (README): costruisce MainActivity dal manifest,
 * stampa i testi dello schermo e salva la schermata in target/avvio.png. Fuori dai test.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class Avvio {
    @Test
    fun avviafnz() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Runs queued main-thread tasks so the first composition is done before reading texts or
        // drawing.
        shadowOf(Looper.getMainLooper()).idle()
        val radice = activity.window.decorView
        testifnz(radice).forEach { println("schermo: $it") }
        // The bitmap takes the decor view's size, which the 411x891 dp qualifiers fix.
        val schermata = Bitmap.createBitmap(radice.width, radice.height, Bitmap.Config.ARGB_8888)
        radice.draw(Canvas(schermata))
        // The target directory must already exist, or opening the output stream throws.
        File("target/avvio.png").outputStream().use { schermata.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("schermata: target/avvio.png")
    }

    private fun testifnz(vista: View): List<String> = when (vista) {
        is ViewRootForTest -> testinodofnz(vista.semanticsOwner.unmergedRootSemanticsNode)
        is ViewGroup -> (0 until vista.childCount).flatMap { testifnz(vista.getChildAt(it)) }
        else -> emptyList()
    }

    private fun testinodofnz(nodo: SemanticsNode): List<String> =
        nodo.config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { it.text } +
            listOfNotNull(nodo.config.getOrElseNullable(SemanticsProperties.EditableText) { null }?.text) +
            nodo.config.getOrElse(SemanticsProperties.ContentDescription) { emptyList() } +
            nodo.children.flatMap { testinodofnz(it) }
}
