/*
 * Defines seven filter types, each pairing a display label with an integer code numbered 0 to 6 in
 * declaration order.
 */
package sure.miumax.dayton.model.enums;

public enum FilterType {
    PEAKING("PEAKING", 0),
    LOW_SHELF("LOW SHELF", 1),
    HIGH_SHELF("HIGH SHELF", 2),
    LOW_PASS("LOW PASS", 3),
    HIGH_PASS("HIGH PASS", 4),
    BAND_PASS("BAND PASS", 5),
    NOTCH("NOTCH", 6);
    /**
     * The label can differ from the constant's own name(): LOW_SHELF returns "LOW SHELF".
     */
    private final String name;
    private final int data;

    FilterType(String name, int data) {
        this.name = name;
        this.data = data;
    }

    public String getName() {
        return name;
    }

    public int getData() {
        return data;
    }
}
