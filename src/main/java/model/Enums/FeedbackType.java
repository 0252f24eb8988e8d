/*
 * Four feedback states, from NONE to FAV, with no behavior.
 */
package model.Enums;

public enum FeedbackType {
    NONE,
    LIKE,
    DISLIKE,
    FAV
}
