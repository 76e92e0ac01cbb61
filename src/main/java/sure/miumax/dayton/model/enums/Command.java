/*
 * Holds the two-hex-digit command codes that appear as the third space-separated token of serial
 * frames. Serial.checkData switches on these codes to decide how a device reply is decoded.
 */
package sure.miumax.dayton.model.enums;

public class Command {
    public static final String SYSTEM_GetVersion = "00";
    public static final String SYSTEM_DAC0 = "09";
    public static final String SYSTEM_DAC1 = "0a";
    public static final String INMUSIC_NoiseSuppressor = "81";
    public static final String INMUSIC_MVBass = "83";
    public static final String INMUSIC_MV3D = "84";
    public static final String OUT_PlayEQ = "97";
    public static final String OUT_PlayDRC = "98";
    public static final String OUT_Phase = "99";
    public static final String OUT_RecEQ = "9a";
    public static final String OUT_RecDRC = "9b";
    public static final String SAVE = "fd";
}
