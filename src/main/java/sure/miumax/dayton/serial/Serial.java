/*
 * Manages one serial connection to a USB device through a lazily created singleton.
 * connectToSerialPort opens the port, which starts ReadThread, then sends a handshake frame; if
 * the device acknowledges it, MonitorThread starts and resends that frame every 500 ms.
 * writeString stores the frame in tx, sends it as bytes and polls the checked flag. ReadThread
 * gathers reply bytes into rx and calls checkData, which validates the reply against tx, decodes
 * little-endian fields into DataModel and sets checked. tx, rx, checked and serialPort are shared
 * by the caller, reader and monitor threads, and only writeString is synchronized.
 */
package sure.miumax.dayton.serial;

import com.fazecast.jSerialComm.SerialPort;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;

import lombok.SneakyThrows;

import sure.miumax.dayton.model.AppModel;
import sure.miumax.dayton.model.DataModel;
import sure.miumax.dayton.model.enums.Command;

public class Serial {
    /**
     * Single shared instance, created on the first getInstance call.
     */
    private static Serial serial = null;
    private SerialPort serialPort;
    /**
     * Last frame sent, as hex text such as "a5 5a 00 00 16 "; checkData reads its third token as
     * the command code.
     */
    private String tx = null;
    /**
     * Last reply, as lowercase two-digit hex tokens that each end in a space, built by
     * convertFrom(byte[]).
     */
    private String rx = null;
    /**
     * Reset to false before each send; the reader thread sets it from checkData, and sendData
     * polls it.
     */
    private boolean checked = false;

    public static Serial getInstance() {
        if (serial == null) {
            serial = new Serial();
        }
        return serial;
    }

    private Serial() {
    }

    public void setTx(String tx) {
        this.tx = tx;
        // serialPort must already be set, because its name is read for this log line.
        System.out.println(serialPort.getSystemPortName() + " tx : " + tx);
    }

    public String getTx() {
        return tx;
    }

    public void setRx(String rx) {
        this.rx = rx;
        System.out.println(serialPort.getSystemPortName() + " rx : " + rx);
    }

    public String getRx() {
        return rx;
    }

    public void setChecked(boolean checked){
        this.checked = checked;
    }

    public boolean isChecked(){
        return checked;
    }

    /*
    get serial port list
    @return List<String>, list of serial port name
     */
    public static List<String> getSerialList() {
        // Keeps only ports accepted by isUsb and returns their system names, so the list is empty
        // on operating systems other than Windows and macOS.
        return Stream.of(SerialPort.getCommPorts())
                .filter(Serial::isUsb)
                .map(SerialPort::getSystemPortName)
                .collect(Collectors.toList());
    }

    public boolean connectToSerialPort(String systemPortName, int baudRate) {
        System.out.println();
        System.out.println("Try " + systemPortName);
        // The port must be open first, because writeString needs serialPort and the reader thread
        // must be running to set checked. The handshake's code token "00" is the version command,
        // so only the exact version frame acknowledges it.
        if (openPort(systemPortName, baudRate) && writeString("a5 5a 00 00 16 ")) {
            // The heartbeat starts only after the handshake has been acknowledged.
            new MonitorThread().start();
            return true;
        } else {
            // Nulling serialPort ends the loop of the ReadThread started by openPort, and that
            // thread's finally block then marks the device as disconnected.
            closePort();
            return false;
        }
    }


    public boolean openPort(String systemPortName, int baudRate) {
        // The field is replaced even if the open fails, so connectToSerialPort's closePort is what
        // clears it afterward.
        serialPort = SerialPort.getCommPort(systemPortName);
        // The parameters are 8 data bits, one stop bit and no parity. Because of short-circuiting,
        // the port is not opened if the parameters are rejected.
        if (serialPort.setComPortParameters(baudRate, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY) && serialPort.openPort()) {
            // The reader starts only after a successful open, so its loop sees a non-null port.
            new ReadThread().start();
            System.out.println(systemPortName + " OPEN TRUE");
            return true;
        } else {
            System.out.println(systemPortName + " OPEN FALSE");
            return false;
        }
    }

    public void closePort() {
        // The null check makes repeated calls harmless; setting the field to null is the signal
        // that stops the reader and monitor loops.
        if (checkPort()) {
            serialPort.closePort();
            serialPort = null;
        }
    }

    public synchronized boolean writeString(String command) {
        setTx(command);
        // Sends at most twice; the second attempt happens only if the first is not acknowledged
        // within its wait.
        return sendData(command) || sendData(command);
    }

