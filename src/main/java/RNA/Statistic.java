/*
 * Computes summary measures over int or double arrays with static methods: mean, sample variance,
 * standard deviation, maximum, minimum and index of the maximum.
 */
package RNA;

/**
 * <p>Title: Statistic</p>
 * <p>Description: Statistic finds out statistic measures of a given set of data </p>
 */

public class Statistic {

  public Statistic() {}

  /**
   * An empty array gives NaN, since the sum 0 is divided by 0 as a double.
   */
  public static double getMean(double[] data) {
    int len = data.length;
    double tmp = 0;
    for (int j=0; j<len; j++)
      tmp = tmp + data[j];
    tmp = tmp/len;
    return tmp;
  }

  public static double getMean(int[] data) {
    int len = data.length;
    double tmp = 0;
    for (int j=0; j<len; j++)
      tmp = tmp + data[j];
    tmp = tmp/len;
    return tmp;
  }

  /**
   * Sample variance divides by n-1, e.g. {1, 2, 3} has mean 2 and variance (1+0+1)/2 = 1; a single
   * value gives 0/0, which is NaN.
   */
  public static double getVar(int[] data){
    double mean = getMean(data);
    int len = data.length;
    double tmp = 0;
    for (int j=0; j<len; j++)
      tmp += (data[j] - mean) * (data[j] - mean);
    return (tmp/(len-1));
  }

  public static double getVar(double[] data) {
    double mean = getMean(data);
    int len = data.length;
    double tmp = 0;
    for (int j=0; j<len; j++)
      tmp += (data[j] - mean) * (data[j] - mean);
    return (tmp/(len-1));
  }

  public static double getSTD(int[] data) {
    return Math.sqrt( getVar(data) );
  }

  public static double getSTD(double[] data) {
    return Math.sqrt( getVar(data) );
  }

  /**
   * data[0] is read first, so an empty array throws ArrayIndexOutOfBoundsException.
   */
  public static int getMax(int[] data) {
  int max = data[0];
    for( int i=0; i<data.length; i++ )
      if( max < data[i] ) max = data[i];
  return max;
  }

  public static double getMax(double[] data) {
    double max = data[0];
    for( int i=0; i<data.length; i++ )
      if( max < data[i] ) max = data[i];
    return max;
  }

  /**
   * Strict comparison keeps the first index among equal maxima; an empty array returns 0.
   */
  public static int getIndexOfMax(double[] data) {
    int maxIdx = 0;
    for (int i=0; i<data.length; i++)
      if (data[maxIdx] < data[i]) maxIdx = i;
    return maxIdx;
  }

  public static int getMin(int[] data) {
    int min=data[0];
    for(int i=0;i<data.length;i++)
      if(min>data[i]) min=data[i];
    return min;
  }

  public static double getMin(double[] data) {
    double min=data[0];
    for(int i=0;i<data.length;i++)
      if(min>data[i]) min=data[i];
    return min;
  }
}
