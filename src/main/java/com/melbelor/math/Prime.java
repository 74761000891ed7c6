package com.melbelor.math;

import java.util.Arrays;

/**
 * Prime numbers, the ones found so far are kept.
 */
public class Prime
{
   private static int[] primes = { 2 };
   private static int nPrimes = 1;

   /**
    * @return the n-th prime number, counting from 1 (1 -> 2)
    */
   public static synchronized int getPrime(int n)
   {
      while ( nPrimes < n )
      {
         if ( nPrimes == primes.length )
            primes = Arrays.copyOf( primes, 2 * nPrimes );
         primes[nPrimes] = getPrimeLargerEqThan( primes[nPrimes - 1] + 1 );
         nPrimes++;
      }
      return primes[n - 1];
   }

   /**
    * @return the smallest prime number &gt;= n
    */
   public static int getPrimeLargerEqThan(int n)
   {
      if ( n <= 2 )
         return 2;
      for ( int d = 2; d * d <= n; d++ )
         if ( n % d == 0 )
            return getPrimeLargerEqThan( n + 1 );
      return n;
   }
}
