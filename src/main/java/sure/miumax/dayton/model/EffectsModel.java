/*
 * Exposes audio effect settings (L/R swap, noise suppressor, virtual bass, 3D surround, sub phase)
 * as JavaFX properties backed by the DataModel singleton, where each value lives under a Command
 * and an index. Each property is built lazily on first access, seeded from getAppData, and given a
 * listener that writes every change back through changeAppData. Numeric settings also have a text
 * property for an editable field. The matching confirm method parses that text, clamps it to a
 * range and sets the numeric property, which writes it back. It then rewrites the text in
 * canonical form.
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

import sure.miumax.dayton.model.enums.Command;

/**
 * Has no constructor work: every property field stays null until its accessor or setter first
 * runs, so fields must be reached through the accessors and never read directly.
 */
public class EffectsModel {

    // L/R Swap
    private BooleanProperty LRSwapEnable;

    // Noise Suppressor
    private BooleanProperty nsEnable;
    /**
     * Held in the stored unit divided by 100, so a stored -4550 appears here as -45.5 and is shown
     * as "-45.50".
     */
    private DoubleProperty nsThreshold;
    /**
     * Holds the editable field's text, which may differ from nsThreshold until confirmNsThreshold
     * runs.
     */
    private StringProperty nsThresholdText;
    private IntegerProperty ratio;
    private StringProperty ratioText;
    private IntegerProperty attack;
    private StringProperty attackText;
    private IntegerProperty release;
    private StringProperty releaseText;

    // Virtual Bass
    private BooleanProperty virtualBassEnable;
    private IntegerProperty vbFrequency;
    private StringProperty vbFrequencyText;
    private IntegerProperty vbIntensity;
    private StringProperty vbIntensityText;
    private BooleanProperty vbBassEnhanced;

    // 3D Surround
    private BooleanProperty v3dEnable;
    private IntegerProperty v3dIntensity;
    private StringProperty v3dIntensityText;

    // L/R Sub Channel
    private BooleanProperty subPhase;

    /**
     * Pulls every setting back out of DataModel through the setters, so text mirrors are refreshed
     * too. On a first call each accessor creates its property from the same stored value, so set
     * fires no change and nothing is written. On later calls the listener fires only where the
     * stored value differs, and it writes that value straight back. For a boolean, any stored
     * value other than 1 reads as false, so a stored 2 under a property that was true gets written
     * back as 0.
     */
    public void initModel() {
        setLRSwapEnable(DataModel.getInstance().getAppData(Command.SYSTEM_DAC0, 7) == 1);
        setNsEnable(DataModel.getInstance().getAppData(Command.INMUSIC_NoiseSuppressor, 0) == 1);
        setRatio(DataModel.getInstance().getAppData(Command.INMUSIC_NoiseSuppressor, 2));
        setNsThreshold(DataModel.getInstance().getAppData(Command.INMUSIC_NoiseSuppressor, 1) / 100.0);
        setAttack(DataModel.getInstance().getAppData(Command.INMUSIC_NoiseSuppressor, 3));
        setRelease(DataModel.getInstance().getAppData(Command.INMUSIC_NoiseSuppressor, 4));
        setVirtualBassEnable(DataModel.getInstance().getAppData(Command.INMUSIC_MVBass, 0) == 1);
        setVbFrequency(DataModel.getInstance().getAppData(Command.INMUSIC_MVBass, 1));
        setVbIntensity(DataModel.getInstance().getAppData(Command.INMUSIC_MVBass, 2));
        setVbBassEnhanced(DataModel.getInstance().getAppData(Command.INMUSIC_MVBass, 3) == 1);
        setV3dEnable(DataModel.getInstance().getAppData(Command.INMUSIC_MV3D, 0) == 1);
        setV3dIntensity(DataModel.getInstance().getAppData(Command.INMUSIC_MV3D, 1));
        // Reads only index 1 of OUT_Phase, although the listener writes both index 0 and index 1.
        setSubPhase(DataModel.getInstance().getAppData(Command.OUT_Phase, 1) == 1);
    }

