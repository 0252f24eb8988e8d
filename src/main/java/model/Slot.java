/*
 * Slot labels for files; Settings.addToSlot treats EMPTY as removing an entry.
 */
package model;

import java.io.Serializable;

public enum Slot  implements Serializable {
    ALL,
    S1,
    S2,
    S3,
    S4,
    S5,
    EMPTY,
    HIDDEN
}
