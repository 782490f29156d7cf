package ink.pinkos.installer;

/** Resource identifiers used by the Activity code. */
public final class R {
    private R() { }

    public static final class drawable {
        private drawable() { }
        public static int pinkos = 0x7f040014;
        public static int brand = 0x7f040000;
    }

    public static final class style {
        private style() { }
        public static int InstallerTheme = 0x7f090000;
    }
}
