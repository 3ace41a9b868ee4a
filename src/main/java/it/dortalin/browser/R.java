package it.dortalin.browser;

public final class R {
    private R() {}

    public static final class color {
        public static int glo_accento_info = 0x7f050068;
        public static int glo_area_scura = 0x7f050069;
        public static int glo_bordo_input = 0x7f05006a;
        public static int glo_bottone_neutro = 0x7f05006b;
        public static int glo_bottone_primario = 0x7f05006c;
        public static int glo_bottone_spento = 0x7f05006d;
        public static int glo_nota_secondaria = 0x7f05006e;
        public static int glo_separatore = 0x7f05006f;
        public static int glo_sfondo_input = 0x7f050070;
        public static int glo_sfondo_principale = 0x7f050071;
        public static int glo_stato_errore = 0x7f050072;
        public static int glo_stato_ok = 0x7f050073;
        public static int glo_testo_etichette = 0x7f050074;
        public static int glo_testo_input = 0x7f050075;
        public static int glo_testo_muto = 0x7f050076;
        public static int glo_titlebar = 0x7f050077;
        public static int glo_warning = 0x7f050078;

        private color() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;

        private mipmap() {}
    }

    public static final class string {
        public static int nome_app = 0x7f0f00ed;

        private string() {}
    }

    public static final class style {
        public static int Tema_DortaLinBrowser = 0x7f100198;

        private style() {}
    }
}
