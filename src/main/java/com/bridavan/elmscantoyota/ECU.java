/*
 * Parses one JSON definition in the constructor, then turns adapter replies into values:
 * compilePID runs compile, which checks the command against the definition, splits the reply into
 * messages and passes the positive answers to read. read fills the elements, the supported-PID
 * table, the DTC lists, the status flags, the VIN and the calibration ID. setupExtendedPIDs and
 * setupStandardPIDs choose the live list that getSensors, getElements and getParameterID search,
 * while replies and getElement cover every element. Fuel inputs given through the setters feed
 * getLitersPerHour, and unit settings are read from preferences anew on each call.
 */
package com.bridavan.elmscantoyota;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

/**
 * One ECU definition (assets/ecu/*.json): the handshake commands, the elements the replies are read
 * into, vehicle info, trouble codes, active tests and the fuel consumption calculation.
 */
public class ECU {

    /**
     * A live value read from the reply to its category command: value = raw * mul + add, where raw
     * is the big-endian number at byte offset (0 = first byte after the echoed command).
     */
    public static class ECUElement {
        int id;
        String name;
        /**
         * Stays empty until a reply for this element's category is read; then holds the number
         * already converted and rounded by format.
         */
        String value = "";
        /**
         * Display unit, recomputed from baseUnit on each format, so a changed speed or temperature
         * setting shows with the next value.
         */
        String unit;
        String category;
        /**
         * The first two hex digits of the category, the service; read sets supported from the PID
         * bitmap only for elements whose mode is 01.
         */
        String queryMode;
        /**
         * False until a 01 bitmap read marks it or setupExtendedPIDs sets it for every extended
         * element; getSensors returns only supported ones.
         */
        boolean supported;
        private String baseUnit;
        /**
         * offset comes from the definition's byte key (default 0), length from bytes (default 1);
         * param defaults to -1, which none of the fuel parameter numbers 0 to 9 equals.
         */
        private int offset, length, decimals, param;
        private double mul, add;
    }

    /** An active test: command + String.format("%02X", value) runs it; shown as value * mul + add unit. */
    public static class TestElement {
        int id;
        String name;
        int minValue;
        int maxValue;
        String command;
        private double mul, add;
        private String unit;
    }

    /** compilePID results. */
    static final int OK = 0, NO_DATA = 1, NEGATIVE = 2, MISMATCH = 3, UNKNOWN = 4;
    /**
     * Dividing by this density turns grams of fuel into litres in getLitersPerHour.
     */
    private static final double PETROL_DENSITY = 737; // g/L
    private static final double AIR_DENSITY = 1.184; // g/L at 25 C, 101.3 kPa
    /**
     * g/mol and J/(mol K): with MAP in kPa and volume in litres, kPa times L is joules, so pV/(RT)
     * gives moles of air, and times the molar mass gives grams.
     */
    private static final double AIR_MOLAR_MASS = 28.97, GAS_CONSTANT = 8.314;
    /**
     * Sets the order of the keys read from the dtc object and so of getDtcCommands; read branches
     * on these role names.
     */
    private static final String[] DTC_ROLES = {"status", "current", "history", "pending", "freeze"};

