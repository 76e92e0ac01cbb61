/*
 * Loads an Intel HEX image bundled as a classpath resource into in-memory flash, EEPROM and
 * configuration buffers, then pushes those buffers to the device through the UpgradeService passed
 * to the constructor. loadMcuHexFile must run first: it resets every buffer to 0xFF and fills them
 * record by record. Along the way, extended-address records switch the field dataType, which
 * saveMcuHex consults to pick the buffer for data bytes. writeMcuHex then erases device flash from
 * 0x800, writes each non-blank 64-byte flash page and every 32-byte EEPROM block, and posts a
 * percentage to the notice model on the JavaFX thread after each one. The inner format classes
 * slice hex text and share hexToInt.
 */
package sure.miumax.dayton.service;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;

import javafx.application.Platform;

import sure.miumax.dayton.model.AppModel;

public class ReadFileService {
    private final UpgradeService service;

    public static final String PROGRAM_MEMORY = "00";
    public static final String END_WORDS = "01";
    public static final String EXTENDED_MEMORY = "04";
    public static final String FLASH_WORDS = "0000";
    public static final String MCU_FLASH_WORDS = "0020";
    public static final String CONFIGURATION_WORDS = "0030";

    /**
     * 64 KiB flash image; record addresses are used directly as offsets into it.
     */
    private byte[] mcuFlashBuffer = new byte[64 * 1024];
    private byte[] mcuEEpromBuffer = new byte[64 * 4];
    private byte[][] mcuConfigBuffer = new byte[1][16];

    /**
     * Current target buffer for data records; changed by extended-address records and reset to
     * MCU_FLASH at the start of each load.
     */
    private String dataType = "MCU_FLASH";
    /**
     * num counts blocks reported so far and enableNum the total expected; both feed the progress
     * text and are reset by writeMcuHex.
     */
    int num = 0;
    int enableNum = 0;

    public ReadFileService(UpgradeService service) {
        this.service = service;
    }

