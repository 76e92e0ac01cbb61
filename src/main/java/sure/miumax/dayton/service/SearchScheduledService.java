/*
 * Scans serial ports for a device and marks the shared device model connected once one port
 * accepts a connection. Each run of the scheduled service creates a task that probes ports only
 * while the model is neither connected nor upgraded.
 */
package sure.miumax.dayton.service;

import javafx.concurrent.ScheduledService;
import javafx.concurrent.Task;

import sure.miumax.dayton.model.AppModel;
import sure.miumax.dayton.serial.Serial;

public class SearchScheduledService extends ScheduledService<Boolean> {
    @Override
    protected Task<Boolean> createTask() {
        return new Task<>() {
            @Override
            protected void updateValue(Boolean value) {
                super.updateValue(value);
                // Only a true result changes the model; false leaves the connected flag as it was.
                if (value) {
                    AppModel.getInstance().getDeviceModel().setConnected(true);
                }
            }

            @Override
            protected Boolean call() throws Exception {
                boolean flag=false;

                if (!AppModel.getInstance().getDeviceModel().isConnected()&&!AppModel.getInstance().getDeviceModel().isUpgraded()) {
                    for (String name:Serial.getSerialList().toArray(new String[0])){
                        // Rechecked on each port so an upgrade that starts mid-scan stops further
                        // probing.
                        if(AppModel.getInstance().getDeviceModel().isUpgraded()){
                            break;
                        }
                        flag=Serial.getInstance().connectToSerialPort(name,115200);
                        if(flag){
                            return true;
                        }
                        Thread.sleep(100);
                    }
                }
                // Runs only when no port connected or the scan was skipped, delaying the false
                // result by one second.
                Thread.sleep(1000);
                return false;
            }
        };
    }
}
