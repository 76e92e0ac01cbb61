package sure.miumax.dayton;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;
import javafx.stage.Window;

/** The program started once per test run, as DaytonApplication starts it, and ways to drive it. */
public final class RunningApp {
    private static Stage main;

    private RunningApp() {
    }

    /**
     * JavaFX allows Platform.startup only once per JVM, so the null check under the lock starts
     * the program a single time for all test classes.
     */
    public static synchronized Stage mainStage() throws Exception {
        if (main == null) {
            CountDownLatch started = new CountDownLatch(1);
            // The latch waits until the FX toolkit is running before anything is queued to it.
            Platform.startup(started::countDown);
            started.await();
            fx(() -> {
                new DaytonApplication().start(new Stage());
                return null;
            });
            // The main window is found by its title once start has shown it.
            main = fx(() -> stage("KABX v2.0.1"));
        }
        return main;
    }

    /** On the FX thread: the showing window of that title, or whose scene holds a node of that id. */
    public static Stage stage(String idOrTitle) {
        // Returns null when no showing stage matches.
        return Window.getWindows().stream()
                .filter(w -> w instanceof Stage && w.isShowing())
                .map(w -> (Stage) w)
                .filter(s -> idOrTitle.equals(s.getTitle()) || s.getScene().lookup("#" + idOrTitle) != null)
                .findFirst().orElse(null);
    }

    /**
     * Runs the call on the FX thread and waits at most 20 seconds. A failure inside comes back as
     * an ExecutionException.
     */
    public static <T> T fx(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        Platform.runLater(task);
        return task.get(20, TimeUnit.SECONDS);
    }

    public interface Action {
        void run() throws Exception;
    }

    /**
     * The overload for blocks that return nothing.
     */
    public static void fx(Action run) throws Exception {
        fx(() -> {
            run.run();
            return null;
        });
    }

    @SuppressWarnings("unchecked")
    public static <T extends Node> T find(Node root, String id) {
        // Returns null when no node has that id. A wrong type only fails where the caller uses the
        // result.
        return (T) root.lookup("#" + id);
    }

    public static <T extends Node> T find(Stage stage, String id) {
        return find(stage.getScene().getRoot(), id);
    }

    /** A private field of the program's, as the program holds it (owner null for a static one). */
    public static Object field(Class<?> type, Object owner, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        // Reaches fields the program keeps private.
        field.setAccessible(true);
        return field.get(owner);
    }

    public static String text(Node root, String id) {
        return ((TextField) find(root, id)).getText();
    }

    /** The panel of that band in the main window. */
    public static Node band(Stage main, int index) {
        return ((HBox) find(main, "filterHost")).getChildren().get(index);
    }

    public static Button[] buttons(Node root) {
        // The filter drops nodes that carry the "button" style class but are not Buttons.
        return root.lookupAll(".button").stream().filter(n -> n instanceof Button).map(n -> (Button) n).toArray(Button[]::new);
    }

    public static MenuItem menuItem(Stage stage, String id) {
        // Only items directly under a top-level menu are searched, not items in submenus.
        return ((MenuBar) stage.getScene().getRoot().lookup(".menu-bar")).getMenus().stream()
                .flatMap(m -> m.getItems().stream()).filter(i -> id.equals(i.getId())).findFirst().orElseThrow();
    }

    /** Types the text into the field as a user does and confirms it with Enter. */
    public static void type(TextField field, String text) {
        field.selectAll();
        field.replaceSelection(text);
        // The field sees only the key press of Enter, with no key release or typed event.
        field.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
    }

    /**
     * Checks the condition on the FX thread every 50 ms and fails after about 20 seconds.
     */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20_000;
        while (!fx(condition)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            Thread.sleep(50);
        }
    }

    /** Starts the KAB stand-in of stubs/ and returns it; its first line of output is its pty. */
    public static Process startDevice(String... args) throws Exception {
        String[] command = new String[args.length + 2];
        command[0] = "python3";
        command[1] = "stubs/kab_device.py";
        System.arraycopy(args, 0, command, 2, args.length);
        // Error output is merged into the stream that output() reads, so it arrives among the
        // device's lines.
        return new ProcessBuilder(command).redirectErrorStream(true).start();
    }

    public static BufferedReader output(Process device) {
        return new BufferedReader(new InputStreamReader(device.getInputStream()));
    }
}
