import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DataElement;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

/**
 * Bluetooth SPP을 통해 외부 피어(peer)의 연결을 수신하여 미디어 파일 목록을 교환하고
 * 공유된 파일 전송을 관리하는 Bluetooth SPP 서버입니다.
 */
public final class BluetoothShareServer
  implements Runnable {
    // 피어가 스캔하고 연결하는 데 사용하는 SPP 서비스 식별자입니다.
    private static final UUID serviceUuid = new UUID("8476bc2005fb11da9c9100b0d0c47e12", false);
    /**
     * authorize=false is the standard JSR-82 URL parameter that accepts connections without asking
     * the user to authorize each one.
     */
    private static final String serviceUrl =
      "btspp://localhost:" + serviceUuid.toString() +
      ";name=QuickShare by Acme Apps" +
      ";authorize=false";

    /**
     * This flag is read only between accepts. A call to stop() ends the loop only after the
     * blocked acceptAndOpen returns with the next peer.
     */
    private volatile boolean stopped;

    // 백그라운드 스레드를 시작하여 피어 연결을 대기하는 서버를 초기화합니다.
    public BluetoothShareServer() {
        // The accept thread starts from the constructor, so there is no separate start call.
        new Thread(this).start();
    }

    public final void run() {
        StreamConnectionNotifier streamConnectionNotifier = null;

        // SPP 서버를 새 SDP 레코드와 함께 공개하고 검색 가능하게 만듭니다.
        try {
            LocalDevice localDevice = LocalDevice.getLocalDevice();
            // GIAC keeps the device visible to any general inquiry, so peers can find the service
            // without pairing first.
            localDevice.setDiscoverable(DiscoveryAgent.GIAC);
            streamConnectionNotifier = (StreamConnectionNotifier)Connector.open(serviceUrl);
            ServiceRecord serviceRecord = localDevice.getRecord(streamConnectionNotifier);

            // 이 객체의 문자열 표현을 SDP 레코드 속성에 기록합니다.
            serviceRecord.setAttributeValue(
              7777,
              new DataElement(DataElement.STRING, toString()));
        } catch (BluetoothStateException e) {
            // Adding an int to a String concatenates them, so this prints "20" followed by the
            // exception text.
            System.err.println(20 + e.toString());
            return;
        } catch (IOException e) {
            System.err.println(20 + e.toString());
            return;
        }

        // 서버를 중지 상태로 표시할 때까지 들어오는 피어를 수락합니다.
        while(!stopped) {
            final StreamConnection streamConnection;
            try {
                // An accept failure does not stop the server. The loop logs it and waits for the
                // next peer.
                streamConnection = streamConnectionNotifier.acceptAndOpen();
            } catch (IOException e) {
                System.err.println(21 + e.toString());
                continue;
            }

            // 받은 요청을 처리하기 위해 별도의 스레드에서 피어 연결을 처리합니다.
            new Thread(new Runnable() {
                // 블루투스 클라이언트의 연결을 처리하고 공유된 미디어 목록을 전송하거나 개별 파일을 전송합니다.
                public final void run() {
                    // 요청을 읽기 전에 잠시 대기합니다.
                    try {
                        // An interrupt only shortens this wait. The request is still read
                        // afterwards.
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        // ignore
                    }

                    DataInputStream dataInputStream = null;
                    OutputStream out = null;
                    // 첫 바이트로 요청 종류를 구분합니다: 1은 목록, 2는 파일 다운로드입니다.
                    try {
                        dataInputStream = streamConnection.openDataInputStream();
                        // Any other first byte, or -1 on an empty stream, falls to default.
                        // Nothing is written and the connection is closed.
                        switch (dataInputStream.read()) {
                            case 1:
                                // writeUTF sends a 2-byte length before the text. If the list
                                // encodes to more than 65535 bytes it throws, and the IOException
                                // handler logs it.
                                out = streamConnection.openDataOutputStream();
                                Vector fileList = collectSharedItems();
                                ((DataOutputStream)out).writeUTF(serializeItems(fileList));
                                out.flush();
                                break;
                            case 2:
                                // The file name must be sent as writeUTF data, with a length
                                // prefix, right after the request byte.
                                String fileName = dataInputStream.readUTF();
                                // 다운로드를 허용하기 전에 로컬 미디어 공유 정책을 다시 확인합니다.
                                if (containsName(fileName)) {
                                    // File bytes are sent raw with no length prefix, so the peer
                                    // reads until the connection closes. An unshared name gets an
                                    // empty reply.
                                    out = streamConnection.openOutputStream();
                                    // Send contents of file to the peer.
                                    sendFile(fileName, out);
                                }
                                break;
                            default:
                                break;
                        }
                    } catch (IOException e) {
                        System.err.println(22 + e.toString());
                        // This return still runs the finally block, so the streams and the
                        // connection are closed on every path.
                        return;
                    } finally {
                        if (dataInputStream != null) {
                            try {
                                dataInputStream.close();
                            } catch (IOException e) {
                                // ignore
                            }
                        }
                        if (out != null) {
                            try {
                                out.close();
                            } catch (IOException e) {
                                // ignore
                            }
                        }
                        try {
                            streamConnection.close();
                        } catch (IOException e) {
                            // ignore
                        }
                    }
                }

                private void sendFile(String fileName, OutputStream outputStream)
                    throws IOException {
                    // Send contents of file to the peer.
                    InputStream inputStream = null;
                    try {
                        inputStream = MediaFiles.openByName(fileName);
                        byte[] buffer = new byte[1024];
                        int totalTransferred = 0;
                        while (totalTransferred >= 0) {
                            // The loop stops only when read returns -1. A zero-byte read just
                            // loops again.
                            int amountTransferred = inputStream.read(buffer, 0, buffer.length);
                            totalTransferred = amountTransferred;
                            if (amountTransferred > 0) {
                                outputStream.write(buffer, 0, totalTransferred);
                                outputStream.flush();
                            }
                        }
                    } catch (IOException e) {
                            // I/O errors go back to the caller, which logs them as 22. Any other
                            // exception is logged here as 23 and ends the transfer quietly.
                            throw e;
                    } catch (Exception e) {
                        System.err.println(23 + e.toString());
                        return;
                    } finally {
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                            } catch (IOException e) {
                                // ignore
                            }
                        }
                    }
                }
            }).start();
        }

        try {
            streamConnectionNotifier.close();
        } catch (IOException e) {
            // do nothing
        }
    }

    public final void stop() {
        stopped = true;
    }

    /**
     * 원격 피어에 전송된 공유 항목 목록을 파싱합니다.
     * 
     * @param serializedItemList 인코딩된 파일 목록
     * @return 디코딩된 파일 목록
     */
    // 원격 항목 직렬화 문자열을 공유 파일 배열로 디코딩합니다.
    public static PeerFile[] parseItems(String serializedItemList) {
        int scanPos = 0;
        String name = null;
        int groupId = 0;

        // A null list and an empty string both give an empty array.
        if (serializedItemList == null) {
            return new PeerFile[0];
        }

        Vector peerFiles = new Vector();

        // Process characters one by one, gathering values while doing so:
        //  name
        //  groupId
        //  index
        // 이름(name), 그룹 ID(groupId), 미디어 인덱스(index)를 순차적으로 읽으며 분석합니다.
        char[] chars = serializedItemList.toCharArray();
        // Records have the form "name|groupId|index=". For example, "song|2|5=" gives name "song",
        // group 2, index 5. Text after the last '=' is ignored. Names must not contain '|' or '='.
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == '=') {
                // reached end of record
                if (name != null && groupId != 0) {
                    // A record with a missing name or with groupId 0 is dropped. A bad index drops
                    // only that record.
                    int index = 0;
                    try {
                        index = Integer.parseInt(new String(chars, scanPos, i - scanPos));
                        // 파싱된 미디어 메타데이터를 공유 항목 모델에 추가합니다.
                        peerFiles.addElement(new PeerFile(name, null, groupId, index));
                    } catch (NumberFormatException e) {
                        System.err.println(24 + e.toString());
                    }
                } else {
                    System.err.println(25);
                }
                // Both fields are reset at every '=', so a bad record cannot leak values into the
                // next one.
                name = null;
                groupId = 0;
                scanPos = i + 1;
            } else if (chars[i] == '|') {
                if (name == null) {
                    // The first '|' in a record ends the name. A later '|' ends the group ID.
                    name = new String(chars, scanPos, i - scanPos);
                } else {
                    try {
                        groupId = Integer.parseInt(new String(chars, scanPos, i - scanPos));
                    } catch (NumberFormatException e) {
                        System.err.println(26 + e.toString());
                        // 레코드의 잔여 부분을 건너뛰고 다음 레코드 시작 부분으로 이동합니다.
                        while (i < chars.length && chars[i] != '=') {
                            i++;
                        }
                        // The loop then steps past this '=', so the name is cleared here for the
                        // next record.
                        name = null;
                    }
                }
                scanPos = i + 1;
            }
        }

        PeerFile[] fileItems = new PeerFile[peerFiles.size()];
        for (int i = 0; i < peerFiles.size(); i++) {
            fileItems[i] = (PeerFile) peerFiles.elementAt(i);
        }
        return fileItems;
    }

    /**
     * 파일 목록을 "이름|그룹 ID|인덱스=" 레코드가 이어진 문자열로 직렬화합니다.
     * 
     * @param fileList 직렬화할 파일 목록
     * @return 인코딩된 파일 목록
     */
    static String serializeItems(Vector fileList) {
        StringBuffer sb = new StringBuffer();
        Enumeration enumeration = fileList.elements();
        while (enumeration.hasMoreElements()) {
            PeerFile file = (PeerFile) enumeration.nextElement();
            // This writes the same "name|groupId|index=" format that parseItems reads. Nothing is
            // escaped.
            sb.append(file.name).append('|');
            sb.append(file.type).append('|');
            sb.append(file.index).append('=');
        }
        return sb.toString();
    }

    /**
     * 로컬 미디어 모델 및 공유 설정에서 외부 용도로 허용된 미디어 파일 목록을 조합합니다.
     * 
     * @return 공유 중인 미디어 파일 목록
     */
    // 로컬 미디어 카탈로그를 스캔하여 공유가 허용된 범주에 속하는 항목만 번들링합니다.
    private static Vector collectSharedItems() {
        Vector fileList = new Vector();
        // The list is rebuilt from the current catalog and policies on every call.
        PeerFile[] availableFiles = MediaFiles.getEntries();
        MediaShareSetting[] policies = SharePolicyStore.getPolicies();
        for (int i = 0; i < policies.length; i++) {
            // 상태 2는 지정된 파일만, 상태 3은 해당 유형의 모든 파일을 공유합니다.
            switch (policies[i].state) {
            // Both states share the loop below. Policies in any other state share nothing.
            case 2:
            case 3:
                for (int j = 0; j < availableFiles.length; j++) {
                    if (policies[i].type != availableFiles[j].type) continue;
                    // A file that matches several policies of its type is added once for each
                    // policy.
                    if (policies[i].state == 3 ||
                        policies[i].files.contains(availableFiles[j].name)) {
                        fileList.addElement(availableFiles[j]);
                    }
                }
            }
        }
        return fileList;
    }

    /**
     * 요청된 파일 이름이 현재 공유 대상에 포함되는지 확인합니다.
     * 
     * @param name 확인할 파일 이름
     * @return 공유 중이면 true
     */
    private static boolean containsName(String name) {
        // The shared set is recomputed for each request, so a policy change between listing and
        // download is honored.
        Vector sharedItems = collectSharedItems();
        Enumeration enumeration = sharedItems.elements();
        while (enumeration.hasMoreElements()) {
            PeerFile peerFile = (PeerFile)enumeration.nextElement();
            if (peerFile.name.equals(name)) return true;
        }
        return false;
    }

}
