/*
 * Builds and serves a static catalogue of readable media files found on every file-system root.
 * scanMediaFiles walks each root recursively and refills the shared vector, while getEntries and
 * openByName read from it. All three lock on the class, so a rescan cannot interleave with a read.
 * Files are classified by their name ending, and openEntryStream opens one for reading.
 */
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

public abstract class MediaFiles {

    /**
     * Filled only by scanMediaFiles, and empty until the first scan.
     */
    private static Vector entries = new Vector();

    public static synchronized void scanMediaFiles() {
        // A rescan starts from scratch, so files removed since the last scan drop out of the
        // catalogue.
        entries.removeAllElements();
        // initialize entries
        Enumeration roots = FileSystemRegistry.listRoots();
        while (roots.hasMoreElements()) {
            String root = (String)roots.nextElement();
            scanDirectory(root, entries);
        }
        entries.trimToSize();
    }

    /**
     * Returns a new array in scan order; an empty catalogue gives a zero-length array.
     */
    public static synchronized PeerFile[] getEntries() {
        PeerFile[] list = new PeerFile[entries.size()];
                // initialize entries
        Enumeration items = entries.elements();
        int count = 0;
        while (items.hasMoreElements()) {
            list[count++] = (PeerFile)items.nextElement();
        }
        return list;
    }

    /**
     * Paths are joined by plain concatenation, which relies on roots and listed directory names
     * ending in a slash, as in "root1/" + "music/" + "a.mp3". An exception ends the listing of
     * this directory only. A nested call catches its own exceptions, so its parent continues with
     * the next child.
     */
    private static void scanDirectory(String directory, Vector fileList) {
        try {
            FileConnection f = (FileConnection)Connector.open("file:///" + directory,
                                                              Connector.READ);
            Enumeration children = f.list();
            // The child names are taken before the connection closes, and each child gets its own
            // connection below.
            f.close();

            while (children.hasMoreElements()) {
                String c = (String)children.nextElement();
                String path = directory + c;
                f = (FileConnection)Connector.open("file:///" + path,
                                                   Connector.READ);
                if (f.isDirectory()) {
                    scanDirectory(path, fileList);
                } else {
                    int type;
                    // type 0 is not a media file
                    if (f.canRead() && (type = mediaTypeOf(c)) != 0) {
                        // Size is stored in whole kilobytes, truncated: 1500 bytes gives 1, and
                        // anything under 1024 bytes gives 0.
                        fileList.addElement(new PeerFile(c, directory, type,
                                                         (int)(f.fileSize() / 1024L)));
                    }
                }
                f.close();
            }
        } catch (Exception ex) {
            System.err.println(10 + ex.toString());
        }
    }

    /**
     * Matches only the end of the lower-cased name, so "Song.MP3" gives 2. Type 0 keeps the file
     * out of scans.
     */
    public static int mediaTypeOf(String name) {
        int type;
        name = name.toLowerCase();
        if (name.endsWith("mp3")
            || name.endsWith("wav")
            || name.endsWith("mid")
            || name.endsWith("amr")) {
            // sound
            type = 2;
        } else if (name.endsWith("gif")
                   || name.endsWith("jpg")
                   || name.endsWith("png")) {
            // image
            type = 1;
        } else if (name.endsWith("avi")
                   || name.endsWith("3gp")
                   || name.endsWith("mpg")) {
            // video
            type = 3;
        } else {
            type = 0;
        }
        return type;
    }

    public static InputStream openEntryStream(PeerFile e)
        throws Exception {
        String path = "file:///" + e.path + e.name;
        FileConnection f = (FileConnection)Connector.open(path,
                                                           Connector.READ);
        try {
            return f.openInputStream();
        } finally {
            // The stream stays open after this until the caller closes it.
            f.close();
        }
    }

    /**
     * Returns the first entry with an exactly equal name in scan order, so among same-named files
     * in different folders the first one scanned wins. With no match it throws with a localized
     * message.
     */
    public static synchronized InputStream openByName(String name) throws Exception {
        Enumeration items = entries.elements();
        while (items.hasMoreElements()) {
            PeerFile item = (PeerFile)items.nextElement();
            if (item.name.equals(name)) {
                return openEntryStream(item);
            }
        }
        throw new Exception(LocalizedStrings.getString("60"));
    }
}