    // L/R Swap
    public BooleanProperty LRSwapEnableProperty() {
        // Lazy creation: the value is read from DataModel once, and the listener is attached right
        // after so the seeding itself sends no write.
        if (LRSwapEnable == null) {
            LRSwapEnable = new SimpleBooleanProperty(DataModel.getInstance().getAppData(Command.SYSTEM_DAC0, 7) == 1);
            // JavaFX calls the listener only when the value actually changes, so setting the same
            // boolean again sends nothing to DataModel.
            LRSwapEnable.addListener(((observable, oldValue, newValue) -> DataModel.getInstance().changeAppData(Command.SYSTEM_DAC0, 7, newValue ? 1 : 0)));
        }
        return LRSwapEnable;
    }

    /**
     * Goes through the accessor so the property and its write-back listener exist before the value
     * is set.
     */
    public void setLRSwapEnable(boolean b) {
        LRSwapEnableProperty().set(b);
    }
    public boolean isLRSwapEnable() {
        return LRSwapEnableProperty().get();
    }

    // Noise Suppressor
    public BooleanProperty nsEnableProperty() {
        // Maps to index 0 of INMUSIC_NoiseSuppressor; indexes 1 to 4 hold threshold, ratio, attack
        // and release.
        if (nsEnable == null) {
            nsEnable = new SimpleBooleanProperty(DataModel.getInstance().getAppData(Command.INMUSIC_NoiseSuppressor, 0) == 1);
            nsEnable.addListener(((observable, oldValue, newValue) -> DataModel.getInstance().changeAppData(Command.INMUSIC_NoiseSuppressor, 0, newValue ? 1 : 0)));
        }
        return nsEnable;
    }

    public void setNsEnable(boolean b) {
        nsEnableProperty().set(b);
    }
    public boolean isNsEnable() {
        return nsEnableProperty().get();
    }

    public DoubleProperty nsThresholdProperty() {
        if (nsThreshold == null) {
            // Divides by 100.0, not 100, so the stored integer becomes a fractional value instead
            // of being truncated.
            nsThreshold = new SimpleDoubleProperty(DataModel.getInstance().getAppData(Command.INMUSIC_NoiseSuppressor, 1) / 100.0);
            // Math.rint rounds to the nearest integer before the cast, because multiplying by 100
            // can land just below it: 0.29 * 100 is 28.999999999999996, which a plain cast would
            // turn into 28 rather than 29.
            nsThreshold.addListener((observable, oldValue, newValue) -> DataModel.getInstance().changeAppData(Command.INMUSIC_NoiseSuppressor, 1, (int) Math.rint(newValue.doubleValue() * 100)));
        }
        return nsThreshold;
    }

    public void setNsThreshold(double d) {
        nsThresholdProperty().set(d);
        // Checks for zero because -0.0 == 0 is true while String.format prints -0.0 as "-0.00";
        // the check makes both zeros show as "0.00".
        setNsThresholdText(getNsThreshold() == 0 ? "0.00" : String.format("%.2f", getNsThreshold()));
    }

    public double getNsThreshold() {
        return nsThresholdProperty().get();
    }

    public StringProperty nsThresholdTextProperty() {
        if (nsThresholdText == null) {
            nsThresholdText = new SimpleStringProperty(String.format("%.2f", getNsThreshold()));
        }
        return nsThresholdText;
    }

    public void setNsThresholdText(String str) {
        nsThresholdTextProperty().set(str);
    }

    public String getNsThresholdText() {
        return nsThresholdTextProperty().get();
    }

    /**
     * Applies the threshold text: parses it as a double and clamps it to the range -90.0 to 0.0.
     * For example, "5" becomes 0.0 and "-120" becomes -90.0. Text that does not parse throws
     * NumberFormatException, which is swallowed, so the threshold keeps its previous value.
     */
    public void confirmNsThreshold() {
        try {
            double val = Double.parseDouble(getNsThresholdText());
            val = Math.max(Math.min(val, 0.0), -90.0);
            setNsThreshold(val);
        } catch (NumberFormatException e) {
        }
        // Runs on both paths; after a parse failure it is the step that replaces the rejected text
        // with the current threshold.
        setNsThresholdText(getNsThreshold() == 0 ? "0.00" : String.format("%.2f", getNsThreshold()));
    }