    public boolean loadMcuHexFile() {
        dataType = "MCU_FLASH";
        // Filling with 0xFF makes unwritten bytes look erased, which writeMcuHex relies on to skip
        // blank pages.
        for (int i = 0; i < mcuFlashBuffer.length; i++) {
            mcuFlashBuffer[i] = (byte) 0xff;
        }
        for (int i = 0; i < mcuEEpromBuffer.length; i++) {
            mcuEEpromBuffer[i] = (byte) 0xff;
        }
        for (int i = 0; i < mcuConfigBuffer.length; i++) {
            for (int j = 0; j < mcuConfigBuffer[0].length; j++) {
                mcuConfigBuffer[i][j] = (byte) 0xff;
            }
        }
        try {
            InputStream inputStream = getClass().getResourceAsStream("/DSPB_Application.X.production.hex");
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "utf-8");
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            String line;
            while ((line = bufferedReader.readLine()) != null) {// 读取到的内容给line变量
                // Every Intel HEX record starts with ':'; any other first character closes the
                // reader and returns false, while an empty line makes charAt throw an exception
                // that the IOException handler does not catch.
                if (line.charAt(0) != ':') {
                    bufferedReader.close();
                    return false;
                }
                System.out.println(line);
                HexFormat hexFormat = new HexFormat(line);

                // Type 04 records only change dataType; types 00 and 01 go to saveMcuHex, where an
                // end record of length 00 stores nothing; other types are ignored.
                switch (hexFormat.returnMemoryType()) {
                    case EXTENDED_MEMORY:
                        // The four hex digits after the record type pick the buffer: 0000 selects
                        // flash, 0020 EEPROM and 0030 configuration; any other value keeps the
                        // current target.
                        switch (hexFormat.returnExtendedWordType()) {
                            case FLASH_WORDS:
                                dataType = "MCU_FLASH";
                                break;
                            case MCU_FLASH_WORDS:
                                dataType = "MCU_EEPROM";
                                break;
                            case CONFIGURATION_WORDS:
                                dataType = "MCU_CONFIG";
                                break;
                        }
                        break;
                    case END_WORDS:
                    case PROGRAM_MEMORY:
                        saveMcuHex(hexFormat);
                        break;
                }
            }
            bufferedReader.close();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    private void saveMcuHex(HexFormat hexFormat) {
        // Bytes are stored from the record's 16-bit address upward, e.g. ":04001000..." fills
        // offsets 0x10 to 0x13.
        int addr = hexFormat.returnMemoryAddr();
        for (int i = 0; i < hexFormat.returnMemoryLength(); i++) { //校验和不读取
            byte data = (byte) hexFormat.returnMemoryData(i);
            // While dataType is MCU_CONFIG nothing is stored, so mcuConfigBuffer keeps its 0xFF
            // fill.
            switch (dataType) {
                case "MCU_FLASH":
                    mcuFlashBuffer[addr++] = data;
                    break;
                case "MCU_EEPROM":
                    mcuEEpromBuffer[addr++] = data;
                    break;
            }
        }
    }

    public boolean writeMcuHex() {
        num = 0;
        enableNum = 0;

        System.out.println(Platform.isFxApplicationThread());

        // Erases device flash from 0x800 to 0xFF before any page is written; pages below 0x800 are
        // never counted or written.
        service.clean(service.C_FLASH, 0x800, (byte) 0xff);

        byte[] ffff = new byte[0x40];
        Arrays.fill(ffff, (byte) 0xff);
        //计算使能数
        for (int i = 0x800; i < mcuFlashBuffer.length; i = i + 0x40) {
            // Comparing each 64-byte page with an all-0xFF page finds the pages that hold image
            // data.
            byte[] range = Arrays.copyOfRange(mcuFlashBuffer, i, i + 0x40);

            if (!Arrays.equals(range, ffff)) {
                enableNum += 1;
            }
        }
        // EEPROM blocks are written whatever their content, so 256 / 32 = 8 are always added; this
        // also keeps enableNum above zero for the progress division.
        enableNum += mcuEEpromBuffer.length / 32;
        for (int addr = 0x800; addr < mcuFlashBuffer.length; addr = addr + 0x40) {
            byte[] range = Arrays.copyOfRange(mcuFlashBuffer, addr, addr + 0x40);
            if (!Arrays.equals(range, ffff)) {
                if (!service.write(service.W_FLASH, service.R_FLASH, addr, range)) {
                    return false;
                }
                Platform.runLater(() -> {
                // num++ is post-increment, so the first report reads 0%; with 10 flash pages and 8
                // EEPROM blocks (18 in total) the reports go 0, 5, 11 and on up to 94%.
                AppModel.getInstance().getNoticeModel().setNotice("Updating (" + num++  * 100 / enableNum + "%) ...");}
                );
            }
        }
        for (int addr = 0x0; addr < mcuEEpromBuffer.length; addr = addr + 0x20) {
            // Each EEPROM block is written and read back through R_EEPROM; any block that fails
            // stops the upgrade with false.
            if (!service.write(service.W_EEPROM, service.R_EEPROM, addr, Arrays.copyOfRange(mcuEEpromBuffer, addr, addr + 0x20))) {
                return false;
            }
            Platform.runLater(() -> {
                AppModel.getInstance().getNoticeModel().setNotice("Updating (" + num++  * 100 / enableNum + "%) ...");}
            );
        }
        return true;
    }

    /**
     * Joins the arrays in argument order into one new array sized to their total length.
     */
    static byte[] concat(byte[]... arrays) {
        int length = 0;
        for (byte[] array : arrays) {
            length += array.length;
        }
        byte[] result = new byte[length];
        int pos = 0;
        for (byte[] array : arrays) {
            System.arraycopy(array, 0, result, pos, array.length);
            pos += array.length;
        }
        return result;
    }

    /**
     * Parses digits right to left, weighting each by a power of 16; only 0-9 and uppercase A-F add
     * value, and any other character adds zero but still takes a position, e.g. "1F" gives 15 +
     * 1·16 = 31.
     */
    private int hexToInt(String hexStr) {
        int sum = 0;
        int m = 0;
        for (int i = hexStr.length() - 1; i >= 0; i--) {
            if (hexStr.charAt(i) >= '0' && hexStr.charAt(i) <= '9') {
                sum += (hexStr.charAt(i) - '0') * (int) Math.pow(16, m);
            } else if (hexStr.charAt(i) >= 'A' && hexStr.charAt(i) <= 'F') {
                sum += (hexStr.charAt(i) - 'A' + 10) * (int) Math.pow(16, m);
            }
            m++;
        }
        return sum;
    }

    /**
     * Reads the fields of one Intel HEX record by fixed character offsets: byte count at 1-2,
     * address at 3-6, record type at 7-8, data from 9.
     */
    class HexFormat {
        public String memory;

        public HexFormat(String hexData) {
            this.memory = hexData;
        }

        public String returnExtendedWordType() {
            // Takes the four characters right after the type field, i.e. the first two data bytes
            // of an extended-address record.
            return memory.substring(9, 9 + 2 * 2);
        }

        public String returnMemoryType() {
            return memory.substring(7, 7 + 2);
        }

        public int returnMemoryLength() {
            return hexToInt(memory.substring(1, 1 + 2)); //前两位为数据的字节数
        }

        public int returnMemoryAddr() {
            return hexToInt(memory.substring(3, 3 + 4)); //前两位为数据长度，后四位为地址
        }

        public int returnMemoryData(int index) {
            return hexToInt(memory.substring(9 + index * 2, 9 + index * 2 + 2)); //不校验从第十个字节后开始每两个字节
        }
    }

    // dsp
    class DspHexFormat {
        public String memory;

        public DspHexFormat(String hexData) {
            this.memory = hexData;
        }

        /**
         * Treats the whole string as data with no record framing, two hex characters per byte; an
         * odd trailing character is not counted.
         */
        public int returnMemoryLength() {
            return memory.length() / 2;
        }

        public int returnMemoryData(int index) {
            return hexToInt(memory.substring(index * 2, index * 2 + 2));
        }
    }
}
