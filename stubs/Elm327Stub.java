/*
 * Elm327Stub: a stand-in for the ELM327 OBD-II adapter and the car behind it (neither exists here).
 *
 *   java stubs/Elm327Stub.java [port]     (127.0.0.1, default port 35000, 0 = any free port)
 *
 * Prints "Elm327Stub listening on 127.0.0.1:<port>" when ready and serves one client at a time over
 * TCP, like a WiFi adapter. It speaks the ELM327 text protocol (a command ends with \r; the reply is
 * its lines, each ending in \r, then an empty line and the '>' prompt; echo is on after ATZ until
 * ATE0) and computes every reply from its own state:
 * - adapter: echo, headers (ATH), protocol (ATSP: 0 auto, 3 ISO 9141, 4 ISO 14230 slow init,
 *   5 ISO 14230 fast init, 6 CAN 11-bit 500k), header (ATSH), K-line baud rate (ATIB96/ATIB10) and
 *   slow-init address (ATIIA). A K-line request first initialises the bus at the init address
 *   (fast init: the header's target); where no unit answers that, it says "BUS INIT: ...ERROR".
 * - car: the units in UNITS. The engine answers OBD-II services 01, 02, 03, 04, 07, 09, 0A and the
 *   manufacturer services 21 (local identifier 01: a data block) and 30 (input/output control:
 *   01 idle speed, 02 radiator fan) on K-line and on CAN (7DF / 7E0 -> 7E8). It drives a 60 s
 *   cycle (idle, accelerate, cruise, brake); the coolant warms up past normal within a few minutes
 *   unless the fan test runs. The other units only answer 81 (start communication).
 */
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Elm327Stub {

    /** A control unit: K-line address, the protocols (ATSP digits) and baud rate it answers on. */
    record Unit(String name, int address, String protocols, int baud, boolean engine) {}

    static final Unit[] UNITS = {
            new Unit("engine", 0x10, "456", 10400, true),
            new Unit("abs", 0x28, "45", 10400, false),
            new Unit("body", 0x40, "3", 9600, false)};
    static final String ID = "ELM327 v1.5";
    static final String VIN = "0SMEA15KX5T012345", CALIBRATION_ID = "SE18A0412";

    // adapter state
    boolean echo = true, headers, busUp;
    int protocol, baud = 10400, initAddress = 0x33;
    String header, last = "";
    Unit busUnit;

    // car state (engine)
    final long start = System.currentTimeMillis();
    long lastUpdate = start;
    double coolant = 20;
    int idleTarget = 800, fanDuty;
    final List<Integer> stored = new ArrayList<>(List.of(0x0133, 0x0171)), pending = new ArrayList<>(List.of(0x0300)),
            permanent = new ArrayList<>(List.of(0x0133));
    int freezeCode = 0x0133;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 35000;
        Elm327Stub stub = new Elm327Stub();
        try (ServerSocket server = new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1"))) {
            System.out.println("Elm327Stub listening on 127.0.0.1:" + server.getLocalPort());
            System.out.flush();
            while (true) {
                try (Socket client = server.accept()) {
                    stub.serve(client.getInputStream(), client.getOutputStream());
                } catch (Exception e) {
                    System.err.println("client ended: " + e);
                }
            }
        }
    }

    void serve(InputStream in, OutputStream out) throws Exception {
        StringBuilder line = new StringBuilder();
        for (int c; (c = in.read()) != -1; ) {
            if (c == '\n')
                continue;
            if (c != '\r') {
                line.append((char) c);
                continue;
            }
            String raw = line.toString();
            line.setLength(0);
            String cmd = raw.replace(" ", "").toUpperCase();
            if (cmd.isEmpty())
                cmd = last; // a bare \r repeats the last command
            last = cmd;
            String reply = (echo ? raw + "\r" : "") + answer(cmd) + "\r\r>";
            out.write(reply.getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
        }
    }

    String answer(String cmd) {
        if (cmd.startsWith("AT"))
            return at(cmd.substring(2));
        if (!cmd.matches("([0-9A-F]{2})+"))
            return "?";
        int[] request = new int[cmd.length() / 2];
        for (int i = 0; i < request.length; i++)
            request[i] = Integer.parseInt(cmd.substring(2 * i, 2 * i + 2), 16);
        return obd(request);
    }

    String at(String a) {
        if (a.equals("Z")) {
            echo = true;
            headers = busUp = false;
            protocol = 0;
            baud = 10400;
            initAddress = 0x33;
            header = null;
            return "\r" + ID;
        }
        if (a.equals("I"))
            return ID;
        if (a.matches("E[01]"))
            echo = a.endsWith("1");
        else if (a.matches("H[01]"))
            headers = a.endsWith("1");
        else if (a.matches("SP[0-9]"))
            protocol = a.charAt(2) - '0';
        else if (a.matches("SH([0-9A-F]{3}|[0-9A-F]{6})"))
            header = a.substring(2);
        else if (a.equals("IB96") || a.equals("IB10"))
            baud = a.equals("IB96") ? 9600 : 10400;
        else if (a.matches("IIA[0-9A-F]{2}"))
            initAddress = Integer.parseInt(a.substring(3), 16);
        else if (!a.equals("AL")) // long messages: every reply here is short
            return "?";
        if (a.startsWith("SP") || a.startsWith("IB") || a.startsWith("IIA"))
            busUp = false; // the next request inits again
        return "OK";
    }

    /** Routes a request to the unit the adapter settings reach and frames its answer. */
    String obd(int[] request) {
        String prefix = "";
        if (protocol == 0) { // auto: the search finds the engine on CAN
            prefix = "SEARCHING...\r";
            protocol = 6;
        }
        if (protocol == 6) {
            String h = header == null || header.length() != 3 ? "7DF" : header;
            if (!h.equals("7DF") && !h.equals("7E0"))
                return prefix + "NO DATA";
            List<int[]> messages = engine(request, true);
            return prefix + (messages == null ? "NO DATA" : can(messages.get(0)));
        }
        if (protocol < 3 || protocol > 5)
            return "NO DATA";
        String h = header != null && header.length() == 6 ? header : protocol == 3 ? "686AF1" : "C133F1";
        int target = Integer.parseInt(h.substring(2, 4), 16), tester = Integer.parseInt(h.substring(4), 16);
        if (!busUp) {
            busUnit = reachable(protocol == 5 ? target : initAddress);
            if (busUnit == null)
                return "BUS INIT: ...ERROR";
            busUp = true;
            prefix = "BUS INIT: ...OK\r";
        }
        Unit unit = protocol == 3 ? busUnit : reachable(target);
        if (unit == null)
            return prefix + "NO DATA";
        List<int[]> messages = unit.engine() ? engine(request, false) : other(request);
        if (messages == null)
            return prefix + "NO DATA";
        StringBuilder out = new StringBuilder(prefix);
        for (int[] m : messages) {
            int[] frame = m;
            if (headers) {
                frame = new int[m.length + 4];
                frame[0] = protocol == 3 ? 0x48 : 0x80 | m.length;
                frame[1] = protocol == 3 ? 0x6B : tester;
                frame[2] = unit.address();
                System.arraycopy(m, 0, frame, 3, m.length);
                for (int i = 0; i < frame.length - 1; i++)
                    frame[frame.length - 1] += frame[i];
                frame[frame.length - 1] &= 0xFF;
            }
            out.append(hex(frame, 0, frame.length)).append('\r');
        }
        return out.substring(0, out.length() - 1);
    }

    /** The unit on the current K-line protocol and baud rate at this address (0x33: the OBD unit). */
    Unit reachable(int address) {
        for (Unit u : UNITS)
            if (u.protocols().indexOf('0' + protocol) >= 0 && u.baud() == baud && (u.address() == address || address == 0x33 && u.engine()))
                return u;
        return null;
    }

    /** ISO 15765-4 frames from 7E8: single frame, or first frame + consecutive frames. */
    String can(int[] m) {
        StringBuilder out = new StringBuilder();
        if (m.length <= 7) {
            if (!headers)
                return hex(m, 0, m.length);
            int[] f = Arrays.copyOf(new int[]{m.length}, 8);
            System.arraycopy(m, 0, f, 1, m.length);
            return "7E8 " + hex(f, 0, 8);
        }
        int[] d = Arrays.copyOf(m, 6 + ((m.length - 6 + 6) / 7) * 7);
        if (!headers)
            out.append(String.format("%03X\r0: ", m.length)).append(hex(d, 0, 6));
        else
            out.append(String.format("7E8 10 %02X ", m.length)).append(hex(d, 0, 6));
        for (int i = 6, n = 1; i < d.length; i += 7, n++) {
            out.append('\r').append(headers ? String.format("7E8 %02X ", 0x20 | (n & 0xF)) : String.format("%X: ", n & 0xF));
            out.append(hex(d, i, i + 7));
        }
        return out.toString();
    }

    static String hex(int[] b, int from, int to) {
        StringBuilder s = new StringBuilder();
        for (int i = from; i < to; i++)
            s.append(i > from ? " " : "").append(String.format("%02X", b[i]));
        return s.toString();
    }

    List<int[]> other(int[] r) {
        if (r[0] == 0x81)
            return List.of(new int[]{0xC1, 0xEF, 0x8F});
        return List.<int[]>of(new int[]{0x7F, r[0], 0x11});
    }

    /** The engine's answer messages (one on CAN; K-line splits 03/07/0A and 09 into several), null = none. */
    List<int[]> engine(int[] r, boolean can) {
        update();
        int pid = r.length > 1 ? r[1] : -1;
        switch (r[0]) {
            case 0x01:
                int[] data = pid01(pid);
                return r.length != 2 || data == null ? null : List.of(concat(new int[]{0x41, pid}, data));
            case 0x02:
                return pid == 0x02 ? List.of(new int[]{0x42, 0x02, 0x00, freezeCode >> 8, freezeCode & 0xFF}) : null;
            case 0x03:
                return codes(0x43, stored, can);
            case 0x07:
                return codes(0x47, pending, can);
            case 0x0A:
                return codes(0x4A, permanent, can);
            case 0x04:
                stored.clear();
                pending.clear();
                permanent.clear();
                freezeCode = 0;
                return List.of(new int[]{0x44});
            case 0x09:
                if (pid != 0x02 && pid != 0x04)
                    return null;
                byte[] text = Arrays.copyOf((pid == 0x02 ? VIN : CALIBRATION_ID).getBytes(StandardCharsets.US_ASCII), pid == 0x02 ? 17 : 16);
                List<int[]> messages = new ArrayList<>();
                if (can) {
                    int[] m = {0x49, pid, 0x01};
                    for (byte b : text)
                        m = concat(m, new int[]{b});
                    return List.of(m);
                }
                byte[] padded = new byte[(text.length + 3) / 4 * 4]; // K-line: 4 bytes a message, numbered
                System.arraycopy(text, 0, padded, padded.length - text.length, text.length);
                for (int i = 0; i < padded.length; i += 4)
                    messages.add(new int[]{0x49, pid, i / 4 + 1, padded[i], padded[i + 1], padded[i + 2], padded[i + 3]});
                return messages;
            case 0x21:
                if (pid != 0x01)
                    return List.of(new int[]{0x7F, 0x21, 0x12});
                return List.of(concat(new int[]{0x61, 0x01}, block()));
            case 0x30:
                if (r.length != 4 || r[2] != 0x07 || (pid != 0x01 && pid != 0x02))
                    return List.of(new int[]{0x7F, 0x30, 0x12});
                if (pid == 0x01)
                    idleTarget = 600 + 10 * Math.min(r[3], 80);
                else
                    fanDuty = Math.min(r[3], 100);
                return List.of(new int[]{0x70, pid, 0x07, r[3]});
            case 0x81:
                return other(r);
            default:
                return List.of(new int[]{0x7F, r[0], 0x11});
        }
    }

    List<int[]> codes(int sid, List<Integer> list, boolean can) {
        if (can) {
            int[] m = {sid, list.size()};
            for (int c : list)
                m = concat(m, new int[]{c >> 8, c & 0xFF});
            return List.of(m);
        }
        List<int[]> messages = new ArrayList<>(); // K-line: three codes a message, padded with 00 00
        for (int i = 0; i == 0 || i < list.size(); i += 3) {
            int[] m = new int[7];
            m[0] = sid;
            for (int j = 0; j < 3 && i + j < list.size(); j++) {
                m[1 + 2 * j] = list.get(i + j) >> 8;
                m[2 + 2 * j] = list.get(i + j) & 0xFF;
            }
            messages.add(m);
        }
        return messages;
    }

    static int[] concat(int[] a, int[] b) {
        int[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    // ----- the engine's state, moving with time -----
    double t() {
        return (System.currentTimeMillis() - start) / 1000.0;
    }

    /** 60 s cycle: idle 10 s, accelerate to 90 km/h in 15 s, cruise 20 s, brake 15 s. */
    double speed() {
        double p = t() % 60;
        return p < 10 ? 0 : p < 25 ? (p - 10) * 6 : p < 45 ? 90 + 3 * Math.sin(p) : (60 - p) * 6;
    }

    double rpm() {
        return speed() < 1 ? idleTarget : 1000 + speed() * 22;
    }

    double load() {
        double p = t() % 60;
        return p < 10 ? 22 + (idleTarget - 800) / 40.0 : p < 25 ? 75 : p < 45 ? 40 : 12;
    }

    double intakeTemp() {
        return 30 - speed() / 15;
    }

    /** Ignition timing advance as PID 0E encodes it: (degrees + 64) * 2. */
    int timing() {
        return (int) ((10 + rpm() / 300 + 64) * 2);
    }

    /** Air mass flow g/s of a 1.8 L engine at this load and rpm. */
    double maf() {
        return 1.796 * rpm() / 120 * 1.184 * load() / 100;
    }

    /** Manifold pressure kPa that speed-density (volumetric efficiency 95 %) turns into the same air flow. */
    double map() {
        return maf() * 120 * 8.314 * (intakeTemp() + 273.15) / (rpm() * 0.95 * 1.796 * 28.97);
    }

    /** Injector open time ms for that fuel flow (4 injectors of 134.23 cc/min, one injection a revolution). */
    double pulse() {
        return maf() / 14.7 / 0.737 * 60 * 60000 / (134.23 * rpm() * 4);
    }

    /** The coolant heads for 115 C, less 0.3 C per % of fan duty, with a 60 s time constant. */
    void update() {
        long now = System.currentTimeMillis();
        coolant += (115 - 0.3 * fanDuty - coolant) * (1 - Math.exp(-(now - lastUpdate) / 60000.0));
        lastUpdate = now;
    }

    int[] pid01(int pid) {
        int rpm = (int) (rpm() * 4), maf = (int) (maf() * 100), mil = stored.isEmpty() ? 0 : 0x80;
        switch (pid) {
            case 0x00:
                return new int[]{0x9E, 0x3F, 0x90, 0x01}; // 01 04-07 0B-10 11 14 20
            case 0x20:
                return new int[]{0x00, 0x00, 0x00, 0x01}; // 40
            case 0x40:
                return new int[]{0x40, 0x00, 0x00, 0x00}; // 42
            case 0x01:
                return new int[]{mil | stored.size(), 0x07, 0x65, 0x00};
            case 0x04:
                return new int[]{(int) (load() * 2.55)};
            case 0x05:
                return new int[]{(int) coolant + 40};
            case 0x06:
                return new int[]{128 + (int) (4 * Math.sin(t()))};
            case 0x07:
                return new int[]{131};
            case 0x0B:
                return new int[]{(int) map()};
            case 0x0C:
                return new int[]{rpm >> 8, rpm & 0xFF};
            case 0x0D:
                return new int[]{(int) speed()};
            case 0x0E:
                return new int[]{timing()};
            case 0x0F:
                return new int[]{(int) intakeTemp() + 40};
            case 0x10:
                return new int[]{maf >> 8, maf & 0xFF};
            case 0x11:
                return new int[]{(int) (load() * 0.8 * 2.55)};
            case 0x14:
                return new int[]{(int) ((0.45 + 0.4 * Math.sin(3 * t())) * 200), 0xFF};
            case 0x42:
                return new int[]{14100 >> 8, 14100 & 0xFF};
            default:
                return null;
        }
    }

    /** Service 21 local identifier 01: the manufacturer's data block (layout in engine_kwp2000.json). */
    int[] block() {
        int rpm = (int) (rpm() * 4), pulse = (int) (pulse() * 100), maf = (int) (maf() * 100);
        return new int[]{(int) coolant + 40, rpm >> 8, rpm & 0xFF, (int) speed(), (int) (load() * 2), pulse >> 8, pulse & 0xFF,
                timing(), (int) intakeTemp() + 40, maf >> 8, maf & 0xFF, (int) (load() * 0.8 * 2.55),
                idleTarget / 10, fanDuty, 141};
    }
}
