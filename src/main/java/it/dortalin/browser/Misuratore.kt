package it.dortalin.browser

import java.util.Locale

/**
 * Misura la velocita' di una connessione a partire da campioni
 * consecutivi di un contatore di byte trasferiti, con smoothing
 * esponenziale per evitare che l'indicatore salti a ogni singolo tick.
 */
class Misuratore {

    private val gloperkb: Double = 1000.0
    private val glopesomediamobile = 0.6
    private val glosogliaminimabytealsecondo = 512.0

    private var globyteprecedenti: Long = -1L
    private var glotimestampprecedente: Long = -1L
    private var glovelocitamediabytealsecondo: Double = 0.0

    /**
     * Registra un nuovo campione e restituisce la velocita' attuale
     * (smussata, espressa in byte al secondo).
     */
    internal fun campionafnz(byteattuali: Long, adessomillisecondi: Long): Double {
        // A negative previous count means there is no baseline yet, either at construction or
        // after azzerafnz. The first sample only records it and reports 0.
        if (globyteprecedenti < 0L) {
            globyteprecedenti = byteattuali
            glotimestampprecedente = adessomillisecondi
            return 0.0
        }

        val deltatempo = (adessomillisecondi - glotimestampprecedente).toDouble() / 1000.0
        // An equal or earlier timestamp would divide by zero or flip the sign. The previous
        // average is returned and the baseline is left unchanged.
        if (deltatempo <= 0.0) {
            return glovelocitamediabytealsecondo
        }

        var velocitaistantanea = (byteattuali - globyteprecedenti).toDouble() / deltatempo
        // A counter that went down is treated as no traffic instead of a negative speed.
        if (velocitaistantanea < 0.0) velocitaistantanea = 0.0
        // With an average of 0 and an instantaneous rate of 10000 B/s, the new average is 6000. A
        // following 0 B/s sample gives 2400.
        glovelocitamediabytealsecondo =
            (glopesomediamobile * velocitaistantanea) + ((1.0 - glopesomediamobile) * glovelocitamediabytealsecondo)

        // Sotto soglia minima consideriamo la connessione come ferma.
        if (glovelocitamediabytealsecondo < glosogliaminimabytealsecondo) {
            // A value such as 400 B/s is shown as 0, so residual decay never reaches zero by
            // itself.
            glovelocitamediabytealsecondo = 0.0
        }

        globyteprecedenti = byteattuali
        glotimestampprecedente = adessomillisecondi
        return glovelocitamediabytealsecondo
    }

    internal fun azzerafnz() {
        globyteprecedenti = -1L
        glotimestampprecedente = -1L
        glovelocitamediabytealsecondo = 0.0
    }

    /**
     * Formatta una velocita' in byte al secondo come KB/s o MB/s
     * usando l'unita' KB da 1000, come formatadimensionefnz.
     */
    internal fun formatavelocitafnz(bytealsecondo: Double): String {
        val kilobyte = bytealsecondo / gloperkb
        val megabyte = kilobyte / gloperkb
        return when {
            // The switch happens at 1000 KB. For example, 2500000 B/s gives "2,50 MB/s" and 5300
            // B/s gives "5,3 KB/s".
            kilobyte >= gloperkb -> "${formatanumerofnz(megabyte, if (megabyte < 10.0) 2 else 1)} MB/s"
            else -> "${formatanumerofnz(kilobyte, if (kilobyte < 10.0 && kilobyte > 0.0) 1 else 0)} KB/s"
        }
    }

    /**
     * Formatta un totale di byte (es. dati consumati) con l'unita' piu'
     * adatta tra B, KB, MB e GB.
     */
    internal fun formatadimensionefnz(bytetotali: Long): String {
        val bytedouble = bytetotali.toDouble()
        return when {
            bytedouble >= gloperkb * gloperkb * gloperkb -> "${formatanumerofnz(bytedouble / gloperkb / gloperkb / gloperkb, 2)} GB"
            bytedouble >= gloperkb * gloperkb -> "${formatanumerofnz(bytedouble / gloperkb / gloperkb, if (bytedouble / gloperkb / gloperkb < 10.0) 2 else 1)} MB"
            // KB are shown without decimals, so 12345 bytes gives "12 KB".
            bytedouble >= gloperkb -> "${formatanumerofnz(bytedouble / gloperkb, 0)} KB"
            else -> "$bytetotali B"
        }
    }

    private fun formatanumerofnz(valore: Double, decimali: Int): String {
        // Locale.ITALY uses a comma as the decimal separator, independent of the device locale.
        return String.format(Locale.ITALY, "%.${decimali}f", valore)
    }
}
