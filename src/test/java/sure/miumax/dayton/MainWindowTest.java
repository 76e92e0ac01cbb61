/*
 * Exercises the main window with no device attached. Band panels clamp and store their values,
 * curve points follow and drive their band, and stereo and mono keep separate band sets. Bypass
 * and reset restore each set, and volume and mute write their data slots. All tests share one main
 * stage and the model singletons, so a test first selects the set it relies on, and some tests put
 * back what they change. Every check runs on the FX thread through fx.
 */
package sure.miumax.dayton;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static sure.miumax.dayton.RunningApp.find;
import static sure.miumax.dayton.RunningApp.fx;
import static sure.miumax.dayton.RunningApp.text;
import static sure.miumax.dayton.RunningApp.type;

import java.util.List;

import javafx.scene.Node;
import javafx.scene.chart.NumberAxis;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.shape.Polygon;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import sure.miumax.dayton.component.FilterCurveItem;
import sure.miumax.dayton.controller.CurvePaneController;
import sure.miumax.dayton.controller.MainWindowController;
import sure.miumax.dayton.model.DataModel;
import sure.miumax.dayton.model.enums.FilterType;
import sure.miumax.dayton.skin.CustomSliderSkin;

/** Jobs 1 and 4 to 7: the main window, its band panels, curve, sets, bypass, reset, volume and mute. */
class MainWindowTest {
    private static Stage main;

    @BeforeAll
    static void start() throws Exception {
        main = RunningApp.mainStage();
    }

    private static Node band(int index) {
        return RunningApp.band(main, index);
    }

    /**
     * Curve points are FilterCurveItem buttons in controlHost labelled with the one-based band
     * number, so band 4 is the button with text 5; index + 1 is added before the string
     * concatenation. Throws if no such point is shown.
     */
    private static FilterCurveItem point(int index) {
        return ((Pane) find(main, "controlHost")).getChildren().stream()
                .filter(n -> n instanceof FilterCurveItem && ((Button) n).getText().equals(index + 1 + ""))
                .map(n -> (FilterCurveItem) n).findFirst().orElseThrow();
    }

    /** The band panel of the stereo set, enabled as PEAKING at that frequency. */
    private static Node stereoPeakingBand(int index, String frequency) {
        ((ToggleButton) find(main, "stereoButton")).fire();
        // The panel is fetched after stereo is selected, because switching sets reloads the
        // panels.
        Node band = band(index);
        ((ChoiceBox<FilterType>) find(band, "typeChoiceBox")).setValue(FilterType.PEAKING);
        ((CheckBox) find(band, "enableCheckBox")).setSelected(true);
        type(find(band, "frequencyTextField"), frequency);
        return band;
    }

    private static void mouse(Node node, javafx.event.EventType<MouseEvent> type, double screenX, double screenY) {
        // Sets only the screen coordinates, with scene coordinates at zero and a click count of 1.
        // The true after the four modifier flags is primaryButtonDown, so a drag reads as made
        // with the button held.
        node.fireEvent(new MouseEvent(type, 0, 0, screenX, screenY, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, false, false, false, null));
    }

    @Test
    void startShowsTheMainWindow() throws Exception {
        // These values hold only while no device is connected, since a connect changes the status
        // text and the Save button.
        fx(() -> {
            assertTrue(main.isShowing());
            assertEquals("KABX v2.0.1", main.getTitle());
            assertEquals(10, ((HBox) find(main, "filterHost")).getChildren().size());
            assertEquals("KAB not connected", ((Label) find(main, "linkStatusLabel")).getText());
            assertTrue(find(main, "saveButton").isDisabled());
            assertTrue(((ToggleButton) find(main, "stereoButton")).isSelected());
        });
    }

    @Test
    void bandEditsAreClampedAndMoveTheCurve() throws Exception {
        fx(() -> {
            // Band 4 of the stereo set, whose curve point is the button labelled 5.
            Node band = stereoPeakingBand(4, "1000");
            double before = point(4).getLayoutX();
            // 30000 is above the range, so it is clamped to 20000 both in the field and in slot 25
            // of table 97. A higher frequency moves the point to the right.
            type(find(band, "frequencyTextField"), "30000");
            assertEquals("20000", text(band, "frequencyTextField"));
            assertEquals(20000, DataModel.getInstance().getAppData("97", 25));
            assertTrue(point(4).getLayoutX() > before);
            // Below the range, 5 becomes 20. Q 45 becomes 30.000, and gain -25 becomes -18.00,
            // which the slider holds in hundredths as -1800.
            type(find(band, "frequencyTextField"), "5");
            assertEquals("20", text(band, "frequencyTextField"));
            type(find(band, "qTextField"), "45");
            assertEquals("30.000", text(band, "qTextField"));
            type(find(band, "gainTextField"), "-25");
            assertEquals("-18.00", text(band, "gainTextField"));
            assertEquals(-1800.0, ((Slider) find(band, "gainSlider")).getValue());
            ((ChoiceBox<FilterType>) find(band, "typeChoiceBox")).setValue(FilterType.HIGH_PASS);
            // Switching to HIGH_PASS zeroes the gain in the field and in slot 27, and disables the
            // gain slider.
            assertEquals("0.00", text(band, "gainTextField"));
            assertEquals(0, DataModel.getInstance().getAppData("97", 27));
            assertTrue(find(band, "gainSlider").isDisabled());
        });
    }

