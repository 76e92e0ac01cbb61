/*
 * Drives the main window of a desktop DSP controller: it binds device, volume and filter model
 * properties to the FXML controls, hosts the curve pane and ten filter panels, and sends menu and
 * button actions to the models, the serial port or other windows. Import parses a text file with
 * one block per line into the shared DataModel singleton, then has each AppModel sub-model
 * re-initialise from it. Export writes the same blocks, with values in the same order that
 * readFile consumes them. Closing is held back while the device reports unsaved changes.
 */
package sure.miumax.dayton.controller;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.When;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Slider;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.Image;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import sure.miumax.dayton.DaytonApplication;
import sure.miumax.dayton.controller.utils.AbstractFxmlWindowController;
import sure.miumax.dayton.model.AppModel;
import sure.miumax.dayton.model.DataModel;
import sure.miumax.dayton.model.DeviceModel;
import sure.miumax.dayton.model.FilterModel;
import sure.miumax.dayton.model.VolumeModel;
import sure.miumax.dayton.model.enums.Command;
import sure.miumax.dayton.serial.Serial;
import sure.miumax.dayton.service.UpgradeService;

/**
 * Controller for the FXML main window; it holds the AppModel passed in, but upgrade and readFile
 * reach the models through AppModel.getInstance() instead.
 */
public class MainWindowController extends AbstractFxmlWindowController {

    // model
    private final AppModel model;

    // source
    private final CurvePaneController curvePaneController;

    // menu
    @FXML
    private MenuItem importMenuItem;
    @FXML
    private MenuItem exportMenuItem;
    @FXML
    private MenuItem drcMenuItem;
    @FXML
    private MenuItem effectsMenuItem;
    @FXML
    private MenuItem upgradeMenuItem;
    @FXML
    private MenuItem helpMenuItem;

    // status
    @FXML
    private Button saveButton;
    @FXML
    private Label linkStatusLabel;

    // center
    @FXML
    private StackPane curveHost;
    @FXML
    private Label volumeLabel;
    @FXML
    private Slider volumeSlider;
    @FXML
    private CheckBox muteButton;

    // filter
    @FXML
    private HBox filterHost;
    @FXML
    private ToggleButton stereoButton;
    @FXML
    private ToggleButton monoButton;

    // config to PGA list
    private final double List_PGA_Music[] = {};

    /**
     * Creates the curve pane controller over the filter model here, so that controllerDidLoadFxml
     * can later place its root into curveHost.
     */
    public MainWindowController(AppModel model) {
        super(MainWindowController.class.getResource("/fxml/MainWindow.fxml"));

        this.model = model;

        curvePaneController = new CurvePaneController(model.getFilterModel());
    }

    /**
     * Marks the device as upgrading and shows the notice window before the upgrade service starts.
     * This way the service begins with a notice text of "Initializing..." and the done flag
     * cleared. The menu item is bound to be disabled while the device is connected.
     */
    @FXML
    public void upgrade(){
        AppModel.getInstance().getDeviceModel().setUpgraded(true);
        AppModel.getInstance().getNoticeModel().setNotice("Initializing...");
        AppModel.getInstance().getNoticeModel().setNoticeDone(false);
        DaytonApplication.openNoticeWindow();
        (new UpgradeService()).start();
    }

    @FXML
    public void bypass(){
        model.getFilterModel().bypass();
    }

    // reset all
    @FXML
    public void reset() {
        model.getFilterModel().reset();
    }

    // save to EEPROM
    @FXML
    public void save() {
        // The device-needs-save flag is cleared only when writeString reports success, so a failed
        // write leaves the "* KAB" status marker and the close-time save prompt in place.
        if (Serial.getInstance().writeString("a5 5a fd 00 16 ")) {
            model.getDeviceModel().setNeedSave(false);
        }
    }

    // import configuration file
    @FXML
    public void importFile(){
        FileChooser fileChooser = new FileChooser();
        fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("DSP configuration file", "*.dayton")
        );
        // A null result means the user cancelled the dialog, so nothing is read.
        File myfile = fileChooser.showOpenDialog(getStage());
        if(myfile == null){
            return;
        }

