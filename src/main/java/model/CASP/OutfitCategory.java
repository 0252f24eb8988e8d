/*
 * Lists outfit categories, each with a fixed integer code read through getValue. NONE carries 0
 * and is the fallback that CASPMapper.getOutfit returns.
 */
package model.CASP;

import java.io.Serializable;

public enum OutfitCategory implements Serializable
{
   Everyday(77),
   Formal(78),
   Athletic(80),
   Sleep(81),
   Bathing(82),
   Party(83),
   Career(263),
   Swimwear(1229),
   RetailUniforms(1371),
   Witch(8210),
   HotWeather(2053),
   ColdWeather(2054),
    NONE(0)
   ;
   private final int value;

   OutfitCategory(int newValue) {
      value = newValue;
   }

   public int getValue() { return value; }
}
