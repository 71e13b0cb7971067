package androidx.emoji.text;

/**
 * Stand-in for androidx.emoji (not served by the registries here): the app's text views keep the
 * emoji that the platform's fonts draw, so initialising records the configuration and nothing more.
 */
public class EmojiCompat {

    private static volatile EmojiCompat instance;

    private final Config config;

    private EmojiCompat(Config config) {
        this.config = config;
    }

    public static EmojiCompat init(Config config) {
        instance = new EmojiCompat(config);
        return instance;
    }

    /** How emoji data is loaded; BundledEmojiCompatConfig is the one the app uses. */
    public abstract static class Config {
        protected Config() {
        }
    }
}
