/*
 * Declares three named states, EMPTY, CONNECTED and UPGRADE, with no fields or behavior.
 */
package sure.miumax.dayton.model.enums;

public enum Status {
    EMPTY, CONNECTED, UPGRADE
}