    private boolean sendData(String command) {
        // Cleared before writing, so a true left over from an earlier reply cannot count as this
        // frame's acknowledgment.
        setChecked(false);
        if (checkPort()) {
            byte[] data = convertFrom(command);
            // writeBytes returns -1 on failure; closing the port then also stops both background
            // threads.
            if (serialPort.writeBytes(data, data.length) == -1) {
                closePort();
                return false;
            } else {
                // The flag is checked 51 times with a 5 ms sleep between checks, giving a wait of
                // about 255 ms.
                for (int i = 0; i <= 50; i++) {
                    if (isChecked()) {
                        break;
                    }
                    try {
                        Thread.sleep(5L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Returns false if no reply arrives in time, or if checkData rejected the reply.
                return isChecked();
            }
        }
        return false;
    }

    private boolean checkPort() {
        return serialPort != null;
    }

    private String convertFrom(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte d : data) {
            // Masking with 0xFF makes a negative byte such as (byte) 0xA5 print as "a5" rather
            // than as a sign-extended value.
            sb.append(String.format("%02x ", d & 0xFF));
        }
        return sb.toString();
    }

    private byte[] convertFrom(String data) {
        // split drops the trailing empty token, so "a5 5a 00 00 16 " yields 5 bytes. A double
        // space produces an empty token and a NumberFormatException.
        String[] s = data.split(" ");
        byte[] bytes = new byte[s.length];
        for (int index = 0, size = bytes.length; index < size; index++) {
            // Values above 7f wrap into negative bytes, which is the same bit pattern on the wire.
            bytes[index] = (byte) Integer.parseInt(s[index], 16);
        }
        return bytes;
    }


    /**
     * os.name is read on each call. Windows accepts any name containing "COM"; macOS needs both a
     * "cu.usb" name and "USB" in the description.
     */
    private static boolean isUsb(SerialPort serialPort) {
        String osName = System.getProperty("os.name").toLowerCase();
        if (osName.contains("win")) {
            return serialPort.getSystemPortName().contains("COM");
        } else if (osName.contains("mac")) {
            return serialPort.getSystemPortName().contains("cu.usb") &&
                    serialPort.getDescriptivePortName().contains("USB");
        }
        return false;
    }


    private class MonitorThread extends Thread {
        @SneakyThrows
        @Override
        public void run() {
            while (checkPort()) {
                if (serialPort.bytesAvailable() == -1) {
                    break;
                }
                sleep(500);
                // writeString already retries once, so the port is closed only after two
                // unacknowledged heartbeats.
                if (!writeString("a5 5a 00 00 16 ")) {
                    closePort();
                }
            }
        }
    }

    private class ReadThread extends Thread {
        @SneakyThrows
        @Override
        public void run() {
            // the disconnect is reported even if the port is closed under this thread
            try {
                while (checkPort()) {
                    if (serialPort.bytesAvailable() == -1) {
                        break;
                    }
                    // The short pause lets more of a reply arrive before the read starts.
                    sleep(10);
                    if (checkPort() && serialPort.bytesAvailable() > 0) {
                        byte[] bytes = new byte[0];
                        byte[] tmp = new byte[2048];
                        while (serialPort.bytesAvailable() > 0) {
                            // Reading continues while bytes keep arriving 10 ms apart, so a reply
                            // split across arrivals ends up in one rx string.
                            sleep(10);
                            int len = serialPort.readBytes(tmp, tmp.length);
                            byte[] joined = new byte[bytes.length + len];
                            System.arraycopy(bytes, 0, joined, 0, bytes.length);
                            System.arraycopy(tmp, 0, joined, (bytes.length), len);
                            bytes = joined;
                        }
                        // rx must be set before checkData, which reads it through getRx.
                        setRx(convertFrom(bytes));
                        checkData();
                    }
                }
            } finally {
                // Runs on a normal exit, a break or an exception such as a parse error in
                // checkData. The model update is posted with runLater so it runs on the JavaFX
                // thread.
                closePort();
                Platform.runLater(() -> AppModel.getInstance().getDeviceModel().setConnected(false));
            }
        }
    }

    private void checkData() {
        String[] s = getTx().split(" ");
        String[] r = getRx().split(" ");

        // A one-token reply acknowledges any command except the version request, and only if it
        // echoes the code from tx. For example, tx "a5 5a 97 ..." with reply "97 " sets checked to
        // true.
        if (r.length == 1 && !s[2].equals(Command.SYSTEM_GetVersion)) {
            setChecked(r[0].equals(s[2]));
        } else if (r.length - 5 == Integer.parseInt(r[3], 16)) {
            // Dispatches on the reply's own code token, not on the code in tx.
            switch (r[2]) {
                case Command.SYSTEM_GetVersion:
                    // The version request is accepted only on an exact match; return skips the
                    // setChecked(true) below.
                    setChecked(getRx().equals("a5 5a 00 07 03 02 18 07 01 24 00 16 "));
                    return;
                case Command.SYSTEM_DAC0:
                    // Each field is 16-bit little-endian: the high token is concatenated first, so
                    // r[9]="34" and r[10]="12" give 0x1234 = 4660. The middle argument is the
                    // DataModel slot.
                    DataModel.getInstance().setAppData(Command.SYSTEM_DAC0, 2, Integer.parseInt(r[10] + r[9], 16));
                    DataModel.getInstance().setAppData(Command.SYSTEM_DAC0, 3, Integer.parseInt(r[12] + r[11], 16));
                    DataModel.getInstance().setAppData(Command.SYSTEM_DAC0, 4, Integer.parseInt(r[14] + r[13], 16));
                    DataModel.getInstance().setAppData(Command.SYSTEM_DAC0, 7, Integer.parseInt(r[20] + r[19], 16));
                    break;
                case Command.SYSTEM_DAC1:
                    DataModel.getInstance().setAppData(Command.SYSTEM_DAC1, 2, Integer.parseInt(r[10] + r[9], 16));
                    DataModel.getInstance().setAppData(Command.SYSTEM_DAC1, 3, Integer.parseInt(r[12] + r[11], 16));
                    break;
                case Command.INMUSIC_NoiseSuppressor:
                    DataModel.getInstance().setAppData(Command.INMUSIC_NoiseSuppressor, 0, Integer.parseInt(r[6] + r[5], 16));
                    // The short cast makes the value signed: "fff6" = 65526 becomes -10.
                    DataModel.getInstance().setAppData(Command.INMUSIC_NoiseSuppressor, 1, (short) Integer.parseInt(r[8] + r[7], 16));
                    DataModel.getInstance().setAppData(Command.INMUSIC_NoiseSuppressor, 2, Integer.parseInt(r[10] + r[9], 16));
                    DataModel.getInstance().setAppData(Command.INMUSIC_NoiseSuppressor, 3, Integer.parseInt(r[12] + r[11], 16));
                    DataModel.getInstance().setAppData(Command.INMUSIC_NoiseSuppressor, 4, Integer.parseInt(r[14] + r[13], 16));
                    break;
                case Command.INMUSIC_MVBass:
                    DataModel.getInstance().setAppData(Command.INMUSIC_MVBass, 0, Integer.parseInt(r[6] + r[5], 16));
                    DataModel.getInstance().setAppData(Command.INMUSIC_MVBass, 1, Integer.parseInt(r[8] + r[7], 16));
                    DataModel.getInstance().setAppData(Command.INMUSIC_MVBass, 2, Integer.parseInt(r[10] + r[9], 16));
                    DataModel.getInstance().setAppData(Command.INMUSIC_MVBass, 3, Integer.parseInt(r[12] + r[11], 16));
                    break;
                case Command.INMUSIC_MV3D:
                    DataModel.getInstance().setAppData(Command.INMUSIC_MV3D, 0, Integer.parseInt(r[6] + r[5], 16));
                    DataModel.getInstance().setAppData(Command.INMUSIC_MV3D, 1, Integer.parseInt(r[8] + r[7], 16));
                    break;
                case Command.OUT_PlayEQ:
                    // There are ten bands of 10 tokens each, starting at token 11. Band i fills
                    // slots 3+5i to 7+5i, so band 2 reads tokens 31 to 40 into slots 13 to 17.
                    for (int i = 0; i < 10; i++) {
                        DataModel.getInstance().setAppData(Command.OUT_PlayEQ, 3 + (i * 5), Integer.parseInt(r[12 + (i * 10)] + r[11 + (i * 10)], 16));
                        DataModel.getInstance().setAppData(Command.OUT_PlayEQ, 4 + (i * 5), Integer.parseInt(r[14 + (i * 10)] + r[13 + (i * 10)], 16));
                        DataModel.getInstance().setAppData(Command.OUT_PlayEQ, 5 + (i * 5), Integer.parseInt(r[16 + (i * 10)] + r[15 + (i * 10)], 16));
                        DataModel.getInstance().setAppData(Command.OUT_PlayEQ, 6 + (i * 5), Integer.parseInt(r[18 + (i * 10)] + r[17 + (i * 10)], 16));
                        // The signed high byte is multiplied by 100, then the low byte divided by
                        // 2.55 and rounded to two decimals is added. The int cast truncates the
                        // sum: "01"/"80" gives 100 + 50.20 = 150.2, stored as 150.
                        int q = (int) (((byte) Integer.parseInt(r[20 + (i * 10)], 16) * 100)
                                + BigDecimal.valueOf((Integer.parseInt(r[19 + (i * 10)], 16)) / 2.55).setScale(2, RoundingMode.HALF_UP).doubleValue());
                        DataModel.getInstance().setAppData(Command.OUT_PlayEQ, 7 + (i * 5), q);
                    }
                    break;
                case Command.OUT_PlayDRC:
                    DataModel.getInstance().setAppData(Command.OUT_PlayDRC, 0, Integer.parseInt(r[6] + r[5], 16));
                    // The DRC slots 0, 7, 10, 13 and 16 come from token pairs 5/6, 19/20, 25/26,
                    // 31/32 and 37/38; slot 7 is signed.
                    DataModel.getInstance().setAppData(Command.OUT_PlayDRC, 7, (short) Integer.parseInt(r[20] + r[19], 16));
                    DataModel.getInstance().setAppData(Command.OUT_PlayDRC, 10, Integer.parseInt(r[26] + r[25], 16));
                    DataModel.getInstance().setAppData(Command.OUT_PlayDRC, 13, Integer.parseInt(r[32] + r[31], 16));
                    DataModel.getInstance().setAppData(Command.OUT_PlayDRC, 16, Integer.parseInt(r[38] + r[37], 16));
                    break;
                case Command.OUT_Phase:
                    DataModel.getInstance().setAppData(Command.OUT_Phase, 0, Integer.parseInt(r[6] + r[5], 16));
                    DataModel.getInstance().setAppData(Command.OUT_Phase, 1, Integer.parseInt(r[8] + r[7], 16));
                    break;
                case Command.OUT_RecEQ:
                    // Uses the same band layout and q formula as OUT_PlayEQ.
                    for (int i = 0; i < 10; i++) {
                        DataModel.getInstance().setAppData(Command.OUT_RecEQ, 3 + (i * 5), Integer.parseInt(r[12 + (i * 10)] + r[11 + (i * 10)], 16));
                        DataModel.getInstance().setAppData(Command.OUT_RecEQ, 4 + (i * 5), Integer.parseInt(r[14 + (i * 10)] + r[13 + (i * 10)], 16));
                        DataModel.getInstance().setAppData(Command.OUT_RecEQ, 5 + (i * 5), Integer.parseInt(r[16 + (i * 10)] + r[15 + (i * 10)], 16));
                        DataModel.getInstance().setAppData(Command.OUT_RecEQ, 6 + (i * 5), Integer.parseInt(r[18 + (i * 10)] + r[17 + (i * 10)], 16));
                        int q = (int) (((byte) Integer.parseInt(r[20 + (i * 10)], 16) * 100)
                                + BigDecimal.valueOf((Integer.parseInt(r[19 + (i * 10)], 16)) / 2.55).setScale(2, RoundingMode.HALF_UP).doubleValue());
                        DataModel.getInstance().setAppData(Command.OUT_RecEQ, 7 + (i * 5), q);
                    }
                    break;
                case Command.OUT_RecDRC:
                    // Uses the same token-to-slot layout as OUT_PlayDRC, with slot 7 signed.
                    DataModel.getInstance().setAppData(Command.OUT_RecDRC, 0, Integer.parseInt(r[6] + r[5], 16));
                    DataModel.getInstance().setAppData(Command.OUT_RecDRC, 7, (short) Integer.parseInt(r[20] + r[19], 16));
                    DataModel.getInstance().setAppData(Command.OUT_RecDRC, 10, Integer.parseInt(r[26] + r[25], 16));
                    DataModel.getInstance().setAppData(Command.OUT_RecDRC, 13, Integer.parseInt(r[32] + r[31], 16));
                    DataModel.getInstance().setAppData(Command.OUT_RecDRC, 16, Integer.parseInt(r[38] + r[37], 16));
                    break;
                // SAVE and unknown codes store nothing but still reach setChecked(true).
                case Command.SAVE:
                    break;
                default:
                    break;
            }
            // Any frame with a valid length other than the version reply counts as an
            // acknowledgment, even if its code differs from the one sent.
            setChecked(true);
        }
    }
}
