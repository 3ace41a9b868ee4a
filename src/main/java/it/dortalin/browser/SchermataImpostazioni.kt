/*
 * Shows a settings dialog that copies the fields of a DatiImpostazioni into local Compose state,
 * lets the user edit them, and writes them back into that object whenever the dialog closes. Each
 * local value is seeded once through remember, so changes made to impostazioni elsewhere while the
 * dialog is open are not picked up. The filter-list checkboxes are keyed by the ids in
 * GestoreFiltriPubblici.listeNote. The "Aggiorna" button downloads the checked lists on an IO
 * thread, invalidates GestoreFiltri's cache and reports the result in a status line.
 */
package it.dortalin.browser

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun SchermataImpostazioni(contesto: Context, impostazioni: DatiImpostazioni, onChiudifnz: () -> Unit) {
    var unitaVelocita by remember { mutableStateOf(impostazioni.unitaVelocita) }
    var consensoCookieAutomatico by remember { mutableStateOf(impostazioni.consensoCookieAutomatico) }
    var sincronizzazioneAttiva by remember { mutableStateOf(impostazioni.sincronizzazioneAttiva) }
    var modalitaScuraPagine by remember { mutableStateOf(impostazioni.modalitaScuraPagine) }
    // The new-tab behaviour is stored as a string and shown as a checkbox, so any stored value
    // other than "chiedisempre" appears unchecked and is rewritten as "chiediasempresolobase" on
    // close.
    var chiediSempreProfilo by remember { mutableStateOf(impostazioni.comportamentoNuovaScheda == "chiedisempre") }
    // Builds one entry per known list, true when its id is already selected; saved ids missing
    // from listeNote get no entry and are therefore dropped when the dialog saves.
    var listeSelezionate by remember { mutableStateOf(GestoreFiltriPubblici.listeNote.associate { it.id to (it.id in impostazioni.listeFiltroSelezionate) }.toMutableMap()) }
    var sitoRipiego by remember { mutableStateOf(impostazioni.sitoRipiegoListeFiltro) }
    var statoAggiornamentoFiltri by remember { mutableStateOf("") }
    val scopoCoroutine = rememberCoroutineScope()

    // Both the dismiss and the button paths call this before onChiudifnz, so every close commits
    // the edits into impostazioni.
    fun salvafnz() {
        impostazioni.unitaVelocita = unitaVelocita
        impostazioni.consensoCookieAutomatico = consensoCookieAutomatico
        impostazioni.sincronizzazioneAttiva = sincronizzazioneAttiva
        impostazioni.modalitaScuraPagine = modalitaScuraPagine
        impostazioni.comportamentoNuovaScheda = if (chiediSempreProfilo) "chiedisempre" else "chiediasempresolobase"
        // Keeps only the checked ids, in listeNote order, because associate and toMutableMap
        // preserve insertion order.
        impostazioni.listeFiltroSelezionate = listeSelezionate.filterValues { it }.keys.toMutableList()
        // Trimmed so that spaces typed around the address are not stored.
        impostazioni.sitoRipiegoListeFiltro = sitoRipiego.trim()
    }

    AlertDialog(
        onDismissRequest = { salvafnz(); onChiudifnz() },
        confirmButton = { TextButton(onClick = { salvafnz(); onChiudifnz() }) { Text("Chiudi") } },
        title = { Text("Impostazioni") },
        text = {
            Column(modifier = Modifier.padding(4.dp)) {
                // There is no control for unitaVelocita, so this line is only a label and salvafnz
                // writes the value back unchanged.
                Text("Unita' velocita': auto (predefinita, KB/s sotto 1000, MB/s sopra)")
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = consensoCookieAutomatico, onCheckedChange = { consensoCookieAutomatico = it })
                    Text("Consenso cookie automatico")
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = sincronizzazioneAttiva, onCheckedChange = { sincronizzazioneAttiva = it })
                    Text("Sincronizzazione account attiva")
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = modalitaScuraPagine, onCheckedChange = { modalitaScuraPagine = it })
                    Text("Modalita' scura per le pagine web")
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = chiediSempreProfilo, onCheckedChange = { chiediSempreProfilo = it })
                    Text("Chiedi sempre il profilo anche con \"+\"")
                }
                Spacer(modifier = Modifier.height(8.dp))
                Text("Profili:")
                for (profilo in impostazioni.profili) { Text("- ${profilo.nome}") }
                Spacer(modifier = Modifier.height(8.dp))
                Text("Blocco pubblicita' e tracker - liste pubbliche note:")
                for (lista in GestoreFiltriPubblici.listeNote) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // A fresh map is assigned rather than changing the current one in place,
                        // because mutableStateOf only notices a new reference and an in-place
                        // change would not redraw the checkbox.
                        Checkbox(checked = listeSelezionate[lista.id] ?: false, onCheckedChange = { val m = listeSelezionate.toMutableMap(); m[lista.id] = it; listeSelezionate = m })
                        Text(lista.nome)
                    }
                }
                OutlinedTextField(value = sitoRipiego, onValueChange = { sitoRipiego = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Sito ripiego (se compaiono espressioni regolari incompatibili)") }, singleLine = true)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Reads the checkboxes at click time, so lists can be updated before the
                    // dialog has saved them.
                    TextButton(onClick = {
                        val selezionate = listeSelezionate.filterValues { it }.keys.toList()
                        if (selezionate.isEmpty()) { statoAggiornamentoFiltri = "Nessuna lista selezionata." }
                        else {
                            statoAggiornamentoFiltri = "Aggiornamento in corso..."
                            // The coroutine belongs to this composition and is cancelled if the
                            // dialog leaves the screen, in which case the status text is never
                            // updated.
                            scopoCoroutine.launch {
                                val aggiornate = withContext(Dispatchers.IO) {
                                    val n = GestoreFiltriPubblici.aggiornaListeSelezionatefnz(contesto, selezionate)
                                    // Runs on the IO thread right after the download, so the cache
                                    // is cleared only after the new lists are fetched.
                                    GestoreFiltri.invalidacachefnz()
                                    n
                                }
                                // With three lists checked and a return value of 2, the status
                                // reads "Aggiornate 2 di 3."
                                statoAggiornamentoFiltri = "Aggiornate $aggiornate di ${selezionate.size}."
                            }
                        }
                    }) { Text("Aggiorna") }
                    Text(statoAggiornamentoFiltri)
                }
            }
        }
    )
}
