/*
 * Mirrors the output volume and mute state into shared DataModel application data. initModel loads
 * both from DAC0. Each property's listener then writes every later change back to DAC0 and DAC1,
 * including the change made by initModel itself.
 */
package sure.miumax.dayton.model;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;

import sure.miumax.dayton.model.enums.Command;

public class VolumeModel {
    private IntegerProperty volume;
    private BooleanProperty mute;

    public void initModel(){
        DataModel dataModel = DataModel.getInstance();
        // Mute is read before volume; a raw value of 0x03 means muted and any other value means
        // unmuted.
        setMute(0x03 == dataModel.getAppData(Command.SYSTEM_DAC0,2));
        // The stored level is one below the shown volume, so a raw 0 loads as 1.
        setVolume(dataModel.getAppData(Command.SYSTEM_DAC0,3) + 1);
    }

    public IntegerProperty volumeProperty() {
        if (volume == null) {
            volume = new SimpleIntegerProperty(1);
            volume.addListener((observable, oldValue, newValue) -> {
                DataModel dataModel = DataModel.getInstance();
                // DAC0 gets the level at positions 3 and 4, while DAC1 gets it only at position 3.
                dataModel.changeAppData(Command.SYSTEM_DAC0,3,newValue.intValue()-1);
                dataModel.changeAppData(Command.SYSTEM_DAC0,4,newValue.intValue()-1);
                dataModel.changeAppData(Command.SYSTEM_DAC1,3,newValue.intValue()-1);
            });
        }
        return volume;
    }

    public void setVolume(int volume) {
        final int HIGH = 16384, LOW = 1;
        // Clamping keeps the written raw level within 0 to 16383, for example setVolume(20000)
        // stores 16384 and writes 16383, while setVolume(0) stores 1 and writes 0.
        volumeProperty().setValue(Math.max(Math.min(volume,HIGH),LOW));
    }

    public int getVolume() {
        return volumeProperty().getValue();
    }

    public BooleanProperty muteProperty() {
        if (mute == null) {
            mute = new SimpleBooleanProperty(true);
            mute.addListener((observable, oldValue, newValue) -> {
                DataModel dataModel = DataModel.getInstance();
                dataModel.changeAppData(Command.SYSTEM_DAC0,2,newValue?0x03:0x00);
                dataModel.changeAppData(Command.SYSTEM_DAC1,2,newValue?0x03:0x00);
            });
        }
        return mute;
    }

    public void setMute(boolean mute) {
        muteProperty().setValue(mute);
    }

    public boolean isMute() {
        return muteProperty().getValue();
    }

}
