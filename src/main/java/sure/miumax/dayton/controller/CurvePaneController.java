/*
 * Draws an equalizer response chart in which x maps 20 Hz–20 kHz on a log2 scale and y maps −30 to
 * +30 dB inside fixed insets. layout() rebuilds everything from the FilterModel: a filled main
 * polygon that starts as a flat zero-gain line, one stroked FilterPolygon per filter item, and one
 * FilterCurveItem handle per item on the control layer. Each FilterPolygon listens to its item
 * and, on any change, subtracts its old curve from the main polygon and adds its new one, so the
 * main polygon stays the dB sum of the enabled filters. When the model's focus index changes, two
 * Q sliders are attached beside the focused handle.
 */
package sure.miumax.dayton.controller;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Slider;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Polygon;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.shape.StrokeLineJoin;

import sure.miumax.dayton.component.FilterCurveGrid;
import sure.miumax.dayton.component.FilterCurveItem;
import sure.miumax.dayton.controller.utils.AbstractFxmlPanelController;
import sure.miumax.dayton.model.FilterItemModel;
import sure.miumax.dayton.model.FilterModel;

@SuppressWarnings({"FieldCanBeLocal"})
public class CurvePaneController extends AbstractFxmlPanelController {
    // Plot margins in pixels (top 10, right 40, bottom 20, left 40); the clip rectangle in
    // layout() repeats these numbers, so both must change together.
    private final Insets insets = new Insets(10, 40, 20, 40);
    private final double minFreq = 20;
    private final double maxFreq = 20000;
    private final double minGain = -30;
    private final double maxGain = 30;

    // Handles keyed by the model's item index; layout() puts a new handle per index, replacing the
    // one stored under the same key, and the slider builders look the focused one up here.
    private final Map<Integer, FilterCurveItem> items;
    private final FilterModel model;

    // Ten stroke colors looked up by filter index in layout(), so item indices must lie in 0–9 or
    // colors.get throws IndexOutOfBoundsException.
    @SuppressWarnings({"MismatchedQueryAndUpdateOfCollection"})
    private static final List<Paint> colors = new ArrayList<>();
    static {
        colors.add(Paint.valueOf("#FFB5B5"));
        colors.add(Paint.valueOf("#FA7EFF"));
        colors.add(Paint.valueOf("#86D5FF"));
        colors.add(Paint.valueOf("#34FFC8"));
        colors.add(Paint.valueOf("#6AE859"));
        colors.add(Paint.valueOf("#9FD32A"));
        colors.add(Paint.valueOf("#F5E069"));
        colors.add(Paint.valueOf("#FF9D00"));
        colors.add(Paint.valueOf("#FF5800"));
        colors.add(Paint.valueOf("#AF4040"));
    }

    @FXML
    private StackPane gridHost;
    @FXML
    private Pane curveHost, controlHost;

    // Filled sum of all filter curves; FilterPolygon.repaintPath edits its y values in place, so
    // it must exist before any FilterPolygon is created.
    private Polygon mainPolygon;
    private List<FilterPolygon> polygons;

    public CurvePaneController(FilterModel model) {
        super(CurvePaneController.class.getResource("/fxml/CurvePane.fxml"), null);
        this.model = model;
        items = new HashMap<>();
    }

    public void repaint() {
        // Setting focus to -1 fires the focus listener when it was not already -1, removing
        // sliders bound to handles that layout() is about to replace.
        model.setFocusIndex(-1);
        layout();
    }

    public void layout() {
        curveHost.getChildren().clear();
        // Built before the filter polygons because each FilterPolygon constructor immediately adds
        // its curve into this polygon.
        mainPolygon = createMainPath();
        mainPolygon.setFill(Paint.valueOf("#397EF320"));
        // The old polygons and items stop following their filters
        if (polygons != null) polygons.forEach(FilterPolygon::dispose);
        items.values().forEach(FilterCurveItem::dispose);
        polygons = new ArrayList<>();
        model.getItems().forEach((index, filterItem) -> {
            FilterPolygon newPolygon = createPath(filterItem);
            newPolygon.setStroke(colors.get(index));
            polygons.add(newPolygon);
        });
        // Clip
        curveHost.setClip(new Rectangle(40, 10, getPanelRoot().prefWidth(-1)-80, getPanelRoot().prefHeight(-1)-30));
        // Populate
        curveHost.getChildren().add(mainPolygon);
        curveHost.getChildren().addAll(polygons);

        controlHost.getChildren().clear();
        // Directly store by order
        model.getItems().forEach((index, filterItem) ->
                items.put(index, new FilterCurveItem(this, filterItem)));
        controlHost.getChildren().addAll(items.values());
    }

