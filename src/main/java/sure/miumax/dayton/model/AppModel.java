/*
 * Holds the app's single set of sub-models and runs device start-up. getInstance builds the one
 * AppModel on first use, and its constructor creates every sub-model; the two DRCModel instances
 * differ only in the Command key they read and write. initDevice sends a fixed series of strings
 * over the shared Serial instance. Only when every write succeeds does it run each sub-model's
 * initModel; otherwise it marks the device disconnected. In both cases it sets the notice text and
 * then flags the notice as done.
 */
package sure.miumax.dayton.model;

import sure.miumax.dayton.model.enums.Command;
import sure.miumax.dayton.serial.Serial;

public class AppModel {
    private static AppModel model;
    private final DeviceModel deviceModel;
    private final NoticeModel noticeModel;
    private final VolumeModel volumeModel;
    private final FilterModel filterModel;
    private final DRCModel stereoDrcModel;
    private final DRCModel monoDrcModel;
    private final EffectsModel effectsModel;

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static AppModel getInstance() {
        if (model == null)
            model = new AppModel();
        return model;
    }

    private AppModel() {
        deviceModel = new DeviceModel();
        noticeModel = new NoticeModel();
        volumeModel = new VolumeModel();
        filterModel = new FilterModel();
        // Both DRC models share one class, and the Command key passed here selects which DataModel
        // entries each one reads and writes.
        stereoDrcModel = new DRCModel(Command.OUT_PlayDRC);
        monoDrcModel = new DRCModel(Command.OUT_RecDRC);
        effectsModel = new EffectsModel();
    }

    public void initDevice() {
        // The && chain stops at the first write that returns false, so later strings are not sent
        // and the failure branch runs instead.
        if (Serial.getInstance().writeString("a5 5a 09 00 16 ") &&
                Serial.getInstance().writeString("a5 5a 81 00 16 ") &&
                Serial.getInstance().writeString("a5 5a 83 00 16 ") &&
                Serial.getInstance().writeString("a5 5a 84 00 16 ") &&
                Serial.getInstance().writeString("a5 5a 97 00 16 ") &&
                Serial.getInstance().writeString("a5 5a 98 00 16 ") &&
                Serial.getInstance().writeString("a5 5a 99 00 16 ") &&
                Serial.getInstance().writeString("a5 5a 9a 00 16 ") &&
                Serial.getInstance().writeString("a5 5a 9b 00 16 ")) {
            // Sub-models load their values only after every write above has succeeded.
            volumeModel.initModel();
            filterModel.initModel();
            stereoDrcModel.initModel();
            monoDrcModel.initModel();
            effectsModel.initModel();
            Serial.getInstance().writeString("a5 5a 97 03 00 01 00 16 ");
            deviceModel.setNeedSave(false);
            noticeModel.setNotice("Initialization Completed.");
        } else {
            noticeModel.setNotice("Initialization Failure. Please Re-Connect.");
            deviceModel.setConnected(false);
        }
        // Set after either branch has chosen its message, so the done flag always follows the
        // final notice text.
        noticeModel.setNoticeDone(true);
    }

    public DeviceModel getDeviceModel() {
        return deviceModel;
    }

    public NoticeModel getNoticeModel() {
        return noticeModel;
    }

    public VolumeModel getVolumeModel() {
        return volumeModel;
    }

    public FilterModel getFilterModel() {
        return filterModel;
    }

    public DRCModel getStereoDrcModel() {
        return stereoDrcModel;
    }

    public DRCModel getMonoDrcModel() {
        return monoDrcModel;
    }

    public EffectsModel getEffectsModel() {
        return effectsModel;
    }
}
