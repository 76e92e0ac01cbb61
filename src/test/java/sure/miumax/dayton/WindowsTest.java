/*
 * Opens the DRC and Effects windows from the main menu and checks their field clamping, their
 * reset buttons and the data slots their edits write. It then checks a close request with unsaved
 * changes, and a full export and import through the controller's static writeFile and private
 * readFile. The tests share the main stage and the model singletons, so each closes the windows it
 * opens and clears the flags it sets. open fires a menu item and then finds the new window by the
 * id of a node inside it.
 */
package sure.miumax.dayton;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static sure.miumax.dayton.RunningApp.buttons;
import static sure.miumax.dayton.RunningApp.find;
import static sure.miumax.dayton.RunningApp.fx;
import static sure.miumax.dayton.RunningApp.stage;
import static sure.miumax.dayton.RunningApp.text;
import static sure.miumax.dayton.RunningApp.type;

import java.io.BufferedReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Method;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import sure.miumax.dayton.controller.MainWindowController;
import sure.miumax.dayton.model.AppModel;
import sure.miumax.dayton.model.DataModel;
import sure.miumax.dayton.model.EffectsModel;

/** Jobs 8, 9, 11, 12: the DRC and Effects windows, closing with unsaved changes, export and import. */
class WindowsTest {
    private static Stage main;

    @BeforeAll
    static void start() throws Exception {
        main = RunningApp.mainStage();
    }

    /**
     * The window is looked up in a second FX task, after the menu action has shown it; the result
     * is null if no showing window holds that id.
     */
    private static Stage open(String menuItem, String id) throws Exception {
        fx(() -> RunningApp.menuItem(main, menuItem).fire());
        return fx(() -> stage(id));
    }

    @Test
    void drcWindowClampsAndResetsEachPane() throws Exception {
        Stage drc = open("drcMenuItem", "host");
        fx(() -> {
            // The DRC window holds two panes, stereo first and mono second, and both use the same
            // field ids.
            Node stereo = ((HBox) find(drc, "host")).getChildren().get(0);
            Node mono = ((HBox) find(drc, "host")).getChildren().get(1);
            assertEquals("Stereo", ((CheckBox) find(stereo, "enable")).getText());
            assertEquals("Mono", ((CheckBox) find(mono, "enable")).getText());
            ((CheckBox) find(stereo, "enable")).setSelected(true);
            // -95 is below the range and clamps to -90.00, stored in hundredths as -9000 in slot 7
            // of table 98.
            type(find(stereo, "threshold"), "-95");
            assertEquals("-90.00", text(stereo, "threshold"));
            assertEquals(-9000, DataModel.getInstance().getAppData("98", 7));
            // Ratio 5000 clamps to 1000, and attack 9999 clamps to 7500.
            type(find(stereo, "ratio"), "5000");
            type(find(stereo, "attack"), "9999");
            assertEquals("1000", text(stereo, "ratio"));
            assertEquals("7500", text(stereo, "attack"));
            // The first button of the stereo pane resets it to threshold 0.00, ratio 100, attack 1
            // and release 1000.
            buttons(stereo)[0].fire();
            assertEquals("0.00", text(stereo, "threshold"));
            assertEquals("100", text(stereo, "ratio"));
            assertEquals("1", text(stereo, "attack"));
            assertEquals("1000", text(stereo, "release"));
            ((CheckBox) find(mono, "enable")).setSelected(true);
            // A mono edit writes table 9b and leaves stereo's release in slot 16 of table 98 at
            // 1000.
            type(find(mono, "release"), "20");
            assertEquals(20, DataModel.getInstance().getAppData("9b", 16));
            assertEquals(1000, DataModel.getInstance().getAppData("98", 16));
            drc.close();
        });
    }

    @Test
    void effectsWindowClampsResetsAndSetsSlots() throws Exception {
        Stage effects = open("effectsMenuItem", "nsRatio");
        fx(() -> {
            Parent root = effects.getScene().getRoot();
            EffectsModel model = AppModel.getInstance().getEffectsModel();
            // Enables the three effect groups in the model before their fields are edited.
            model.setNsEnable(true);
            model.setVirtualBassEnable(true);
            model.setV3dEnable(true);
            // Out-of-range entries clamp: ratio 5000 to 1000, threshold -99 to -90.00 (stored as
            // -9000 in slot 1 of table 81), frequency 10 up to 30 and intensity 500 to 100.
            type(find(root, "nsRatio"), "5000");
            type(find(root, "nsThreshold"), "-99");
            type(find(root, "vbFrequency"), "10");
            type(find(root, "v3dIntensity"), "500");
            assertEquals("1000", text(root, "nsRatio"));
            assertEquals("-90.00", text(root, "nsThreshold"));
            assertEquals(-9000, DataModel.getInstance().getAppData("81", 1));
            assertEquals("30", text(root, "vbFrequency"));
            assertEquals("100", text(root, "v3dIntensity"));
            ((CheckBox) find(root, "vbBassEnhanced")).setSelected(false);
            // Fires every button in the window, and afterwards each group holds its defaults,
            // including the rechecked bass enhancement box.
            Button[] resets = buttons(root);
            for (Button reset : resets) {
                reset.fire();
            }
            assertEquals("3", text(root, "nsRatio"));
            assertEquals("-45.00", text(root, "nsThreshold"));
            assertEquals("5", text(root, "nsAttack"));
            assertEquals("500", text(root, "nsRelease"));
            assertEquals("100", text(root, "vbFrequency"));
            assertEquals("35", text(root, "vbIntensity"));
            assertTrue(((CheckBox) find(root, "vbBassEnhanced")).isSelected());
            assertEquals("50", text(root, "v3dIntensity"));
            CheckBox swap = find(root, "lrSwapEnable");
            CheckBox phase = find(root, "subPhaseEnable");
            // L/R swap writes slot 7 of table 09, and sub phase sets slots 0 and 1 of table 99.
            // Clearing them writes 0 back to slot 7 and slot 1.
            swap.setSelected(true);
            phase.setSelected(true);
            assertEquals(1, DataModel.getInstance().getAppData("09", 7));
            assertEquals(1, DataModel.getInstance().getAppData("99", 0));
            assertEquals(1, DataModel.getInstance().getAppData("99", 1));
            swap.setSelected(false);
            phase.setSelected(false);
            assertEquals(0, DataModel.getInstance().getAppData("09", 7));
            assertEquals(0, DataModel.getInstance().getAppData("99", 1));
            effects.close();
        });
    }