    @Override
    protected void controllerDidLoadFxml() {
        // Pressing empty space in the control layer clears the focus, which through the listener
        // below removes the sliders.
        controlHost.setOnMousePressed(e -> model.setFocusIndex(-1));
        // Add new Instance of FilterCurveGrid
        gridHost.getChildren().add(new FilterCurveGrid(this));
        // Both steps run on every change, so only the newly focused item gets sliders, and none
        // remain when the new index is -1.
        model.focusIndexProperty().addListener((ov, o, index) -> {
            // Remove the sliders and re-create them for the newly focused item
            removeSlider();
            createSlider();
        });
    }

    private double log2(double x) {
        return Math.log(x) / Math.log(2);
    }

    /**
     * Frequencies are arranged OCTAVE-EVENLY where f_min = 20Hz and f_max = 20kHz
     */
    public double transformFrequencyToX(double freq) {
        // Usable width between the left and right insets
        final double maxX = getPanelRoot().prefWidth(-1) - insets.getLeft() - insets.getRight();
        // With a preferred width of 1080 the usable width is 1000 over log2(1000) ≈ 9.97 octaves:
        // 20 Hz maps to x = 40, 20 kHz to 1040, and about 632 Hz, their geometric mean, to 540.
        return (log2(freq) - log2(minFreq)) * (maxX / (log2(maxFreq) - log2(minFreq))) + insets.getLeft();
    }

    /**
     * Frequencies are arranged OCTAVE-EVENLY where f_min = 20Hz and f_max = 20kHz
     */
    public double transformXToFrequency(double x) {
        // Usable width between the left and right insets
        final double maxX = getPanelRoot().prefWidth(-1) - insets.getLeft() - insets.getRight();
        // Inverse of transformFrequencyToX; x values outside the inset band extrapolate beyond 20
        // Hz–20 kHz instead of being clamped.
        return Math.pow(2, (x - insets.getLeft()) / (maxX / (log2(maxFreq) - log2(minFreq))) + log2(minFreq));
    }

    /**
     * The topmost gain is +30dB and the bottom is -30dB, so the y~Gain ratio is (maxY - minY) / 60
     * The zero is at the vertical center
     */
    public double transformGainToY(double gain) {
        final double maxY = getPanelRoot().prefHeight(-1);
        // Scale is plot height over 60 dB: with a preferred height of 330 the plot is 300 px, the
        // 0 dB line sits at y = 160, and +30 dB maps to y = 10 and −30 dB to y = 310.
        return insets.getTop() + (maxY - insets.getTop() - insets.getBottom()) / 2 -
                gain * ((maxY - insets.getTop() - insets.getBottom()) / 60);
    }

    public double transformYToGain(double y) {
        final double maxY = getPanelRoot().prefHeight(-1);
        // Inverse of transformGainToY; with the same 330 px height, y = 160 gives 0 dB and y = 10
        // gives +30 dB.
        return (insets.getTop() + (maxY - insets.getTop() - insets.getBottom()) / 2 - y) /
                ((maxY - insets.getTop() - insets.getBottom()) / 60);
    }

    public double transformGainToMultiple(double gain) {
        // Converts dB to an amplitude ratio, 10^(|dB|/20); the sign is dropped, so +6 and −6 both
        // give about 2.0 and the caller restores the direction.
        return Math.pow(10, Math.abs(gain / 20));
    }

