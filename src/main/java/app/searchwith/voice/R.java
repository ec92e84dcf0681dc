package app.searchwith.voice;

public final class R {
    private R() {}
    public static final class xml {
        private xml() {}
        public static int searchable = 2131558401;
        public static int shortcuts = 2131558402;
    }
}
