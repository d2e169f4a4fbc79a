/*
 * Stand-in for the handset's JSR-135 VideoControl, which the emulated phone lacks: only the
 * members PlaybackForm uses.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface VideoControl extends Control
{
    /**
     * initDisplayMode with this mode returns an Item to append to a Form.
     */
    int USE_GUI_PRIMITIVE = 0;

    Object initDisplayMode(int mode, Object arg);
}
