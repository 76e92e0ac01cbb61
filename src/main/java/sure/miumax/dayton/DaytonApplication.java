/*
 * Runs the JavaFX desktop app: start opens the main window through a controller built on the
 * shared AppModel instance, then starts a scheduled search service. The notice and save windows
 * are created on first request and reused afterwards, and both are owned by the main window's
 * stage. On exit, the main window and the serial port are closed.
 */
package sure.miumax.dayton;

import javafx.application.Application;
import javafx.stage.Stage;
import javafx.util.Duration;

import sure.miumax.dayton.controller.MainWindowController;
import sure.miumax.dayton.controller.NoticeWindowController;
import sure.miumax.dayton.controller.SaveWindowController;
import sure.miumax.dayton.model.AppModel;
import sure.miumax.dayton.serial.Serial;
import sure.miumax.dayton.service.SearchScheduledService;

public class DaytonApplication extends Application {

    private static MainWindowController mainWindowController;
    private static NoticeWindowController noticeWindowController;
    private static SaveWindowController saveWindowController;

    @Override
    public void start(Stage primaryStage) throws Exception {
        if (mainWindowController == null) {
            mainWindowController = new MainWindowController(AppModel.getInstance());
        }
        mainWindowController.openWindow();

        SearchScheduledService searchScheduledService = new SearchScheduledService();
        // The search service's first run waits 500 ms after start.
        searchScheduledService.setDelay(new Duration(500));
        searchScheduledService.start();
    }

    public static void openNoticeWindow() {
        if (noticeWindowController == null) {
            // The owner stage comes from mainWindowController, so this needs start to have run
            // first.
            noticeWindowController =
                    new NoticeWindowController(mainWindowController.getStage(), AppModel.getInstance().getNoticeModel());
        }
        noticeWindowController.openWindow();
    }
    public static void openSaveWindow() {
        if (saveWindowController == null) {
            saveWindowController = new SaveWindowController(mainWindowController.getStage());
        }
        saveWindowController.openWindow();
    }

    @Override
    public void stop() throws Exception {
        super.stop();
        mainWindowController.closeWindow();
        // The serial port is released last, after the main window has closed.
        Serial.getInstance().closePort();
    }

    public static void main(String[] args) {
        launch(DaytonApplication.class, args);
    }
}
