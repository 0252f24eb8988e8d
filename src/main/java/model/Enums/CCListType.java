/*
 * Defines seven list-kind constants. The enum has no fields or methods.
 */
package model.Enums;

public enum CCListType {
    NAME, FILETYPE, CATEGORY, NODE, TYPE, SEARCH, FOLDER
}
