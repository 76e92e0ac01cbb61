/*
 * A slider skin that gives the slider a label formatter showing zero as "0dB" and other values
 * divided by 100 with a sign. For non-horizontal sliders it also centres the track and thumb
 * horizontally and, when tick marks show, adds a second tick axis on the opposite side. Layout
 * runs the base layout first, then finds the nodes by position in the slider's child list: the
 * tick axis at index 0, the mirrored axis at index 1 once added, the track second to last and the
 * thumb last.
 */
package sure.miumax.dayton.skin;

import javafx.geometry.Orientation;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.chart.NumberAxis;
import javafx.scene.control.Slider;
import javafx.scene.control.skin.SliderSkin;
import javafx.scene.layout.StackPane;
import javafx.util.StringConverter;

public class CustomSliderSkin extends SliderSkin {
    /**
     * Adapts Number values to the slider's Double label formatter, looked up at each call; null
     * becomes an empty string.
     */
    StringConverter<Number> stringConverterWrapper = new StringConverter<Number>() {
        Slider slider = getSkinnable();
        @Override
        public String toString(Number object) {
            return object != null ? slider.getLabelFormatter().toString(object.doubleValue()) : "";
        }

        @Override
        public Number fromString(String string) {
            return slider.getLabelFormatter().fromString(string);
        }
    };

    public CustomSliderSkin(Slider control) {
        super(control);

        // Example: 250 has intValue 250 > 0, so it gives "+" + (int) 2.5 = "+2"; -150 gives "-1"
        // because the cast truncates toward zero; 0.7 has intValue 0 and gives "0dB"; 50 gives
        // "+0".
        control.setLabelFormatter(new StringConverter<Double>() {

            @Override
            public String toString(Double d) {
                if (d.intValue() == 0) {
                    return "0dB";
                } else if (d.intValue() > 0) {
                    return "+" + (int) (d / 100.0);
                } else {
                    return "" + (int) (d / 100.0);
                }
            }

            @Override
            public Double fromString(String s) {
                // "+2" parses to 2.0 and returns 200.0, so 250 formatted then parsed comes back as
                // 200.
                return s.equals("0dB") ? 0.0 : Double.parseDouble(s) * 100.0;
            }
        });
    }

    @Override
    protected void layoutChildren(double x, double y, double w, double h) {
        super.layoutChildren(x, y, w, h);
        if (getSkinnable().getOrientation() != Orientation.HORIZONTAL) {
            Slider s = getSkinnable();
            
            StackPane track = track();
            StackPane thumb = thumb();

            // center track and thumb horizontally within the slider
            track.setLayoutX((s.prefWidth(-1.0) - track.prefWidth(-1.0)) / 2.0);
            thumb.setLayoutX((s.prefWidth(-1.0) - thumb.prefWidth(-1.0)) / 2.0);

            if (s.isShowTickMarks()) {
                NumberAxis originTickLine = tickLine();

                double gap = originTickLine.getTickLabelGap();
                // Puts the original axis against the right edge, one label gap in from the
                // slider's preferred width.
                double newX = s.prefWidth(-1.0) - originTickLine.prefWidth(-1.0) - gap;
                originTickLine.setLayoutX(newX);

                // add a mirrored tick axis on the other side, only once
                if (oppositeTickLine() == null) {
                    Side oppositeSide;
                    // Flips the side, LEFT to RIGHT and TOP to BOTTOM and back.
                    if (originTickLine.getSide().isVertical()) {
                        oppositeSide = originTickLine.getSide() == Side.LEFT ? Side.RIGHT : Side.LEFT;
                    }
                    else {
                        oppositeSide = originTickLine.getSide() == Side.TOP ? Side.BOTTOM : Side.TOP;
                    }
                    NumberAxis oppositeTickLine = createNumberAxis(s.isShowTickMarks(), s.isShowTickLabels(), oppositeSide);
                    // Inserted at index 1 so the original axis stays at index 0 and the track and
                    // thumb stay last, as the lookup methods expect.
                    getChildren().add(1, oppositeTickLine);
                }
                // size and place it like the original on every layout
                oppositeTickLine().resizeRelocate(gap, originTickLine.getLayoutY(), originTickLine.getWidth(), originTickLine.getHeight());
            }
        }
    }

    /**
     * Prints a node's layout position and preferred size to standard output.
     */
    private void print(String prefix, Node node) {
        System.out.println(prefix + ": " + node.getLayoutX() + " " + node.getLayoutY() + " " + node.prefWidth(-1.0) + " " + node.prefHeight(-1.0));
    }

    public StackPane track () {
        // Relies on the thumb being the last child, so the track sits just before it.
        int trackIndex = getSkinnable().getChildrenUnmodifiable().size() - 2;
        return ((StackPane)getSkinnable().getChildrenUnmodifiable().get(trackIndex));
    }

    public StackPane thumb () {
        int thumbIndex = getSkinnable().getChildrenUnmodifiable().size() - 1;
        return ((StackPane)getSkinnable().getChildrenUnmodifiable().get(thumbIndex));
    }

    /**
     * Gives null when tick marks are hidden; layoutChildren only calls this when they are shown.
     */
    public NumberAxis tickLine () {
        if (getSkinnable().isShowTickMarks()) {
            int tickLineIndex = 0;
            return ((NumberAxis)getSkinnable().getChildrenUnmodifiable().get(tickLineIndex));
        }
        else {
            return null;
        }
    }

    public NumberAxis oppositeTickLine () {
        // Four children means original axis, mirrored axis, track and thumb.
        if (getSkinnable().isShowTickMarks() && getSkinnable().getChildrenUnmodifiable().size() == 4) {
            int oppositeTickLineIndex = 1;
            return ((NumberAxis)getSkinnable().getChildrenUnmodifiable().get(oppositeTickLineIndex));
        } else {
            return null;
        }
    }

    private NumberAxis createNumberAxis(boolean markVisible, boolean labelVisible, Side side) {
        Slider s = getSkinnable();

        NumberAxis _tickLine = new NumberAxis();
        _tickLine.setAutoRanging(false);
        _tickLine.setSide(side);
        // The bounds stay bound to the slider's min and max; the tick unit is copied once.
        _tickLine.upperBoundProperty().bind(s.maxProperty());
        _tickLine.lowerBoundProperty().bind(s.minProperty());
        _tickLine.setTickUnit(s.getMajorTickUnit());
        _tickLine.setTickMarkVisible(markVisible);
        _tickLine.setTickLabelsVisible(labelVisible);
        _tickLine.setMinorTickVisible(markVisible);

        // Negative slider counts become 0, then one is added; a slider count of 3 gives 4.
        _tickLine.setMinorTickCount(Math.max(s.getMinorTickCount(), 0) + 1);

        // Shares the original axis's formatter so both sides label alike; tickLine() is non-null
        // here only because tick marks are shown.
        _tickLine.setTickLabelFormatter(tickLine().getTickLabelFormatter());
        return _tickLine;
    }
}