    @Test
    void closingWithUnsavedChangesAsksAndCancelKeepsRunning() throws Exception {
        fx(() -> {
            // With needSave set, the close handler must consume the request and show a prompt,
            // found by its cancelButton. Cancel closes only the prompt and leaves the main window
            // showing.
            AppModel.getInstance().getDeviceModel().setNeedSave(true);
            WindowEvent request = new WindowEvent(main, WindowEvent.WINDOW_CLOSE_REQUEST);
            main.getOnCloseRequest().handle(request);
            assertTrue(request.isConsumed());
            Stage save = stage("cancelButton");
            assertNotNull(save);
            ((Button) find(save, "cancelButton")).fire();
            assertFalse(save.isShowing());
            assertNull(stage("cancelButton"));
            assertTrue(main.isShowing());
            AppModel.getInstance().getDeviceModel().setNeedSave(false);
        });
    }

    @Test
    void exportThenImportBringsEveryModelBack() throws Exception {
        MainWindowController controller = (MainWindowController) RunningApp.field(DaytonApplication.class, null, "mainWindowController");
        // readFile is private and takes a BufferedReader, so it is called by reflection.
        Method readFile = MainWindowController.class.getDeclaredMethod("readFile", BufferedReader.class);
        readFile.setAccessible(true);
        AppModel app = AppModel.getInstance();
        fx(() -> {
            // Each filter item is changed inside its own set by switching modes: band 3 gain -725
            // in 97 and band 2 frequency 440 in 9a, then back to 97.
            app.getFilterModel().setFilterMode("97");
            app.getFilterModel().getFilterItem(3).setGain(-725);
            app.getFilterModel().setFilterMode("9a");
            app.getFilterModel().getFilterItem(2).setFrequency(440);
            app.getFilterModel().setFilterMode("97");
            app.getStereoDrcModel().setThreshold(-12.5);
            app.getMonoDrcModel().setRatio(7);
            app.getEffectsModel().setVbIntensity(77);
            app.getEffectsModel().setLRSwapEnable(true);
            app.getVolumeModel().setVolume(4000);
            app.getVolumeModel().setMute(false);
        });
        String exported = fx(() -> {
            StringWriter text = new StringWriter();
            MainWindowController.writeFile(new PrintWriter(text, true));
            return text.toString();
        });
        // \R splits on any kind of line break, so the check holds whatever separator PrintWriter
        // writes.
        String[] lines = exported.split("\\R");
        String[] order = {":09 ", ":0a ", ":81 ", ":83 ", ":84 ", ":97 ", ":98 ", ":99 ", ":9a ", ":9b "};
        // Each table gets exactly one line, starting with a colon and the table id, in this fixed
        // order.
        assertEquals(order.length, lines.length);
        for (int i = 0; i < order.length; i++) {
            assertTrue(lines[i].startsWith(order[i]), lines[i]);
        }
        fx(() -> {
            // Moves every value away from what was exported, including a reset of both filter
            // sets, so the import has to restore each one.
            app.getFilterModel().reset();
            app.getFilterModel().setFilterMode("9a");
            app.getFilterModel().reset();
            app.getFilterModel().setFilterMode("97");
            app.getStereoDrcModel().setThreshold(0);
            app.getMonoDrcModel().setRatio(100);
            app.getEffectsModel().setVbIntensity(35);
            app.getEffectsModel().setLRSwapEnable(false);
            app.getVolumeModel().setVolume(1);
            app.getVolumeModel().setMute(true);
            // After readFile, writing again must give exactly the exported text, which shows that
            // nothing was lost or changed in the round trip.
            readFile.invoke(controller, new BufferedReader(new StringReader(exported)));
            assertEquals(-725, app.getFilterModel().getFilterItem(3).getGain());
            assertEquals(-12.5, app.getStereoDrcModel().getThreshold());
            assertEquals(7, app.getMonoDrcModel().getRatio());
            assertEquals(77, app.getEffectsModel().getVbIntensity());
            assertTrue(app.getEffectsModel().isLRSwapEnable());
            assertEquals(4000, app.getVolumeModel().getVolume());
            assertFalse(app.getVolumeModel().isMute());
            app.getFilterModel().setFilterMode("9a");
            assertEquals(440, app.getFilterModel().getFilterItem(2).getFrequency());
            app.getFilterModel().setFilterMode("97");
            StringWriter again = new StringWriter();
            MainWindowController.writeFile(new PrintWriter(again, true));
            assertEquals(exported, again.toString());
        });
    }
}
