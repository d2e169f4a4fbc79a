/*
 * Tests the helpers under the screens without a running phone: how a media type is read from a
 * file name, how share policy lines parse and print, which records a share list keeps, when two
 * peer lists differ, and how text lookups fall back to the default bundle. Only listsDiffer is
 * private and is reached by reflection.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.Test;

/**
 * The rules under the jobs: file types, share policies, the share list's format, the peer list
 * comparison and the text bundles.
 */
public class RulesTest
{
    @Test
    public void mediaTypeComesFromTheNameEndingIgnoringCase()
    {
        assertEquals(1, MediaFiles.mediaTypeOf("a.JPG"));
        assertEquals(2, MediaFiles.mediaTypeOf("voice.amr"));
        assertEquals(3, MediaFiles.mediaTypeOf("clip.3gp"));
        // Any case is accepted; "nodotmp3" still gives 2, so only the ending is checked and no dot
        // is needed.
        assertEquals(2, MediaFiles.mediaTypeOf("nodotmp3"));
        assertEquals(0, MediaFiles.mediaTypeOf("notes.txt"));
    }

    @Test
    public void sharePolicyParsesAndPrints()
    {
        // The fields are type, state, and then file names.
        MediaShareSetting s = MediaShareSetting.parse("2,2,a.mp3,b.wav");
        assertEquals(2, s.type);
        assertEquals(2, s.state);
        assertEquals("2,2,a.mp3,b.wav", s.toString());
        // Under state 3 the file names are neither kept nor printed.
        assertEquals("1,3", MediaShareSetting.parse("1,3,ignored").toString());
        // a selection with no files is no selection
        assertEquals("3,1", new MediaShareSetting(3, 2, new Vector()).toString());
        // AssertionError is not a RuntimeException, so it escapes the catch and fails the test if
        // parse accepts the text.
        try {
            MediaShareSetting.parse("garbage");
            throw new AssertionError();
        }
        catch (RuntimeException e) {
        }
    }

    @Test
    public void shareListRecordsRoundTripAndBadRecordsAreDropped()
    {
        Vector files = new Vector();
        files.addElement(new PeerFile("song.wav", "root1/", 2, 7));
        files.addElement(new PeerFile("a.jpg", "root1/", 1, 0));
        String list = BluetoothShareServer.serializeItems(files);
        // Each record is name|type|index followed by "="; the path is not written.
        assertEquals("song.wav|2|7=a.jpg|1|0=", list);
        // Of the added records only ok.mid|2|3 is kept: the others have a non-numeric field, type
        // 0, or no separator at all.
        PeerFile[] parsed = BluetoothShareServer.parseItems(list + "x|z|1=ok.mid|2|3=no|0|1=bad|1|q=tail");
        assertEquals(3, parsed.length);
        assertEquals("song.wav", parsed[0].name);
        assertEquals(2, parsed[0].type);
        assertEquals(7, parsed[0].index);
        assertEquals("a.jpg", parsed[1].name);
        assertEquals("ok.mid", parsed[2].name);
        // Null text gives an empty array, not null.
        assertEquals(0, BluetoothShareServer.parseItems(null).length);
    }

    @Test
    public void peerListsDifferByNameAndTypeNotOrder() throws Exception
    {
        Method differ = BluetoothDiscovery.class.getDeclaredMethod("listsDiffer", PeerFile[].class, PeerFile[].class);
        differ.setAccessible(true);
        PeerFile[] ab = { new PeerFile("a", null, 1, 0), new PeerFile("b", null, 2, 0) };
        // The same names and types in another order, with a different index, do not differ.
        PeerFile[] ba = { new PeerFile("b", null, 2, 5), new PeerFile("a", null, 1, 0) };
        PeerFile[] retyped = { new PeerFile("a", null, 1, 0), new PeerFile("b", null, 3, 0) };
        assertFalse((Boolean) differ.invoke(null, ab, ba));
        assertTrue((Boolean) differ.invoke(null, ab, retyped));
        assertTrue((Boolean) differ.invoke(null, ab, new PeerFile[] { ab[0] }));
        // Null against a list counts as differing.
        assertTrue((Boolean) differ.invoke(null, null, ab));
    }

    @Test
    public void textsFallBackAlongTheBundleChain()
    {
        // An anonymous subclass fills the strings map in an instance initializer, giving a bundle
        // that holds one key.
        LocalizedStrings german = new LocalizedStrings() {
            {
                strings.put("7", "Abspielen");
            }
        };
        german.setFallback(new DefaultResources());
        assertEquals("Abspielen", german.lookup("7"));
        // Key "3" is missing here, so the lookup falls through to DefaultResources.
        assertEquals("Help", german.lookup("3"));
        // Null when no bundle along the chain has the key.
        assertNull(german.lookup("no such key"));
        assertEquals("Nearby Phones", LocalizedStrings.getString("20"));
    }
}
