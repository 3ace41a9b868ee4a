/*
 * Runs a network speed test against an HTTP host in three phases, always in this order: latency,
 * download, then upload. eseguifnz drives the phases and reports progress two ways: through the
 * callback, as StatoTest(percent, label, seconds left), and through gloprogressotest. Each phase
 * fills its own band: latency 0–15, download 15–55, upload 55–95, then 97 and 100. Network errors
 * inside a phase are swallowed, so the test still runs to the end. Only the download rate in bits
 * per second is returned.
 */
package it.dortalin.browser

import java.net.HttpURLConnection
import java.net.URL

internal class TestVelocita {
    /**
     * Volatile so other threads polling this field see the latest percent; it is null whenever no
     * test is running.
     */
    @Volatile
    internal var gloprogressotest: Int? = null

    /**
     * Bytes requested for the download and the denominator of its progress fraction, so a shorter
     * response never reaches 55 inside the loop.
     */
    private val glodimensionedownloadbyte = 10_000_000
    /**
     * Exact upload size; the fixed-length streaming mode below requires writing exactly this many
     * bytes.
     */
    private val glodimensioneuploadbyte = 5_000_000
    // La proprieta' JVM dortalin.host.testvelocita punta il test a un altro server (per esempio
    // quello di stubs/ su questa macchina); senza, resta l'host pubblico.
    private val glohost = System.getProperty("dortalin.host.testvelocita") ?: "https://speed.cloudflare.com"

    // Esegue il test completo e restituisce la velocita' di download in bit al secondo.
    internal fun eseguifnz(callback: (StatoTest) -> Unit): Double {
        gloprogressotest = 0
        var velocitadownloadbitalsecondo = 0.0
        return try {
            callback(StatoTest(0, "Avvio del test", null))

            eseguifasepingfnz(callback)

            val tempodownloadinizio = System.nanoTime()
            val bytericevuti = eseguifasedownloadfnz(callback)
            val tempodownloadfine = System.nanoTime()
            // Only the bytes actually received count: 10,000,000 bytes (80,000,000 bits) taking 4 s
            // give 20,000,000 per second, and a failed download gives 0.
            val tempodownloadsecondi = (tempodownloadfine - tempodownloadinizio) / 1_000_000_000.0
            // Guards against a zero elapsed time, which would otherwise divide by zero.
            velocitadownloadbitalsecondo = if (tempodownloadsecondi > 0) {
                (bytericevuti * 8).toDouble() / tempodownloadsecondi
            } else {
                0.0
            }

            eseguifaseuploadfnz(callback)

            gloprogressotest = 97
            callback(StatoTest(97, "Elaborazione risultati", null))

            gloprogressotest = 100
            callback(StatoTest(100, "Completato", 0))

            velocitadownloadbitalsecondo
        } finally {
            // Runs even if a phase or the callback throws, so the field returns to null on every
            // exit.
            gloprogressotest = null
        }
    }

    // Esegue il test di latenza
    private fun eseguifasepingfnz(callback: (StatoTest) -> Unit): Double {
        val latenze = mutableListOf<Double>()
        for (tentativo in 1..5) {
            // Attempts 1 to 5 give 0, 3, 6, 9 and 12 percent; 15 is set after the loop.
            val progresso = ((tentativo - 1) * 15) / 5
            gloprogressotest = progresso
            callback(StatoTest(progresso, "Misurazione latenza", null))

            // The timed span covers connecting, sending the request and reading the empty body,
            // not just the network round trip.
            val inizio = System.nanoTime()
            try {
                val connessione = (URL("$glohost/__down?bytes=0").openConnection() as HttpURLConnection).apply {
                    connectTimeout = 5_000
                    readTimeout = 5_000
                    requestMethod = "GET"
                }
                try {
                    connessione.inputStream.use { flusso ->
                        flusso.readBytes()
                    }
                    connessione.disconnect()
                } catch (_: Exception) {
                    // A failed attempt skips the timing, so it adds no sample to the average.
                    continue
                }
            } catch (_: Exception) {
                continue
            }

            val fine = System.nanoTime()
            latenze += (fine - inizio) / 1_000_000.0
        }
        gloprogressotest = 15
        callback(StatoTest(15, "Latenza misurata", null))

        // Returns the average of the successful attempts, or 0.0 when all five failed.
        return if (latenze.isNotEmpty()) latenze.average() else 0.0
    }