    public IntegerProperty ratioProperty() {
        if (ratio == null) {
            ratio = new SimpleIntegerProperty(DataModel.getInstance().getAppData(Command.INMUSIC_NoiseSuppressor, 2));
            // Sends the value as-is; the 1 to 1000 range is applied only in confirmRatio, so a
            // caller of setRatio can store any int.
            ratio.addListener((observable, oldValue, newValue) -> DataModel.getInstance().changeAppData(Command.INMUSIC_NoiseSuppressor, 2, newValue.intValue()));
        }
        return ratio;
    }

    public void setRatio(int val) {
        ratioProperty().set(val);
        // Keeps the text field in step whenever the number is set from code, including from
        // initModel.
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

    public void setRatioText(String str) {
        ratioTextProperty().set(str);
    }

    public String getRatioText() {
        return ratioTextProperty().get();
    }

    /**
     * Parses the ratio text and clamps it to 1 to 1000, so "0" becomes 1 and "2000" becomes 1000.
     * Empty text, non-digits or a number too large for an int throw NumberFormatException, leaving
     * the ratio unchanged.
     */
    public void confirmRatio() {
        try {
            int val = Integer.parseInt(getRatioText());
            val = Math.max(Math.min(val, 1000), 1);
            setRatio(val);
        } catch (NumberFormatException e) {
        }
        // Rewrites the text from the stored number, so a rejected entry or one with a leading plus
        // sign or zeros comes back in plain %d form.
        setRatioText(String.format("%d", getRatio()));
    }

    public IntegerProperty attackProperty() {
        if (attack == null) {
            attack = new SimpleIntegerProperty(DataModel.getInstance().getAppData(Command.INMUSIC_NoiseSuppressor, 3));
            // Writes to index 3 of the noise suppressor entry; the 0 to 7500 limit lives only in
            // confirmAttack.
            attack.addListener((observable, oldValue, newValue) -> DataModel.getInstance().changeAppData(Command.INMUSIC_NoiseSuppressor, 3, newValue.intValue()));
        }
        return attack;
    }

    public void setAttack(int val) {
        attackProperty().set(val);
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

    public void setAttackText(String str) {
        attackTextProperty().set(str);
    }

    public String getAttackText() {
        return attackTextProperty().get();
    }

    /**
     * Clamps attack text to 0 to 7500, so "-5" becomes 0 and "9000" becomes 7500; text that does
     * not parse leaves the attack unchanged.
     */
    public void confirmAttack() {
        try {
            int val = Integer.parseInt(getAttackText());
            val = Math.max(Math.min(val, 7500), 0);
            setAttack(val);
        } catch (NumberFormatException e) {
        }
        setAttackText(String.format("%d", getAttack()));
    }

    public IntegerProperty releaseProperty() {
        if (release == null) {
            release = new SimpleIntegerProperty(DataModel.getInstance().getAppData(Command.INMUSIC_NoiseSuppressor, 4));
            // Writes to index 4 of the noise suppressor entry whenever the release value changes.
            release.addListener((observable, oldValue, newValue) -> DataModel.getInstance().changeAppData(Command.INMUSIC_NoiseSuppressor, 4, newValue.intValue()));
        }
        return release;
    }

    public void setRelease(int val) {
        releaseProperty().set(val);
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

    public void setReleaseText(String str) {
        releaseTextProperty().set(str);
    }

    public String getReleaseText() {
        return releaseTextProperty().get();
    }

    /**
     * Uses the same 0 to 7500 clamp as attack; "8000" is stored as 7500, and text that does not
     * parse leaves the release unchanged.
     */
    public void confirmRelease() {
        try {
            int val = Integer.parseInt(getReleaseText());
            val = Math.max(Math.min(val, 7500), 0);
            setRelease(val);
        } catch (NumberFormatException e) {
        }
        setReleaseText(String.format("%d", getRelease()));
    }

    // Virtual Bass

    public BooleanProperty virtualBassEnableProperty() {
        if (virtualBassEnable == null) {
            // Reads index 0 of INMUSIC_MVBass; indexes 1, 2 and 3 hold frequency, intensity and
            // the enhanced flag.
            virtualBassEnable = new SimpleBooleanProperty(DataModel.getInstance().getAppData(Command.INMUSIC_MVBass, 0) == 1);
            virtualBassEnable.addListener(((observable, oldValue, newValue) -> DataModel.getInstance().changeAppData(Command.INMUSIC_MVBass, 0, newValue ? 1 : 0)));
        }
        return virtualBassEnable;
    }

    public void setVirtualBassEnable(boolean b) {
        virtualBassEnableProperty().set(b);
    }
    public boolean isVirtualBassEnable() {
        return virtualBassEnableProperty().get();
    }

    public IntegerProperty vbFrequencyProperty() {
        if (vbFrequency == null) {
            vbFrequency = new SimpleIntegerProperty(DataModel.getInstance().getAppData(Command.INMUSIC_MVBass, 1));
            // Writes the frequency unchanged to index 1; the 30 to 300 range is applied only in
            // confirmVbFrequency.
            vbFrequency.addListener((observable, oldValue, newValue) -> DataModel.getInstance().changeAppData(Command.INMUSIC_MVBass, 1, newValue.intValue()));
        }
        return vbFrequency;
    }

    public void setVbFrequency(int val) {
        vbFrequencyProperty().set(val);
        setVbFrequencyText(String.format("%d", getVbFrequency()));
    }

    public int getVbFrequency() {
        return vbFrequencyProperty().get();
    }

    public StringProperty vbFrequencyTextProperty() {
        if (vbFrequencyText == null) {
            vbFrequencyText = new SimpleStringProperty(String.format("%d", getVbFrequency()));
        }
        return vbFrequencyText;
    }

    public void setVbFrequencyText(String str) {
        vbFrequencyTextProperty().set(str);
    }

    public String getVbFrequencyText() {
        return vbFrequencyTextProperty().get();
    }

    /**
     * Clamps frequency text to 30 to 300, so "20" becomes 30 and "500" becomes 300; text that does
     * not parse keeps the previous frequency.
     */
    public void confirmVbFrequency() {
        try {
            int val = Integer.parseInt(getVbFrequencyText());
            val = Math.max(Math.min(val, 300), 30);
            setVbFrequency(val);
        } catch (NumberFormatException e) {
        }
        setVbFrequencyText(String.format("%d", getVbFrequency()));
    }

    public IntegerProperty vbIntensityProperty() {
        if (vbIntensity == null) {
            vbIntensity = new SimpleIntegerProperty(DataModel.getInstance().getAppData(Command.INMUSIC_MVBass, 2));
            vbIntensity.addListener((observable, oldValue, newValue) -> DataModel.getInstance().changeAppData(Command.INMUSIC_MVBass, 2, newValue.intValue()));
        }
        return vbIntensity;
    }

    public void setVbIntensity(int val) {
        vbIntensityProperty().set(val);
        setVbIntensityText(String.format("%d", getVbIntensity()));
    }

    public int getVbIntensity() {
        return vbIntensityProperty().get();
    }

    public StringProperty vbIntensityTextProperty() {
        if (vbIntensityText == null) {
            vbIntensityText = new SimpleStringProperty(String.format("%d", getVbIntensity()));
        }
        return vbIntensityText;
    }

    public void setVbIntensityText(String str) {
        vbIntensityTextProperty().set(str);
    }

    public String getVbIntensityText() {
        return vbIntensityTextProperty().get();
    }

    /**
     * Clamps intensity text to 0 to 100, so "150" becomes 100; text that does not parse keeps the
     * previous value.
     */
    public void confirmVbIntensity() {
        try {
            int val = Integer.parseInt(getVbIntensityText());
            val = Math.max(Math.min(val, 100), 0);
            setVbIntensity(val);
        } catch (NumberFormatException e) {
        }
        setVbIntensityText(String.format("%d", getVbIntensity()));
    }

    public BooleanProperty vbBassEnhancedProperty() {
        if (vbBassEnhanced == null) {
            // Maps to index 3 of INMUSIC_MVBass, using the same rule that only a stored 1 means
            // true.
            vbBassEnhanced = new SimpleBooleanProperty(DataModel.getInstance().getAppData(Command.INMUSIC_MVBass, 3) == 1);
            vbBassEnhanced.addListener(((observable, oldValue, newValue) -> DataModel.getInstance().changeAppData(Command.INMUSIC_MVBass, 3, newValue ? 1 : 0)));
        }
        return vbBassEnhanced;
    }

    public void setVbBassEnhanced(boolean b) {
        vbBassEnhancedProperty().set(b);
    }
    public boolean isVbBassEnhanced() {
        return vbBassEnhancedProperty().get();
    }

    // 3D Surround
    public BooleanProperty v3dEnableProperty() {
        if (v3dEnable == null) {
            // Reads index 0 of INMUSIC_MV3D; index 1 holds the intensity.
            v3dEnable = new SimpleBooleanProperty(DataModel.getInstance().getAppData(Command.INMUSIC_MV3D, 0) == 1);
            v3dEnable.addListener(((observable, oldValue, newValue) -> DataModel.getInstance().changeAppData(Command.INMUSIC_MV3D, 0, newValue ? 1 : 0)));
        }
        return v3dEnable;
    }

    public void setV3dEnable(boolean b) {
        v3dEnableProperty().set(b);
    }
    public boolean isV3dEnable() {
        return v3dEnableProperty().get();
    }

    public IntegerProperty v3dIntensityProperty() {
        if (v3dIntensity == null) {
            v3dIntensity = new SimpleIntegerProperty(DataModel.getInstance().getAppData(Command.INMUSIC_MV3D, 1));
            v3dIntensity.addListener((observable, oldValue, newValue) -> DataModel.getInstance().changeAppData(Command.INMUSIC_MV3D, 1, newValue.intValue()));
        }
        return v3dIntensity;
    }

    public void setV3dIntensity(int val) {
        v3dIntensityProperty().set(val);
        setV3dIntensityText(String.format("%d", getV3dIntensity()));
    }

    public int getV3dIntensity() {
        return v3dIntensityProperty().get();
    }

    public StringProperty v3dIntensityTextProperty() {
        if (v3dIntensityText == null) {
            v3dIntensityText = new SimpleStringProperty(String.format("%d", getV3dIntensity()));
        }
        return v3dIntensityText;
    }

    public void setV3dIntensityText(String str) {
        v3dIntensityTextProperty().set(str);
    }

    public String getV3dIntensityText() {
        return v3dIntensityTextProperty().get();
    }

    /**
     * Uses the same 0 to 100 clamp as the virtual bass intensity; "-3" becomes 0.
     */
    public void confirmV3dIntensity() {
        try {
            int val = Integer.parseInt(getV3dIntensityText());
            val = Math.max(Math.min(val, 100), 0);
            setV3dIntensity(val);
        } catch (NumberFormatException e) {
        }
        setV3dIntensityText(String.format("%d", getV3dIntensity()));
    }

    // L/R Sub Channel
    public BooleanProperty subPhaseProperty() {
        if (subPhase == null) {
            subPhase = new SimpleBooleanProperty(DataModel.getInstance().getAppData(Command.OUT_Phase, 1) == 1);
            // One toggle drives both index 0 and index 1 of OUT_Phase to the same value, writing
            // index 0 first.
            subPhase.addListener(((observable, oldValue, newValue) -> {
                DataModel.getInstance().changeAppData(Command.OUT_Phase, 0, newValue ? 1 : 0);
                DataModel.getInstance().changeAppData(Command.OUT_Phase, 1, newValue ? 1 : 0);
            }));
        }
        return subPhase;
    }

    /**
     * Setting the same value again fires no listener, so neither OUT_Phase index is written.
     */
    public void setSubPhase(boolean b) {
        subPhaseProperty().set(b);
    }
    public boolean isSubPhase() {
        return subPhaseProperty().get();
    }
}
