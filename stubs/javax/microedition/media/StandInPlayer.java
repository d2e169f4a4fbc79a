/*
 * Stand-in for a player of the handset's media engine, made by the stand-in Manager. It plays
 * silently: getMediaTime follows the clock from start() to the duration, then END_OF_MEDIA is
 * sent. The duration comes from the data where javax.sound's file readers can tell it (wav and
 * other sampled audio, MIDI); else getDuration answers TIME_UNKNOWN and the data plays for
 * UNKNOWN_PLAY_TIME.
 */
package javax.microedition.media;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Spacer;
import javax.microedition.media.control.VideoControl;
import javax.sound.midi.MidiSystem;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

final class StandInPlayer implements Player, Runnable
{
    /**
     * How long data of unknown duration plays, in microseconds.
     */
    static final long UNKNOWN_PLAY_TIME = 5000000L;

    private final String type;
    private final long duration;
    private final Vector listeners = new Vector();
    private final VideoControl videoControl;

    private int state = UNREALIZED;
    private long mediaTime;
    /**
     * While started: the clock time, in milliseconds, at which media time 0 would have been.
     */
    private long startedAt;
    private Thread clock;

    StandInPlayer(byte[] data, String type)
    {
        this.type = type;
        this.duration = durationOf(data);
        if (type != null && type.startsWith("video/")) {
            videoControl = new VideoControl() {
                public Object initDisplayMode(int mode, Object arg)
                {
                    // a blank area stands for the picture
                    return new Spacer(80, 60);
                }
            };
        }
        else {
            videoControl = null;
        }
    }

    private static long durationOf(byte[] data)
    {
        // MIDI first: the sampled readers accept MIDI too, with the rendered tail in its length
        try {
            return MidiSystem.getSequence(new ByteArrayInputStream(data)).getMicrosecondLength();
        }
        catch (Exception e) {
        }
        try {
            AudioFileFormat format = AudioSystem.getAudioFileFormat(new ByteArrayInputStream(data));
            if (format.getFrameLength() > 0 && format.getFormat().getFrameRate() > 0) {
                return (long) (format.getFrameLength() * 1000000.0 / format.getFormat().getFrameRate());
            }
        }
        catch (Exception e) {
        }
        return TIME_UNKNOWN;
    }

    public void realize()
    {
        if (state == UNREALIZED) {
            state = REALIZED;
        }
    }

    public void prefetch()
    {
        realize();
        if (state == REALIZED) {
            state = PREFETCHED;
        }
    }

    public void start()
    {
        Thread thread;
        synchronized (this) {
            prefetch();
            if (state != PREFETCHED) {
                return;
            }
            if (mediaTime >= playTime()) {
                mediaTime = 0;
            }
            state = STARTED;
            startedAt = System.currentTimeMillis() - mediaTime / 1000;
            thread = clock = new Thread(this);
        }
        notifyListeners(PlayerListener.STARTED, new Long(mediaTime));
        thread.start();
    }

    /**
     * The clock thread: waits out the rest of the play time, then ends the media.
     */
    public void run()
    {
        Thread self = Thread.currentThread();
        try {
            long left;
            while ((left = playTime() - getMediaTime()) > 0) {
                Thread.sleep(Math.max(1, left / 1000));
            }
        }
        catch (InterruptedException e) {
            return;
        }
        synchronized (this) {
            if (clock != self) {
                return;
            }
            clock = null;
            mediaTime = playTime();
            state = PREFETCHED;
        }
        notifyListeners(PlayerListener.END_OF_MEDIA, new Long(duration));
    }

    public void stop()
    {
        synchronized (this) {
            if (state != STARTED) {
                return;
            }
            mediaTime = getMediaTime();
            state = PREFETCHED;
            stopClock();
        }
        notifyListeners(PlayerListener.STOPPED, new Long(mediaTime));
    }

    public synchronized void deallocate()
    {
        if (state == PREFETCHED) {
            state = REALIZED;
        }
    }

    public void close()
    {
        synchronized (this) {
            if (state == CLOSED) {
                return;
            }
            state = CLOSED;
            stopClock();
        }
        notifyListeners(PlayerListener.CLOSED, null);
    }

    private void stopClock()
    {
        if (clock != null) {
            clock.interrupt();
            clock = null;
        }
    }

    public synchronized long setMediaTime(long now)
    {
        mediaTime = Math.max(0, Math.min(now, playTime()));
        startedAt = System.currentTimeMillis() - mediaTime / 1000;
        return mediaTime;
    }

    public synchronized long getMediaTime()
    {
        if (state == STARTED) {
            return Math.min(playTime(), (System.currentTimeMillis() - startedAt) * 1000);
        }
        return mediaTime;
    }

    private long playTime()
    {
        return duration == TIME_UNKNOWN ? UNKNOWN_PLAY_TIME : duration;
    }

    public int getState()
    {
        return state;
    }

    public long getDuration()
    {
        return duration;
    }

    public String getContentType()
    {
        return type;
    }

    /**
     * Plays once, whatever the count.
     */
    public void setLoopCount(int count)
    {
    }

    public void addPlayerListener(PlayerListener listener)
    {
        listeners.addElement(listener);
    }

    public void removePlayerListener(PlayerListener listener)
    {
        listeners.removeElement(listener);
    }

    private void notifyListeners(String event, Object data)
    {
        for (int i = 0; i < listeners.size(); i++) {
            ((PlayerListener) listeners.elementAt(i)).playerUpdate(this, event, data);
        }
    }

    public Control[] getControls()
    {
        return videoControl == null ? new Control[0] : new Control[] { videoControl };
    }

    public Control getControl(String name)
    {
        return "VideoControl".equals(name) ? videoControl : null;
    }
}
