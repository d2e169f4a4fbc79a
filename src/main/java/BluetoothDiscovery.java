/*
 * Keeps a table of nearby Bluetooth devices that offer the share service, together with their file
 * lists, and refreshes it from a background loop started in the constructor. Each pass sleeps,
 * runs a device inquiry, and blocks until inquiryCompleted signals. It then drops devices not seen
 * for 16 s and starts service searches for the rest. The Bluetooth stack calls deviceDiscovered
 * and servicesDiscovered back on this object; servicesDiscovered pulls each peer's file list over
 * a stream connection and passes a snapshot to the navigator when something changed. The devices
 * table is shared by the loop, the callbacks and the public lookups, and compound updates lock on
 * it.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public final class BluetoothDiscovery
    implements Runnable, DiscoveryListener {

    /**
     * Service class passed to searchServices; false selects the 128-bit form of the given string.
     */
    private final static UUID serviceUuid
        = new UUID("8476bc2005fb11da9c9100b0d0c47e12", false);

    private final AppNavigator listener;
    /**
     * Maps each RemoteDevice to its DeviceEntry. Entries are added only by deviceDiscovered and
     * removed only by the cleanup step in run.
     */
    private final Hashtable devices = new Hashtable();

    /**
     * Checked once per pass at the top of the loop, so stop takes effect only after the current
     * sleep, inquiry and cleanup have finished.
     */
    private volatile boolean stopped;
    /**
     * Set by inquiryCompleted and cleared by run once it has seen it, so a completion that comes
     * before run waits is not lost.
     */
    private boolean inquiryDone;
    /**
     * Milliseconds to sleep before the next inquiry: 3000 for the first pass and after any
     * failure, 8000 after a pass that starts cleanly.
     */
    private int scanDelay = 3000;

    /**
     * The thread starts here, so scanning begins as soon as the object exists and no separate
     * start call is needed.
     */
    public BluetoothDiscovery(AppNavigator listener) {
        this.listener = listener;
        (new Thread(this)).start();
    }

    public final void run() {
        DiscoveryAgent searcher = null;
        // Attribute ID requested from each peer's service record; servicesDiscovered looks for the
        // same ID to pick out the share service.
        final int[] attributeSet = new int[] {
            7777
        };
        final UUID[] uuidSet = new UUID[] {
            serviceUuid
        };
        // initialize discovery agent
        try {
            // Without a usable local adapter the thread ends here and no scanning ever happens;
            // the message is a numeric tag followed by the exception text.
            LocalDevice device = LocalDevice.getLocalDevice();
            searcher = device.getDiscoveryAgent();
        } catch (BluetoothStateException e) {
            System.err.println(30 + e.toString());
            return;
        }

        while (!stopped) {
            // start inquiry
            try {
                // An interrupt only cuts the sleep short, and the pass continues.
                Thread.sleep(scanDelay);
            } catch (InterruptedException e) {}

            // Assumes the pass will succeed; each failure path below sets the short delay again.
            scanDelay = 8000;
            try {
                // GIAC asks for all discoverable devices. Results arrive through deviceDiscovered,
                // and the end of the inquiry through inquiryCompleted.
                searcher.startInquiry(DiscoveryAgent.GIAC, this);
            } catch (BluetoothStateException e) {
                System.err.println(31 + e.toString());
                scanDelay = 3000;
                continue;
            }
            
            // wait for inquiry to complete
            try {
                // Blocks until inquiryCompleted has set inquiryDone, which may be before this wait.
                synchronized(this) {
                    while (!inquiryDone) {
                        this.wait();
                    }
                    // Reset under the same lock so the next pass waits for its own inquiry instead
                    // of reusing this completion.
                    inquiryDone = false;
                }
            } catch (InterruptedException e) {
                scanDelay = 3000;
                continue;
            }

            // remove lost devices
            long now = System.currentTimeMillis();
            // Removals are collected first and applied after the enumeration, so the table is not
            // changed while its keys are being walked.
            Vector soonRemoved = new Vector();
            synchronized(devices) {
                Enumeration knownDevices = devices.keys();
                while (knownDevices.hasMoreElements()) {
                    RemoteDevice rd =
                        (RemoteDevice)knownDevices.nextElement();
                    // A device last seen 16000 ms or more ago counts as lost: one seen at t=10000
                    // and checked at t=26000 is removed. Otherwise its services are searched again
                    // unless a record is known and the last scan is under 20000 ms old. A newly
                    // added entry has no record, so it is always searched on its first pass.
                    DeviceEntry d =
                        (DeviceEntry)devices.get(rd);
                    // set to be lost
                    if ((now - d.lastSeen) >= 16000) {
                        soonRemoved.addElement(rd);
                        continue;
                    }
                    // search services again
                    if (d.serviceRecord != null
                        && (now - d.lastServiceScan) < 20000) {
                        // skip service scan
                        continue;
                    }
                    // Results arrive later through servicesDiscovered, which waits for this lock
                    // if the loop still holds it.
                    try {
                        searcher.searchServices(attributeSet,
                                                uuidSet,
                                                rd,
                                                this);
                    } catch (BluetoothStateException e) {
                        // A failed search start only shortens the next sleep; the remaining
                        // devices are still tried.
                        scanDelay = 3000;
                        System.err.println(33 + e.toString());
                    }
                }

                // handle lost services
                Enumeration toBeRemoved = soonRemoved.elements();
                while (toBeRemoved.hasMoreElements()) {
                    devices.remove(toBeRemoved.nextElement());
                }

                // Listeners are told here only when a device was dropped; additions and list
                // changes are reported from servicesDiscovered. snapshotServices locks devices
                // again, which Java allows for the thread that already holds the lock.
                if (soonRemoved.size() > 0) {
                    listener.refreshPeerScreens(snapshotServices());
                }
            }
            System.gc();
        }
    }

    public final void stop() {
        stopped = true;
    }

    /**
     * Builds "name@address", or only the address when the name lookup fails; true asks the remote
     * device for its name instead of using a cached one.
     */
    public static String deviceLabel(Object o) {
        RemoteDevice device = (RemoteDevice)o;
        String name = "";
        try {
            name = device.getFriendlyName(true) + "@";
        } catch (IOException e) {}
        return name + device.getBluetoothAddress();
    }

    /**
     * Copies the device-to-list pairs into a new table and leaves out devices whose list has not
     * been fetched yet; the arrays themselves are shared, not copied.
     */
    private Hashtable snapshotServices() {
        Hashtable snapshot = new Hashtable();
        // create service snapshot
        synchronized (devices) {
            Enumeration k = devices.keys();
            while (k.hasMoreElements()) {
                RemoteDevice d = (RemoteDevice)k.nextElement();
                DeviceEntry e = (DeviceEntry)devices.get(d);
                if (e.entries != null) {
                    snapshot.put(d, e.entries);
                }
            }
        }
        return snapshot;
    }

    /**
     * Returns an empty array for a device not in the table. For a known device it returns its
     * list, which stays null until a fetch has succeeded.
     */
    public final PeerFile[] servicesOf(Object rd) {
        DeviceEntry d = (DeviceEntry)devices.get(rd);
        return (d != null) ? d.entries : new PeerFile[0];
    }

    /**
     * Returns null when the device is unknown or has no stored share record yet. Otherwise it
     * returns the open connection, which the caller must close.
     */
    public final StreamConnection openServiceStream(Object rd, String name)
            throws IOException {
        // look up the device's service record
        DeviceEntry d = (DeviceEntry)devices.get(rd);
        if (d == null || d.serviceRecord == null) {
            return null;
        }

        // open connection
        String connectionURL =
                d.serviceRecord.getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT,
                                                 false);
        StreamConnection c = null;
        DataOutputStream out = null;
        try {
            c = (StreamConnection)Connector.open(connectionURL);
            // The file name follows as a writeUTF string. Only the output side is closed below,
            // and the connection stays open for the caller to read the file.
            out = c.openDataOutputStream();
            // request code 2: open a file
            out.write(2);
            out.writeUTF(name);
            out.flush();
            return c;
        } catch (IOException e) {
            // On failure the connection is closed before the exception is passed on, so nothing is
            // left open.
            if (c != null) {
                try {
                    c.close();
                } catch (IOException e2) {}
            }
            throw e;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {}
            }
        }
    }

    /**
     * Makes one round trip: it sends byte 1, reads a single writeUTF string as the whole reply,
     * closes both streams and the connection, then parses the string. Any I/O failure propagates
     * after the cleanup.
     */
    private static PeerFile[] fetchEntries(String connectionURL)
        throws IOException {
        StreamConnection c = null;
        OutputStream out = null;
        DataInputStream in = null;
        String data = null;

        try {
            c = (StreamConnection)Connector.open(connectionURL);
            out = c.openOutputStream();
            // request code 1: list files
            out.write(1);
            out.flush();
            in = c.openDataInputStream();
            data = in.readUTF();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {}
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {}
            }
            if (c != null) {
                try {
                    c.close();
                } catch (IOException e) {}
            }
        }
        return BluetoothShareServer.parseItems(data);
    }

    /**
     * Compares entries by name and type, ignoring order. Two nulls are equal; one null or
     * different lengths differ; otherwise each entry of r1 needs a match somewhere in r2, so [a,b]
     * against [b,a] gives false. Matching goes one way only, so [a,a] against [a,b] also gives
     * false.
     */
    private static boolean listsDiffer(PeerFile[] r1,
                                       PeerFile[] r2) {
        if (r1 == null && r2 == null) {
            return false;
        } else if (r1 == null || r2 == null
                   || r1.length != r2.length) {
            return true;
        }
        // handle present records
        for (int i1 = 0; i1 < r1.length; ++i1) {
            boolean found = false;
            for (int i2 = 0; i2 < r2.length; ++i2) {
                if (r1[i1].name.equals(r2[i2].name)
                    && r1[i1].type == r2[i2].type) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return true;
            }
        }
        return false;
    }

    /**
     * A new device starts with lastSeen set to now and no service record, so the next pass
     * searches its services; a known device only has its lastSeen refreshed.
     */
    public final void deviceDiscovered(RemoteDevice rd,
                                       DeviceClass dc) {
        // update last seen date
        synchronized(devices) {
            DeviceEntry d =
                (DeviceEntry)devices.get(rd);
            if (d == null) {
                // add device
                devices.put(rd, new DeviceEntry());
            } else {
                // update device status
                d.lastSeen = System.currentTimeMillis();
            }
        }
    }

    /**
     * Every completion type wakes run, whether normal, terminated or error, and an error also
     * shortens the next sleep. notify is enough because run is the only waiter in this class.
     */
    public final void inquiryCompleted(int discType) {
        if (discType == INQUIRY_ERROR) {
            System.err.println(32);
            scanDelay = 3000;
        }
        synchronized(this) {
            inquiryDone = true;
            this.notify();
        }
    }

    public final void servicesDiscovered(int transID,
                                         ServiceRecord[] records) {
        // Scans each returned record's attribute IDs for the share attribute; a record without it
        // is ignored.
        for (int i1 = 0; i1 < records.length; ++i1) {
            // look for the share service attribute
            int[] attributeSet = records[i1].getAttributeIDs();
            for (int i2 = 0; i2 < attributeSet.length; ++i2) {
                if (attributeSet[i2] == 7777) {
                    // fetch record
                    String connectionURL =
                        records[i1].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT,
                                                     false);
                    PeerFile[] receivedRecords = null;
                    try {
                        // This network fetch runs before the lock is taken, so the table is not
                        // held during the transfer. A failure skips this record only.
                        receivedRecords = fetchEntries(connectionURL);
                    } catch (IOException e) {
                        System.err.println(34 + e.toString());
                        break;
                    }
                    // add services
                    synchronized(devices) {
                        RemoteDevice device =
                            records[i1].getHostDevice();
                        DeviceEntry d =
                            (DeviceEntry)devices.get(device);
                        // Cleanup in run can drop the device between the search and the reply. In
                        // that case break leaves the attribute loop and moves on to the next
                        // record.
                        if (d == null) {
                            // device's gone, ignore
                            break;
                        }
                        // update device status
                        d.lastServiceScan = System.currentTimeMillis();
                        // has changes
                        boolean hasChanges = listsDiffer(d.entries,
                                                         receivedRecords);

                        if (hasChanges) {
                            d.entries = receivedRecords;
                        }
                        // notify when new record or changes exist
                        if (d.serviceRecord == null || hasChanges) {
                            // A device's first accepted record is reported even when its list did
                            // not change.
                            listener.refreshPeerScreens(snapshotServices());
                        }
                        // add record reference if new
                        if (d.serviceRecord == null) {
                            // Only the first record is kept. Later replies refresh the list and
                            // the timestamp but not the record used by openServiceStream.
                            d.serviceRecord = records[i1];
                        }
                    }
                }
            }
        }
    }

    /**
     * Nothing is done when a service search ends; results are handled as they arrive in
     * servicesDiscovered.
     */
    public final void serviceSearchCompleted(int transID,
                                             int respCode) {
    }
}
