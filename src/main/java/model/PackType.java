package model;

/**
 * NONE turns type filtering off; BMI selects the COBJ check.
 */
public enum PackType {
    CASP,BMI,OTHER,CASPANDCOBJ,NONE,CLIP
}