    @Test
    void dragAndQSlidersOfTheFocusedPoint() throws Exception {
        fx(() -> {
            // The gain starts at 0, so any rise from the drag shows up as a value above 0.
            Node band = stereoPeakingBand(1, "100");
            type(find(band, "gainTextField"), "0");
            FilterCurveItem point = point(1);
            // A press at screen (0,0) then a drag to (200,-40) moves the point right and up, which
            // must raise both frequency and gain.
            mouse(point, MouseEvent.MOUSE_PRESSED, 0, 0);
            mouse(point, MouseEvent.MOUSE_DRAGGED, 200, -40);
            assertTrue(Integer.parseInt(text(band, "frequencyTextField")) > 100);
            assertTrue(Double.parseDouble(text(band, "gainTextField")) > 0);
            // After the press, controlHost holds exactly two sliders, the Q sliders of the focused
            // point. Q is kept in thousandths, so 5000 shows as 5.000, and the other slider
            // follows.
            Slider[] q = ((Pane) find(main, "controlHost")).getChildren().stream()
                    .filter(n -> n instanceof Slider).toArray(Slider[]::new);
            assertEquals(2, q.length);
            q[0].setValue(5000);
            assertEquals("5.000", text(band, "qTextField"));
            assertEquals(5000.0, q[1].getValue());
        });
    }

    @Test
    void afterARepaintTheCurveStillSumsTheBands() throws Exception {
        // mainWindowController is a static field, hence the null owner. Both controllers are
        // reached by reflection so the test can call repaint and transformYToGain directly.
        Object window = RunningApp.field(DaytonApplication.class, null, "mainWindowController");
        CurvePaneController curve = (CurvePaneController) RunningApp.field(MainWindowController.class, window, "curvePaneController");
        fx(() -> {
            Node band = stereoPeakingBand(6, "2000");
            type(find(band, "gainTextField"), "6");
            // Repainting between two gain edits makes the check cover a curve rebuilt by repaint
            // and then updated by an edit.
            curve.repaint();
            type(find(band, "gainTextField"), "-3");
            // The second child of controlHost's parent holds the polygons: first the summed curve,
            // then one polygon per band, which is empty when the band draws nothing.
            List<Node> curves = ((Pane) find(main, "controlHost").getParent().getChildrenUnmodifiable().get(1)).getChildren();
            List<Double> sum = ((Polygon) curves.get(0)).getPoints();
            // the y of each point of the arc, between the two bottom corners
            for (int i = 3; i < sum.size() - 2; i += 2) {
                double gain = 0;
                for (Node filter : curves.subList(1, curves.size())) {
                    List<Double> points = ((Polygon) filter).getPoints();
                    // An empty band adds 0. Otherwise index i must hold the same x sample in every
                    // band polygon as in the sum, or the totals would not line up.
                    gain += points.isEmpty() ? 0 : curve.transformYToGain(points.get(i));
                }
                // Converted back to gain, each y of the summed curve must equal the total of the
                // band gains at that point, within 1e-6.
                assertEquals(gain, curve.transformYToGain(sum.get(i)), 1e-6);
            }
        });
    }

    @Test
    void theMirroredGainAxisFollowsTheSliderSizeAndRange() throws Exception {
        fx(() -> {
            Slider slider = find(band(8), "gainSlider");
            CustomSliderSkin skin = (CustomSliderSkin) slider.getSkin();
            // Changes height and range, then lays the scene out at once so both axes are resized
            // before they are measured.
            slider.setPrefHeight(150);
            slider.setMax(2400);
            main.getScene().getRoot().layout();
            NumberAxis axis = skin.tickLine();
            NumberAxis mirrored = skin.oppositeTickLine();
            assertEquals(axis.getHeight(), mirrored.getHeight());
            assertEquals(axis.getLayoutY(), mirrored.getLayoutY());
            assertEquals(2400, mirrored.getUpperBound());
            // Puts the range and height back to 1800 and 200 for the tests that follow.
            slider.setMax(1800);
            slider.setPrefHeight(200);
        });
    }

