/*
 * Holds an immutable share policy for one media type: a type code, a state, and a file list that
 * is kept only for state 2. toString writes "type,state,file,file..." and parse reads that form
 * back. For example, "2,2,a,b" gives type 2, state 2, files [a, b]. "1,2" has no files, so its
 * state becomes 1.
 */
import java.util.Enumeration;
import java.util.Vector;

public final
class MediaShareSetting
{
    public final int type;

    public final int state;

    public final Vector files;

    public
    MediaShareSetting(int type, int state)
    {
        this(type, state, null);
    }

    public
    MediaShareSetting(int type, int state, Vector files)
    {
        this.type = type;

        // state 2 needs a file list; without one it falls back to state 1
        if (state == 2 && (files == null || files.size() == 0)) {
            this.state = 1;
            this.files = null;
        }
        else {
            this.state = state;
            this.files = files;
        }
    }

    public final String
    toString()
    {
        StringBuffer b = new StringBuffer("" + type + ',' + state);
        if (files != null) {
            Enumeration it = files.elements();
            while (it.hasMoreElements()) {
                b.append(',').append(it.nextElement());
            }
        }

        return b.toString();
    }


    /**
     * Malformed text throws a RuntimeException. With no comma, for example, substring(0, -1)
     * fails, and non-numbers fail in parseInt.
     */
    public static MediaShareSetting
    parse(String s)
        throws RuntimeException
    {
        int len = s.length();
        int x = s.indexOf(',');
        int type = Integer.parseInt(s.substring(0, x));

        int y = s.indexOf(',', x + 1);
        if (y < 0) {
            y = len;
        }

        int state = Integer.parseInt(s.substring(x + 1, y));

        if (state != 2) {
            return new MediaShareSetting(type, state);
        }

        Vector files = new Vector();

        x = y;
        // x is always at a comma, or at the end of the text, so each pass takes the name between
        // two commas.
        while (x < len) {
            y = s.indexOf(',', x + 1);
            if (y < 0) {
                y = len;
            }

            files.addElement(s.substring(x + 1, y));
            x = y;
        }

        files.trimToSize();
        return new MediaShareSetting(type, 2, files);
    }

}
