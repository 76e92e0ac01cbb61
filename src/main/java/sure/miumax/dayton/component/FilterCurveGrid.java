/*
 * Paints the static background for a filter response plot. It draws logarithmic frequency grid
 * lines, gain grid lines labelled on both sides, top and bottom border lines, and two shaded side
 * bars. All ranges, insets and value-to-pixel mappings come from the CurvePaneController, so the
 * grid lines up with whatever else uses the same transforms. Width or height changes trigger
 * resize, which resizes the canvas and then repaints.
 */
package sure.miumax.dayton.component;

import java.util.Objects;

import javafx.geometry.Insets;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.paint.Paint;
import javafx.scene.text.Font;
import javafx.scene.text.Text;

import sure.miumax.dayton.controller.CurvePaneController;

public class FilterCurveGrid extends Region {

    private static final double PREFERRED_WIDTH = 1000;
    private static final double PREFERRED_HEIGHT = 275;

    private Canvas canvas;
    private GraphicsContext ctx;
    private Pane pane;

    private final CurvePaneController controller;

    public FilterCurveGrid(CurvePaneController controller) {
        this.controller = controller;
        initGraphics();
        registerListeners();
    }

    private void initGraphics() {
        // When any preferred or actual dimension is not positive, a positive preferred size is
        // kept. Otherwise the 1000 by 275 default is applied.
        if (Double.compare(getPrefWidth(), 0.0) <= 0
                || Double.compare(getPrefHeight(), 0.0) <= 0
                || Double.compare(getWidth(), 0.0) <= 0
                || Double.compare(getHeight(), 0.0) <= 0) {
            if (getPrefWidth() > 0 && getPrefHeight() > 0) {
                setPrefSize(getPrefWidth(), getPrefHeight());
            } else {
                setPrefSize(PREFERRED_WIDTH, PREFERRED_HEIGHT);
            }
        }

        // The canvas always starts at the default size; resize later matches it to the preferred
        // size.
        canvas = new Canvas(PREFERRED_WIDTH, PREFERRED_HEIGHT);
        ctx = canvas.getGraphicsContext2D();

        pane = new Pane(canvas);

        getChildren().setAll(pane);

    }

    private void registerListeners() {
        widthProperty().addListener(observable -> resize());
        heightProperty().addListener(observable -> resize());
    }

    /**
     * Returns the number of decimal digits in the integer part, with a minimum of 1. For example,
     * 5 gives 1, 20 gives 2, and 1000 gives 4.
     */
    private int getFreqOrder(double frequency) {
        int result;

        int i = 10;
        double x = frequency;
        for (result = 1; x / i >= 1; result++, i *= 10) ;

        return result;
    }

    /**
     * Picks k as the smallest count for which plot height / (2k) is at most 30 px. It then lowers
     * k until it divides the integer max gain, and returns max gain / k. For example, a 235 px
     * plot gives k = 4 (235/8 ≈ 29.4), and a max gain of 20 then yields a 5 dB step.
     */
    private int getGainStep() {
        double height = (prefHeight(-1)) - controller.getInsets().getTop() - controller.getInsets().getBottom();

        int i = 1;

        while (height / (i++ * 2) > 30) ;

        while ((int) controller.getMaxGain() % (--i) != 0) ;

        return (int) controller.getMaxGain() / i;
    }

    private void drawGrid() {
        Text text = new Text();

        double width = prefWidth(-1);
        double height = prefHeight(-1);

        Insets padding = controller.getInsets();

        double minFreq = controller.getMinFreq();
        double maxFreq = controller.getMaxFreq();

        double minGain = controller.getMinGain();
        double maxGain = controller.getMaxGain();

        Font font =
                Font.loadFont(
                        Objects.requireNonNull(getClass().getResource("/fonts/Roboto-Thin.ttf"))
                                .toExternalForm(),
                        10);

        text.setFont(font);
        ctx.setFont(font);

        ctx.clearRect(0, 0, width, height);

        // draw grid line (vertical)
        double freq = controller.getMinFreq();
        // format holds the digit count of the last labelled frequency. A label is drawn only when
        // a new decade begins, or at the exact minimum or maximum.
        int format = getFreqOrder(freq);

        while (freq <= maxFreq) {
            double x = controller.transformFrequencyToX(freq);

            ctx.setStroke(Paint.valueOf("#68686830"));
            ctx.setLineWidth(1);
            ctx.strokeLine(x, padding.getTop(), x, height - padding.getBottom());

            if (format != getFreqOrder(freq) || freq == minFreq || freq == maxFreq) {
                format = getFreqOrder(freq);
                text.setText(String.valueOf((int) freq));
                ctx.setStroke(Paint.valueOf("#686868"));
                ctx.strokeText(String.valueOf((int) freq),
                        x - text.prefWidth(-1) / 2, height - padding.getBottom() + text.prefHeight(-1));
            }
            // The step is one unit of the current decade: 20, 30 … 90, then 100, 200 … 900, then
            // 1000 and so on. This gives a log-style grid. With a 20 to 20000 range, the labels
            // are 20, 100, 1000, 10000 and 20000.
            freq += Math.pow(10, getFreqOrder(freq) - 1);
        }

        // draw grid line (horizontal)
        int gain_step = getGainStep();


        // Lines run from max gain down in gain_step decrements while they stay at or above min
        // gain.
        double gain = maxGain;

        while (gain >= minGain) {
            double y = controller.transformGainToY(gain);

            ctx.setStroke(Paint.valueOf("#68686830"));
            ctx.setLineWidth(1);
            ctx.strokeLine(padding.getLeft(), y, width - padding.getRight(), y);

            ctx.setStroke(Paint.valueOf("#686868"));

            // The extreme gains carry no label. Positive values get a "+" prefix, zero shows as
            // "0dB", and values are truncated to int.
            if (gain != minGain && gain != maxGain) {
                String markText = "";
                if (gain > 0) markText += "+" + (int) gain;
                else if (gain < 0) markText = markText + (int) gain;
                else markText = markText + "0dB";

                text.setText(markText);
                ctx.strokeText(markText,
                        padding.getLeft() - 15 - text.prefWidth(-1),
                        y + text.prefHeight(-1) / 2 - 3);

                ctx.strokeText(markText,
                        width - padding.getRight() + 15,
                        y + text.prefHeight(-1) / 2 - 3);
            }
            gain -= gain_step;
        }

        // draw border
        ctx.setStroke(Paint.valueOf("#686868"));
        ctx.setLineWidth(2);
        // Thicker border lines along the top and bottom plot edges, inset 10 px from each side.
        ctx.strokeLine(10, padding.getTop(), width - 10, padding.getTop());
        ctx.strokeLine(10, height - padding.getBottom(), width - 10, height - padding.getBottom());

        ctx.setFill(Paint.valueOf("#397FF430"));
        ctx.fillRect(padding.getLeft() - 10, 10, 10, height - padding.getTop() - padding.getBottom());
        ctx.fillRect(width - padding.getRight(), 10, 10, height - padding.getTop() - padding.getBottom());
    }

    private void resize() {
        double width = prefWidth(-1);
        double height = prefHeight(-1);

        if (width > 0 && height > 0) {

            pane.setMaxSize(width, height);
            pane.setPrefSize(width, height);

            canvas.setWidth(width);
            canvas.setHeight(height);

            drawGrid();
        }
    }
}
