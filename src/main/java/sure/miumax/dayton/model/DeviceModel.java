/*
 * Holds device state as lazily created JavaFX boolean properties for connection and a pending-save
 * flag, plus a plain upgraded flag. A change in connection status updates the shared notice model
 * and opens the notice window, and a connect also starts device initialisation through the app
 * model. The connected and needSave getters and setters go through the property accessors, so each
 * property exists before its first use.
 */
package sure.miumax.dayton.model;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

import sure.miumax.dayton.DaytonApplication;

public class DeviceModel {
    private BooleanProperty connected;

    public BooleanProperty connectedProperty() {
        // The listener is attached only when the property is first created. Because the property
        // starts false, calling setConnected(false) first changes nothing and shows no notice.
        if (this.connected == null) {
            this.connected = new SimpleBooleanProperty(false);
            this.connected.addListener((observable, oldValue, newValue) -> {
                System.out.println(newValue);
                // A connect marks the notice as not done before device initialisation runs, while
                // a disconnect marks it done at once.
                if (newValue) {
                    AppModel.getInstance().getNoticeModel().setNotice("Device Connecting...");
                    AppModel.getInstance().getNoticeModel().setNoticeDone(false);
                    DaytonApplication.openNoticeWindow();
                    AppModel.getInstance().initDevice();
                } else {
                    AppModel.getInstance().getNoticeModel().setNotice("Device Disconnected.");
                    AppModel.getInstance().getNoticeModel().setNoticeDone(true);
                    DaytonApplication.openNoticeWindow();
                }
            });
        }
        return this.connected;
    }

    public void setConnected(boolean connected) {
        this.connectedProperty().setValue(connected);
    }

    public boolean isConnected() {
        return this.connectedProperty().getValue();
    }

    private BooleanProperty needSave;

    public BooleanProperty needSaveProperty() {
        if (this.needSave == null) this.needSave = new SimpleBooleanProperty(false);
        return this.needSave;
    }

    public void setNeedSave(boolean needSave) {
        this.needSaveProperty().setValue(needSave);
    }

    public boolean isNeedSave() {
        return this.needSaveProperty().getValue();
    }

    /**
     * This is a plain field, so nothing can observe changes to it.
     */
    private boolean upgraded = false;

    public boolean isUpgraded() {
        return this.upgraded;
    }

    public void setUpgraded(boolean upgraded) {
        this.upgraded = upgraded;
    }

}
