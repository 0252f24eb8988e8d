/*
 * Declares a fixed set of four image type constants carrying no data.
 */
package model;

public enum ImageType {
    WEB, THUM, NONE, USER
}
