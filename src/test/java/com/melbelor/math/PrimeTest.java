/*
 * Checks Prime's nth-prime lookup and its smallest-prime-at-least search against known values,
 * including inputs that are already prime.
 */
package com.melbelor.math;

import org.testng.annotations.Test;

public class PrimeTest
{
   @Test
   public void testPrime()
   {
      // 997 is the 168th prime, so getPrime counts 2 as the first; Java assert statements run only
      // when assertions are enabled.
      assert Prime.getPrime(168)==997;

      assert Prime.getPrimeLargerEqThan( 5779 )==5779;
      assert Prime.getPrimeLargerEqThan( 6204 )==6211;

      assert Prime.getPrime(1000) == 7919;
      assert Prime.getPrimeLargerEqThan( 7919 ) == 7919;
   }

}
