package it.dortalin.browser

import android.app.Application
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.util.Log
import android.widget.Toast
import kotlin.system.exitProcess

// Installa un gestore globale delle eccezioni non intercettate: registra l'errore nel log,
// avvisa l'utente e chiude il processo.
class DortaLinApplication : Application() {
    override fun onCreate() {
        super.onCreate()

        // This replaces the handler for every thread in the process, so a crash on any thread ends
        // the app.
        Thread.setDefaultUncaughtExceptionHandler { _, throwable ->
            Log.e("DortaLinBrowser", "Eccezione non gestita", throwable)
            try {
                // Toast best-effort: potrebbe anche non comparire se il crash distrugge subito il processo.
                Handler(Looper.getMainLooper()).post {
                    Toast.makeText(applicationContext, "DortaLinBrowser: si e' verificato un errore imprevisto, l'app si chiude.", Toast.LENGTH_LONG).show()
                }
                // The sleep runs on the crashing thread. If that thread is the main thread, the
                // posted toast cannot run until the sleep ends.
                Thread.sleep(1500) // lascia tempo al toast di mostrarsi prima di chiudere l'app
            } catch (_: Exception) {}
            // killProcess normally ends the process, and exitProcess(10) is reached only if it
            // returns.
            Process.killProcess(Process.myPid())
            exitProcess(10)
        }
    }
}
