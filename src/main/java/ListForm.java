/*
 * Read-only list screen of a peer's shared files. The base class stores the given items in the
 * items vector, and showItems redraws one text row per entry name, without icons.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

public final class ListForm
    extends SelectableList {

    public ListForm(AppNavigator controller,
                    Object owner,
                    int group,
                    PeerFile[] items) {
        super(controller, owner, group, items);
        showItems(this.items);
    }

    public final void commandAction(Command c, Displayable d) {
        super.commandAction(c, d);
        switch (c.getCommandType()) {
        case Command.HELP:
            // Runs after the base class has handled the command; HELP adds this screen's own info
            // text.
            controller.showInfo(LocalizedStrings.getString("803"));
        }
    }

    protected final void showItems(Vector items) {
        deleteAll();
        // initialize entries
        Enumeration entries = items.elements();
        while (entries.hasMoreElements()) {
            PeerFile entry = (PeerFile)entries.nextElement();
            append(entry.name, null);
        }
    }
}