    @Test
    void stereoAndMonoReloadThePanels() throws Exception {
        fx(() -> {
            // 111 is typed in stereo and 333 in mono, and each value must survive switching back
            // and forth. The mono edit lands in slot 5 of table 9a.
            ToggleButton stereo = find(main, "stereoButton");
            ToggleButton mono = find(main, "monoButton");
            stereo.fire();
            type(find(band(0), "frequencyTextField"), "111");
            mono.fire();
            assertTrue(mono.isSelected());
            type(find(band(0), "frequencyTextField"), "333");
            assertEquals(333, DataModel.getInstance().getAppData("9a", 5));
            stereo.fire();
            assertEquals("111", text(band(0), "frequencyTextField"));
            mono.fire();
            assertEquals("333", text(band(0), "frequencyTextField"));
            // Leaves stereo selected for later tests.
            stereo.fire();
        });
    }

    @Test
    void bypassAndResetOfEachSet() throws Exception {
        fx(() -> {
            ((ToggleButton) find(main, "stereoButton")).fire();
            // Bypass and Reset are found by their text among all buttons in the main scene, and
            // they act on the selected set.
            Button[] buttons = RunningApp.buttons(main.getScene().getRoot());
            Button bypass = java.util.Arrays.stream(buttons).filter(b -> "Bypass".equals(b.getText())).findFirst().orElseThrow();
            Button reset = java.util.Arrays.stream(buttons).filter(b -> "Reset".equals(b.getText())).findFirst().orElseThrow();
            bypass.fire();
            for (int i = 0; i < 10; i++) {
                assertFalse(((CheckBox) find(band(i), "enableCheckBox")).isSelected());
            }
            // The stereo reset enables all ten bands as PEAKING at 31 up to 16000, with Q 0.724
            // and gain 0.
            reset.fire();
            int[] frequencies = {31, 62, 125, 250, 500, 1000, 2000, 4000, 8000, 16000};
            for (int i = 0; i < 10; i++) {
                assertTrue(((CheckBox) find(band(i), "enableCheckBox")).isSelected());
                assertEquals(FilterType.PEAKING, ((ChoiceBox<?>) find(band(i), "typeChoiceBox")).getValue());
                assertEquals(frequencies[i] + "", text(band(i), "frequencyTextField"));
                assertEquals("0.724", text(band(i), "qTextField"));
                assertEquals("0.00", text(band(i), "gainTextField"));
            }
            ((ToggleButton) find(main, "monoButton")).fire();
            // The mono reset differs: only bands 2 and 3 are enabled, as LOW_PASS at 220, and the
            // rest are PEAKING at 200.
            reset.fire();
            for (int i = 0; i < 10; i++) {
                boolean lowPass = i == 2 || i == 3;
                assertEquals(lowPass, ((CheckBox) find(band(i), "enableCheckBox")).isSelected());
                assertEquals(lowPass ? FilterType.LOW_PASS : FilterType.PEAKING, ((ChoiceBox<?>) find(band(i), "typeChoiceBox")).getValue());
                assertEquals(lowPass ? "220" : "200", text(band(i), "frequencyTextField"));
            }
            ((ToggleButton) find(main, "stereoButton")).fire();
        });
    }

    @Test
    void volumeAndMuteSetTheirSlots() throws Exception {
        fx(() -> {
            Slider volume = find(main, "volumeSlider");
            CheckBox mute = find(main, "muteButton");
            Label label = find(main, "volumeLabel");
            // Unmutes first, because muting disables the slider and the label, as checked below.
            if (mute.isSelected()) {
                mute.fire();
            }
            // 16384 shows as 12.0dB but is stored as 16383, in slots 3 and 4 of table 09 and in
            // slot 3 of table 0a. A value of 1 shows as -72.3dB and stores 0.
            volume.setValue(16384);
            assertEquals("12.0dB", label.getText());
            assertEquals(16383, DataModel.getInstance().getAppData("09", 3));
            assertEquals(16383, DataModel.getInstance().getAppData("09", 4));
            assertEquals(16383, DataModel.getInstance().getAppData("0a", 3));
            volume.setValue(1);
            assertEquals("-72.3dB", label.getText());
            assertEquals(0, DataModel.getInstance().getAppData("09", 3));
            // Mute writes 3 to slot 2 of tables 09 and 0a and disables the volume controls;
            // unmuting writes 0 back.
            mute.fire();
            assertEquals(3, DataModel.getInstance().getAppData("09", 2));
            assertEquals(3, DataModel.getInstance().getAppData("0a", 2));
            assertTrue(volume.isDisabled() && label.isDisabled());
            mute.fire();
            assertEquals(0, DataModel.getInstance().getAppData("09", 2));
            assertEquals(0, DataModel.getInstance().getAppData("0a", 2));
        });
    }
}
