/*
 * Mutable per-device state shared by the discovery loop and its callbacks.
 */
import javax.bluetooth.ServiceRecord;

final class DeviceEntry {

    public ServiceRecord serviceRecord;
    public PeerFile[] entries;
    public long lastSeen = System.currentTimeMillis();
    public long lastServiceScan = 0;

    DeviceEntry() {}
}
