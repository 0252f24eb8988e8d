package MELLAVO;

/**
 * Inserting constants mid-list changes the ordinal() of every later one.
 */
public enum Type
{
    /* image */
    CASP, //char header
    THUM, //image
    /* -------------------*/
    OTHER,
    /* -------------------*/
    COBJ,
    GEOM,
    CLIP,
    XML, //image alt
    CLHD,
    IMG,
    HHI, //house hold image
    SGI //lot preview
}
