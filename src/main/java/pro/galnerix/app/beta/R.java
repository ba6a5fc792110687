package pro.galnerix.app.beta;

public final class R {
    private R() {
    }

    public static final class color {
        public static int galnerix_forest = 0x7f06003f;
        public static int galnerix_paper = 0x7f060040;
        private color() {
        }
    }

    public static final class drawable {
        public static int bit_dub = 0x7f080059;
        public static int bit_hlina = 0x7f08005a;
        public static int bit_kamen = 0x7f08005b;
        public static int bit_list = 0x7f08005c;
        public static int bit_mech = 0x7f08005d;
        public static int bit_mosaz = 0x7f08005e;
        public static int bit_papir = 0x7f08005f;
        public static int bit_pergamen = 0x7f080060;
        public static int bit_voda = 0x7f080061;
        public static int dilek_dub = 0x7f08007d;
        public static int dilek_hlina = 0x7f08007e;
        public static int dilek_kamen = 0x7f08007f;
        public static int dilek_list = 0x7f080080;
        public static int dilek_mech = 0x7f080081;
        public static int dilek_papir = 0x7f080082;
        public static int ic_launcher = 0x7f08008d;
        private drawable() {
        }
    }

    public static final class string {
        public static int galnerix_api_base = 0x7f130000;
        private string() {
        }
    }
}
