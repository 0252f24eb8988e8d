/*
 * Nine constants that mix age stages from baby to elder with two genders.
 */
package model.CASP;

import java.io.Serializable;

public enum AgeGender implements Serializable
{
  BABY,
  TODDLER,
  CHILD,
  TEEN,
  YOUNGADULT,
  ADULT,
  ELDER,
  MALE,
  FEMALE
}