    // Esegue il test di download
    private fun eseguifasedownloadfnz(callback: (StatoTest) -> Unit): Long {
        val inizioDownloadNano = System.nanoTime()
        var tot = 0L
        try {
            // The millisecond timestamp makes each run's request URL different.
            val connessione = (URL("$glohost/__down?bytes=$glodimensionedownloadbyte&cacheburst=${System.currentTimeMillis()}").openConnection() as HttpURLConnection).apply {
                connectTimeout = 10_000
                readTimeout = 20_000
                requestMethod = "GET"
            }
            try {
                connessione.inputStream.use { flusso ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val n = flusso.read(buffer)
                        if (n < 0) break
                        tot += n
                        // Example: after 5,000,000 of 10,000,000 bytes, fase is 0.5 and progress
                        // is 15 + 20 = 35.
                        val fase = (tot.toDouble() / glodimensionedownloadbyte).coerceIn(0.0, 1.0)
                        val progresso = 15 + (40 * fase).toInt()
                        gloprogressotest = progresso
                        val tempoTrascorso = (System.nanoTime() - inizioDownloadNano) / 1_000_000_000.0
                        val eta = calcolaetafnz(tempoTrascorso, fase * 40, 40.0)
                        callback(StatoTest(progresso, "Test download", eta))
                    }
                }
                connessione.disconnect()
            } catch (_: Exception) {
            }
        } catch (_: Exception) {
        }
        // Also reached after a failed connection or read; tot then holds only the bytes counted
        // before the failure.
        gloprogressotest = 55
        callback(StatoTest(55, "Download completato", null))
        return tot
    }

    // Esegue il test di upload
    private fun eseguifaseuploadfnz(callback: (StatoTest) -> Unit) {
        val inizioUploadNano = System.nanoTime()
        try {
            val connessione = (URL("$glohost/__up").openConnection() as HttpURLConnection).apply {
                connectTimeout = 10_000
                readTimeout = 20_000
                requestMethod = "POST"
                doOutput = true
                setFixedLengthStreamingMode(glodimensioneuploadbyte)
                setRequestProperty("Content-Type", "application/octet-stream")
            }
            try {
                connessione.outputStream.use { flusso ->
                    val buffer = ByteArray(64 * 1024)
                    var inviati = 0L
                    while (inviati < glodimensioneuploadbyte) {
                        // The 65,536-byte buffer fills 76 chunks (4,980,736 bytes); the last write
                        // sends the remaining 19,264 bytes. The buffer holds only zeros.
                        val daInviare = minOf(buffer.size.toLong(), glodimensioneuploadbyte - inviati).toInt()
                        flusso.write(buffer, 0, daInviare)
                        inviati += daInviare
                        val fase = (inviati.toDouble() / glodimensioneuploadbyte).coerceIn(0.0, 1.0)
                        val progresso = 55 + (40 * fase).toInt()
                        gloprogressotest = progresso
                        val tempoTrascorso = (System.nanoTime() - inizioUploadNano) / 1_000_000_000.0
                        val eta = calcolaetafnz(tempoTrascorso, fase * 40, 40.0)
                        callback(StatoTest(progresso, "Test upload", eta))
                    }
                }
                // Reading responseCode makes the connection wait for the server's reply, so the
                // phase ends only after the upload is acknowledged.
                connessione.responseCode
                connessione.disconnect()
            } catch (_: Exception) {
            }
        } catch (_: Exception) {
        }
        gloprogressotest = 95
        callback(StatoTest(95, "Upload completato", null))
    }

    // Stima i secondi rimanenti della fase
    private fun calcolaetafnz(trascorsosecondi: Double, percentualefase: Double, percentualetotalefase: Double): Int? {
        // With no progress yet there is nothing to extrapolate from, and this avoids dividing by
        // zero.
        if (percentualefase <= 0.0) return null
        // Assumes a steady rate. Example: 2 s elapsed with 10 of 40 done gives 2 × 30 / 10 = 6 s
        // remaining.
        return ((trascorsosecondi * (percentualetotalefase - percentualefase)) / percentualefase).toInt().coerceAtLeast(0)
    }
}
