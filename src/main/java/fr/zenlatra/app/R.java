package fr.zenlatra.app;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int barre = 2131034145;
        public static int fond = 2131034166;
        public static int ic_launcher_background = 2131034171;
        public static int navigation = 2131034184;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_notification = 2131165277;
    }

    public static final class id {
        private id() {}

        public static int ignorer = 2131230818;
        public static int repondre = 2131230841;
        public static int texte = 2131230892;
        public static int titre = 2131230897;
    }

    public static final class layout {
        private layout() {}

        public static int appel = 2131427356;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131492864;
        public static int ic_launcher_foreground = 2131492865;
        public static int ic_launcher_round = 2131492866;
    }

    public static final class raw {
        private raw() {}

        public static int notification_forte = 2131558400;
        public static int sonnerie_appel = 2131558401;
    }

    public static final class string {
        private string() {}

        public static int adresse = 2131623963;
        public static int appel_entete = 2131623966;
        public static int appel_ignorer = 2131623967;
        public static int appel_repondre = 2131623968;
        public static int canal_appels = 2131623976;
        public static int canal_appels_detail = 2131623977;
        public static int canal_en_cours = 2131623978;
        public static int canal_essai = 2131623979;
        public static int canal_notifications = 2131623980;
        public static int canal_notifications_detail = 2131623981;
        public static int declarations = 2131623983;
        public static int essai_attente = 2131623984;
        public static int essai_texte = 2131623985;
        public static int essai_titre = 2131623986;
        public static int hote = 2131623990;
        public static int nom = 2131623994;
        public static int plein_ecran_texte = 2131623995;
        public static int plein_ecran_titre = 2131623996;
        public static int reglages_a_regler = 2131624001;
        public static int reglages_a_verifier = 2131624002;
        public static int reglages_batterie_app = 2131624003;
        public static int reglages_batterie_app_detail = 2131624004;
        public static int reglages_batterie_chrome = 2131624005;
        public static int reglages_batterie_chrome_detail = 2131624006;
        public static int reglages_ecran_honor = 2131624007;
        public static int reglages_ecran_honor_detail = 2131624008;
        public static int reglages_essai_bouton = 2131624009;
        public static int reglages_essai_detail = 2131624010;
        public static int reglages_essai_lance = 2131624011;
        public static int reglages_essai_titre = 2131624012;
        public static int reglages_intro = 2131624013;
        public static int reglages_lancement_honor = 2131624014;
        public static int reglages_lancement_honor_detail = 2131624015;
        public static int reglages_lancement_oppo = 2131624016;
        public static int reglages_lancement_oppo_detail = 2131624017;
        public static int reglages_lancement_xiaomi = 2131624018;
        public static int reglages_lancement_xiaomi_detail = 2131624019;
        public static int reglages_notifications = 2131624020;
        public static int reglages_notifications_detail = 2131624021;
        public static int reglages_ouvrir = 2131624022;
        public static int reglages_plein_ecran = 2131624023;
        public static int reglages_plein_ecran_detail = 2131624024;
        public static int reglages_regle = 2131624025;
        public static int reglages_retour = 2131624026;
        public static int reglages_titre = 2131624027;
    }
}