    private final Context context;
    private final SharedPreferences prefs;
    /**
     * DTC text by code string such as P0133, from dtc_descriptions.txt.
     */
    private final HashMap<String, String> descriptions = new HashMap<>();
    private final ArrayList<ArrayList<String>> detectLists = new ArrayList<>();
    private ArrayList<String> initCommands, ecuQueries, finalCommands, clearCommands;
    private final ArrayList<String> dtcCommands = new ArrayList<>();
    /**
     * Command to role, used by read to choose how to parse and by isKnown; if two roles share one
     * command the later role wins here while dtcCommands keeps both.
     */
    private final HashMap<String, String> dtcRoles = new HashMap<>();
    /**
     * live is the list getSensors, getElements and getParameterID search: standard only, or
     * extended followed by standard after setupExtendedPIDs.
     */
    private ArrayList<ECUElement> standard, extended, live = new ArrayList<>();
    private final ArrayList<TestElement> tests = new ArrayList<>();
    private JSONArray models;
    private final ArrayList<Integer> moduleStates = new ArrayList<>();
    private final ArrayList<ArrayList<String>> moduleCommands = new ArrayList<>();
    private String standardCheck, extendedCheck;
    private int dashboardMode, status = UNKNOWN;
    /**
     * can changes how messages splits frames and whether stored-code replies carry a count byte;
     * extendedLive gates active tests.
     */
    private boolean can, extendedLive, dtcRead, mil, statusRead;
    private int dtcCount, displacement, cylinders;
    private String vin = "", calibrationId = "", modelCode = "", modelName = "", vehicleSpec = "", engineName = "";
    private final ArrayList<Integer> currentDtcs = new ArrayList<>(), historyDtcs = new ArrayList<>(),
            pendingDtcs = new ArrayList<>(), freezeDtcs = new ArrayList<>();
    /**
     * Indexed by PID number: the highest bitmap request, 0xE0, covers PIDs 0xE1 to 0x100, so index
     * 0x100 is needed.
     */
    private final boolean[] supportedPids = new boolean[0x101];
    private int technique;
    /**
     * Until the setters are called, displacement is 0, which makes the speed-density and load
     * techniques return 0 L/h, while the MAF and injector techniques work from these defaults.
     */
    private double fuelDisplacement, fuelCylinders = 4, injectionsPerRev = 1, injectorSize = 134.23,
            loadCoefficient = 1, volumetricEfficiency = 95, stoichiometricFactor = 14.7;
    /**
     * The last readings passed to the set methods; getLitersPerHour uses only those its technique
     * needs.
     */
    private double load, maf, intakeTemp, map, pulseWidth, rpm;

