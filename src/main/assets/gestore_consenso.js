// Gestore dei banner dei cookie: se l'impostazione consensocookieautomatico e' attiva, cerca
// nella pagina il bottone che accetta i cookie e lo preme. chrome.storage.local e' quello della
// pagina o quello che GestoreConsenso.iniettafnz mette davanti a questo script.
(function () {
    var selettorinoti = [
        "#onetrust-accept-btn-handler", "#didomi-notice-agree-button", "#L2AGLb", ".cc-allow",
        "#CybotCookiebotDialogBodyLevelButtonLevelOptinAllowAll", ".iubenda-cs-accept-btn",
        "[data-testid='uc-accept-all-button']", ".fc-cta-consent"
    ];
    var etichette = /^(accetta|accetta tutti|accetta tutto|accetto|acconsento|consenti tutti|accept|accept all|accept cookies|allow all|i agree|agree)$/i;
    var contenitore = /cookie|consent|consenso|gdpr|privacy/i;

    function nelbannerfnz(elemento) {
        for (var nodo = elemento, livello = 0; nodo && livello < 8; nodo = nodo.parentElement, livello++) {
            if (contenitore.test((nodo.id || "") + " " + (typeof nodo.className === "string" ? nodo.className : ""))) return true;
        }
        return false;
    }

    function accettafnz() {
        for (var i = 0; i < selettorinoti.length; i++) {
            var noto = document.querySelector(selettorinoti[i]);
            if (noto) { noto.click(); return true; }
        }
        var bottoni = document.querySelectorAll("button, a, [role=button], input[type=button], input[type=submit]");
        for (var j = 0; j < bottoni.length; j++) {
            var testo = (bottoni[j].innerText || bottoni[j].value || "").trim();
            if (etichette.test(testo) && nelbannerfnz(bottoni[j])) { bottoni[j].click(); return true; }
        }
        return false;
    }

    chrome.storage.local.get(["consensocookieautomatico"], function (valori) {
        if (!valori || valori.consensocookieautomatico !== true) return;
        // Molti banner compaiono dopo il caricamento: si riprova per qualche secondo.
        if (accettafnz()) return;
        var tentativi = 0;
        var timer = setInterval(function () {
            if (accettafnz() || ++tentativi >= 10) clearInterval(timer);
        }, 500);
    });
})();
