/*
 * Stores the three share policies in a private record store, one record per media type, with the
 * record id equal to the type. The static initializer loads records 1 to 3. If that fails, it uses
 * defaultPolicies, which is image 1, music 3, video 1, and tries to save them. getPolicies returns
 * the live array, and savePolicy writes a record and then replaces the matching entry. The store
 * opens on first use and is closed by closeStore.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public
abstract class SharePolicyStore
{
    // one policy per media type (1 image, 2 music, 3 video)
    public final static MediaShareSetting[] defaultPolicies = {
        new MediaShareSetting(1,
            1), new MediaShareSetting(
            2, 3),
        new MediaShareSetting(3,
            1)
        };

    private static RecordStore store;

    private static MediaShareSetting[] policies;

    static {
        try {
            policies = loadPolicies();
        }
        catch (Exception e) {
            // After this fallback, policies and defaultPolicies are the same array, so later saves
            // change defaultPolicies too.
            policies = defaultPolicies;
            try {
                for (int i = 0; i < defaultPolicies.length; i++) {
                    savePolicy(defaultPolicies[i]);
                }
            }
            catch (Exception ex) {
                System.err.println(ex.toString());
            }
        }
    }

    public static MediaShareSetting[] getPolicies()
    {
        return policies;
    }

    public static synchronized void
    savePolicy(MediaShareSetting mediaSetting)
        throws Exception
    {
        openStore();

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            dos.writeUTF(mediaSetting.toString());
        }
        catch (IOException e) {
            // Each failing stage rethrows a plain Exception whose message is a distinct number
            // followed by the cause.
            throw new Exception(4 + e.toString());
        }

        byte[] data = bos.toByteArray();
        try {
            // record id equals the media type
            if (mediaSetting.type > store.getNumRecords()) {
                store.addRecord(data, 0, data.length);
            }
            else {
                store.setRecord(mediaSetting.type, data, 0, data.length);
            }
        }
        catch (Exception e) {
            throw new Exception(5 + e.toString());
        }

        // The type must be 1 to 3, because it indexes the three-entry array.
        policies[mediaSetting.type - 1] = mediaSetting;
    }

    public static synchronized void
    closeStore()
    {
        if (store != null) {
            try {
                store.closeRecordStore();
            }
            catch (RecordStoreException ex) {
            }
            // Clearing the reference lets a later save open the store again. Close errors are
            // ignored.
            store = null;
        }
    }

    private static synchronized MediaShareSetting[]
    loadPolicies()
        throws Exception
    {
        openStore();

        try {
            MediaShareSetting[] policies = new MediaShareSetting[3];

            policies[0] = MediaShareSetting.parse(readString(store.getRecord(1)));

            policies[1] = MediaShareSetting.parse(readString(store.getRecord(2)));

            policies[2] = MediaShareSetting.parse(readString(store.getRecord(3)));

            return policies;
        }
        catch (RecordStoreException e) {
            throw new Exception(2 + e.toString());
        }
        catch (RuntimeException e) {
            throw new Exception(3 + e.toString());
        }
    }


    private static synchronized void
    openStore()
        throws Exception
    {
        if (store == null) {
            try {
                // The store is created if it is absent, is private to this suite, and is writable.
                store = RecordStore.openRecordStore(
                    "QuickSharePolicy", true, RecordStore.AUTHMODE_PRIVATE, true);
            }
            catch (Exception e) {
                throw new Exception(1 + e.toString());
            }
        }
    }


    private static String
    readString(byte[] data)
        throws IOException
    {
        if (data == null) {
            // An empty record yields "", which parse rejects, so loading fails and the defaults
            // are used.
            return "";
        }

        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bis);
        return dis.readUTF();
    }

}
