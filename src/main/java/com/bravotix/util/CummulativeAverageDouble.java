/*
 * Keeps a running mean without storing the values.
 */
package com.bravotix.util;

public class CummulativeAverageDouble
{
  private long valueCount_ = 0;
  private double runningAverage_ = 0;
  
  public double getAverage()
  {
    return runningAverage_;
  }
  
  public double getCount()
  {
    return valueCount_;
  }

  public void add( double val)
  {
    double oldAvg = runningAverage_;
    valueCount_++;
    // Incremental mean: with average 4 over one value, adding 6 gives 4+(6-4)/2 = 5.
    runningAverage_ = oldAvg + ((val - oldAvg) / valueCount_);
  }
}
