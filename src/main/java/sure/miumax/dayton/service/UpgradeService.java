/*
 * Runs a firmware upgrade over a USB serial port as a JavaFX background Service. The task finds a
 * responding bootloader, has ReadFileService load and write the image, clears the boot mark and
 * restarts the device. Every command goes through pack and the synchronized sendData, which clears
 * the volatile check flag and remembers the sent frame. A ReadThread, started for each opened
 * port, collects incoming bytes, validates them against that frame and publishes them in
 * dataReturn before setting check. read, write, writeDsp, clean and getDeviceInf then poll check
 * every 10 ms, so only one request can be outstanding at a time.
 */
package sure.miumax.dayton.service;

import com.fazecast.jSerialComm.SerialPort;

import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.concurrent.Service;
import javafx.concurrent.Task;

import sure.miumax.dayton.model.AppModel;

public class UpgradeService extends Service<Boolean> {
    /**
     * Command codes go in byte 2 of each frame; BACK marks a status reply whose byte 3 holds one
     * of the BACK_ codes.
     */
    public final byte R_VER = 0x00;
    public final byte R_FLASH = 0x01;      //读mcu
    public final byte C_FLASH = 0x02;      //清mcu
    public final byte W_FLASH = 0x03;      //写mcu
    public final byte R_EEPROM = 0x04;
    public final byte W_EEPROM = 0x05;
    public final byte R_DSP = 0x06;      //读dsp
    public final byte W_DSP = 0x07;      //写dsp
    public final byte RESTART = 0x09;      //开机
    public final byte BACK = (byte) 0xee; //boot error information
    public final byte BACK_OK = 0x00;
    public final byte BACK_COMPLETE = 0x01;
    public final byte BACK_OVERTIME = 0x02;
    public final byte BACK_DATA_ERROR = 0x03;
    public final byte BACK_CHECK_ERROR = 0x04;
    public final byte BACK_UNKNOWN = 0x05;

    /**
     * EEPROM address of the one-byte boot mark: 0x00 reads as ON and any other value as OFF, and
     * unmark writes 0xFF there.
     */
    public final int markAddress = 0x03ff;


    private InputStream inputStream;
    /**
     * Set true only by ReadThread after a reply passes check(byte[]), and cleared by each
     * sendData; together with dataReturn it forms the reply handoff between threads.
     */
    private volatile boolean check = false;
    private volatile byte[] dataBackup, dataReturn;
    private SerialPort serialPort;
    private ReadFileService readFileService;


    @Override
    protected Task<Boolean> createTask() {
        return new Task<Boolean>() {
            @Override
            protected void updateMessage(String message) {
                super.updateMessage(message);
                Platform.runLater(() -> AppModel.getInstance().getNoticeModel().setNotice(message));
            }
            @Override
            protected void updateValue(Boolean value) {
                super.updateValue(value);
                // Whenever updateValue is called it also marks the notice done and clears the
                // device's upgraded flag.
                AppModel.getInstance().getNoticeModel().setNoticeDone(true);
                AppModel.getInstance().getDeviceModel().setUpgraded(false);
            }
            @Override
            protected Boolean call() throws Exception {
                Thread.sleep(1000);
                if (connect()) {
                    updateMessage("Boot device...");
                    readFileService = new ReadFileService(UpgradeService.this);
                    // Short-circuit order matters: writing only happens after a successful load,
                    // and the mark is cleared only after every block was verified.
                    if(readFileService.loadMcuHexFile() && readFileService.writeMcuHex() && unmark()){
                        reboot();
                        updateMessage("Update completed.");
                    }
                    else {
                        // On failure no restart command is sent; only the port is closed.
                        disconnect();
                        updateMessage("Update failed.");
                    }
                }else {
                    updateMessage("No device found.");
                }
                return null;
            }
        };
    }