    // Returns one filter's response in dB at pixel column x, reading the model's gain in
    // hundredths of a dB and Q in thousandths, so a stored Q of 707 gives k = 0.707.
    public double computeGain(FilterItemModel model, double x) {
        double f = transformXToFrequency(x); // Frequency
        double f0 = model.getFrequency(); // Cutoff frequency
        double k = model.getQ() / 1000.0;
        double g = transformGainToMultiple(model.getGain() / 100.0);
        return switch (model.getType()) {
            // Boost and cut share one ratio and only its sign is flipped when gain ≤ 0; at f = f0
            // the ratio reduces to g, so a stored gain of ±600 peaks at exactly ±6 dB.
            case PEAKING -> model.getGain() <= 0?
                    -20 * Math.log10(Math.sqrt(
                    ((1 - (f/f0)*(f/f0))*(1 - (f/f0)*(f/f0)) + (g/(2*k))*(f/f0)*((g/(2*k))*(f/f0)))/
                            ((1 - (f/f0)*(f/f0))*(1 - (f/f0)*(f/f0)) + (1/(2*k))*(f/f0)*((1/(2*k))*(f/f0)))
            )): 20 * Math.log10(Math.sqrt(
                    ((1 - (f/f0)*(f/f0))*(1 - (f/f0)*(f/f0)) + (g/(2*k))*(f/f0)*((g/(2*k))*(f/f0)))/
                            ((1 - (f/f0)*(f/f0))*(1 - (f/f0)*(f/f0)) + (1/(2*k))*(f/f0)*((1/(2*k))*(f/f0)))
            ));
            // Notch ignores gain: the numerator vanishes at f = f0, the curve tends to 0 dB far
            // from it, and a larger k gives a narrower notch.
            case NOTCH -> 20 * Math.log10(Math.sqrt((Math.pow(f * f - f0 * f0, 2) /
                    (Math.pow(f * f - f0 * f0, 2) + Math.pow(f * f0 / k, 2)))));
            // Second-order high-pass; at f = f0 the expression reduces to 20·log10(k), about −3 dB
            // for k = 0.707, and it tends to 0 dB above the cutoff.
            case HIGH_PASS -> 20 *
                    Math.log10(1 * f * f / Math.sqrt(f * f * f * f -
                            (2 - 1 / (k * k)) * f * f * f0 * f0 + f0 * f0 * f0 * f0));
            // Low-pass with the same denominator and f0² on top: it tends to 0 dB below the cutoff
            // and falls 12 dB per octave far above it.
            case LOW_PASS -> 20 * Math.log10(1 * f0 * f0 / Math.sqrt(f * f * f * f -
                    (2 - 1 / (k * k)) * f * f * f0 * f0 + f0 * f0 * f0 * f0));
            // Any other filter type draws as a flat 0 dB line.
            default -> 0.0;
        };
    }

    // Both sliders are bound two-way to the same qProperty, so dragging either moves the other;
    // the range 1–30000 corresponds to k from 0.001 to 30 in computeGain. Requires a focus index
    // that has a handle in items.
    private Slider createLeftSlider() {
        FilterItemModel filterItem = model.getFilterItem(model.getFocusIndex());
        FilterCurveItem curveItem = items.get(model.getFocusIndex());
        Slider slider = new Slider();
        slider.setMin(1);
        slider.setMax(30000);
        slider.setPrefSize(80, 20);
        slider.valueProperty().bindBidirectional(filterItem.qProperty());
        // The listener is added before the bind so that the bind's first value already sets
        // visibility; the slider hides when it would start at or left of x = 0.
        slider.layoutXProperty().addListener((ov, o, n) ->
            // Only show when layoutX is positive
            slider.setVisible(n.intValue() > 0));
        slider.layoutXProperty().bind(curveItem.layoutXProperty().subtract(80));
        slider.layoutYProperty().bind(curveItem.layoutYProperty());
        return slider;
    }


    private Slider createRightSlider() {
        FilterItemModel filterItem = model.getFilterItem(model.getFocusIndex());
        FilterCurveItem curveItem = items.get(model.getFocusIndex());
        Slider slider = new Slider();
        // Rotated 180 degrees, so dragging it away from the handle moves Q the same way as
        // dragging the left slider away from it.
        slider.setRotate(180);
        slider.setMin(1);
        slider.setMax(30000);
        slider.setPrefSize(80, 20);
        slider.valueProperty().bindBidirectional(filterItem.qProperty());
        // Bounds listener
        slider.layoutXProperty().addListener((ov, o, n) ->
                // Only show when the slider fits within the control host
                slider.setVisible(n.intValue()+80 < controlHost.getWidth()));
        // Starts at the handle's right edge, using the handle's preferred width as read when the
        // slider is created.
        slider.layoutXProperty().bind(curveItem.layoutXProperty().add(curveItem.prefWidth(-1)));
        slider.layoutYProperty().bind(curveItem.layoutYProperty());
        return slider;
    }

    public void removeSlider() {
        // Sliders are collected first and removed in one call, since removing from the child list
        // while forEach walks it would modify the list during iteration.
        List<Node> removal = new ArrayList<>();
        controlHost.getChildren().forEach(node -> {
            if (node instanceof Slider) removal.add(node);
        });
        controlHost.getChildren().removeAll(removal);
    }

