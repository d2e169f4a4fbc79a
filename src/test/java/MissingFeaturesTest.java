/*
 * Starts the phone without its FileConnection implementation and checks that the app opens on a
 * modal error alert whose Exit command ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Alert;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MissingFeaturesTest
{
    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @Test
    public void withoutFileConnectionTheErrorAlertsExitEndsTheApp() throws Exception
    {
        // Passing true leaves FileConnection out, so the first screen is this alert and not the
        // home form.
        Phone.start(home.getRoot(), true);
        Alert alert = (Alert) Phone.screen();
        assertEquals("Error", alert.getTitle());
        assertEquals(LocalizedStrings.getString("10"), alert.getString());
        assertEquals(Alert.FOREVER, alert.getTimeout());
        Phone.press("Exit");
        assertFalse(Phone.running());
    }
}