    public boolean connect() {
        System.out.println();
        System.out.println("COM LIST:");
        // Logs the candidate ports; the probe loop below re-queries the port list on each pass.
        Stream.of(SerialPort.getCommPorts()).filter(this::isUsb).collect(Collectors.toList())
                .forEach(port -> System.out.println("[" + port.getSystemPortName() + " " + port.getDescriptivePortName() + "]"));
        System.out.println();

        for (int i = 0; i < getSerialList().size(); i++) {
            if (openPort(getSerialList().get(i))) {
                String deviceInf = getDeviceInf();
                String markStatus = getMarkStatus();
                // A port is accepted only if the version request and the boot-mark read both get
                // replies within their timeouts; otherwise it is closed and the next one is tried
                // after 100 ms.
                if (!deviceInf.equals("") && !markStatus.equals("")) return true;
            }
            closePort();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        closePort();
        return false;
    }

    private String getDeviceInf() {
        String deviceInf = "";
        // Requests 0x10 version bytes at address 0 and waits up to 50 × 10 ms; unlike read, it
        // does not check that the reply's command byte matches.
        if (sendData(pack(R_VER, 0, (byte) 0x10))) {
            for (int t = 0; t < 50; t++) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (check) {
                    // Bytes 7 to 12 of the reply are appended as decimal numbers in pairs, e.g.
                    // bytes 1,0,2,3,0,5 give "Ver:10.23.05".
                    deviceInf = "Ver:" + dataReturn[7] + dataReturn[8] + "." + dataReturn[9] + dataReturn[10] + "." + dataReturn[11] + dataReturn[12];
                    break;
                }
            }
        }
        System.out.println("DeviceInf: " + deviceInf);
        return deviceInf;
    }

    private String getMarkStatus() {
        byte[] read = read(R_EEPROM, markAddress, 1); //mask
        String mark = "";
        if (read != null) {
            String markTmp = "[Boot Mask(" + String.format("0x%04x", markAddress) + "):";
            if (read[0] == 0) { //00 mask on 00=on
                mark = markTmp + "ON(0x00)]";
            } else {
                mark = markTmp + "OFF(0xFF)]";
            }
        }
        System.out.println("MarkStatus: " + mark);
        return mark;
    }

    public List<String> getSerialList() {
        return Stream.of(SerialPort.getCommPorts()).filter(this::isUsb).map(SerialPort::getSystemPortName).collect(Collectors.toList());
    }

    private boolean isUsb(SerialPort portData) {
        String OS = System.getProperty("os.name").toLowerCase();
        // Windows accepts every port whose name contains COM, and macOS needs a cu.usb name with a
        // USB description; any other system yields no ports, so connect fails there.
        if (OS.contains("win")) {
            return portData.getSystemPortName().contains("COM");
        } else if (OS.contains("mac")) {
            return portData.getSystemPortName().contains("cu.usb") && portData.getDescriptivePortName().contains("USB");
        }
        return false;
    }

    public void disconnect() {
        System.out.printf("==============Disconnect");
        dataBackup = null;
        dataReturn = null;
        closePort();
    }

    public boolean unmark() {
        return write(W_EEPROM, R_EEPROM,markAddress, (byte) 0xff); //boot
    }

    public void reboot() {
        sendData(pack(RESTART, 0));
        disconnect();
    }

