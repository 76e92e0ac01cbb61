/*
 * Holds the editable state of one filter band as JavaFX properties that stay in step with
 * DataModel storage. Each property is created lazily on first access. It is seeded from the data
 * slot for the current filter mode, and a listener writes every later change back to that slot.
 * The command property follows the app's filter mode, and a mode change reloads all five values
 * through initModel. Frequency, Q and gain each have a text mirror. The confirm methods parse that
 * text back, clamp it and reformat it, so typed text and stored integers end up agreeing.
 */
package sure.miumax.dayton.model;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import sure.miumax.dayton.model.enums.FilterType;

public class FilterItemModel {

    /**
     * Zero-based band position that selects the band's five data slots. For example, index 2 uses
     * slots 13 through 17.
     */
    private final int index;
    private StringProperty command;
    private BooleanProperty enable;
    private ObjectProperty<FilterType> type;
    private IntegerProperty frequency;
    private StringProperty frequencyText;
    private IntegerProperty q;
    private StringProperty qText;
    private IntegerProperty gain;
    private StringProperty gainText;

    public FilterItemModel(int index) {
        this.index = index;
    }

    // each filter occupies five consecutive data slots starting at offset 3
    public void initModel(){
        setEnable(0x0001==DataModel.getInstance().getAppData(getCommand(),3+index*5));
        // Type is loaded before gain because setGain checks the current type. The stored value is
        // used as an index into FilterType.values(), so it must fall within the enum's range.
        setType(FilterType.values()[DataModel.getInstance().getAppData(getCommand(),4+index*5)]);
        setFrequency(DataModel.getInstance().getAppData(getCommand(),5+index*5));
        setQ(DataModel.getInstance().getAppData(getCommand(),6+index*5));
        setGain(DataModel.getInstance().getAppData(getCommand(),7+index*5));
    }

    public StringProperty commandProperty() {
        if (command == null) {
            command = new SimpleStringProperty();
            // Because the property is bound, it always follows the filter mode. The listener below
            // re-reads every value of this band from the new mode's data whenever the mode
            // changes.
            command.bind(AppModel.getInstance().getFilterModel().filterModeProperty());
            command.addListener((observable, oldValue, newValue) -> {
                initModel();
            });
        }
        return command;
    }

    public String getCommand() {
        return commandProperty().get();
    }

    public BooleanProperty enableProperty() {
        if (enable == null) {
            enable = new SimpleBooleanProperty(0x0001==DataModel.getInstance().getAppData(getCommand(),3+index*5));
            enable.addListener((observable, oldValue, newValue) -> {
                DataModel.getInstance().changeAppData(getCommand(),3+index*5,newValue?0x0001:0);
                // Any change to the enable flag of the focused band clears the focus by setting it
                // to -1.
                if(AppModel.getInstance().getFilterModel().getFocusIndex() == index)
                    AppModel.getInstance().getFilterModel().setFocusIndex(-1);
            });
        }
        return enable;
    }

    public void setEnable(boolean enable) {
        enableProperty().setValue(enable);
    }

    public boolean isEnable() {
        return enableProperty().getValue();
    }

    public ObjectProperty<FilterType> typeProperty() {
        if (type == null) {
            type = new SimpleObjectProperty<>(FilterType.values()[DataModel.getInstance().getAppData(getCommand(),4+index*5)]);
            type.addListener((observable, oldValue, newValue) -> {
                DataModel.getInstance().changeAppData(getCommand(),4+index*5,newValue.getData());

                // Only peaking filters keep a gain, so switching to any other type writes 0 to the
                // gain slot.
                if(!FilterType.PEAKING.equals(newValue))
                    setGain(0);
            });
        }
        return type;
    }

    public void setType(FilterType type) {
        typeProperty().set(type);
    }

    public FilterType getType() {
        return typeProperty().get();
    }

    public IntegerProperty frequencyProperty() {
        if (frequency == null) {
            frequency = new SimpleIntegerProperty(DataModel.getInstance().getAppData(getCommand(),5+index*5));
            frequency.addListener((observable, oldValue, newValue) -> {
                DataModel.getInstance().changeAppData(getCommand(),5+index*5,newValue.intValue());
                setFrequencyText(String.format("%d", getFrequency()));
            });
        }
        return frequency;
    }

    public void setFrequency(int frequency) {
        // Clamps to 20..20000 before storing. For example, 25000 becomes 20000 and 5 becomes 20.
        final int HIGH = 20000, LOW = 20;
        int maskFrequency = Math.max(Math.min(frequency,HIGH),LOW);
        frequencyProperty().set(maskFrequency);
        // The text is also refreshed here because the property listener does not fire when the
        // clamped value equals the current one. Without this line, edited text would be left
        // showing the rejected input.
        setFrequencyText(String.format("%d", getFrequency()));
    }

