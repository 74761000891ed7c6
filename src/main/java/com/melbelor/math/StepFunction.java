package com.melbelor.math;

/**
 * This class takes two x values (x0, x1) and will produce
 * a line the y value var from 0 to 1 on which to interpolate
 */

public class StepFunction
{
   public static double linearScore( double x0, double x1, double xVal)
   {
      if ( x0 < x1 )
      {
         if ( xVal < x0 )
             return 0.0;

         if ( xVal > x1 )
             return 1.0;

         // Example: x0 10, x1 20, xVal 15 gives 0.5.
         return ( xVal - x0 ) / ( x1 - x0 );
      }
      else
      {
         // With x0 not below x1 the ramp is reversed: 1 at or below x1, falling to 0 at x0.
         if ( xVal > x0 )
            return 0.0;
         if ( xVal < x1 )
            return 1.0;

         return ( x0 - xVal ) / ( x0 - x1 );
      }
   }

   /**
    * The function will return 0 below xStart
    *                          up to 1 at xPeakStart
    *                          1 until xPeakEnd
    *                          down to 0 at xEnd
    *                          0 after xEnd
    */
   public static double humpScore( double xStart, double xPeakStart, double xPeakEnd, double xEnd, double xVal)
   {
      // Assumes xStart <= xPeakStart <= xPeakEnd <= xEnd. Example: 0, 10, 20, 40 with xVal 30
      // gives 0.5.
      if ( xVal < xStart )
          return 0.0;

      if ( xVal < xPeakStart )
         return ( xVal - xStart ) / ( xPeakStart - xStart );

      // xVal equal to xPeakStart lands here and scores 1, and xEnd itself scores 0.
      if ( xVal < xPeakEnd )
         return 1.0;

      if ( xVal < xEnd )
         return ( xEnd - xVal ) / ( xEnd - xPeakEnd );

      return 0.0;
   }

}
