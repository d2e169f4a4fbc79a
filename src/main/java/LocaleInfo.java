/**
 * Parses the platform's microedition.locale property once, at class load, into a shared instance.
 * The language and country come from the text between hyphens: "en-US-x" gives en and US. A value
 * with no hyphen past index 0, such as "en", leaves both null.
 */
public final
class LocaleInfo
{
    private static LocaleInfo instance = new LocaleInfo(System.getProperty("microedition.locale"));

    public final String language;
    public final String country;

    private
    LocaleInfo(String locale)
    {
        String language = null;
        String country = null;

        if (locale != null) {
            int x = locale.indexOf('-');
            if (x > 0) {
                language = locale.substring(0, x);
                int y = locale.indexOf('-', x + 1);
                country = y > 0 ? locale.substring(x + 1, y) : locale.substring(x + 1);
            }
        }

        this.language = language;
        this.country = country;
    }

    public final String
    toString()
    {
        if (language == null) {
            return "";
        }

        return language + (country == null ? "" : "-" + country);
    }

    static LocaleInfo
    getInstance()
    {
        return instance;
    }
}
