/*
 * Runs the firmware upgrade service against a device process that is given a dump-file path, and
 * judges the result by the notice text. On success it compares the dumped memory with the bundled
 * Intel HEX image. A helper starts the upgrade the way the controller does, but hands the service
 * the device's port instead of searching for one. Each upgrade first waits for the previous
 * upgrade flag to clear, since all tests share the model.
 */
package sure.miumax.dayton;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static sure.miumax.dayton.RunningApp.fx;
import static sure.miumax.dayton.RunningApp.waitUntil;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;

import javafx.scene.control.MenuItem;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

import sure.miumax.dayton.model.AppModel;
import sure.miumax.dayton.service.UpgradeService;

/** Job 13: the firmware upgrade through the bootloader of the KAB stand-in. */
class UpgradeTest {

    private static String notice() {
        return AppModel.getInstance().getNoticeModel().getNotice();
    }

    @Test
    void withoutAPortTheUpgradeFindsNoDevice() throws Exception {
        Stage main = RunningApp.mainStage();
        fx(() -> {
            MenuItem upgrade = RunningApp.menuItem(main, "upgradeMenuItem");
            // With no device connected the item is enabled, and the search finds no port, so the
            // service reports that and clears the upgrade flag.
            assertFalse(upgrade.isDisable());
            upgrade.fire();
        });
        waitUntil(() -> "No device found.".equals(notice()));
        waitUntil(() -> !AppModel.getInstance().getDeviceModel().isUpgraded());
    }

    /** Starts the stand-in with these arguments and the upgrade against it; returns the stand-in. */
    private static Process upgrade(String... args) throws Exception {
        RunningApp.mainStage();
        // Waits until no earlier upgrade is still marked as running before starting another.
        waitUntil(() -> !AppModel.getInstance().getDeviceModel().isUpgraded());
        Process device = RunningApp.startDevice(args);
        // The device's first output line is its port, which is read before the service starts.
        String port = RunningApp.output(device).readLine();
        // as MainWindowController.upgrade starts it, with the stand-in's port (discovery is Windows/macOS only)
        fx(() -> {
            AppModel.getInstance().getDeviceModel().setUpgraded(true);
            AppModel.getInstance().getNoticeModel().setNotice("Initializing...");
            AppModel.getInstance().getNoticeModel().setNoticeDone(false);
            DaytonApplication.openNoticeWindow();
            // An anonymous subclass overrides getSerialList so the service tries only this port.
            new UpgradeService() {
                @Override
                public List<String> getSerialList() {
                    return List.of(port);
                }
            }.start();
        });
        return device;
    }

    @Test
    void upgradeWritesTheImageAndClearsTheMark() throws Exception {
        File dump = File.createTempFile("kab", ".bin");
        Process device = upgrade(dump.getPath());
        waitUntil(() -> "Update completed.".equals(notice()));
        device.destroy();
        device.waitFor();
        byte[] memory = Files.readAllBytes(dump.toPath());
        // The expected memory starts erased to 0xff, with 64 KiB of flash and 256 bytes of EEPROM,
        // and is then filled from the hex image.
        byte[] flash = new byte[0x10000];
        byte[] eeprom = new byte[0x100];
        Arrays.fill(flash, (byte) 0xff);
        Arrays.fill(eeprom, (byte) 0xff);
        readImage(flash, eeprom);
        // The dump holds flash from 0 to 0x10000 followed by EEPROM. Flash is compared only from
        // 0x800 on.
        assertArrayEquals(Arrays.copyOfRange(flash, 0x800, 0x10000), Arrays.copyOfRange(memory, 0x800, 0x10000));
        assertArrayEquals(eeprom, Arrays.copyOfRange(memory, 0x10000, 0x10100));
        // The byte at offset 0x3ff past the flash must read 0xff once the upgrade succeeds.
        assertEquals((byte) 0xff, memory[0x10000 + 0x3ff]);
    }

    @Test
    void aBootMarkThatDoesNotClearFailsTheUpgrade() throws Exception {
        // With --stuck-mark the device keeps its boot mark, and the service must end by reporting
        // a failed update.
        Process device = upgrade(File.createTempFile("kab", ".bin").getPath(), "--stuck-mark");
        waitUntil(() -> "Update failed.".equals(notice()));
        device.destroy();
        device.waitFor();
    }

    /** The Intel HEX image: data records to flash, or to EEPROM after the extended address 0020. */
    private static void readImage(byte[] flash, byte[] eeprom) throws Exception {
        // Writes go to flash until a type 4 record switches the target. Upper address 0020 selects
        // EEPROM and any other value selects flash. A type 0 record copies record[0] data bytes to
        // its 16-bit address in the current target.
        byte[] memory = flash;
        try (InputStream in = UpgradeTest.class.getResourceAsStream("/DSPB_Application.X.production.hex")) {
            for (String line : new String(in.readAllBytes(), StandardCharsets.US_ASCII).split("\n")) {
                // Drops the leading colon, leaving bytes in the order count, address high, address
                // low, type, then data.
                byte[] record = HexFormat.of().parseHex(line.substring(1).trim());
                int address = (record[1] & 0xff) << 8 | record[2] & 0xff;
                if (record[3] == 4) {
                    memory = record[5] == 0x20 ? eeprom : flash;
                } else if (record[3] == 0) {
                    System.arraycopy(record, 4, memory, address, record[0]);
                }
            }
        }
    }
}
