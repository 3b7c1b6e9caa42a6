/*
 * Stand-in for the handheld BeiDou device ("mate") that the app drives over Bluetooth SPP, for running
 * the mate part here under Robolectric. It is not the device rebuilt: it registers itself as a
 * bonded Bluetooth device, takes the command lines the app writes to the shared shadow
 * BluetoothSocket and answers with framed lines ("$...*CS\r\n", GBK) computed from its own state:
 * mode, card, battery, system info, beams, the location-report and SOS configs, and a small cache
 * of stored messages. The device side can originate lines too (incoming messages, cache reports).
 */
package standin;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.ParcelUuid;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothDevice;

import static org.robolectric.Shadows.shadowOf;

public class DeviceStandIn {
    public static final String NAME = "BD-Mate-01";
    public static final String ADDRESS = "20:19:08:12:34:56";
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final Charset GBK = Charset.forName("GBK");
    private static final String TAG = "DeviceStandIn";

    // device state
    private String mode = "NON";
    private String card = "0312458";
    private String serial = "2210035";
    private String broadcastId = "0399999";
    private String userType = "0";
    private int frequency = 60;
    private int level = 1;
    private boolean encrypted = false;
    private int subUsers = 0;
    private String batteryState = "NHG";
    private int batteryPercent = 86;
    private String product = "BD-Mate";
    private String hardware = "HW2.1";
    private String firmware = "FW1.0.7";
    private int[] beams = {3, 4, 1, 0, 2, 4, 3, 0, 1, 2};
    private int bsiPeriod = 0;          // seconds between $BDBSI lines, 0 = output off
    private long nextBsi = 0;
    private String waaCard = "";
    private String waaCount = "1";
    private String waaInterval = "60";
    private String sosCard = "";
    private String sosPhone = "";
    private String sosInterval = "60";
    private String sosText = "";
    private final List<Cached> cache = new ArrayList<>();

    private final List<String> received = new ArrayList<>();
    private final LinkedList<byte[]> outgoing = new LinkedList<>();
    private BluetoothDevice device;
    private volatile boolean running;
    private boolean linked;

    /**
     * Registers the device as bonded on the shadow adapter (granting the Bluetooth permissions and
     * feature the app checks) and starts answering once the app connects.
     */
    public static DeviceStandIn attach(Context context) {
        Application app = (Application) context.getApplicationContext();
        shadowOf(app).grantPermissions("android.permission.BLUETOOTH", "android.permission.BLUETOOTH_ADMIN",
                "android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN");
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);

        DeviceStandIn mate = new DeviceStandIn();
        mate.device = ShadowBluetoothDevice.newInstance(ADDRESS);
        shadowOf(mate.device).setName(NAME);
        shadowOf(mate.device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(mate.device).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        shadowOf(mate.device).setBluetoothClass(new BluetoothClass(0x1F00));
        shadowOf(mate.device).setUuids(new ParcelUuid[]{new ParcelUuid(SPP_UUID)});

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        Set<BluetoothDevice> bonded = new HashSet<>();
        if (adapter.getBondedDevices() != null) {
            bonded.addAll(adapter.getBondedDevices());
        }
        bonded.add(mate.device);
        shadowOf(adapter).setBondedDevices(bonded);

        mate.running = true;
        Thread thread = new Thread(mate::serve, "DeviceStandIn");
        thread.setDaemon(true);
        thread.start();
        return mate;
    }

    /** Powers the device off: it stops answering; the app's read then fails as on a lost link. */
    public void detach() {
        running = false;
    }

    /** An incoming message ($BDTXR); while the app is not connected it goes to the cache instead. */
    public synchronized void receiveMessage(String senderCard, boolean urgent, String text) {
        if (linked) {
            queue(txr(senderCard, urgent, text, new SimpleDateFormat("HHmm").format(new Date())));
        } else {
            storeCachedMessage(senderCard, urgent, text);
        }
    }

    public synchronized void storeCachedMessage(String senderCard, boolean urgent, String text) {
        Cached m = new Cached();
        m.sender = senderCard;
        m.urgent = urgent;
        m.text = text;
        m.hhmm = new SimpleDateFormat("HHmm").format(new Date());
        txr(m.sender, m.urgent, m.text, m.hhmm);     // fails here if the line would not fit
        cache.add(m);
    }

    /** Sends $PJDEV,SMS,<total>,<unread>. */
    public synchronized void reportCache() {
        int unread = 0;
        for (Cached m : cache) {
            if (!m.read) unread++;
        }
        queue(frame("PJDEV,SMS," + cache.size() + "," + unread));
    }

    /** state: CHG (charging), NHG (not charging), ALM (low), OFF. */
    public synchronized void setBattery(String state, int percent) {
        batteryState = state;
        batteryPercent = percent;
    }

