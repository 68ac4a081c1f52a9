/*
 * Keeps a sorted copy of a set of scores and answers rank queries on it: the score at a given top
 * percentage, and the fraction of scores at or above a given value. It also renders the scores as
 * a text histogram whose bins are counted down from the maximum in whole-number widths. Both
 * constructors copy and sort, and every query relies on that ascending order. An empty input makes
 * each query index out of bounds.
 */
package RNA;

import java.text.NumberFormat;
import java.util.Arrays;

public class TextHistogram {

    /**
     * Ascending copy of the input, so index 0 is the minimum and the last index the maximum.
     */
    private double []values = null;
    
    public TextHistogram(int []arg) {
        
        values = new double[arg.length];
        
        for (int i=0; i < values.length; i++) {
            values[i] = arg[i];
        }
        
        Arrays.sort(values);
    }
    
    public TextHistogram(double []arg) {
        
        values = new double[arg.length];
        
        for (int i=0; i < values.length; i++) {
            values[i] = arg[i];
        }
        
        Arrays.sort(values);
    }

    public double getTopPercentValue(int percent) {

        // E.g. 200 values at 5 percent gives count 10 and returns values[190], the tenth largest.
        // A count under one still returns the largest value.
        int count = (values.length * percent) / 100;
        if (count == 0) count = 1;
        return values[values.length-count];
    }
    
    public double getPValue(double value) {
    
        // Above the maximum no score is at or above the value; below the minimum every score is.
        if (value > values[values.length-1]) return 0;
        if (value < values[0]) return 1.0;
        
        int pos = Arrays.binarySearch(values, value);
        if (pos >= 0) {
            
            // move to the first occurrence of an equal value
            while (pos > 0 && values[pos-1] >= value) {
                pos--;
            }
        }
        else {
            // A miss yields the insertion point, the index of the first larger score.
            pos = -(pos+1);
        }
        
        // E.g. scores {1,2,2,5}: value 2 walks back to index 1 and gives 3/4; value 3 misses, pos
        // becomes 3 and gives 1/4.
        return (double)(values.length - pos) / values.length;
    }
    
    
    public String display() {

        // One bin per whole unit of range, truncated toward zero.
        int binNum = (int)(values[values.length-1] - values[0]);
        return this.display(binNum);
    }
    
    public String display(int binNum) {
        
        if (binNum > (int)(values[values.length - 1] - values[0])) {
            binNum = (int)(values[values.length - 1] - values[0]);
        }
        // A range under two units falls back to ten bins.
        if (binNum <= 1) binNum = 10;
        
        NumberFormat nf = NumberFormat.getInstance();
        nf.setMaximumFractionDigits(2);
        
        int []bins = new int[binNum];
        double last = values[values.length - 1];
        double first = values[0];
        // E.g. min 0, max 20, 4 bins gives span 5; a fractional width is floored, so the lowest
        // bin absorbs the leftover range.
        int span = (int)Math.floor(((values[values.length - 1] - values[0])  / binNum));
        if (span == 0) span = 1;
        
        int pos = values.length - 1;
        // Counts from the top down: with max 20 and span 5, bin 3 takes (15,20], bin 2 takes
        // (10,15] and bin 1 takes (5,10].
        for (int i=1; i < binNum; i++) {
            while (pos >= 0 && values[pos] > (last - (i * span))) {
                bins[binNum - i]++;
                pos--;
            }
            if (pos < 0) break;
        }
        
        if (pos >= 0) {
            // Every score not yet counted, at or below last-(binNum-1)*span, lands in the lowest
            // bin.
            bins[0] = pos + 1;
        }
        
        StringBuffer [] output = new StringBuffer[binNum];

        for (int i=0; i < output.length; i++) {
            output[i] = new StringBuffer();
        }
        
        // Each label is padded to 20 characters before its bar so the bars line up.
        int firstWidth = 20;
        for (int i=0; i < binNum; i++) {

            if (i == 0) {
                output[i].append("< " + Math.ceil(100.0*(last - ((binNum-1) * span))) / 100.0 + " "); 
                int currWidth = output[i].length();
                for (int j=0; j < firstWidth - currWidth; j++) {
                    output[i].append(" ");
                }
                output[i].append("|");
            }
            else if (i == binNum - 1) {
                output[i].append(">" + nf.format((last - span)) + " "); 
                int currWidth = output[i].length();
                for (int j=0; j < firstWidth - currWidth; j++) {
                    output[i].append(" ");
                }
                output[i].append("|");
            }
            else {
                output[i].append(Math.ceil(100.*(last - (span*(binNum - i)))) / 100.0 + "<-->" + Math.ceil(100.*(last - (span*(binNum -(i+1))))) / 100.0); 
                int currWidth = output[i].length();
                for (int j=0; j < firstWidth - currWidth; j++) {
                    output[i].append(" ");
                }
                output[i].append("|");
            }
            
        }
        
        int numStars = 50;
        
        // One '=' stands for the fullest bin's count divided by 50, floored and at least 1; e.g. a
        // fullest bin of 230 gives 4, and that bin draws round(57.5)=58 marks.
        int max = (int)Math.floor(Statistic.getMax(bins) / (double)numStars);
        if (max == 0) max = 1;
        
        String s1 = "  score distribution:   one '=' equals " + max + "\n\n";
        
        for (int i=0; i < binNum; i++) {
            
            int k = (int)Math.round(bins[i] / (double)max);
            
            for (int j=0; j < k; j++) {
                
                output[i].append("=");
            }
            
            // A nonempty bin too small to earn one mark still shows an 'o'.
            if (k == 0 && bins[i] > 0) {
                output[i].append("o");
            }
            if (bins[i] > 0) {
                output[i].append("   [" + bins[i] + "]");
            }
            output[i].append("\n");
        }
        
        StringBuffer sb = new StringBuffer();
        // Output is the extremes, the scale line, then bins from lowest to highest.
        sb.append("Max: " + nf.format(last) + "    Min: " + nf.format(first) + "\n");
        
        sb.append(s1);
        for (int i=0; i < binNum; i++) {
            sb.append(output[i]);
        }
        
        return sb.toString();
    }
}
