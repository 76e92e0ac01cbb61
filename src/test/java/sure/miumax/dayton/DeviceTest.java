/*
 * Drives the running program against a separate device process started from stubs/kab_device.py.
 * The process prints its serial port as its first output line, and a background thread gathers its
 * later lines into a shared list that the tests search. The tests run in a fixed order and share
 * one connection and one device state: connect and check the loaded values, edit, save, then pause
 * and resume the process, reconnect, check that the edits survived, and finally end the process.
 */
package sure.miumax.dayton;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static sure.miumax.dayton.RunningApp.find;
import static sure.miumax.dayton.RunningApp.fx;
import static sure.miumax.dayton.RunningApp.menuItem;
import static sure.miumax.dayton.RunningApp.text;
import static sure.miumax.dayton.RunningApp.type;
import static sure.miumax.dayton.RunningApp.waitUntil;

import java.io.BufferedReader;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import sure.miumax.dayton.model.AppModel;
import sure.miumax.dayton.serial.Serial;

/** Jobs 2, 3, 4 (write frames) and 10: the program against the KAB stand-in of stubs/. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DeviceTest {
    private static Stage main;
    private static Process device;
    private static String port;
    /**
     * A copy-on-write list, because the reader thread appends to it while waitUntil polls it from
     * the FX thread.
     */
    private static final List<String> written = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void startDevice() throws Exception {
        main = RunningApp.mainStage();
        device = RunningApp.startDevice();
        BufferedReader output = RunningApp.output(device);
        // The port line must be read before the reader thread starts, or the thread would take it
        // into written instead.
        port = output.readLine();
        Thread reader = new Thread(() -> output.lines().forEach(written::add));
        // Daemon, so the reader blocked on the process output never keeps the JVM alive after the
        // tests.
        reader.setDaemon(true);
        reader.start();
        connect();
    }

    /** What SearchScheduledService does with a port it finds. */
    private static void connect() throws Exception {
        // Opens the port at 115200 baud and marks the model connected on the FX thread. Waiting
        // for the initialization notice keeps any check from running before the device state has
        // loaded.
        assertTrue(Serial.getInstance().connectToSerialPort(port, 115200));
        fx(() -> AppModel.getInstance().getDeviceModel().setConnected(true));
        waitUntil(() -> "Initialization Completed.".equals(AppModel.getInstance().getNoticeModel().getNotice()));
    }

    @AfterAll
    static void end() {
        device.destroyForcibly();
    }

    private static Node band(int index) {
        return RunningApp.band(main, index);
    }

    private static String status() {
        return ((Label) find(main, "linkStatusLabel")).getText();
    }

    @Test
    @Order(1)
    void connectShowsTheDeviceState() throws Exception {
        // The expected values are the device's state as loaded on connect. Firing doneButton
        // closes the window that holds it, so later tests start with only the main window.
        fx(() -> {
            assertEquals("KAB", status());
            assertEquals("3.50", text(band(0), "gainTextField"));
            assertEquals("-4.50", text(band(2), "gainTextField"));
            assertFalse(((CheckBox) find(band(5), "enableCheckBox")).isSelected());
            assertEquals(8192, ((Slider) find(main, "volumeSlider")).getValue());
            assertFalse(((CheckBox) find(main, "muteButton")).isSelected());
            assertEquals(-20.0, AppModel.getInstance().getStereoDrcModel().getThreshold());
            assertEquals(-60.0, AppModel.getInstance().getEffectsModel().getNsThreshold());
            assertTrue(AppModel.getInstance().getEffectsModel().isSubPhase());
            assertTrue(menuItem(main, "upgradeMenuItem").isDisable());
            ((Button) find(RunningApp.stage("doneButton"), "doneButton")).fire();
        });
    }

    @Test
    @Order(2)
    void editsReachTheDevice() throws Exception {
        // Each type presses Enter so the edit commits. The DRC window opened by the menu item is
        // found in the next FX task, once the menu action has run.
        fx(() -> {
            type(find(band(0), "gainTextField"), "5.50");
            type(find(band(1), "gainTextField"), "-0.29");
            type(find(band(2), "gainTextField"), "-6.25");
            type(find(band(3), "qTextField"), "1.001");
            menuItem(main, "drcMenuItem").fire();
        });
        fx(() -> {
            Stage drc = RunningApp.stage("threshold");
            type(find(drc, "threshold"), "-30");
            drc.close();
        });
        // Waits until the device has printed each of these four frame lines, which shows the edits
        // were sent over the port.
        waitUntil(() -> written.contains("97 17 f9bf") && written.contains("97 12 ffb5") && written.contains("97 21 03e9") && written.contains("98 7 f448"));
        // The leading asterisk marks unsaved changes; the next test checks that saving removes it.
        fx(() -> assertEquals("* KAB", status()));
    }

    @Test
    @Order(3)
    void saveWritesTheEepromAndClearsTheMark() throws Exception {
        fx(() -> ((Button) find(main, "saveButton")).fire());
        // The device prints saved once the save reaches it, and only then is the status checked.
        waitUntil(() -> written.contains("saved"));
        fx(() -> assertEquals("KAB", status()));
    }

    @Test
    @Order(4)
    void anUnansweredHandshakeOrAClosedPortLosesTheDevice() throws Exception {
        // Stopping the process leaves its port open but unanswered, which the program must still
        // report as a disconnect.
        new ProcessBuilder("kill", "-STOP", "" + device.pid()).start().waitFor();
        waitUntil(() -> "KAB not connected".equals(status()));
        fx(() -> assertEquals("Device Disconnected.", AppModel.getInstance().getNoticeModel().getNotice()));
        // After resuming, connect reloads the state from the device, so the values checked below
        // come from the device and not from the old UI.
        new ProcessBuilder("kill", "-CONT", "" + device.pid()).start().waitFor();
        Thread.sleep(500); // the stand-in answers the handshakes it missed before the port opens again
        connect();
        fx(() -> {
            assertEquals("5.50", text(band(0), "gainTextField"));
            assertEquals("-0.29", text(band(1), "gainTextField"));
            assertEquals("1.001", text(band(3), "qTextField"));
        });
        // Ending the process closes its port, the second way a device is lost.
        device.destroy();
        waitUntil(() -> "KAB not connected".equals(status()));
        fx(() -> assertEquals("Device Disconnected.", AppModel.getInstance().getNoticeModel().getNotice()));
    }
}
