/*
 * Looks up localized strings through a chain of bundles. The first getString call builds the chain
 * from the class Resource, then Resource_language, then Resource_language_country. Each bundle
 * that loads falls back to the one before it, and missing classes are skipped. DefaultResources is
 * used only if none loads. A lookup walks from the most specific bundle toward the base.
 */
import java.util.Hashtable;

public class
LocalizedStrings
{
    protected Hashtable strings = new Hashtable();
    private LocalizedStrings fallback;

    protected static LocalizedStrings instance;

    protected
    LocalizedStrings()
    {
    }

    public static String
    getString(String key)
    {
        if (instance == null) {
            instance = createBundle("Resource");
        }

        return (String) instance.lookup(key);
    }

    static LocalizedStrings
    createBundle(String baseName)
    {
        LocalizedStrings bundle = null;
        LocaleInfo locale = LocaleInfo.getInstance();

        try {
            // A bundle class that is missing or can't be instantiated leaves bundle unchanged.
            bundle = (LocalizedStrings) Class.forName(baseName).newInstance();
        }
        catch (Exception e) {
        }

        if (locale.language != null) {
            try {
                LocalizedStrings strings =
                    (LocalizedStrings) Class.forName(baseName + '_' + locale.language).newInstance();
                // If the base class failed to load, this bundle's fallback is null and it ends the
                // chain.
                strings.setFallback(bundle);
                bundle = strings;
            }
            catch (Exception e) {
            }

            if (locale.country != null) {
                try {
                    LocalizedStrings strings =
                        (LocalizedStrings) Class.forName(baseName + '_' + locale.language +
                            '_' + locale.country).newInstance();
                    strings.setFallback(bundle);
                    bundle = strings;
                }
                catch (Exception e) {
                }
            }
        }

        if (bundle == null) {
            bundle = new DefaultResources();
        }

        return bundle;
    }

    protected final void
    setFallback(LocalizedStrings fallback)
    {
        this.fallback = fallback;
    }

    protected final Object
    lookup(String key)
    {
        Object value = strings.get(key);
        // Returns null only when no bundle in the chain has the key.
        return value != null || fallback == null ? value : fallback.lookup(key);
    }

}
