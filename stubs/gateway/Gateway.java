/*
 * Gateway stand-in: a plain stand-in (not a rebuilt device) for the bus gateway the app talks to.
 * It listens on UDP 0.0.0.0:6000 and plays the modules listed in a config file (bus.conf next to
 * this file), all on one bus. It answers discovery (0x000E) with one 0x000F per module, each status
 * request the app sends with the reply layout the app's parser reads, and each command by changing
 * the module's state, so the next status reply shows it. Every reply is built from that state and
 * the request, with the packet layout and CRC-16 (poly 0x1021, init 0) the app uses.
 *
 * Run:  java stubs/gateway/Gateway.java stubs/gateway/bus.conf [port]
 * (stubs/gateway.sh up runs it inside network namespace hdlbus, 10.77.0.2; see that script.)
 * No dependencies; one log line per request on stdout.
 */

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Gateway {
    static final byte[] HEADER = "HDLMIRACLE".getBytes(StandardCharsets.US_ASCII);

    static class Module {
        final int subnet, device, type, channels;
        final String remark;
        final boolean[] keys = new boolean[65];
        final int[] levels = new int[65];
        final int[] curtains = new int[65];
        // Bytes 25..33 of 0x1945: Celsius (0), current 21, on, mode 1, setpoints 20/22/24/18, flag 1
        final byte[] heating = {0, 21, 1, 1, 20, 22, 24, 18, 1};
        // Per floor-heating channel, bytes 26..38 of 0x1C5F: status (on), Celsius (0), mode 1,
        // setpoints 20/22/24/18, flag 1, current 21, valve open, valve 40 %, 0, 0
        final byte[][] floor = new byte[65][];

        Module(int subnet, int device, int type, int channels, String remark) {
            this.subnet = subnet;
            this.device = device;
            this.type = type;
            this.channels = channels;
            this.remark = remark;
            for (int i = 0; i < floor.length; i++) {
                floor[i] = new byte[]{0x11, 0, 1, 20, 22, 24, 18, 1, 21, 1, 40, 0, 0};
            }
        }

        boolean twelveFrames() {
            return type == 165 || type == 168 || type == 172 || type == 175;
        }
    }

    static final List<Module> modules = new ArrayList<>();
    static byte[] ownIp = {0, 0, 0, 0};
    static DatagramSocket socket;

    public static void main(String[] args) throws Exception {
        for (String line : Files.readAllLines(Path.of(args.length > 0 ? args[0] : "stubs/gateway/bus.conf"))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\s+", 5);
            modules.add(new Module(Integer.parseInt(f[0]), Integer.parseInt(f[1]), Integer.parseInt(f[2]),
                                   Integer.parseInt(f[3]), f.length > 4 ? f[4] : ""));
        }
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                if (a instanceof Inet4Address && !a.isLoopbackAddress()) {
                    ownIp = a.getAddress();
                }
            }
        }
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 6000;
        socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.setBroadcast(true);
        socket.bind(new InetSocketAddress("0.0.0.0", port));
        log("listening on 0.0.0.0:" + port + " with " + modules.size() + " modules");
        byte[] buffer = new byte[2048];
        while (true) {
            DatagramPacket in = new DatagramPacket(buffer, buffer.length);
            socket.receive(in);
            try {
                handle(Arrays.copyOf(in.getData(), in.getLength()), in.getAddress());
            }
            catch (RuntimeException e) {
                log("error: " + e);
            }
        }
    }

    static void log(String s) {
        System.out.println(LocalDateTime.now() + " " + s);
        System.out.flush();
    }

    static int crc(byte[] b, int from, int count) {
        int crc = 0;
        for (int i = from; i < from + count; i++) {
            crc ^= (b[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }

    static void handle(byte[] b, InetAddress from) throws Exception {
        if (b.length < 25 || !Arrays.equals(Arrays.copyOfRange(b, 4, 14), HEADER) || b[14] != (byte) 0xAA || b[15] != (byte) 0xAA) {
            return;
        }
        int length = b[16] & 0xFF;
        int op = (b[21] & 0xFF) << 8 | b[22] & 0xFF;
        byte[] payload;
        if (length == 0xFF) {
            // The app's SMS reads: no length and no CRC; the payload sits at fixed offsets
            payload = Arrays.copyOfRange(b, 25, Math.min(b.length, 28));
        }
        else {
            if (length < 11 || b.length < 16 + length) {
                log(String.format("drop %04X: length %d", op, length));
                return;
            }
            int expected = crc(b, 16, length - 2);
            int got = (b[14 + length] & 0xFF) << 8 | b[15 + length] & 0xFF;
            if (expected != got) {
                log(String.format("drop %04X: CRC %04X, expected %04X", op, got, expected));
                return;
            }
            payload = Arrays.copyOfRange(b, 25, 25 + length - 11);
        }
        int targetSubnet = b[23] & 0xFF, targetDevice = b[24] & 0xFF;
        log(String.format("from %s %d/%d op %04X to %d/%d payload %s", from.getHostAddress(), b[17] & 0xFF,
                          b[18] & 0xFF, op, targetSubnet, targetDevice, hex(payload)));
        for (Module m : modules) {
            if (op == 0x000E || (targetSubnet == 0xFF || targetSubnet == m.subnet) && (targetDevice == 0xFF || targetDevice == m.device)) {
                answer(m, op, payload, b[17], b[18], from);
            }
        }
    }

    static void answer(Module m, int op, byte[] p, byte toSubnet, byte toDevice, InetAddress to) throws Exception {
        int k = p.length > 0 ? p[0] & 0xFF : 0;
        switch (op) {
            case 0x000E: // discovery: 20-byte remark
                send(m, 0x000F, Arrays.copyOf(m.remark.getBytes(StandardCharsets.ISO_8859_1), 20), toSubnet, toDevice, to);
                break;
            case 0xE008: { // key modes, one per key: 1 (plain switch)
                byte[] modes = new byte[m.channels];
                Arrays.fill(modes, (byte) 1);
                send(m, 0xE009, modes, toSubnet, toDevice, to);
                break;
            }
            case 0xE12C: // four switch pages, then cooling, music and heating pages: all enabled
                send(m, 0xE12D, new byte[]{1, 1, 1, 1, 1, 1, 1}, toSubnet, toDevice, to);
                break;
            case 0x1948: { // panel temperature, float little-endian
                ByteBuffer bb = ByteBuffer.allocate(5).order(ByteOrder.LITTLE_ENDIAN);
                bb.put((byte) k).putFloat(21.5f);
                send(m, 0x1949, bb.array(), toSubnet, toDevice, to);
                break;
            }
            case 0x196A: // key merge: four flags per page, none merged
                send(m, 0x196B, new byte[m.channels / 2], toSubnet, toDevice, to);
                break;
            case 0xE3DA: // one key's state
                send(m, 0xE3DB, new byte[]{0x11, p[1], (byte) (m.keys[p[1] & 0x3F] ? 1 : 0)}, toSubnet, toDevice, to);
                break;
            case 0xE3D8: // set one key, then report it
                m.keys[p[1] & 0x3F] = p[2] != 0;
                send(m, 0xE3DB, new byte[]{0x11, p[1], (byte) (m.keys[p[1] & 0x3F] ? 1 : 0)}, toSubnet, toDevice, to);
                break;
            case 0x1944:
                send(m, 0x1945, m.heating.clone(), toSubnet, toDevice, to);
                break;
            case 0x1946: // [unit, on, mode, sp1..sp4]; the current temperature stays
                m.heating[0] = p[0];
                System.arraycopy(p, 1, m.heating, 2, 6);
                break;
            case 0x198C: { // [key, 6 unused, 8 x (colour1, colour2)]
                byte[] r = new byte[55];
                r[0] = (byte) k;
                for (int i = 0; i < 8; i++) {
                    rgb(r, 7 + i * 6, 0x2060A0 + k * 0x100000 + i * 0x10);
                    rgb(r, 10 + i * 6, 0xF0C020 - i * 0x1000);
                }
                send(m, 0x198D, r, toSubnet, toDevice, to);
                break;
            }
            case 0xE14C: {
                byte[] r = new byte[7];
                r[0] = (byte) k;
                rgb(r, 1, 0x2060A0 + k * 0x100000);
                rgb(r, 4, 0xF0C020);
                send(m, 0xE14D, r, toSubnet, toDevice, to);
                break;
            }
            case 0x1604: // [0xF8, temp+20, lux hi, lux lo, 0, 0, 0, light change, 0 x 5]
                send(m, 0x1605, new byte[]{(byte) 0xF8, 43, 1, 94, 0, 0, 0, 0, 0, 0, 0, 0, 0}, toSubnet, toDevice, to);
                break;
            case 0x1645: // [0xF8, temp+20, lux hi, lux lo, motion, 0, 0, back lid, front lid, 0]
                send(m, 0x1646, new byte[]{(byte) 0xF8, 43, 1, 94, 1, 0, 0, 0, 1, 0}, toSubnet, toDevice, to);
                break;
            case 0xF00E:
            case 0x1D02: { // [channel, remark]
                String name = (op == 0x1D02 ? "Floor " : "Channel ") + k;
                byte[] text = name.getBytes(StandardCharsets.ISO_8859_1);
                byte[] r = new byte[1 + text.length];
                r[0] = (byte) k;
                System.arraycopy(text, 0, r, 1, text.length);
                send(m, op + 1, r, toSubnet, toDevice, to);
                break;
            }
            case 0x1C5E: {
                byte[] r = new byte[14];
                r[0] = (byte) k;
                System.arraycopy(m.floor[k & 0x3F], 0, r, 1, 13);
                send(m, 0x1C5F, r, toSubnet, toDevice, to);
                break;
            }
            case 0x1C5C: // [channel, status, unit, mode, sp1..sp4, 0, 0]
                System.arraycopy(p, 1, m.floor[k & 0x3F], 0, 7);
                break;
            case 0x0033: {
                byte[] r = new byte[1 + m.channels];
                r[0] = (byte) m.channels;
                for (int i = 1; i <= m.channels; i++) {
                    r[i] = (byte) m.levels[i];
                }
                send(m, 0x0034, r, toSubnet, toDevice, to);
                break;
            }
            case 0x0031: // [channel, level, 0, 0] -> [channel, 0xF8, level]
                m.levels[k & 0x3F] = p[1] & 0xFF;
                send(m, 0x0032, new byte[]{(byte) k, (byte) 0xF8, p[1]}, toSubnet, toDevice, to);
                break;
            case 0xE3E0: // [curtain, action 0 stop / 1 open / 2 close] -> [curtain, action]
                m.curtains[k & 0x3F] = p[1] & 0xFF;
                send(m, 0xE3E1, new byte[]{(byte) k, p[1]}, toSubnet, toDevice, to);
                break;
            case 0xDA00: { // [0xF8, yy, MM, dd, HH, mm, ss, weekday]
                LocalDateTime t = LocalDateTime.now();
                send(m, 0xDA01, new byte[]{(byte) 0xF8, (byte) (t.getYear() - 2000), (byte) t.getMonthValue(),
                        (byte) t.getDayOfMonth(), (byte) t.getHour(), (byte) t.getMinute(), (byte) t.getSecond(),
                        (byte) t.getDayOfWeek().getValue()}, toSubnet, toDevice, to);
                break;
            }
            case 0x1C00: // [channel, on, 0, 0, 0, temperature]
                send(m, 0x1C01, new byte[]{(byte) k, 1, 0, 0, 0, (byte) (20 + k)}, toSubnet, toDevice, to);
                break;
            case 0xF037: { // IP, gateway, MAC, port, then mask (20) or two numbers (19, type 32)
                byte[] r = new byte[m.type == 32 ? 19 : 20];
                System.arraycopy(ownIp, 0, r, 0, 4);
                System.arraycopy(ownIp, 0, r, 4, 3);
                r[7] = 1;
                System.arraycopy(new byte[]{'H', 'D', 'L', 1, 2, (byte) m.device}, 0, r, 8, 6);
                r[14] = 0x17;
                r[15] = 0x70;
                if (r.length == 20) {
                    System.arraycopy(new byte[]{(byte) 255, (byte) 255, (byte) 255, 0}, 0, r, 16, 4);
                }
                else {
                    r[16] = 1;
                    r[17] = 0x17;
                    r[18] = 0x71;
                }
                send(m, 0xF038, r, toSubnet, toDevice, to);
                break;
            }
            case 0x3007: { // [connection type, group 20, project 20, user 8, password 8]
                byte[] r = new byte[57];
                r[0] = 1;
                text(r, 1, "group");
                text(r, 21, "home");
                text(r, 41, "user");
                text(r, 49, "secret");
                send(m, 0x3008, r, toSubnet, toDevice, to);
                break;
            }
            case 0xC102:
                send(m, 0xC103, new byte[]{20}, toSubnet, toDevice, to);
                break;
            case 0xC04E:
                send(m, 0xC04F, "+4790002222\r".getBytes(StandardCharsets.ISO_8859_1), toSubnet, toDevice, to);
                break;
            case 0xC072:
                send(m, 0xC073, "47".getBytes(StandardCharsets.ISO_8859_1), toSubnet, toDevice, to);
                break;
            case 0xC090:
                send(m, 0xC091, "356938035643809".getBytes(StandardCharsets.ISO_8859_1), toSubnet, toDevice, to);
                break;
            case 0xC100: // [0, 3, message no]: 0 gives the count, else the message
                sendSms(m, p.length > 2 ? p[2] & 0xFF : 0, toSubnet, toDevice, to);
                break;
            case 0x194C: { // [status, index]: 4 rows x 40 px of one frame, LSB first, 1 = black
                int frames = m.twelveFrames() ? 12 : 8;
                boolean on = (p[0] & 0xFF) > 3;
                int frame = (p[1] & 0xFF) % frames;
                byte[] r = new byte[22];
                r[0] = p[0];
                r[1] = p[1];
                for (int i = 0; i < 160; i++) {
                    int x = i % 40, y = frame * 4 + i / 40, h = frames * 4;
                    boolean inside = x >= 6 && x < 34 && y >= 3 && y < h - 3;
                    boolean border = inside && (x == 6 || x == 33 || y == 3 || y == h - 4);
                    if (on ? inside : border) {
                        r[2 + i / 8] |= (byte) (1 << (i % 8));
                    }
                }
                send(m, 0x194D, r, toSubnet, toDevice, to);
                break;
            }
            default:
                break;
        }
    }

    static final String[][] SMS = {
            {"+4791234567", "Alarm: front door open"},
            {"+4798765432", "Heating on, 21 C"},
    };

    static void sendSms(Module m, int number, byte toSubnet, byte toDevice, InetAddress to) throws Exception {
        // The app reads bytes 25..104 of its 105-byte buffer: [0, 3, no, count | new flag at 29,
        // phone 32-47, date 48-59 (yyMMddHHmmss), text from 64]. The text fills up to byte 104 so
        // the CRC lands past the app's buffer.
        byte[] r = new byte[80];
        r[0] = 0;
        r[1] = 3;
        r[2] = (byte) number;
        if (number == 0) {
            r[3] = (byte) SMS.length;
        }
        else if (number <= SMS.length) {
            r[4] = (byte) (number == 1 ? 0x55 : 0);
            Arrays.fill(r, 7, 80, (byte) ' ');
            text(r, 7, SMS[number - 1][0]);
            text(r, 23, "2612011" + number + "3000");
            byte[] body = SMS[number - 1][1].getBytes(StandardCharsets.UTF_8);
            System.arraycopy(body, 0, r, 39, Math.min(body.length, 41));
        }
        else {
            return;
        }
        send(m, 0xC101, r, toSubnet, toDevice, to);
    }

    static void rgb(byte[] r, int at, int colour) {
        r[at] = (byte) (colour >> 16);
        r[at + 1] = (byte) (colour >> 8);
        r[at + 2] = (byte) colour;
    }

    static void text(byte[] r, int at, String s) {
        byte[] t = s.getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(t, 0, r, at, t.length);
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02X", x & 0xFF));
        }
        return sb.toString();
    }

    // Builds one packet from module m to the requester and sends it to UDP port 6000 of its host.
    static void send(Module m, int op, byte[] payload, byte toSubnet, byte toDevice, InetAddress to) throws Exception {
        byte[] b = new byte[27 + payload.length];
        System.arraycopy(ownIp, 0, b, 0, 4);
        System.arraycopy(HEADER, 0, b, 4, HEADER.length);
        b[14] = (byte) 0xAA;
        b[15] = (byte) 0xAA;
        b[16] = (byte) (11 + payload.length);
        b[17] = (byte) m.subnet;
        b[18] = (byte) m.device;
        b[19] = (byte) (m.type >> 8);
        b[20] = (byte) m.type;
        b[21] = (byte) (op >> 8);
        b[22] = (byte) op;
        b[23] = toSubnet;
        b[24] = toDevice;
        System.arraycopy(payload, 0, b, 25, payload.length);
        int crc = crc(b, 16, 9 + payload.length);
        b[25 + payload.length] = (byte) (crc >> 8);
        b[26 + payload.length] = (byte) crc;
        socket.send(new DatagramPacket(b, b.length, to, 6000));
    }
}
