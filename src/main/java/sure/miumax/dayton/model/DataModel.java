/*
 * Keeps one in-memory table of integer parameters per Command key and turns edits into serial
 * frames for a connected device. Callers share the single DataModel instance: setAppData and
 * getAppData read and write table cells with no other effect. While the device model reports a
 * connection, changeAppData acts only on cells whose value changes: it flags the device as needing
 * a save, stores the value and sends a frame through Serial. Every frame is a space-separated hex
 * string: a5 5a, a command byte, a length byte, an index byte, payload bytes low byte first, then
 * 16. Some DRC cells go out in groups of three, so the last cell of a group must be written after
 * the other two for all three to reach the device.
 */
package sure.miumax.dayton.model;

import sure.miumax.dayton.model.enums.Command;
import sure.miumax.dayton.serial.Serial;

public class DataModel {

    /**
     * Filled in by getInstance; with the constructor private, getInstance is the only way to reach
     * the tables.
     */
    private static DataModel model;

    /**
     * Builds the instance on the first call and returns that same object on every later call.
     */
    public static DataModel getInstance() {
        return model == null ? model = new DataModel() : model;
    }

    private DataModel() {}

    /**
     * Fourteen cells, sent under command byte 09.
     */
    private final int[] SYSTEM_DAC0 = {0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Same length as SYSTEM_DAC0 and sent under command byte 0a; the defaults differ only at index
     * 3.
     */
    private final int[] SYSTEM_DAC1 = {0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Cell 1 holds a negative default, which changeAppData handles by casting to short before hex
     * formatting; the other cells go out under command byte 81 without the cast.
     */
    private final int[] INMUSIC_NoiseSuppressor = {0, -4500, 3, 5, 500};

    /**
     * Sent under command byte 83.
     */
    private final int[] INMUSIC_MVBass = {0, 100, 35, 1};

    /**
     * Two cells, sent under command byte 84.
     */
    private final int[] INMUSIC_MV3D = {0, 50};

    /**
     * Three leading cells, then ten five-cell groups whose third cells run 31 through 16000. The
     * fifth cell of each group (indices 7, 12, ..., 52) is sent in the split fixed-point form and
     * every other cell as a 16-bit value, all under command byte 97.
     */
    private final int[] OUT_PlayEQ = {0, 0, 0, 1, 0, 31, 724, 0, 1, 0, 62, 724, 0, 1, 0, 125, 724, 0, 1, 0, 250, 724, 0
            , 1, 0, 500, 724, 0, 1, 0, 1000, 724, 0, 1, 0, 2000, 724, 0, 1, 0, 4000, 724, 0, 1, 0, 8000, 724, 0, 1, 0
            , 16000, 724, 0};

    /**
     * Nineteen cells under command byte 98. Cell 0 is sent on its own, and cells 5-7, 8-10, 11-13
     * and 14-16 go out as triples when the last cell of each triple changes. changeAppData only
     * stores cells 1-4, 17 and 18.
     */
    private final int[] OUT_PlayDRC = {0, 300, 0, 724, 724, 0, 0, 0, 100, 100, 100, 1, 1, 1, 1000, 1000, 1000, 4096
            , 4096};

    /**
     * Sent under command byte 99.
     */
    private final int[] OUT_Phase = {0, 0};

    /**
     * Same layout rule as OUT_PlayEQ (three leading cells, then five-cell groups whose fifth cell
     * is fixed-point), sent under command byte 9a.
     */
    private final int[] OUT_RecEQ = {0, 0, 0, 0, 0, 200, 724, 0, 0, 3, 200, 724, 0, 1, 3, 220, 724, 0, 1, 0, 220, 724, 0
            , 0, 0, 200, 724, 0, 0, 0, 200, 724, 0, 0, 0, 200, 724, 0, 0, 0, 200, 724, 0, 0, 0, 200, 724, 0, 0, 0, 200
            , 724, 0};

    /**
     * Same layout and sending rules as OUT_PlayDRC, under command byte 9b.
     */
    private final int[] OUT_RecDRC = {0, 300, 0, 724, 724, 0, 0, 0, 100, 100, 100, 1, 1, 1, 1000, 1000, 1000, 4096
            , 4096};

    /**
     * Stores a cell with no serial traffic and no save flag; changeAppData falls back to this
     * while disconnected. An unknown key is ignored, an index outside the array throws
     * ArrayIndexOutOfBoundsException, and a null key throws NullPointerException from the String
     * switch.
     */
    public void setAppData(String key, int index, int data) {
        // These case labels require the Command keys to be compile-time String constants.
        switch (key) {
            case Command.SYSTEM_DAC0 -> SYSTEM_DAC0[index] = data;
            case Command.SYSTEM_DAC1 -> SYSTEM_DAC1[index] = data;
            case Command.INMUSIC_NoiseSuppressor -> INMUSIC_NoiseSuppressor[index] = data;
            case Command.INMUSIC_MVBass -> INMUSIC_MVBass[index] = data;
            case Command.INMUSIC_MV3D -> INMUSIC_MV3D[index] = data;
            case Command.OUT_PlayEQ -> OUT_PlayEQ[index] = data;
            case Command.OUT_PlayDRC -> OUT_PlayDRC[index] = data;
            case Command.OUT_Phase -> OUT_Phase[index] = data;
            case Command.OUT_RecEQ -> OUT_RecEQ[index] = data;
            case Command.OUT_RecDRC -> OUT_RecDRC[index] = data;
        }
    }

    /**
     * Reads one cell from the table chosen by key, under the same index and null rules as
     * setAppData.
     */
    public int getAppData(String key, int index) {
        switch (key) {
            case Command.SYSTEM_DAC0 -> {
                return SYSTEM_DAC0[index];
            }
            case Command.SYSTEM_DAC1 -> {
                return SYSTEM_DAC1[index];
            }
            case Command.INMUSIC_NoiseSuppressor -> {
                return INMUSIC_NoiseSuppressor[index];
            }
            case Command.INMUSIC_MVBass -> {
                return INMUSIC_MVBass[index];
            }
            case Command.INMUSIC_MV3D -> {
                return INMUSIC_MV3D[index];
            }
            case Command.OUT_PlayEQ -> {
                return OUT_PlayEQ[index];
            }
            case Command.OUT_PlayDRC -> {
                return OUT_PlayDRC[index];
            }
            case Command.OUT_Phase -> {
                return OUT_Phase[index];
            }
            case Command.OUT_RecEQ -> {
                return OUT_RecEQ[index];
            }
            case Command.OUT_RecDRC -> {
                return OUT_RecDRC[index];
            }
        }
        // Reached only when the key matches no table, so an unknown key reads as 0 instead of
        // failing.
        return 0;
    }

    /**
     * Applies an edit and mirrors it to the device. While connected, writing a value equal to the
     * stored one does nothing, so a repeat neither resends nor marks the device dirty. A new value
     * is stored before it is sent, so frames that read neighbouring cells see the updated table.
     */
    public void changeAppData(String key, int index, int data) {
        // Disconnected edits skip the serial port and the save flag and go to setAppData instead.
        if (AppModel.getInstance().getDeviceModel().isConnected()) {
            switch (key) {
                case Command.SYSTEM_DAC0 -> {
                    if (SYSTEM_DAC0[index] != data) {
                        AppModel.getInstance().getDeviceModel().setNeedSave(true);
                        SYSTEM_DAC0[index] = data;
                        // 16-bit frame: for data in 0..0xFFFF, %04x gives four hex digits and the
                        // last two are sent first. With index 2, the value 300 formats as 012c and
                        // goes out as a5 5a 09 03 02 2c 01 16.
                        Serial.getInstance().writeString(
                                "a5 5a 09 03 " +
                                        String.format("%02x ", index) +
                                        (String.format("%04x", data).substring(2)) + " " +
                                        (String.format("%04x", data).substring(0, 2)) +
                                        " 16 ");
                    }
                }
                case Command.SYSTEM_DAC1 -> {
                    if (SYSTEM_DAC1[index] != data) {
                        AppModel.getInstance().getDeviceModel().setNeedSave(true);
                        SYSTEM_DAC1[index] = data;
                        Serial.getInstance().writeString(
                                "a5 5a 0a 03 " +
                                        String.format("%02x ", index) +
                                        (String.format("%04x", data).substring(2)) + " " +
                                        (String.format("%04x", data).substring(0, 2)) +
                                        " 16 ");
                    }
                }
                case Command.INMUSIC_NoiseSuppressor -> {
                    if (INMUSIC_NoiseSuppressor[index] != data) {
                        AppModel.getInstance().getDeviceModel().setNeedSave(true);
                        INMUSIC_NoiseSuppressor[index] = data;
                        // Only cell 1 gets a separate path here; every other index takes the
                        // default below.
                        switch (index) {
                            // The short cast makes a negative value format as its 16-bit two's
                            // complement: -4500 becomes ee6c and is sent as 6c ee.
                            case 1 -> Serial.getInstance().writeString("a5 5a 81 03 " + String.format("%02x",
                                    index) + " " +
                                    (String.format("%04x", (short) data).substring(2)) + " " +
                                    (String.format("%04x", (short) data).substring(0, 2)) +
                                    " 16 ");
                            default -> Serial.getInstance().writeString(
                                    "a5 5a 81 03 " +
                                            String.format("%02x ", index) +
                                            (String.format("%04x", data).substring(2)) + " " +
                                            (String.format("%04x", data).substring(0, 2)) +
                                            " 16 ");
                        }
                    }
                }
                case Command.INMUSIC_MVBass -> {
                    if (INMUSIC_MVBass[index] != data) {
                        AppModel.getInstance().getDeviceModel().setNeedSave(true);
                        INMUSIC_MVBass[index] = data;
                        Serial.getInstance().writeString(
                                "a5 5a 83 03 " +
                                        String.format("%02x ", index) +
                                        (String.format("%04x", data).substring(2)) + " " +
                                        (String.format("%04x", data).substring(0, 2)) +
                                        " 16 ");
                    }
                }
                case Command.INMUSIC_MV3D -> {
                    if (INMUSIC_MV3D[index] != data) {
                        AppModel.getInstance().getDeviceModel().setNeedSave(true);
                        INMUSIC_MV3D[index] = data;
                        Serial.getInstance().writeString(
                                "a5 5a 84 03 " +
                                        String.format("%02x ", index) +
                                        (String.format("%04x", data).substring(2)) + " " +
                                        (String.format("%04x", data).substring(0, 2)) +
                                        " 16 ");
                    }
                }
                case Command.OUT_PlayEQ -> {
                    if (OUT_PlayEQ[index] != data) {
                        AppModel.getInstance().getDeviceModel().setNeedSave(true);
                        OUT_PlayEQ[index] = data;
                        // (index - 3) % 5 == 4 matches 7, 12, 17 and so on, the fifth cell of each
                        // group. For indices 0-2 the remainder is negative in Java, so they never
                        // match.
                        if ((index - 3) % 5 == 4) {
                            // The value is read as hundredths: data3 takes the whole part and
                            // data2 the fraction, rescaled from 0-99 to a 0-255 byte by the 2.55
                            // factor.
                            int data3 = data / 100;
                            int data2 = Math.abs(data % 100);
                            // A negative value with a fraction is floored one step further so the
                            // fraction byte stays positive: -125 gives data3 -2 and data2 (int)(75
                            // * 2.55) = 191, sent as bf fe. Other values round up, so 125 gives
                            // data3 1 and data2 ceil(63.75) = 64, sent as 40 01. -200 gives 00 fe.
                            if (data < 0 && data2 != 0) {
                                data3 -= 1;
                                data2 = (int) ((100 - data2) * 2.55);
                            } else {
                                data2 = (int) Math.ceil(data2 * 2.55);
                            }
                            // The fraction byte goes first, then the whole part cast to byte so
                            // that -2 prints as fe. Both fit in two hex digits only while the
                            // whole part stays within -128..127.
                            Serial.getInstance().writeString(
                                    "a5 5a 97 03 " +
                                            String.format("%02x ", index) +
                                            String.format("%02x ", data2) +
                                            String.format("%02x ", (byte) data3) +
                                            "16 ");
                        } else {
                            // Every other EQ cell uses the 16-bit low-byte-first layout under
                            // command byte 97.
                            Serial.getInstance().writeString(
                                    "a5 5a 97 03 " +
                                            String.format("%02x", index) + " " +
                                            (String.format("%04x", data).substring(2)) + " " +
                                            (String.format("%04x", data).substring(0, 2)) +
                                            " 16 ");
                        }
                    }
                }
                case Command.OUT_PlayDRC -> {
                    if (OUT_PlayDRC[index] != data) {
                        AppModel.getInstance().getDeviceModel().setNeedSave(true);
                        OUT_PlayDRC[index] = data;

                        // Only indices 0, 7, 10, 13 and 16 produce a frame. Other DRC cells are
                        // stored and flagged for saving, but they reach the device only when the
                        // last cell of their triple changes, or, for cells 1-4, 17 and 18, not
                        // from this method at all.
                        switch (index) {
                            case 0 -> Serial.getInstance().writeString("a5 5a 98 03 " + String.format("%02x",
                                    index) + " " +
                                    (String.format("%04x", data).substring(2)) + " " +
                                    (String.format("%04x", data).substring(0, 2)) +
                                    " 16 ");
                            // Length byte 07 and sub-index 04 carry cells 5, 6 and 7 as three
                            // low-byte-first 16-bit values. Each is cast to short so a negative
                            // value fits in four hex digits. Cell 7 was stored just above, so the
                            // frame holds its new value next to whatever cells 5 and 6 already
                            // contain.
                            case 7 -> Serial.getInstance().writeString("a5 5a 98 07 " + String.format("%02x",
                                    4) + " " +
                                    (String.format("%04x", (short) OUT_PlayDRC[5]).substring(2)) + " " +
                                    (String.format("%04x", (short) OUT_PlayDRC[5]).substring(0, 2)) + " " +
                                    (String.format("%04x", (short) OUT_PlayDRC[6]).substring(2)) + " " +
                                    (String.format("%04x", (short) OUT_PlayDRC[6]).substring(0, 2)) + " " +
                                    (String.format("%04x", (short) OUT_PlayDRC[7]).substring(2)) + " " +
                                    (String.format("%04x", (short) OUT_PlayDRC[7]).substring(0, 2)) +
                                    " 16 ");
                            // Sub-index 05 carries cells 8-10. Without the short cast, each value
                            // fits the two-byte layout only within 0..0xFFFF.
                            case 10 -> Serial.getInstance().writeString("a5 5a 98 07 " + String.format("%02x", 5)
                                    + " " +
                                    (String.format("%04x", OUT_PlayDRC[8]).substring(2)) + " " +
                                    (String.format("%04X", OUT_PlayDRC[8]).substring(0, 2)) + " " +
                                    (String.format("%04x", OUT_PlayDRC[9]).substring(2)) + " " +
                                    (String.format("%04x", OUT_PlayDRC[9]).substring(0, 2)) + " " +
                                    (String.format("%04x", OUT_PlayDRC[10]).substring(2)) + " " +
                                    (String.format("%04x", OUT_PlayDRC[10]).substring(0, 2)) +
                                    " 16 ");
                            // Sub-index 06 carries cells 11-13; with all three at 1, the payload
                            // is 01 00 01 00 01 00.
                            case 13 -> Serial.getInstance().writeString("a5 5a 98 07 " + String.format("%02x",
                                    6) + " " +
                                    (String.format("%04x", OUT_PlayDRC[11]).substring(2)) + " " +
                                    (String.format("%04x", OUT_PlayDRC[11]).substring(0, 2)) + " " +
                                    (String.format("%04x", OUT_PlayDRC[12]).substring(2)) + " " +
                                    (String.format("%04x", OUT_PlayDRC[12]).substring(0, 2)) + " " +
                                    (String.format("%04x", OUT_PlayDRC[13]).substring(2)) + " " +
                                    (String.format("%04x", OUT_PlayDRC[13]).substring(0, 2)) +
                                    " 16 ");
                            // Sub-index 07 carries cells 14-16; the default 1000 formats as 03e8
                            // and is sent as e8 03 for each of the three cells.
                            case 16 -> Serial.getInstance().writeString("a5 5a 98 07 " + String.format("%02x",
                                    7) + " " +
                                    (String.format("%04x", OUT_PlayDRC[14]).substring(2)) + " " +
                                    (String.format("%04x", OUT_PlayDRC[14]).substring(0, 2)) + " " +
                                    (String.format("%04x", OUT_PlayDRC[15]).substring(2)) + " " +
                                    (String.format("%04x", OUT_PlayDRC[15]).substring(0, 2)) + " " +
                                    (String.format("%04x", OUT_PlayDRC[16]).substring(2)) + " " +
                                    (String.format("%04x", OUT_PlayDRC[16]).substring(0, 2)) +
                                    " 16 ");
                        }
                    }
                }
                case Command.OUT_Phase -> {
                    if (OUT_Phase[index] != data) {
                        AppModel.getInstance().getDeviceModel().setNeedSave(true);
                        OUT_Phase[index] = data;
                        // Both phase cells use the 16-bit layout under command byte 99.
                        Serial.getInstance().writeString(
                                "a5 5a 99 03 " +
                                        String.format("%02x ", index) +
                                        (String.format("%04x", data).substring(2)) + " " +
                                        (String.format("%04x", data).substring(0, 2)) +
                                        " 16 ");
                    }
                }
                // Follows the OUT_PlayEQ branch step for step, including the fixed-point split for
                // the fifth cell of each group, but under command byte 9a.
                case Command.OUT_RecEQ -> {
                    if (OUT_RecEQ[index] != data) {
                        AppModel.getInstance().getDeviceModel().setNeedSave(true);
                        OUT_RecEQ[index] = data;
                        if ((index - 3) % 5 == 4) {
                            int data3 = data / 100;
                            int data2 = Math.abs(data % 100);
                            if (data < 0 && data2 != 0) {
                                data3 -= 1;
                                data2 = (int) ((100 - data2) * 2.55);
                            } else {
                                data2 = (int) Math.ceil(data2 * 2.55);
                            }
                            Serial.getInstance().writeString(
                                    "a5 5a 9a 03 " +
                                            String.format("%02x ", index) +
                                            String.format("%02x ", data2) +
                                            String.format("%02x ", (byte) data3) +
                                            "16 ");
                        } else {
                            Serial.getInstance().writeString(
                                    "a5 5a 9a 03 " +
                                            String.format("%02x ", index) +
                                            (String.format("%04x", data).substring(2)) + " " +
                                            (String.format("%04x", data).substring(0, 2)) +
                                            " 16 ");
                        }
                    }
                }
                // Follows the OUT_PlayDRC branch under command byte 9b: cell 0 is sent alone, and
                // cells 5-7, 8-10, 11-13 and 14-16 go out as triples under sub-indices 04 to 07.
                case Command.OUT_RecDRC -> {
                    if (OUT_RecDRC[index] != data) {
                        AppModel.getInstance().getDeviceModel().setNeedSave(true);
                        OUT_RecDRC[index] = data;
                        switch (index) {
                            case 0 -> Serial.getInstance().writeString("a5 5a 9b 03 " + String.format("%02x",
                                    index) + " " +
                                    (String.format("%04x", data).substring(2)) + " " +
                                    (String.format("%04x", data).substring(0, 2)) +
                                    " 16 ");
                            case 7 -> Serial.getInstance().writeString("a5 5a 9b 07 " + String.format("%02x",
                                    4) + " " +
                                    (String.format("%04x", (short) OUT_RecDRC[5]).substring(2)) + " " +
                                    (String.format("%04x", (short) OUT_RecDRC[5]).substring(0, 2)) + " " +
                                    (String.format("%04x", (short) OUT_RecDRC[6]).substring(2)) + " " +
                                    (String.format("%04x", (short) OUT_RecDRC[6]).substring(0, 2)) + " " +
                                    (String.format("%04x", (short) OUT_RecDRC[7]).substring(2)) + " " +
                                    (String.format("%04x", (short) OUT_RecDRC[7]).substring(0, 2)) +
                                    " 16 ");
                            case 10 -> Serial.getInstance().writeString("a5 5a 9b 07 " + String.format("%02x", 5)
                                    + " " +
                                    (String.format("%04x", OUT_RecDRC[8]).substring(2)) + " " +
                                    (String.format("%04X", OUT_RecDRC[8]).substring(0, 2)) + " " +
                                    (String.format("%04x", OUT_RecDRC[9]).substring(2)) + " " +
                                    (String.format("%04x", OUT_RecDRC[9]).substring(0, 2)) + " " +
                                    (String.format("%04x", OUT_RecDRC[10]).substring(2)) + " " +
                                    (String.format("%04x", OUT_RecDRC[10]).substring(0, 2)) +
                                    " 16 ");
                            case 13 -> Serial.getInstance().writeString("a5 5a 9b 07 " + String.format("%02x",
                                    6) + " " +
                                    (String.format("%04x", OUT_RecDRC[11]).substring(2)) + " " +
                                    (String.format("%04x", OUT_RecDRC[11]).substring(0, 2)) + " " +
                                    (String.format("%04x", OUT_RecDRC[12]).substring(2)) + " " +
                                    (String.format("%04x", OUT_RecDRC[12]).substring(0, 2)) + " " +
                                    (String.format("%04x", OUT_RecDRC[13]).substring(2)) + " " +
                                    (String.format("%04x", OUT_RecDRC[13]).substring(0, 2)) +
                                    " 16 ");
                            case 16 -> Serial.getInstance().writeString("a5 5a 9b 07 " + String.format("%02x",
                                    7) + " " +
                                    (String.format("%04x", OUT_RecDRC[14]).substring(2)) + " " +
                                    (String.format("%04x", OUT_RecDRC[14]).substring(0, 2)) + " " +
                                    (String.format("%04x", OUT_RecDRC[15]).substring(2)) + " " +
                                    (String.format("%04x", OUT_RecDRC[15]).substring(0, 2)) + " " +
                                    (String.format("%04x", OUT_RecDRC[16]).substring(2)) + " " +
                                    (String.format("%04x", OUT_RecDRC[16]).substring(0, 2)) +
                                    " 16 ");
                        }
                    }
                }
            }
        } else {
            // Stored without sending. A later connected changeAppData with the same value then
            // sends nothing, because the stored cell already matches.
            setAppData(key, index, data);
        }
    }

}
