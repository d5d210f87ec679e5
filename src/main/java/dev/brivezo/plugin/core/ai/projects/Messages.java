package dev.brivezo.plugin.core.ai.projects;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import lombok.extern.slf4j.Slf4j;

/**
 * Looks up AiProjects translations by key.
 *
 * <p>Bundles live at
 * {@code dev/brivezo/plugin/core/ai/projects/messages*.properties}:
 * the base {@code messages.properties} (English, doubling as the fallback)
 * plus one {@code messages_<lang>.properties} per language. Select a language once with
 * {@link #use(Locale)}, then read text with {@link #tr(String, Object...)}. Without a
 * {@code use(...)} call everything is English.
 *
 * <p>Arguments are substituted with {@link MessageFormat}, so a literal apostrophe has to be
 * doubled ({@code ''}) in the properties file; values without {@code {n}} slots are safe either way.
 */
@Slf4j
public final class Messages {

    /** Base name of the bundle family. */
    static final String BUNDLE = "dev.brivezo.plugin.core.ai.projects.messages";

    /**
     * Resolve only the requested locale's own properties file.
     *
     * <p>Without this, {@code ResourceBundle.getBundle} falls back to the JVM's <i>default locale</i>'s
     * bundle, so an English locale would render another language whenever the machine's system
     * language differs. This plugin's default language is English.
     */
    private static final ResourceBundle.Control NO_SYSTEM_FALLBACK =
            ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES);

    /** The active locale and its resolved bundle. Replaced by {@link #use(Locale)}. */
    private static volatile Locale locale = Locale.ENGLISH;
    private static volatile ResourceBundle bundle = load(Locale.ENGLISH);

    private Messages() {
    }

    /**
     * Selects the active display language; {@code null} falls back to English.
     *
     * <p>A missing key never throws: {@link #tr(String, Object...)} returns the key, so a gap is
     * visible rather than blank.
     */
    public static void use(Locale language) {
        Locale target = language == null ? Locale.ENGLISH : language;
        bundle = load(target);
        locale = target;
    }

    /** The language currently in use. */
    public static Locale locale() {
        return locale;
    }

    /** The raw template for {@code key}, unformatted; the key itself if absent, so gaps show up. */
    public static String tr(String key) {
        try {
            return bundle.getString(key);
        } catch (MissingResourceException e) {
            log.warn("Missing message: {}", key);
            return key;
        }
    }

    /**
     * Formats the template for {@code key} with {@code args} ({@code {0}}, {@code {1}}, …).
     *
     * <p>A malformed pattern never throws: the raw template is returned unsubstituted and a
     * warning is logged.
     */
    public static String tr(String key, Object... args) {
        String pattern = tr(key);
        if (args == null || args.length == 0) {
            return pattern;
        }
        try {
            return new MessageFormat(pattern, locale).format(args);
        } catch (IllegalArgumentException e) {
            log.warn("Malformed message {}: {}", key, e.getMessage());
            return pattern;
        }
    }

    /** Resolves the bundle for {@code language} without falling back to the system locale. */
    static ResourceBundle load(Locale language) {
        return ResourceBundle.getBundle(BUNDLE, language, Messages.class.getClassLoader(), NO_SYSTEM_FALLBACK);
    }

}