    /** The lines the app has written, without CR LF. */
    public synchronized List<String> receivedLines() {
        return new ArrayList<>(received);
    }

    /** NON, WAA or SOS. */
    public synchronized String mode() {
        return mode;
    }

    // The device's side of the link: it waits for the app to connect the shared shadow socket, reads
    // what the app writes, and writes its lines one at a time once the app has read the previous one.
    private void serve() {
        BluetoothSocket socket = null;
        InputStream sink = null;
        OutputStream feeder = null;
        InputStream appInput = null;
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        byte[] buffer = new byte[512];
        try {
            while (running) {
                if (socket == null) {
                    socket = device.createRfcommSocketToServiceRecord(SPP_UUID);   // the one the app gets
                }
                if (!linked) {
                    if (socket.isConnected()) {
                        sink = shadowOf(socket).getOutputStreamSink();
                        feeder = shadowOf(socket).getInputStreamFeeder();
                        appInput = socket.getInputStream();
                        line.reset();
                        synchronized (this) {
                            linked = true;
                        }
                        Log.d(TAG, "connected");
                    }
                } else if (!socket.isConnected()) {
                    // the app closed the link: end our side and be ready for the next connection
                    feeder.close();
                    synchronized (this) {
                        linked = false;
                        bsiPeriod = 0;
                        outgoing.clear();
                    }
                    ShadowBluetoothDevice.reset();
                    socket = null;
                    Log.d(TAG, "disconnected");
                } else {
                    int n = sink.available();
                    if (n > 0) {
                        n = sink.read(buffer, 0, Math.min(n, buffer.length));
                        for (int i = 0; i < n; i++) {
                            if (buffer[i] == '$' && line.size() > 0) {
                                lineReceived(line.toByteArray());    // a line sent without CR LF
                                line.reset();
                            }
                            line.write(buffer[i]);
                            byte[] b = line.toByteArray();
                            if (b.length >= 2 && b[b.length - 2] == '\r' && b[b.length - 1] == '\n') {
                                lineReceived(Arrays.copyOf(b, b.length - 2));
                                line.reset();
                            }
                        }
                    }
                    byte[] next = null;
                    synchronized (this) {
                        if (bsiPeriod > 0 && System.currentTimeMillis() >= nextBsi) {
                            queue(bsi());
                            nextBsi = System.currentTimeMillis() + bsiPeriod * 1000L;
                        }
                        if (!outgoing.isEmpty() && appInput.available() == 0) {
                            next = outgoing.removeFirst();
                        }
                    }
                    if (next != null) {
                        feeder.write(next);
                        feeder.flush();
                    }
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            Log.e(TAG, "link ended: " + e);
        }
        synchronized (this) {
            linked = false;
        }
    }

    private synchronized void lineReceived(byte[] bytes) {
        String text = new String(bytes, GBK);
        received.add(text);
        Log.d(TAG, "received " + text);
        int star = -1;
        for (int i = bytes.length - 1; i > 0; i--) {
            if (bytes[i] == '*') {
                star = i;
                break;
            }
        }
        String body;
        if (star > 0) {
            if (!text.endsWith("*" + checksum(bytes, 1, star))) {
                Log.e(TAG, "bad checksum, ignored: " + text);
                return;
            }
            body = new String(bytes, 1, star - 1, GBK);
        } else {
            body = new String(bytes, 1, bytes.length - 1, GBK);
        }
        try {
            answer(body);
        } catch (RuntimeException e) {
            Log.e(TAG, "not answered: " + text + " (" + e + ")");
        }
    }

    private void answer(String body) {
        String[] f = body.split(",", -1);
        String sub = f.length > 1 ? f[1] : "";
        switch (f[0]) {
            case "CCRMO":
                // $CCRMO,BSI,<1 stop | 2 start>,<seconds>
                if ("BSI".equals(sub)) {
                    if ("2".equals(f[2])) {
                        bsiPeriod = f.length > 3 && !f[3].isEmpty() ? Integer.parseInt(f[3]) : 1;
                        nextBsi = 0;
                    } else if ("1".equals(f[2])) {
                        bsiPeriod = 0;
                    }
                }
                break;
            case "CCICA":
                queue(frame("BDICI," + card + "," + serial + "," + broadcastId + "," + userType + ","
                        + frequency + "," + level + "," + (encrypted ? "E" : "N") + "," + subUsers));
                break;
            case "CCTXA": {
                // $CCTXA,<card>,<0|1>,<T>,<payload>
                String[] t = body.split(",", 5);
                boolean ok = t.length == 5 && t[1].matches("[0-9]{7}") && t[3].matches("[012]") && !t[4].isEmpty();
                queue(frame("BDFKI,TXA," + (ok ? "Y" : "N") + ",Y,0,0"));
                break;
            }
            case "PJCFG":
                if ("MOD".equals(sub)) {
                    if (f.length > 2) {
                        boolean ok = f[2].equals("NON") || f[2].equals("WAA") || f[2].equals("SOS");
                        if (ok) mode = f[2];
                        queue(frame("BDFKI,MOD," + (ok ? "Y" : "N") + ",Y,0,0"));
                    } else {
                        queue(frame("PJCFG,MOD," + mode));
                    }
                } else if ("SYS".equals(sub)) {
                    queue(frame("PJCFG,SYS," + NAME + "," + product + "," + hardware + "," + firmware));
                } else if ("WAA".equals(sub)) {
                    if (f.length > 2) {
                        waaCard = f[2];
                        waaCount = f[3];
                        waaInterval = f[4];
                    }
                    queue(frame("PJCFG,WAA," + waaCard + "," + waaCount + "," + waaInterval));
                } else if ("SOS".equals(sub)) {
                    String[] s = body.split(",", 6);
                    if (s.length > 2) {
                        sosCard = s[2];
                        sosPhone = s[3];
                        sosInterval = s[4];
                        sosText = s[5];
                    }
                    queue(frame("PJCFG,SOS," + sosCard + "," + sosPhone + "," + sosInterval + "," + sosText));
                }
                break;
            case "PJDEV":
                if ("BAT".equals(sub)) {
                    queue(frame("PJDEV,BAT," + batteryState + "," + batteryPercent));
                } else if ("SMS".equals(sub)) {
                    if (f.length == 2) {
                        reportCache();
                    } else if ("RED".equals(f[2])) {
                        int i = Integer.parseInt(f[3]);
                        if (i >= 0 && i < cache.size()) {
                            Cached m = cache.get(i);
                            m.read = true;
                            queue(txr(m.sender, m.urgent, m.text, m.hhmm));
                        }
                    } else if ("DEL".equals(f[2])) {
                        cache.clear();
                        queue(frame("PJDEV,SMS,DEL,OK"));
                    }
                }
                break;
            default:
                // $CFGSYS / $CFGSAVE: the locating mode, nothing is answered
                break;
        }
    }

    // $BDBSI,<response beam>,<time-lag beam>,<power 1>,...,<power 10>: the two strongest beams
    private byte[] bsi() {
        int first = 0;
        for (int i = 1; i < beams.length; i++) {
            if (beams[i] > beams[first]) first = i;
        }
        int second = first == 0 ? 1 : 0;
        for (int i = 0; i < beams.length; i++) {
            if (i != first && beams[i] > beams[second]) second = i;
        }
        StringBuilder sb = new StringBuilder("BDBSI," + (first + 1) + "," + (second + 1));
        for (int p : beams) {
            sb.append(",").append(p);
        }
        return frame(sb.toString());
    }

    // $BDTXR,<1 normal | 2 urgent>,<sender>,<T>,<hhmm>,<content>; T 0: all Chinese, raw GBK;
    // 1: only 0-9 A-F and ',', raw; 2: otherwise, hex of 0xA4 followed by the GBK bytes
    private byte[] txr(String sender, boolean urgent, String text, String hhmm) {
        String content;
        int type;
        if (text.matches("[\\u4e00-\\u9fa5]+")) {
            type = 0;
            content = text;
        } else if (text.matches("[0-9A-F,]*")) {
            type = 1;
            content = text;
        } else {
            type = 2;
            StringBuilder hex = new StringBuilder("A4");
            for (byte b : text.getBytes(GBK)) {
                hex.append(String.format("%02X", b & 0xFF));
            }
            content = hex.toString();
        }
        return frame("BDTXR," + (urgent ? 2 : 1) + "," + sender + "," + type + "," + hhmm + "," + content);
    }

    // "$" + body + "*" + XOR of the body's GBK bytes as two uppercase hex digits + CR LF
    private static byte[] frame(String body) {
        byte[] b = body.getBytes(GBK);
        byte[] line = new byte[b.length + 6];
        line[0] = '$';
        System.arraycopy(b, 0, line, 1, b.length);
        line[b.length + 1] = '*';
        byte[] cs = checksum(line, 1, b.length + 1).getBytes(GBK);
        line[b.length + 2] = cs[0];
        line[b.length + 3] = cs[1];
        line[b.length + 4] = '\r';
        line[b.length + 5] = '\n';
        if (line.length >= 512) {
            throw new IllegalArgumentException("line of " + line.length + " bytes, the app takes under 512");
        }
        return line;
    }

    private static String checksum(byte[] b, int from, int to) {
        int x = 0;
        for (int i = from; i < to; i++) {
            x ^= b[i];
        }
        return String.format("%02X", x & 0xFF);
    }

    private synchronized void queue(byte[] line) {
        outgoing.add(line);
    }

    // a message kept in the device's cache
    private static class Cached {
        String sender;
        boolean urgent;
        String text;
        String hhmm;
        boolean read;
    }
}