        try{
            // Any IOException from opening or reading is dropped here, and the file is left
            // unchanged. Runtime exceptions thrown by readFile are not caught here.
            BufferedReader file = new BufferedReader(new FileReader(myfile));
            readFile(file);
            file.close();
        }catch (IOException e){}
    }

    // export configuration file
    @FXML
    public void exportFile(){
        FileChooser fileChooser = new FileChooser();
        fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("DSP configuration", "*.dayton")
        );
        File myfile = fileChooser.showSaveDialog(getStage());
        if(myfile == null){
            return;
        }
        // Adds the extension when the chosen name lacks ".dayton" anywhere, so "preset" becomes
        // "preset.dayton". A name such as "a.dayton.txt" is kept as it is.
        if(!myfile.getName().contains(".dayton")){
            myfile = new File(myfile.getParentFile(), myfile.getName()+".dayton");
        }

        try{
            // Only the FileOutputStream constructor can raise the IOException caught below (as
            // FileNotFoundException). PrintWriter records write errors internally instead of
            // throwing them.
            FileOutputStream file = new FileOutputStream(myfile);
            PrintWriter writer = new PrintWriter(file);
            writeFile(writer);
            writer.close();
            file.close();
        }catch (IOException e){
            e.printStackTrace();
        }
    }

    // open DRC window
    @FXML
    public void drc(){
        (new DRCWindowController(getStage())).openWindow();
    }

    // open effects window
    @FXML
    public void effects(){
        (new EffectsWindowController(getStage())).openWindow();
    }

    @Override
    public void openWindow() {
        super.openWindow();

        // Repaints after the base class has shown the window, so the curve is drawn for the
        // visible stage.
        curvePaneController.repaint();
    }

    @Override
    protected void controllerDidCreateStage() {
        super.controllerDidCreateStage();

        Stage stage = getStage();
        stage.setResizable(false);
        Image icon16x16 = new Image(MainWindowController.class.getResource("/pic/icon_16x16.png").toExternalForm());
        Image icon32x32 = new Image(MainWindowController.class.getResource("/pic/icon_32x32.png").toExternalForm());
        stage.getIcons().addAll(
                icon16x16,
                icon32x32
        );
        getStage().setTitle("KABX v2.0.1");
    }

    @Override
    protected void controllerDidLoadFxml() {
        // Every binding below follows the device and volume properties, so the controls update
        // without explicit listeners.
        DeviceModel device = model.getDeviceModel();
        // menu
        upgradeMenuItem.disableProperty().bind(device.connectedProperty());
        // status
        linkStatusLabel.disableProperty().bind(device.connectedProperty().not());
        // Nested When bindings pick the status text. When connected with unsaved changes it shows
        // "* KAB", when connected it shows "KAB", and otherwise it shows "KAB not connected".
        linkStatusLabel.textProperty().bind(
                new When(device.connectedProperty())
                        .then(
                                new When(device.needSaveProperty())
                                .then("* KAB")
                                .otherwise("KAB")
                        )
                        .otherwise("KAB not connected")
        );
        saveButton.disableProperty().bind(device.connectedProperty().not());
        // center
        VolumeModel volume = model.getVolumeModel();
        volumeLabel.disableProperty().bind(volume.muteProperty());
        // The label's text is recomputed through getVolume each time the volume property changes.
        volumeLabel.textProperty().bind(Bindings.createStringBinding(this::getVolume, volume.volumeProperty()));
        volumeSlider.disableProperty().bind(volume.muteProperty());
        // Bidirectional, so dragging the slider writes the volume model, and model changes move
        // the slider.
        volumeSlider.valueProperty().bindBidirectional(volume.volumeProperty());
        muteButton.selectedProperty().bindBidirectional(volume.muteProperty());

        // filter
        FilterModel filter = model.getFilterModel();
        curveHost.getChildren().addAll(
                curvePaneController.getPanelRoot()
        );
        // One FilterItemController is created for each of filter items 0 to 9, in order, and each
        // panel root is placed left to right.
        filterHost.getChildren().addAll(
                new FilterItemController(filter.getFilterItem(0)).getPanelRoot(),
                new FilterItemController(filter.getFilterItem(1)).getPanelRoot(),
                new FilterItemController(filter.getFilterItem(2)).getPanelRoot(),
                new FilterItemController(filter.getFilterItem(3)).getPanelRoot(),
                new FilterItemController(filter.getFilterItem(4)).getPanelRoot(),
                new FilterItemController(filter.getFilterItem(5)).getPanelRoot(),
                new FilterItemController(filter.getFilterItem(6)).getPanelRoot(),
                new FilterItemController(filter.getFilterItem(7)).getPanelRoot(),
                new FilterItemController(filter.getFilterItem(8)).getPanelRoot(),
                new FilterItemController(filter.getFilterItem(9)).getPanelRoot()
        );
        stereoButton.setOnAction(event -> {
            filter.setFilterMode(Command.OUT_PlayEQ);
            // Clicking a selected ToggleButton deselects it. Forcing it back to selected keeps the
            // active mode visibly on after a repeat click.
            stereoButton.setSelected(true);
        });
        monoButton.setOnAction(event -> {
            filter.setFilterMode(Command.OUT_RecEQ);
            monoButton.setSelected(true);
        });
    }

    // volume in dB, rounded to one decimal
    private String getVolume(){
        // This converts the raw volume to dB relative to 16383, plus 6 dB (20·log10(10^0.6) = 12
        // is added at full scale). For example, 16383 gives 12.0 dB, and 8192 gives 12 +
        // 20·log10(8192/16383) ≈ 5.98, shown as "6.0dB".
        double volume = 20.0 * Math.log10(Math.pow(10.0, 0.6) / 16383.0 * model.getVolumeModel().getVolume());
        // Rounds half-up to one decimal before formatting, so %.1f prints the already rounded
        // value.
        double rounded = new BigDecimal(volume).setScale(1, RoundingMode.HALF_UP).doubleValue();
        return String.format("%.1fdB", rounded);
    }

    @Override
    public void onCloseRequest(WindowEvent event){
        // While unsaved changes exist, the event is consumed so the main window stays open, and
        // the save dialog decides whether to exit.
        if(model.getDeviceModel().isNeedSave()){
            DaytonApplication.openSaveWindow();
            event.consume();
        }else{
            Platform.exit();
        }
    }

    /**
     * Each line is read as ":" plus a two-character address, one separator character, and
     * whitespace-separated integers. Each line must be at least four characters long and carry
     * enough integers for its block; otherwise a runtime exception ends the import before the
     * models are re-initialised. Lines whose address matches no case are skipped.
     */
    protected void readFile(BufferedReader file){
        String line = null;
        try{
            while((line=file.readLine())!=null){
                // Characters 1 and 2 form the address that the switch compares with the Command
                // constants.
                String addr = line.substring(1, 3);
                String[] data = line.substring(4).split("\\s+");
                DataModel preset = DataModel.getInstance();
                switch (addr){
                    case Command.SYSTEM_DAC0: {
                        preset.changeAppData(Command.SYSTEM_DAC0, 2, Integer.parseInt(data[0]));
                        preset.changeAppData(Command.SYSTEM_DAC0, 3, Integer.parseInt(data[1]));
                        preset.changeAppData(Command.SYSTEM_DAC0, 4, Integer.parseInt(data[2]));
                        preset.changeAppData(Command.SYSTEM_DAC0, 7, Integer.parseInt(data[3]));
                        break;
                    }
                    case Command.SYSTEM_DAC1: {
                        preset.changeAppData(Command.SYSTEM_DAC1, 2, Integer.parseInt(data[0]));
                        preset.changeAppData(Command.SYSTEM_DAC1, 3, Integer.parseInt(data[1]));
                        break;
                    }
                    case Command.INMUSIC_NoiseSuppressor: {
                        preset.changeAppData(Command.INMUSIC_NoiseSuppressor, 0, Integer.parseInt(data[0]));
                        preset.changeAppData(Command.INMUSIC_NoiseSuppressor, 1, Integer.parseInt(data[1]));
                        preset.changeAppData(Command.INMUSIC_NoiseSuppressor, 2, Integer.parseInt(data[2]));
                        preset.changeAppData(Command.INMUSIC_NoiseSuppressor, 3, Integer.parseInt(data[3]));
                        preset.changeAppData(Command.INMUSIC_NoiseSuppressor, 4, Integer.parseInt(data[4]));
                        break;
                    }
                    case Command.INMUSIC_MVBass: {
                        preset.changeAppData(Command.INMUSIC_MVBass, 0, Integer.parseInt(data[0]));
                        preset.changeAppData(Command.INMUSIC_MVBass, 1, Integer.parseInt(data[1]));
                        preset.changeAppData(Command.INMUSIC_MVBass, 2, Integer.parseInt(data[2]));
                        preset.changeAppData(Command.INMUSIC_MVBass, 3, Integer.parseInt(data[3]));
                        break;
                    }
                    case Command.INMUSIC_MV3D: {
                        preset.changeAppData(Command.INMUSIC_MV3D, 0, Integer.parseInt(data[0]));
                        preset.changeAppData(Command.INMUSIC_MV3D, 1, Integer.parseInt(data[1]));
                        break;
                    }
                    // The EQ line carries 52 integers. The first two go to indices 0 and 1; index
                    // 2 is never set. Each of the ten groups i then maps data[2+5i..6+5i] to
                    // indices 3+5i..7+5i, so group 9 reads data[47..51] into indices 48..52.
                    case Command.OUT_PlayEQ: {
                        preset.changeAppData(Command.OUT_PlayEQ, 0, Integer.parseInt(data[0]));
                        preset.changeAppData(Command.OUT_PlayEQ, 1, Integer.parseInt(data[1]));
                        for(int i=0; i<10; i++){
                            preset.changeAppData(Command.OUT_PlayEQ, 3+i*5, Integer.parseInt(data[2+i*5]));
                            preset.changeAppData(Command.OUT_PlayEQ, 4+i*5, Integer.parseInt(data[3+i*5]));
                            preset.changeAppData(Command.OUT_PlayEQ, 5+i*5, Integer.parseInt(data[4+i*5]));
                            preset.changeAppData(Command.OUT_PlayEQ, 6+i*5, Integer.parseInt(data[5+i*5]));
                            preset.changeAppData(Command.OUT_PlayEQ, 7+i*5, Integer.parseInt(data[6+i*5]));
                        }
                        break;
                    }
                    // The five DRC values are stored at the sparse indices 0, 7, 10, 13 and 16.
                    // Other indices keep their previous contents.
                    case Command.OUT_PlayDRC: {
                        preset.changeAppData(Command.OUT_PlayDRC, 0, Integer.parseInt(data[0]));
                        preset.changeAppData(Command.OUT_PlayDRC, 7, Integer.parseInt(data[1]));
                        preset.changeAppData(Command.OUT_PlayDRC, 10, Integer.parseInt(data[2]));
                        preset.changeAppData(Command.OUT_PlayDRC, 13, Integer.parseInt(data[3]));
                        preset.changeAppData(Command.OUT_PlayDRC, 16, Integer.parseInt(data[4]));
                        break;
                    }
                    case Command.OUT_Phase: {
                        preset.changeAppData(Command.OUT_Phase, 0, Integer.parseInt(data[0]));
                        preset.changeAppData(Command.OUT_Phase, 1, Integer.parseInt(data[1]));
                        break;
                    }
                    case Command.OUT_RecEQ: {
                        preset.changeAppData(Command.OUT_RecEQ, 0, Integer.parseInt(data[0]));
                        preset.changeAppData(Command.OUT_RecEQ, 1, Integer.parseInt(data[1]));
                        for(int i=0; i<10; i++){
                            preset.changeAppData(Command.OUT_RecEQ, 3+i*5, Integer.parseInt(data[2+i*5]));
                            preset.changeAppData(Command.OUT_RecEQ, 4+i*5, Integer.parseInt(data[3+i*5]));
                            preset.changeAppData(Command.OUT_RecEQ, 5+i*5, Integer.parseInt(data[4+i*5]));
                            preset.changeAppData(Command.OUT_RecEQ, 6+i*5, Integer.parseInt(data[5+i*5]));
                            preset.changeAppData(Command.OUT_RecEQ, 7+i*5, Integer.parseInt(data[6+i*5]));
                        }
                        break;
                    }
                    case Command.OUT_RecDRC: {
                        preset.changeAppData(Command.OUT_RecDRC, 0, Integer.parseInt(data[0]));
                        preset.changeAppData(Command.OUT_RecDRC, 7, Integer.parseInt(data[1]));
                        preset.changeAppData(Command.OUT_RecDRC, 10, Integer.parseInt(data[2]));
                        preset.changeAppData(Command.OUT_RecDRC, 13, Integer.parseInt(data[3]));
                        preset.changeAppData(Command.OUT_RecDRC, 16, Integer.parseInt(data[4]));
                        break;
                    }
                }
            }

            // The sub-models rebuild from DataModel only after every line has been applied, so
            // each one sees the complete imported preset.
            AppModel.getInstance().getVolumeModel().initModel();
            AppModel.getInstance().getFilterModel().initModel();
            AppModel.getInstance().getEffectsModel().initModel();
            AppModel.getInstance().getStereoDrcModel().initModel();
            AppModel.getInstance().getMonoDrcModel().initModel();

        }catch (IOException e){
            e.printStackTrace();
        }
    }

    /**
     * Writes one line per block in a fixed order, using the same index sets that readFile parses.
     * It is static because it reads only the DataModel singleton.
     */
    public static void writeFile(PrintWriter file){
        DataModel preset = DataModel.getInstance();
        file.println(":09 "+preset.getAppData(Command.SYSTEM_DAC0, 2)+" "+preset.getAppData(Command.SYSTEM_DAC0, 3)+" "+preset.getAppData(Command.SYSTEM_DAC0, 4)+" "+preset.getAppData(Command.SYSTEM_DAC0, 7));
        file.println(":0a "+preset.getAppData(Command.SYSTEM_DAC1, 2)+" "+preset.getAppData(Command.SYSTEM_DAC1, 3));
        file.println(":81 "+preset.getAppData(Command.INMUSIC_NoiseSuppressor, 0)+" "+preset.getAppData(Command.INMUSIC_NoiseSuppressor, 1)+" "+preset.getAppData(Command.INMUSIC_NoiseSuppressor, 2)+" "+preset.getAppData(Command.INMUSIC_NoiseSuppressor, 3)+" "+preset.getAppData(Command.INMUSIC_NoiseSuppressor, 4));
        file.println(":83 "+preset.getAppData(Command.INMUSIC_MVBass, 0)+" "+preset.getAppData(Command.INMUSIC_MVBass, 1)+" "+preset.getAppData(Command.INMUSIC_MVBass, 2)+" "+preset.getAppData(Command.INMUSIC_MVBass, 3));
        file.println(":84 "+preset.getAppData(Command.INMUSIC_MV3D, 0)+" "+preset.getAppData(Command.INMUSIC_MV3D, 1));
        // The EQ block is built with print and ended by println, so its 52 values stay on one line
        // as readFile expects.
        file.print(":97 "+preset.getAppData(Command.OUT_PlayEQ, 0)+" "+preset.getAppData(Command.OUT_PlayEQ, 1));
        for(int i=0; i<10; i++) file.print(" "+preset.getAppData(Command.OUT_PlayEQ, 3+i*5)+" "+preset.getAppData(Command.OUT_PlayEQ, 4+i*5)+" "+preset.getAppData(Command.OUT_PlayEQ, 5+i*5)+" "+preset.getAppData(Command.OUT_PlayEQ, 6+i*5)+" "+preset.getAppData(Command.OUT_PlayEQ, 7+i*5));
        file.println();
        file.println(":98 "+preset.getAppData(Command.OUT_PlayDRC, 0)+" "+preset.getAppData(Command.OUT_PlayDRC, 7)+" "+preset.getAppData(Command.OUT_PlayDRC, 10)+" "+preset.getAppData(Command.OUT_PlayDRC, 13)+" "+preset.getAppData(Command.OUT_PlayDRC, 16));
        file.println(":99 "+preset.getAppData(Command.OUT_Phase, 0)+" "+preset.getAppData(Command.OUT_Phase, 1));
        file.print(":9a "+preset.getAppData(Command.OUT_RecEQ, 0)+" "+preset.getAppData(Command.OUT_RecEQ, 1));
        for(int i=0; i<10; i++) file.print(" "+preset.getAppData(Command.OUT_RecEQ, 3+i*5)+" "+preset.getAppData(Command.OUT_RecEQ, 4+i*5)+" "+preset.getAppData(Command.OUT_RecEQ, 5+i*5)+" "+preset.getAppData(Command.OUT_RecEQ, 6+i*5)+" "+preset.getAppData(Command.OUT_RecEQ, 7+i*5));
        file.println();
        // The last block is ended by println like the others, so the file finishes with a line
        // separator.
        file.println(":9b "+preset.getAppData(Command.OUT_RecDRC, 0)+" "+preset.getAppData(Command.OUT_RecDRC, 7)+" "+preset.getAppData(Command.OUT_RecDRC, 10)+" "+preset.getAppData(Command.OUT_RecDRC, 13)+" "+preset.getAppData(Command.OUT_RecDRC, 16));
    }
}
