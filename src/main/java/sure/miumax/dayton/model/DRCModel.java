/*
 * Exposes one DRC block's settings as JavaFX properties backed by DataModel entries keyed by the
 * command string plus an offset. Each value property is created lazily from DataModel, and its
 * listener writes every later change back through changeAppData. Threshold, ratio, attack and
 * release also have a text property for editing. A setter updates the value and its text together.
 * A confirm method parses the text, clamps it to a range and applies it, then rewrites the text
 * from the stored value, so bad input is reverted. initModel re-reads all five entries.
 */
package sure.miumax.dayton.model;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class DRCModel {
    /**
     * Key passed to every DataModel read and write; the offsets 0x00, 0x07, 0x0a, 0x0d and 0x10
     * pick the individual settings under it.
     */
    private final String command;
    private BooleanProperty enable;
    private DoubleProperty threshold;
    private StringProperty thresholdText;
    private IntegerProperty ratio;
    private StringProperty ratioText;
    private IntegerProperty attack;
    private StringProperty attackText;
    private IntegerProperty release;
    private StringProperty releaseText;

    public DRCModel(String command) {
        this.command = command;
    }

    public void initModel() {
        // Goes through the setters, so the text properties are refreshed as well. JavaFX listeners
        // fire only when a value actually changes, so reloading an unchanged value does not write
        // back to DataModel.
        setEnable(DataModel.getInstance().getAppData(command, 0x00) == 1);
        setThreshold(DataModel.getInstance().getAppData(command, 0x07) / 100.0);
        setRatio(DataModel.getInstance().getAppData(command, 0x0a));
        setAttack(DataModel.getInstance().getAppData(command, 0x0d));
        setRelease(DataModel.getInstance().getAppData(command, 0x10));
    }

    public BooleanProperty enableProperty() {
        if (enable == null) {
            enable = new SimpleBooleanProperty(DataModel.getInstance().getAppData(command, 0x00) == 1);
            enable.addListener((o, oldValue, newValue) -> DataModel.getInstance().changeAppData(command, 0x00, newValue ? 1 : 0));
        }
        return enable;
    }

    public void setEnable(boolean enable) {
        enableProperty().set(enable);
    }

    public boolean isEnable() {
        return enableProperty().get();
    }

    public DoubleProperty thresholdProperty() {
        if (threshold == null) {
            // The threshold is stored as an integer in hundredths. A stored -1250 reads as -12.5.
            threshold = new SimpleDoubleProperty(DataModel.getInstance().getAppData(command, 0x07) / 100.0);
            threshold.addListener((o, oldValue, newValue) -> {
                // rint rounds to the nearest integer, with ties going to the even value. For
                // example, -12.345 becomes -1234.5 and is stored as -1234.
                int value = (int) Math.rint(newValue.doubleValue() * 100.0);
                DataModel.getInstance().changeAppData(command, 0x07, value);
            });
        }
        return threshold;
    }

    public void setThreshold(double threshold) {
        thresholdProperty().set(threshold);
        // The zero check also matches -0.0, which %.2f would print as "-0.00". Such input arises
        // when "-0" is confirmed, so it is shown as "0.00" instead.
        setThresholdText(getThreshold() == 0 ? "0.00" : String.format("%.2f", getThreshold()));
    }

    public double getThreshold() {
        return thresholdProperty().get();
    }

    public StringProperty thresholdTextProperty() {
        if (thresholdText == null) {
            // The first text is formatted directly, without the zero special case used by the
            // setter.
            thresholdText = new SimpleStringProperty(String.format("%.2f", getThreshold()));
        }
        return thresholdText;
    }

    public void setThresholdText(String thresholdText) {
        thresholdTextProperty().set(thresholdText);
    }

    public String getThresholdText() {
        return thresholdTextProperty().get();
    }

    public void confirmThreshold() {
        try {
            // Clamps to the range -90 to 0. For example, "5" becomes 0.0 and "-120" becomes -90.0.
            // Text that fails to parse throws, and the stored value stays unchanged.
            double newValue = Math.min(0.0, Double.parseDouble(getThresholdText()));
            newValue = Math.max(-90.0, newValue);
            setThreshold(newValue);
        } catch (NumberFormatException ignored) {
        }
        // Runs whether or not parsing succeeded, so the field always ends up showing the stored
        // value.
        setThresholdText(getThreshold() == 0 ? "0.00" : String.format("%.2f", getThreshold()));
    }

    public IntegerProperty ratioProperty() {
        if (ratio == null) {
            ratio = new SimpleIntegerProperty(DataModel.getInstance().getAppData(command, 0x0a));
            ratio.addListener((o, oldValue, newValue) -> DataModel.getInstance().changeAppData(command, 0x0a, newValue.intValue()));
        }
        return ratio;
    }

    public void setRatio(int ratio) {
        ratioProperty().set(ratio);
        // The text is rebuilt from the property, so it always matches the stored integer.
        setRatioText(String.format("%d", getRatio()));
    }

    public int getRatio() {
        return ratioProperty().get();
    }

    public StringProperty ratioTextProperty() {
        if (ratioText == null) {
            ratioText = new SimpleStringProperty(String.format("%d", getRatio()));
        }
        return ratioText;
    }

    public void setRatioText(String ratioText) {
        ratioTextProperty().set(ratioText);
    }

    public String getRatioText() {
        return ratioTextProperty().get();
    }

    public void confirmRatio() {
        try {
            // Ratio is clamped to 1 through 1000. For example, "0" becomes 1 and "5000" becomes
            // 1000. Non-integer text such as "2.5" or an empty field throws, and the ratio is left
            // unchanged.
            int newValue = Math.min(1000, Integer.parseInt(getRatioText()));
            newValue = Math.max(1, newValue);
            setRatio(newValue);
        } catch (NumberFormatException ignored) {
        }
        setRatioText(String.format("%d", getRatio()));
    }

    public IntegerProperty attackProperty() {
        if (attack == null) {
            attack = new SimpleIntegerProperty(DataModel.getInstance().getAppData(command, 0x0d));
            attack.addListener((o, oldValue, newValue) -> DataModel.getInstance().changeAppData(command, 0x0d, newValue.intValue()));
        }
        return attack;
    }

    public void setAttack(int attack) {
        attackProperty().set(attack);
        setAttackText(String.format("%d", getAttack()));
    }

    public int getAttack() {
        return attackProperty().get();
    }

    public StringProperty attackTextProperty() {
        if (attackText == null) {
            attackText = new SimpleStringProperty(String.format("%d", getAttack()));
        }
        return attackText;
    }

    public void setAttackText(String attackText) {
        attackTextProperty().set(attackText);
    }

    public String getAttackText() {
        return attackTextProperty().get();
    }

    public void confirmAttack() {
        try {
            // Attack is clamped to 0 through 7500. For example, "-3" becomes 0 and "9000" becomes
            // 7500.
            int newValue = Math.min(7500, Integer.parseInt(getAttackText()));
            newValue = Math.max(0, newValue);
            setAttack(newValue);
        } catch (NumberFormatException ignored) {
        }
        // Restores the text from the stored attack, so rejected input disappears.
        setAttackText(String.format("%d", getAttack()));
    }

    public IntegerProperty releaseProperty() {
        if (release == null) {
            release = new SimpleIntegerProperty(DataModel.getInstance().getAppData(command, 0x10));
            release.addListener((o, oldValue, newValue) -> DataModel.getInstance().changeAppData(command, 0x10, newValue.intValue()));
        }
        return release;
    }

    public void setRelease(int release) {
        releaseProperty().set(release);
        setReleaseText(String.format("%d", getRelease()));
    }

    public int getRelease() {
        return releaseProperty().get();
    }

    public StringProperty releaseTextProperty() {
        if (releaseText == null) {
            releaseText = new SimpleStringProperty(String.format("%d", getRelease()));
        }
        return releaseText;
    }

    public void setReleaseText(String releaseText) {
        releaseTextProperty().set(releaseText);
    }

    public String getReleaseText() {
        return releaseTextProperty().get();
    }

    public void confirmRelease() {
        try {
            // Release uses the same 0 to 7500 range as attack, and unparseable text again leaves
            // the value untouched.
            int newValue = Math.min(7500, Integer.parseInt(getReleaseText()));
            newValue = Math.max(0, newValue);
            setRelease(newValue);
        } catch (NumberFormatException ignored) {
        }
        // Restores the text from the stored release, so rejected input disappears.
        setReleaseText(String.format("%d", getRelease()));
    }

    public String getCommand() {
        return command;
    }
}
