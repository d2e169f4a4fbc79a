/**
 * One media file: a file on this phone found by MediaFiles, or a record of a nearby phone's share
 * list parsed by BluetoothShareServer.parseItems.
 */
public final class PeerFile {

    public final String name;
    /**
     * The directory on this phone, ending in a slash. Null for a nearby phone's file.
     */
    public final String path;
    /**
     * Media type code as MediaFiles.mediaTypeOf gives it: 1 image, 2 sound, 3 video.
     */
    public final int type;
    /**
     * The record's last field. MediaFiles fills it with the size in whole kilobytes.
     */
    public final int index;

    public PeerFile(String name, String path, int type, int index) {
        this.name = name;
        this.path = path;
        this.type = type;
        this.index = index;
    }
}
