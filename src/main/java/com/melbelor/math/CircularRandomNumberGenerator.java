package com.melbelor.math;

/**
* This class returns always the same sequence of random number for a given initial Value.
* All number from 0 to max are the returned once and only once!
*/

public class CircularRandomNumberGenerator
{
   private long max;
   private long modMask;
   private long a;
   private static final long c = 1;
   private long x;

   private static final long MAXBITS = 63;

   public CircularRandomNumberGenerator(long maxVal)
   {
      this( maxVal, System.currentTimeMillis() );
   }

   public CircularRandomNumberGenerator(long maxVal,long Seed)
   {
      max = maxVal;
      x = Seed;

      long modulus = 1;
      while ( modulus <= max && modulus > 0)
         modulus = modulus * 2;

      modMask = modulus-1;
      // if the modulus overflowed, fall back to the largest 63 bit mask
      if ( modMask < 0)
         modMask = (long)(Math.pow(2,MAXBITS)-1);

      this.a = this.max/2 + this.max/3;

      // Forcing a to 1 mod 4, with odd c and a power-of-two modulus, visits every masked value
      // once per cycle. Example: max 10 gives mask 15, a = 8, then 9.
      this.a = this.a-this.a%4+1;

      x = Seed;
   }

   public long nextValue()
   {
      while ( true )
      {
         long res = this.a*this.x+c;
         // Long overflow in a*x is harmless because only the low bits are kept.
         res = res & this.modMask;
         this.x = res;

         // Values above max are skipped and the loop draws again.
         if ( res <= this.max )
            return res;
      }
   }
}
