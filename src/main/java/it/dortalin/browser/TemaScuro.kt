package it.dortalin.browser

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource

// Schema di colori scuro dell'app, fatto dai colori glo_* delle risorse.
@Composable
fun temaScuroDortaLin(): ColorScheme = darkColorScheme(
    primary = colorResource(R.color.glo_bottone_primario),
    onPrimary = colorResource(R.color.glo_testo_input),
    secondary = colorResource(R.color.glo_accento_info),
    secondaryContainer = colorResource(R.color.glo_bottone_neutro),
    onSecondaryContainer = colorResource(R.color.glo_testo_etichette),
    tertiary = colorResource(R.color.glo_stato_ok),
    background = colorResource(R.color.glo_sfondo_principale),
    onBackground = colorResource(R.color.glo_testo_etichette),
    surface = colorResource(R.color.glo_area_scura),
    onSurface = colorResource(R.color.glo_testo_etichette),
    surfaceVariant = colorResource(R.color.glo_sfondo_input),
    onSurfaceVariant = colorResource(R.color.glo_nota_secondaria),
    surfaceContainer = colorResource(R.color.glo_titlebar),
    surfaceContainerHigh = colorResource(R.color.glo_area_scura),
    outline = colorResource(R.color.glo_bordo_input),
    outlineVariant = colorResource(R.color.glo_separatore),
    error = colorResource(R.color.glo_stato_errore)
)
