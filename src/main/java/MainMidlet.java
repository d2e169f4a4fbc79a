/*
 * Entry point of the MIDlet. The constructor checks that the file connection API and the Bluetooth
 * API are present, and builds the navigator only if both are. Otherwise it shows an error alert
 * with an Exit command. startApp shows the current screen only when the navigator exists, so on a
 * phone missing a feature the alert stays until Exit.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public final class MainMidlet extends MIDlet
{
    private AppNavigator app;

    public MainMidlet()
    {
        if (checkFeatures()) {
            this.app = new AppNavigator(this);
        }
    }

    protected final void destroyApp(boolean unconditional)
    {
        notifyDestroyed();
    }

    protected final void pauseApp()
    {
    }

    protected final void startApp()
    {
        if (app != null) {
            app.showCurrent();
        }
    }


    private boolean checkFeatures()
    {
        boolean b = false;
        try {
            // Throwing here jumps to the catch, so b stays false.
            if (System.getProperty("microedition.io.file.FileConnection.version") == null) {
                throw new Exception();
            }

            // This throws when the Bluetooth API classes are absent.
            Class.forName("javax.bluetooth.LocalDevice");
            b = true;
        }
        catch (Exception ex) {
        }

        if (!b) {
            Alert alert = new Alert(LocalizedStrings.getString("9"), LocalizedStrings.getString("10"), null, AlertType.ERROR);
            alert.setTimeout(Alert.FOREVER);
            alert.addCommand(new Command(LocalizedStrings.getString("1"), Command.EXIT, 1));

            alert.setCommandListener(new CommandListener() {
                public final void commandAction(Command command, Displayable displayable) {
                    switch (command.getCommandType()) {
                    case Command.EXIT:
                        notifyDestroyed();
                        break;
                    }
                }
            });

            Display display = Display.getDisplay(this);
            display.setCurrent(alert);
        }
        return b;
    }
}
