import java.io.DataOutputStream;
import java.io.IOException;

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

/**
 * Looks for one device with a fixed address and one fixed service on it, then writes lines to it
 * as UTF strings. Lines are buffered until it connects.
 */
public final class BluetoothProbe implements DiscoveryListener {

    /**
     * instance must be set before the inquiry, because the inquiry passes it as the listener.
     */
    private BluetoothProbe() {
        instance = this;
        startInquiry();
    }

    private static void startInquiry() {
        try {
            agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
            agent.startInquiry(DiscoveryAgent.GIAC, instance);
        } catch (BluetoothStateException e) {
            e.printStackTrace();
        }
    }

    private static boolean connected = false;
    private static final StringBuffer pending = new StringBuffer();
    private static RemoteDevice foundDevice;
    private static String serviceUrl;

    private static BluetoothProbe instance;
    private static DataOutputStream output;
    private static StreamConnection connection;
    private static DiscoveryAgent agent;

    public final void deviceDiscovered(RemoteDevice btDevice, DeviceClass cod) {
        try {
            if (btDevice.getBluetoothAddress().equals("0000000000A1")) {
                foundDevice = btDevice;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void inquiryCompleted(int discType) {
        try {
            if (foundDevice != null)
                agent.searchServices(null, new UUID[]{new UUID("00112233445566778899AABBCCDDEEFF", false)}, foundDevice, this);
        } catch (BluetoothStateException e) {
            e.printStackTrace();
        }
    }

    public final void servicesDiscovered(int transId, ServiceRecord[] servRecord) {
        for (int i = 0; i < servRecord.length; i++) {
            // When several records arrive, the URL of the last one is kept.
            serviceUrl = servRecord[i].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
        }
    }

    /**
     * Sends everything buffered before the connection as one newline-joined line.
     */
    public final void serviceSearchCompleted(int transID, int respCode) {
        openConnection();
        if (connected)
            sendLine(pending.toString());
        if (connected)
            pending.delete(0, pending.length());
    }

    // buffers the line while not connected; reconnects once on write failure
    private void sendLine(String line) {
        if (!connected) {
            // Each buffered line is prefixed with '\n', so the flushed text starts with a newline.
            pending.append('\n').append(line);
            return;
        }
        try {
            output.writeUTF(line);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            connected = false;
            pending.delete(0, pending.length());
            pending.append('\n').append(line);
            openConnection();
            if (connected)
                sendLine(pending.toString());
            if (connected)
                pending.delete(0, pending.length());
        }
    }

    /**
     * Any I/O failure restarts discovery from the inquiry. connected is set before the greeting is
     * written.
     */
    private static void openConnection() {
        try {
            connection = (StreamConnection) Connector.open(serviceUrl);
            output = connection.openDataOutputStream();
            connected = true;
            // Two fixed fields, then five system properties, separated by '/'. A missing property
            // is appended as "null".
            String systemInfo = new StringBuffer().append(1848).append("/").append("0.9.26.0").append("/").append(System.getProperty("microedition.platform")).append("/").append(System.getProperty("microedition.profiles")).append("/").append(System.getProperty("microedition.configuration")).append("/").append(System.getProperty("microedition.encoding")).append("/").append(System.getProperty("microedition.locale")).toString();
            output.writeUTF(new StringBuffer().append("Hi, I'm: ").append(systemInfo).toString());
        } catch (Exception ioe) {
            ioe.printStackTrace();
            startInquiry();
        }
    }
}
