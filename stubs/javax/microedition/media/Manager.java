/*
 * Stand-in for the handset's media engine (JSR-135 Manager), which the emulated phone lacks: it
 * replaces the emulator's own Manager on the class path. Players read the whole stream and play it
 * silently against the clock (see StandInPlayer). Only the members called here are kept.
 */
package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class Manager
{
    private Manager()
    {
    }

    /**
     * Reads the stream to its end. The content type may be null; it is only kept, and a "video/"
     * type gives the player a VideoControl.
     */
    public static Player createPlayer(InputStream stream, String type)
        throws IOException, MediaException
    {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = stream.read(buffer)) >= 0) {
            data.write(buffer, 0, n);
        }
        if (data.size() == 0) {
            throw new MediaException("no media data");
        }
        return new StandInPlayer(data.toByteArray(), type);
    }

    /**
     * The emulator's tone player calls this. There is no sound device, so no tone sounds.
     */
    public static void playTone(int note, int duration, int volume)
        throws MediaException
    {
    }
}
