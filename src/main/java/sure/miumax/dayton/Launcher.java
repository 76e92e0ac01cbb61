/*
 * Plain entry point that hands its arguments to DaytonApplication.main.
 */
package sure.miumax.dayton;

public class Launcher {
    public static void main(String[] args) {
        DaytonApplication.main(args);
    }
}