    public void createSlider() {
        // -1 means no item is focused, so no sliders are added.
        if (model.getFocusIndex() == -1) return;
        controlHost.getChildren().addAll(createLeftSlider(), createRightSlider());
    }

    // Emits one point per pixel column from 0 to maxX framed by two bottom corners, the same
    // layout repaintPath produces; the polygons are combined index by index, so the panel's
    // preferred size must not change between the two.
    private Polygon createMainPath() {
        Polygon newLine = new Polygon();
        final double maxX = getPanelRoot().prefWidth(-1);
        final double maxY = getPanelRoot().prefHeight(-1);
        // Start from the bottom-left corner
        newLine.getPoints().addAll(0.0, maxY);
        // Zero-gain line
        for (int i = 0; i <= maxX; i++) {
            double y = transformGainToY(0);
            newLine.getPoints().addAll((double) i, y);
        }
        // End at the bottom-right corner
        newLine.getPoints().addAll(maxX, maxY);
        return newLine;
    }

    private FilterPolygon createPath(FilterItemModel filterItem) {
        FilterPolygon newPolygon = new FilterPolygon(filterItem);
        newPolygon.setStrokeWidth(1);
        // Transparent bg
        newPolygon.setFill(Paint.valueOf("#00000000"));
        newPolygon.setStrokeLineCap(StrokeLineCap.ROUND);
        newPolygon.setStrokeLineJoin(StrokeLineJoin.ROUND);
        return newPolygon;
    }

    class FilterPolygon extends Polygon {
        private final FilterItemModel model;
        /**
         * One shared listener instance, so dispose() removes exactly what the constructor
         * registered.
         */
        private final ChangeListener<Object> listener = (ov, o, n) -> repaintPath();

        public FilterPolygon(FilterItemModel model) {
            this.model = model;
            model.enableProperty().addListener(listener);
            model.typeProperty().addListener(listener);
            model.frequencyProperty().addListener(listener);
            model.qProperty().addListener(listener);
            model.gainProperty().addListener(listener);
            // The first repaint has no old points, so it only adds this curve into the main
            // polygon.
            repaintPath();
        }

        /**
         * Called by layout() before the polygon is dropped; otherwise its listener would keep
         * editing the new main polygon through the outer field.
         */
        private void dispose() {
            model.enableProperty().removeListener(listener);
            model.typeProperty().removeListener(listener);
            model.frequencyProperty().removeListener(listener);
            model.qProperty().removeListener(listener);
            model.gainProperty().removeListener(listener);
        }

        /**
         * Adding dB values multiplies the filters' amplitude responses. A disabled filter leaves
         * its point list empty, so it adds nothing now and has nothing to subtract on the next
         * change.
         */
        private void repaintPath() {
            // Subtract this filter's previous contribution from the main polygon
            for (int i = 0; i < getPoints().size(); i += 2) {
                double gain = transformYToGain(getPoints().get(i+1));
                // Main polygon
                double mGain = transformYToGain(mainPolygon.getPoints().get(i+1));
                // Point i of both polygons belongs to the same pixel column, which is why the
                // values can be combined by index.
                mainPolygon.getPoints().set(i+1, transformGainToY(mGain - gain));
            }
            // Clear before adding
            getPoints().clear();
            if (model.isEnable()) {
                final double maxX = getPanelRoot().prefWidth(-1);
                final double maxY = getPanelRoot().prefHeight(-1);
                // Start from the bottom-left corner
                getPoints().addAll(0.0, maxY);
                // Arc
                for (int i = 0; i <= maxX; i++) {
                    getPoints().addAll((double) i, transformGainToY(computeGain(model, i)));
                }
                // End at the bottom-right corner
                getPoints().addAll(maxX, maxY);
            }
            // Add the new contribution back to the main polygon
            for (int i = 0; i < getPoints().size(); i += 2) {
                double gain = transformYToGain(getPoints().get(i+1));
                // Main polygon
                double mGain = transformYToGain(mainPolygon.getPoints().get(i+1));
                mainPolygon.getPoints().set(i+1, transformGainToY(mGain + gain));
            }
        }
    }

    public Insets getInsets() {
        return insets;
    }

    public double getMinFreq() {
        return minFreq;
    }

    public double getMaxFreq() {
        return maxFreq;
    }

    public double getMinGain() {
        return minGain;
    }

    public double getMaxGain() {
        return maxGain;
    }
}