    /**
     * Returns len bytes copied from offset 7 of the reply, or null if the send fails or no reply
     * with the same command arrives within about 500 ms; len travels in the frame as a single
     * byte.
     */
    public byte[] read(byte cmd, int addr, int len) {
        if (sendData(pack(cmd, addr, (byte) len))) {
            for (int t = 0; t < 50; t++) {
                if (check && dataReturn[2] == cmd) {
                    byte[] data = new byte[len];
                    System.arraycopy(dataReturn, 7, data, 0, len);
                    System.out.println("time: " + t);
                    return data;
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Sends the data, waits up to about 500 ms for an acknowledgement, then reads the same range
     * back with readCmd and compares it; a mismatch triggers one resend and a second read-back.
     */
    public boolean write(byte cmd, byte readCmd, int addr, byte... bytes) {
        if (sendData(pack(cmd, addr, bytes))) {
            for (int t = 0; t < 50; t++) {
                if (check) {
                    byte[] read1 = read(readCmd, addr, bytes.length);
                    if (read1 != null && Arrays.equals(read1, bytes)) {
                        return true;
                    } else {
                        if (sendData(pack(cmd, addr, bytes))) {
                            for (int k = 0; k < 50; k++) {
                                if (check) {
                                    byte[] read2 = read(readCmd, addr, bytes.length);
                                    return read2 != null && Arrays.equals(read2, bytes);
                                }
                                try {
                                    Thread.sleep(10);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    public boolean writeDsp(byte cmd, byte readCmd, int addr, byte... bytes) {
        // Writes go to 0xa0000000 plus addr and the read-back uses 0xa1000000 plus addr, e.g. addr
        // 0x10 gives 0xa0000010 and 0xa1000010.
        int dspWriteAddress = 0xa0000000 + addr;
        if (sendData(pack(cmd, dspWriteAddress, bytes))) {
            for (int t = 0; t < 50; t++) {
                if (check) {
                    // 读回地址与写入地址不同
                    int dspReadAddress = 0xa1000000 + addr;
                    byte[] read1 = read(readCmd, dspReadAddress, bytes.length);
                    if (read1 != null && Arrays.equals(read1, bytes)) {
                        return true;
                    } else {
                        if (sendData(pack(cmd, dspWriteAddress, bytes))) {
                            for (int k = 0; k < 50; k++) {
                                if (check) {
                                    byte[] read2 = read(readCmd, dspReadAddress, bytes.length);
                                    return read2 != null && Arrays.equals(read2, bytes);
                                }
                                try {
                                    Thread.sleep(10);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    // Once an acknowledgement has arrived, the result is settled here after at
                    // most one retry.
                    return false;
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    public boolean clean(byte cmd, int addr, byte data) {
        if (sendData(pack(cmd, addr, data))) {
            // Waits up to 50000 × 10 ms (about 500 s) for the erase acknowledgement instead of the
            // usual 500 ms.
            for (int t = 0; t < 50000; t++) {
                if (check) {
                    return true;
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    //组帧: 0x55, 长度, 命令, 4字节地址, 数据, 校验和(前面所有字节之和)
    private byte[] pack(byte cmd, int address, byte... data) {
        // datalength counts every byte after the length byte (command, four address bytes, data
        // and checksum); e.g. a version request with one data byte gives 7 and the 9-byte frame 55
        // 07 00 00 00 00 00 10 6C.
        int datalength = (data == null ? 0 : data.length) + 6;//cmd+addr+check
        byte[] bytes = new byte[datalength + 2];
        bytes[0] = 0x55;
        // Only the low 8 bits are sent, so the counted length must stay within 255.
        bytes[1] = (byte) (datalength & 0xFF);
        bytes[2] = cmd;
        // The address is sent big-endian, most significant byte first.
        bytes[3] = (byte) ((address & 0xFF000000) >> 24);
        bytes[4] = (byte) ((address & 0xFF0000) >> 16);
        bytes[5] = (byte) ((address & 0xFF00) >> 8);
        bytes[6] = (byte) (address & 0xFF);
        int index = 7;
        if (data != null) {
            for (byte datum : data) {
                bytes[index++] = datum;
            }
        }
        int check = 0;
        // Sums every byte except the last slot, which is still zero; adding signed bytes leaves
        // the low 8 bits kept as the checksum unchanged.
        for (int i = 0; i < bytes.length - 1; i++) {
            check += bytes[i];
        }
        bytes[index] = (byte) (check & 0xFF);
        return bytes;
    }

        //    发送指令指令校验
    private boolean check(byte[] data) {
        // A frame passes when it starts with 0x55, its length byte equals its size minus 2 and its
        // last byte matches the checksum. It must then echo the sent command with the same four
        // address bytes, or be a BACK status frame reporting OK or COMPLETE.
        System.out.print("check:");
        for (byte datum : data) {
            System.out.printf("0x%02x ", datum);
        }
        System.out.println();
        int check = 0;
        for (int i = 0; i < data.length - 1; i++) {
            check += data[i];
        }
        //check length and parity
        if (data[0] == 0x55 && data[1] == data.length - 2 && data[data.length - 1] == (byte) (check & 0xFF)) {
            //check1 发送接收帧的指令 存储地址地址一致
            if (data[2] == dataBackup[2]) {
                return data[3] == dataBackup[3] && data[4] == dataBackup[4] &&
                        data[5] == dataBackup[5] && data[6] == dataBackup[6];
            } else if (data[2] == BACK) {
                return data[3] == BACK_OK || data[3] == BACK_COMPLETE;
            }
        }
        return false;
    }

    private void printData(String RorW, byte[] bytes) {
        StringBuilder str = new StringBuilder(RorW);
        for (byte b : bytes) {
            str.append(String.format("%02x ", b));
        }
        System.out.println(str);
    }

    private boolean openPort(String address) {
        serialPort = SerialPort.getCommPort(address); //串口名字
        // Uses 115200 baud, 8 data bits, one stop bit and no parity; each successful open starts
        // its own ReadThread.
        if (serialPort.setComPortParameters(115200, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY) && serialPort.openPort()) {
            new ReadThread().start();
            System.out.println(address + " OPEN TRUE");
            return true;
        }
        System.out.println(address + " OPEN FALSE");
        return false;
    }

    /**
     * Synchronized with sendData so that closing the port and writing to it never interleave.
     */
    private synchronized void closePort() {
        if (serialPort != null) {
            serialPort.closePort();
            serialPort = null;
        }
        System.out.println("closePort");
    }

    private synchronized boolean sendData(byte[] data) {
        // Clearing check before the write keeps an earlier reply from being taken as the answer to
        // this frame.
        check = false;
        dataBackup = data;
        boolean state = false;
        if (checkPort()) {    // 该串口处于打开状态
            System.out.print(serialPort.getSystemPortName() + " send:");
            for (byte datum : data) {
                System.out.printf("0x%02x ", datum);
            }
            System.out.println();
            state = serialPort.writeBytes(data, data.length) != -1;
        }
        return state;
    }

    private boolean checkPort() {
        return serialPort != null;
    }
    //读取线程
    private class ReadThread extends Thread {
        @Override
        public void run() {
            try {
                // jSerialComm reports -1 available bytes once the port is closed, which ends the
                // loop and the thread.
                while (checkPort() && serialPort.bytesAvailable() != -1) {
                    Thread.sleep(5);
                    if (checkPort()) {
                        if (serialPort.bytesAvailable() > 0) {
                            byte[] readBuffer0 = new byte[0];
                            byte[] readBuffer = new byte[1024];
                            // Keeps reading while bytes arrive, pausing 5 ms between chunks, so a
                            // reply split across reads is joined into one frame.
                            while (serialPort.bytesAvailable() > 0) {
                                Thread.sleep(5);
                                int size = serialPort.readBytes(readBuffer, readBuffer.length);
                                byte[] temp = new byte[readBuffer0.length + size];
                                System.arraycopy(readBuffer0, 0, temp, 0, readBuffer0.length);
                                System.arraycopy(readBuffer, 0, temp, readBuffer0.length, size);
                                readBuffer0 = temp;
                            }
                            System.out.print(serialPort.getSystemPortName() + " get:");
                            for (byte b : readBuffer0) {
                                System.out.printf("0x%02x ", b);
                            }
                            System.out.println();
                            if (check(readBuffer0)) {
                                // dataReturn is assigned before check, so a poller that sees check
                                // set reads this frame.
                                dataReturn = readBuffer0;
                                check = true;
                            }
                        }
                    }
                }
                closePort();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