    /** Loads the definition src/main/assets/ecu/fileName and the unit settings from the default preferences. */
    public ECU(Context context, String fileName) {
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            // Any JSON or read error, such as a missing detect, standard_check or elements key,
            // ends as IllegalArgumentException below; the opt keys fall back to empty lists or
            // defaults.
            JSONObject def = new JSONObject(readAsset("ecu/" + fileName));
            JSONArray detect = def.getJSONArray("detect");
            for (int i = 0; i < detect.length(); i++)
                detectLists.add(strings(detect.getJSONArray(i)));
            standardCheck = def.getString("standard_check");
            initCommands = strings(def.optJSONArray("init"));
            ecuQueries = strings(def.optJSONArray("queries"));
            finalCommands = strings(def.optJSONArray("final"));
            clearCommands = strings(def.optJSONArray("clear"));
            JSONObject dtc = def.optJSONObject("dtc");
            // A dtc object must carry all five role keys, or getString throws and construction
            // fails.
            for (int i = 0; dtc != null && i < DTC_ROLES.length; i++) {
                dtcCommands.add(dtc.getString(DTC_ROLES[i]));
                dtcRoles.put(dtc.getString(DTC_ROLES[i]), DTC_ROLES[i]);
            }
            // An empty array makes setModelAndEngineNameAuto match nothing when no models are
            // defined.
            models = def.has("models") ? def.getJSONArray("models") : new JSONArray();
            JSONArray modules = def.optJSONArray("modules");
            for (int i = 0; modules != null && i < modules.length(); i++) {
                moduleStates.add(modules.getJSONObject(i).getInt("state"));
                moduleCommands.add(strings(modules.getJSONObject(i).optJSONArray("commands")));
            }
            standard = elements(def.getJSONArray("elements"));
            JSONObject ext = def.optJSONObject("extended");
            // Without an extended block the extended check equals the standard check and the
            // extended list is empty, so setupExtendedPIDs leaves live holding the standard
            // elements.
            extendedCheck = ext != null ? ext.getString("check") : standardCheck;
            extended = ext != null ? elements(ext.getJSONArray("elements")) : new ArrayList<ECUElement>();
            JSONArray testArray = def.optJSONArray("tests");
            for (int i = 0; testArray != null && i < testArray.length(); i++) {
                JSONObject t = testArray.getJSONObject(i);
                TestElement test = new TestElement();
                test.id = t.getInt("id");
                test.name = t.getString("name");
                test.minValue = t.getInt("min");
                test.maxValue = t.getInt("max");
                test.command = t.getString("command");
                test.mul = t.optDouble("mul", 1);
                test.add = t.optDouble("add", 0);
                test.unit = t.optString("unit");
                tests.add(test);
            }
            dashboardMode = def.optInt("dashboard_mode", 0);
            for (String line : readAsset("dtc_descriptions.txt").split("\n")) {
                // Each line is code;text; lines with no ';' or with it first are skipped, and a
                // repeated code keeps the last text.
                int i = line.indexOf(';');
                if (i > 0)
                    descriptions.put(line.substring(0, i).trim(), line.substring(i + 1).trim());
            }
        } catch (IOException | JSONException e) {
            // The cause is kept, so the log shows which key or file failed.
            throw new IllegalArgumentException("ECU definition " + fileName, e);
        }
        // Done after the try, since standard is only set inside it; until a setup call live holds
        // the standard elements.
        live.addAll(standard);
    }

    /**
     * Reads an asset as UTF-8 line by line and rejoins the lines with newline characters, so CRLF
     * files come back with plain newlines.
     */
    private String readAsset(String name) throws IOException {
        StringBuilder text = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(name), "UTF-8"))) {
            for (String line; (line = reader.readLine()) != null; )
                text.append(line).append('\n');
        }
        return text.toString();
    }

    /**
     * A null array, as optJSONArray returns for a missing key, gives an empty list, so the init,
     * query, final and clear getters never return null.
     */
    private static ArrayList<String> strings(JSONArray array) throws JSONException {
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++)
            list.add(array.getString(i));
        return list;
    }

    private ArrayList<ECUElement> elements(JSONArray array) throws JSONException {
        ArrayList<ECUElement> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            ECUElement e = new ECUElement();
            e.id = o.getInt("id");
            e.name = o.getString("name");
            // Upper-cased so it compares equal to the upper-cased, space-free command in compile
            // and read.
            e.category = o.getString("category").toUpperCase(Locale.US);
            e.queryMode = e.category.substring(0, 2);
            e.baseUnit = o.optString("unit");
            // The display unit is first set from the unit settings at load time.
            e.unit = displayUnit(e.baseUnit);
            e.offset = o.optInt("byte", 0);
            e.length = o.optInt("bytes", 1);
            e.mul = o.optDouble("mul", 1);
            e.add = o.optDouble("add", 0);
            e.decimals = o.optInt("decimals", 0);
            e.param = o.optInt("param", -1);
            list.add(e);
        }
        return list;
    }

    // handshake
    public ArrayList<ArrayList<String>> getDetectCommandLists() {
        return detectLists;
    }

    public String getSendForExtendedPIDs() {
        return extendedCheck;
    }

    public String getSendForStandardPIDs() {
        return standardCheck;
    }

    /** true: replies are CAN frames (ID + PCI with headers, numbered parts without); false: K-line messages. */
    public void setupCANProtocol(boolean can) {
        this.can = can;
    }

    /** Reads the reply to command into the elements and info fields; getCompilePIDStatus tells how it went. */
    public void compilePID(String command, String reply) {
        // The status is overwritten by every call, so it must be read before the next reply is
        // compiled.
        status = compile(command, reply);
    }

    public int getCompilePIDStatus() {
        return status;
    }

    /** The manufacturer block answered: its elements join the standard ones and tests become available. */
    public void setupExtendedPIDs() {
        extendedLive = true;
        for (ECUElement e : extended)
            e.supported = true;
        // A new list on each switch, extended first, so getParameterID finds an extended element
        // before a standard one with the same param.
        live = new ArrayList<>(extended);
        live.addAll(standard);
    }

    public void setupStandardPIDs() {
        extendedLive = false;
        live = new ArrayList<>(standard);
    }

    public ArrayList<String> getInitCommands() {
        return initCommands;
    }

    public ArrayList<String> getEcuQueries() {
        return ecuQueries;
    }

    public ArrayList<String> getFinalCommands() {
        return finalCommands;
    }

    /**
     * UNKNOWN for null input or a command the definition does not contain, NO_DATA when no byte
     * lines remain, NEGATIVE for a refusal, MISMATCH when no message answers this request, else
     * read's result.
     */
    private int compile(String command, String reply) {
        if (command == null || reply == null)
            return UNKNOWN;
        String cmd = command.replace(" ", "").toUpperCase(Locale.US);
        // Odd digit counts and non-hex commands such as AT ones fail the pattern; e.g. "01 0C"
        // becomes 010C and request {0x01, 0x0C}.
        if (!cmd.matches("([0-9A-F]{2})+") || !isKnown(cmd))
            return UNKNOWN;
        int[] request = new int[cmd.length() / 2];
        for (int i = 0; i < request.length; i++)
            request[i] = Integer.parseInt(cmd.substring(2 * i, 2 * i + 2), 16);
        ArrayList<int[]> messages = messages(reply, cmd), answers = new ArrayList<>();
        if (messages.isEmpty())
            return NO_DATA;
        for (int[] m : messages) {
            // 7F, service, reason is a refusal, except reason 78, response pending, which is
            // passed over so the real answer that follows is still used.
            if (m.length >= 3 && m[0] == 0x7F && m[1] == request[0] && m[2] != 0x78)
                return NEGATIVE;
            // A positive answer echoes service + 0x40 and, for requests of two or more bytes, the
            // PID: 010C expects 41 0C.
            if (m.length > 0 && m[0] == request[0] + 0x40 && (request.length < 2 || m.length > 1 && m[1] == request[1]))
                answers.add(m);
        }
        if (answers.isEmpty())
            return MISMATCH;
        return read(cmd, request, answers);
    }

    /**
     * Test commands match by prefix because a value byte is appended to them when a test runs.
     */
    private boolean isKnown(String cmd) {
        if (cmd.equals(standardCheck) || cmd.equals(extendedCheck) || dtcRoles.containsKey(cmd) || clearCommands.contains(cmd)
                || initCommands.contains(cmd) || ecuQueries.contains(cmd) || finalCommands.contains(cmd))
            return true;
        for (ECUElement e : allElements())
            if (e.category.equals(cmd))
                return true;
        for (TestElement t : tests)
            if (cmd.startsWith(t.command))
                return true;
        return false;
    }

    /** Splits the reply into messages (service byte first), undoing the CAN or K-line framing. */
    private ArrayList<int[]> messages(String reply, String cmd) {
        ArrayList<int[]> list = new ArrayList<>();
        HashMap<String, ArrayList<Integer>> parts = new HashMap<>();
        HashMap<String, Integer> sizes = new HashMap<>();
        // Splits on CR, LF and the > prompt, so several frames in one reply become separate lines.
        for (String raw : reply.toUpperCase(Locale.US).split("[\r\n>]+")) {
            String line = raw.trim();
            // Also drops the adapter's echo of the command.
            if (line.isEmpty() || line.replace(" ", "").equals(cmd))
                continue;
            String[] t = line.split("\\s+");
            if (can && t.length == 1 && t[0].matches("[0-9A-F]{3}")) { // headers off: length of a multi-frame message
                // Key "" stands for the single sender when headers are off; a new count line
                // starts over and discards an unfinished message.
                sizes.put("", Integer.parseInt(t[0], 16));
                parts.put("", new ArrayList<Integer>());
                continue;
            }
            if (can && t[0].matches("[0-9A-F]:")) { // headers off: numbered part
                int[] b = bytes(t, 1);
                if (b != null)
                    join(parts, sizes, "", b, list);
                continue;
            }
            // With headers on, a three-digit first token such as 7E8 is the sender ID, and each ID
            // assembles its own multi-frame message.
            String id = can && t[0].matches("[0-9A-F]{3}") ? t[0] : null;
            int[] b = bytes(t, id == null ? 0 : 1);
            if (b == null || b.length == 0)
                continue; // SEARCHING..., BUS INIT, NO DATA, ERROR, ?
            if (id != null) { // headers on: PCI byte, then data (single, first or consecutive frame)
                int type = b[0] >> 4;
                // Single frame: the low nibble is the data length, so 7E8 04 41 0C 1A F8 00 00 00
                // yields 41 0C 1A F8 and the padding is dropped.
                if (type == 0)
                    list.add(Arrays.copyOfRange(b, 1, Math.min(b.length, 1 + (b[0] & 0x0F))));
                if (type == 1 && b.length > 1) {
                    // First frame: 12-bit total length from the low nibble and the next byte, e.g.
                    // 10 14 gives 20 bytes, with data from the third byte.
                    sizes.put(id, ((b[0] & 0x0F) << 8) | b[1]);
                    parts.put(id, new ArrayList<Integer>());
                    join(parts, sizes, id, Arrays.copyOfRange(b, 2, b.length), list);
                }
                // Consecutive frame: its sequence nibble is not checked, parts join in arrival
                // order, and one with no first frame before it is ignored by join.
                if (type == 2)
                    join(parts, sizes, id, Arrays.copyOfRange(b, 1, b.length), list);
            } else if (!can && b.length >= 4 && isKLineHeader(b)) {
                // Drops the three header bytes and the checksum.
                list.add(Arrays.copyOfRange(b, 3, b.length - 1));
            } else {
                // Any other byte line is taken whole as one message.
                list.add(b);
            }
        }
        return list;
    }

    /**
     * Returns null as soon as a token is not exactly two hex digits, which rejects text lines;
     * from skips the ID or part number.
     */
    private static int[] bytes(String[] tokens, int from) {
        int[] b = new int[tokens.length - from];
        for (int i = from; i < tokens.length; i++) {
            if (!tokens[i].matches("[0-9A-F]{2}"))
                return null;
            b[i - from] = Integer.parseInt(tokens[i], 16);
        }
        return b;
    }

    /**
     * Appends data up to the announced size, dropping any excess; a complete message is emitted
     * and its part removed, so later frames for that key are ignored until a new first frame or
     * count line.
     */
    private static void join(HashMap<String, ArrayList<Integer>> parts, HashMap<String, Integer> sizes, String id, int[] data, ArrayList<int[]> list) {
        ArrayList<Integer> part = parts.get(id);
        if (part == null)
            return;
        for (int d : data)
            if (part.size() < sizes.get(id))
                part.add(d);
        if (part.size() >= sizes.get(id)) {
            int[] m = new int[part.size()];
            for (int i = 0; i < m.length; i++)
                m[i] = part.get(i);
            list.add(m);
            parts.remove(id);
        }
    }

    /** K-line headers shown: format byte (KWP 8x, ISO 9141 48 6B), target, source, ..., checksum. */
    private static boolean isKLineHeader(int[] b) {
        int sum = 0;
        for (int i = 0; i < b.length - 1; i++)
            sum += b[i];
        // The checksum is the low byte of the sum of all bytes before it; without that match the
        // line is kept whole instead.
        return ((b[0] & 0xC0) == 0x80 || b[0] == 0x48 && b[1] == 0x6B) && (sum & 0xFF) == b[b.length - 1];
    }

    /**
     * Elements, the bitmap, status and freeze codes use only the first answer; stored-code reads
     * walk every answer.
     */
    private int read(String cmd, int[] request, ArrayList<int[]> answers) {
        int[] first = answers.get(0);
        int result = OK;
        String role = dtcRoles.get(cmd);
        // Bitmap requests are PIDs 00, 20, 40 and so on: bit 7 of the first data byte is PID
        // request + 1, so 0100 answered 41 00 BE ... marks 01 and 03 to 07 supported and 02 and 08
        // not.
        if (request[0] == 0x01 && request.length == 2 && request[1] % 0x20 == 0) { // supported PIDs bitmap
            // Service, PID and four bitmap bytes.
            if (first.length < 6)
                return MISMATCH;
            for (int i = 0; i < 32; i++)
                supportedPids[request[1] + 1 + i] = (first[2 + i / 8] & (0x80 >> (i % 8))) != 0;
            for (ECUElement e : standard)
                if (e.queryMode.equals("01"))
                    e.supported = supportedPids[Integer.parseInt(e.category.substring(2), 16)];
        }
        if ("status".equals(role)) {
            if (first.length < 3)
                return MISMATCH;
            // Bit 7 is the check-engine lamp, the low seven bits the stored code count: 0x83 means
            // lamp on and 3 codes.
            mil = (first[2] & 0x80) != 0;
            dtcCount = first[2] & 0x7F;
            statusRead = true;
        } else if ("freeze".equals(role)) {
            if (first.length < 5)
                return MISMATCH;
            // The code follows service, PID and frame number; 0000 means no freeze frame.
            int code = (first[3] << 8) | first[4];
            if (code != 0)
                freezeDtcs.add(code);
        } else if (role != null) { // CAN replies carry a count byte before the codes
            ArrayList<Integer> list = role.equals("current") ? currentDtcs : role.equals("history") ? historyDtcs : pendingDtcs;
            for (int[] m : answers) {
                // Codes are two-byte pairs; a trailing odd byte and 0000 fillers are skipped. The
                // lists only grow here; clearDTCLists or a clear command empties them.
                for (int i = can ? 2 : 1; i + 1 < m.length; i += 2) {
                    int code = (m[i] << 8) | m[i + 1];
                    if (code != 0)
                        list.add(code);
                }
            }
        }
        // After a positive answer to a clear command the local lists, count and lamp reset without
        // a new read.
        if (clearCommands.contains(cmd)) {
            clearDTCLists();
            dtcCount = 0;
            mil = false;
        }
        // Service 09 PIDs 02 and 04 are the standard VIN and calibration ID requests.
        if (cmd.equals("0902"))
            vin = text(answers);
        if (cmd.equals("0904"))
            calibrationId = text(answers);
        for (ECUElement e : allElements()) {
            if (!e.category.equals(cmd))
                continue;
            // Data starts after the echoed request: for 010C with byte 0, bytes 2 and mul 0.25,
            // reply 41 0C 1A F8 gives raw 0x1AF8 = 6904 and value 1726.
            int start = request.length + e.offset;
            // A short reply keeps the old value and reports MISMATCH, but later elements of the
            // same command are still read.
            if (start + e.length > first.length) {
                result = MISMATCH;
                continue;
            }
            long raw = 0;
            for (int i = 0; i < e.length; i++)
                raw = (raw << 8) | first[start + i];
            e.value = format(e, raw * e.mul + e.add);
        }
        return result;
    }

    /** The printable bytes after service, PID and message number / item count (VIN, calibration ID). */
    private static String text(ArrayList<int[]> answers) {
        // Starts at byte 3 of each answer and keeps only 0x21 to 0x7E, so spaces, padding and
        // control bytes vanish; several answers are concatenated.
        StringBuilder s = new StringBuilder();
        for (int[] m : answers)
            for (int i = 3; i < m.length; i++)
                if (m[i] > 0x20 && m[i] < 0x7F)
                    s.append((char) m[i]);
        return s.toString();
    }

    /** Speed in mph and temperature in F when the settings say so; integers unless the element has decimals. */
    private String format(ECUElement e, double v) {
        // 1 in the speed or temperature setting means mph or Fahrenheit: 100 km/h shows as 62, 90
        // C as 194.
        if (e.baseUnit.equals("km/h") && getSpeedUnits() == 1)
            v /= 1.609344;
        if (e.baseUnit.equals("\u00b0C") && getTemperatureUnits() == 1)
            v = v * 1.8 + 32;
        e.unit = displayUnit(e.baseUnit);
        // Locale.US keeps a dot as the decimal separator whatever the device locale.
        return e.decimals == 0 ? Long.toString(Math.round(v)) : String.format(Locale.US, "%." + e.decimals + "f", v);
    }

    private String displayUnit(String unit) {
        if (unit.equals("km/h") && getSpeedUnits() == 1)
            return "mph";
        if (unit.equals("\u00b0C") && getTemperatureUnits() == 1)
            return "\u00b0F";
        return unit;
    }

    /**
     * A fresh list, extended first, so getElement returns the extended element when an id is in
     * both lists.
     */
    private ArrayList<ECUElement> allElements() {
        ArrayList<ECUElement> all = new ArrayList<>(extended);
        all.addAll(standard);
        return all;
    }

    // main screen info
    /** Looks the VIN (characters 4-8) or the calibration ID prefix up in the definition's model table. */
    public void setModelAndEngineNameAuto() {
        // The first row that matches wins; with no match the earlier model fields stay. VIN or
        // calibration ID must be read first, as empty values match no row.
        for (int i = 0; i < models.length(); i++) {
            JSONObject m = models.optJSONObject(i);
            String vds = m.optString("vin"), calibration = m.optString("calibration");
            // An empty vin or calibration key in a row is never used for matching.
            if (!vds.isEmpty() && vin.length() >= 8 && vin.substring(3, 8).equals(vds)
                    || !calibration.isEmpty() && calibrationId.startsWith(calibration)) {
                modelCode = m.optString("code");
                modelName = m.optString("name");
                vehicleSpec = m.optString("spec");
                engineName = m.optString("engine");
                displacement = m.optInt("displacement");
                cylinders = m.optInt("cylinders");
                return;
            }
        }
    }

    public String getModelCode() {
        return modelCode;
    }

    public String getModelName() {
        return modelName;
    }

    public String getVehicleSpec() {
        return vehicleSpec;
    }

    public String getEngineName() {
        return engineName;
    }

    public int getEngineDisplacement() {
        return displacement;
    }

    public String getVIN() {
        return vin;
    }

    public String getCalibrationID() {
        return calibrationId;
    }

    /** The code count from service 01 PID 01, "" until it was read. */
    public String getDTCString() {
        // statusRead stays true afterwards, even when a clear resets the count to 0.
        return statusRead ? context.getString(R.string.ecu_dtc_count, dtcCount) : "";
    }

    public boolean getMILLamp() {
        return mil;
    }

    // DTC screen
    /** Status (01 01), then current, history, pending and freeze-frame code reads. */
    public ArrayList<String> getDtcCommands() {
        return dtcCommands;
    }

    public boolean isDTCSupported() {
        return !dtcCommands.isEmpty();
    }

    public void clearDTCLists() {
        currentDtcs.clear();
        historyDtcs.clear();
        pendingDtcs.clear();
        freezeDtcs.clear();
    }

    public ArrayList<Integer> getCurrentDtcs() {
        return currentDtcs;
    }

    public ArrayList<Integer> getHistoryDtcs() {
        return historyDtcs;
    }

    public ArrayList<Integer> getPendingDtcs() {
        return pendingDtcs;
    }

    public ArrayList<Integer> getFreezeFrameDtcs() {
        return freezeDtcs;
    }

    /** SAE form: the top two bits choose P, C, B or U, e.g. 0x0133 gives P0133 and 0xC100 gives U0100. */
    public String getDTCCode(int code) {
        return "PCBU".charAt((code >> 14) & 3) + String.format("%04X", code & 0x3FFF);
    }

    public String getDTCDescription(int code) {
        // Unknown codes fall back to the ecu_dtc_unknown string.
        String text = descriptions.get(getDTCCode(code));
        return text != null ? text : context.getString(R.string.ecu_dtc_unknown);
    }

    public boolean isDTCReaded() {
        return dtcRead;
    }

    public void setDTCReaded(boolean readed) {
        dtcRead = readed;
    }

    /** The commands that clear the codes. */
    public ArrayList<String> getClearCommands() {
        return clearCommands;
    }

    // engine screen
    /** The live elements the ECU reported as supported. */
    public ArrayList<ECUElement> getSensors() {
        // A new filtered list on each call; changing it does not touch live.
        ArrayList<ECUElement> sensors = new ArrayList<>();
        for (ECUElement e : live)
            if (e.supported)
                sensors.add(e);
        return sensors;
    }

    public ArrayList<ECUElement> getElements() {
        // The live list itself, not a copy.
        return live;
    }

    public ECUElement getElement(int id) {
        for (ECUElement e : allElements())
            if (e.id == id)
                return e;
        return null;
    }

    public ArrayList<TestElement> getTests() {
        return tests;
    }

    public boolean isActiveTestsSupported() {
        // False until setupExtendedPIDs, and false again after setupStandardPIDs.
        return extendedLive && !tests.isEmpty();
    }

    public String getValueForTestID(int testId, int value) {
        for (TestElement t : tests) {
            if (t.id != testId)
                continue;
            // Value 10 with mul 0.25 gives 2.5 and prints one decimal; a whole result prints with
            // none; an unknown id gives an empty string.
            double v = value * t.mul + t.add;
            return (v == Math.rint(v) ? Long.toString((long) v) : String.format(Locale.US, "%.1f", v)) + " " + t.unit;
        }
        return "";
    }

    // trip screen
    /** Element id of fuel parameter n (0 rpm, 1 speed, 2 MAF, 3 MAP, 4 intake air temp, 5 load, 6 injector pulse, 9 coolant). */
    public int getParameterID(int parameter) {
        // Searches live only, so an extended element's param counts only after setupExtendedPIDs;
        // -1 when none matches.
        for (ECUElement e : live)
            if (e.param == parameter)
                return e.id;
        return -1;
    }

    public void setEngineDisplacement(double displacement) {
        // Displacement is in cc: getLitersPerHour divides it by 1000 to get litres.
        fuelDisplacement = displacement;
    }

    public void setCylindersCount(double count) {
        fuelCylinders = count;
    }

    public void setInjectionPerRevolution(double count) {
        injectionsPerRev = count;
    }

    public void setInjectorPerformance(double ccPerMinute) {
        injectorSize = ccPerMinute;
    }

    public void setEngineLoadCoefficient(double coefficient) {
        loadCoefficient = coefficient;
    }

    public void setVolumetricEfficiency(double percent) {
        volumetricEfficiency = percent;
    }

    public void setStoichiometricFactor(double factor) {
        stoichiometricFactor = factor;
    }

    /** 0 MAF, 1 MAP (speed-density), 2 calculated load, 3 injector pulse width. */
    public void setFuelConsumptionTechnique(int technique) {
        this.technique = technique;
    }

    public void setCalcLoad(double load) {
        this.load = load;
    }

    public void setMAF(double maf) {
        this.maf = maf;
    }

    public void setIntakeAirTemp(double temperature) {
        intakeTemp = temperature;
    }

    public void setMAP(double map) {
        this.map = map;
    }

    public void setInjectorPulseWidth(double ms) {
        pulseWidth = ms;
    }

    public void setRPM(double rpm) {
        this.rpm = rpm;
    }

    /**
     * Fuel flow from the air mass flow (g/s) / stoichiometric factor / petrol density * 3600, the air
     * flow being measured (MAF), from speed-density (MAP kPa, intake temperature, displacement,
     * volumetric efficiency, rpm) or from the calculated load; or from the injectors' open time.
     */
    public double getLitersPerHour() {
        double airFlow;
        switch (technique) {
            case 1:
                // MAP speed-density: the intake temperature is converted back from Fahrenheit when
                // that setting is on, then to kelvin.
                double kelvin = (getTemperatureUnits() == 1 ? (intakeTemp - 32) / 1.8 : intakeTemp) + 273.15;
                // rpm / 120 is the number of times per second the whole displacement is filled;
                // e.g. 2000 rpm, 50 kPa, 298.15 K, VE 95 and 2000 cc give about 18.5 g/s and 6.15
                // L/h.
                airFlow = rpm * map / kelvin / 120 * volumetricEfficiency / 100 * fuelDisplacement / 1000 * AIR_MOLAR_MASS / GAS_CONSTANT;
                break;
            case 2:
                // Load in percent times the coefficient scales a full charge of the displacement
                // at ambient air density.
                airFlow = load / 100 * loadCoefficient * fuelDisplacement / 1000 * rpm / 120 * AIR_DENSITY;
                break;
            case 3: // cc per injection * injections per minute, in L/h
                // e.g. 2.5 ms, 240 cc/min, 3000 rpm, one injection per revolution and 4 cylinders:
                // 0.01 cc per injection, 120 cc/min, 7.2 L/h.
                return pulseWidth * injectorSize / 60000 * rpm * injectionsPerRev * fuelCylinders * 60 / 1000;
            default:
                // Technique 0 and any unlisted number use the MAF reading in g/s.
                airFlow = maf;
        }
        // e.g. 10 g/s of air at 14.7 and 737 g/L gives 36000 / 10833.9, about 3.32 L/h.
        return airFlow * 3600 / (stoichiometricFactor * PETROL_DENSITY);
    }

    private int unitSetting(String key) {
        try {
            // The settings are stored as strings and read on every call; a missing or non-numeric
            // value counts as 0.
            return Integer.parseInt(prefs.getString(key, "0"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public int getTemperatureUnits() {
        return unitSetting("temperature_units");
    }

    public int getDistanceUnits() {
        return unitSetting("distance_units");
    }

    public int getSpeedUnits() {
        return unitSetting("speed_units");
    }

    public int getVolumeUnits() {
        return unitSetting("volume_units");
    }

    public int getFuelEconomyUnits() {
        return unitSetting("consumption_units");
    }

    public int getDashboardMode() {
        return dashboardMode;
    }

    public int getEngineCylindersCount() {
        return cylinders;
    }

    // module reads (EcuQueryRunnable)
    public ArrayList<String> getModuleCommands(int moduleId) {
        // Out-of-range ids give null, unlike the other command getters.
        return moduleId < moduleCommands.size() ? moduleCommands.get(moduleId) : null;
    }

    /**
     * Indexed like moduleCommands: state i belongs to the command list of module i.
     */
    public ArrayList<Integer> getModuleStates() {
        return moduleStates;
    }
}