    public int getFrequency() {
        return frequencyProperty().get();
    }

    public StringProperty frequencyTextProperty() {
        if (frequencyText == null) {
            frequencyText = new SimpleStringProperty(String.format("%d", getFrequency()));
        }
        return frequencyText;
    }

    public void setFrequencyText(String frequencyText) {
        frequencyTextProperty().set(frequencyText);
    }

    public String getFrequencyText() {
        return frequencyTextProperty().get();
    }

    public void confirmFrequency(){
        try{
            final int HIGH = 20000, LOW = 20;
            // Text that is not an integer raises NumberFormatException, which is ignored so the
            // previous frequency stays.
            setFrequency(Math.max(Math.min(Integer.parseInt(getFrequencyText()),HIGH),LOW));
        }catch (NumberFormatException e){
        }
        // Always rewrites the text from the stored value, so unparsable input is replaced by the
        // current number.
        setFrequencyText(String.format("%d", getFrequency()));
    }

    public IntegerProperty qProperty() {
        if (q == null) {
            q = new SimpleIntegerProperty(DataModel.getInstance().getAppData(getCommand(),6+index*5));
            q.addListener((observable, oldValue, newValue) -> {
                DataModel.getInstance().changeAppData(getCommand(),6+index*5,newValue.intValue());
                // Q is stored in thousandths, so 707 shows as 0.707.
                setQText(String.format("%.3f", getQ()/1000.0));
            });
        }
        return q;
    }

    public void setQ(int q) {
        // The range 1..30000 appears as 0.001 to 30.000 in the text.
        final int HIGH = 30_000, LOW = 1;
        int maskQ = Math.max(Math.min(q,HIGH),LOW);
        qProperty().set(maskQ);
        setQText(String.format("%.3f", getQ()/1000.0));
    }

    public int getQ() {
        return qProperty().get();
    }

    public StringProperty qTextProperty() {
        if (qText == null) {
            qText = new SimpleStringProperty(String.format("%.3f", getQ()/1000.0));
        }
        return qText;
    }

    public void setQText(String qText) {
        qTextProperty().set(qText);
    }

    public String getQText() {
        return qTextProperty().get();
    }

    public void confirmQ(){
        try{
            final int HIGH = 30_000, LOW = 1;
            // Text is scaled by 1000 and rounded. For example, 1.4142 gives rint(1414.2) = 1414,
            // which shows back as 1.414. Unparsable text leaves Q unchanged.
            setQ(Math.max(Math.min((int)Math.rint(Double.parseDouble(getQText())*1000),HIGH),LOW));
        }catch (NumberFormatException e){
        }
        setQText(String.format("%.3f", getQ()/1000.0));
    }

    public IntegerProperty gainProperty() {
        if (gain == null) {
            gain = new SimpleIntegerProperty(DataModel.getInstance().getAppData(getCommand(),7+index*5));
            gain.addListener((observable, oldValue, newValue) -> {
                DataModel.getInstance().changeAppData(getCommand(),7+index*5,newValue.intValue());
                // Gain is stored in hundredths, so -350 shows as -3.50.
                setGainText(String.format("%.2f", getGain()/100.0));
            });
        }
        return gain;
    }

    public void setGain(int gain) {
        // The range -1800..1800 appears as -18.00 to 18.00 in the text.
        final int HIGH = 1800, LOW = -1800;
        int maskGain = Math.max(Math.min(gain,HIGH),LOW);
        // getType creates the type property if it does not exist yet. Any type other than PEAKING
        // forces the gain to 0, whatever the argument.
        maskGain = getType().equals(FilterType.PEAKING) ? maskGain : 0;
        gainProperty().set(maskGain);
        setGainText(String.format("%.2f", getGain()/100.0));
    }

    public int getGain() {
        return gainProperty().get();
    }

    public StringProperty gainTextProperty() {
        if (gainText == null) {
            gainText = new SimpleStringProperty(String.format("%.2f", getGain()/100.0));
        }
        return gainText;
    }

    public void setGainText(String gainText) {
        gainTextProperty().set(gainText);
    }

    public String getGainText() {
        return gainTextProperty().get();
    }

    public void confirmGain(){
        try{
            final int HIGH = 1800, LOW = -1800;
            // Text is scaled by 100 and rounded. For example, 4.567 becomes 457, which shows as
            // 4.57. For a non-peaking band, setGain still stores 0.
            setGain(Math.max(Math.min((int)Math.rint(Double.parseDouble(getGainText())*100),HIGH),LOW));
        }catch (NumberFormatException e){
        }
        setGainText(String.format("%.2f", getGain()/100.0));
    }

    public int getIndex() {
        return index;
    }
}
