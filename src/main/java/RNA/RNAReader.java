/*
 * Parses RNA records into RNA_2 objects from text files in several layouts. An RNAReader instance
 * streams a file one record at a time: getNextRNA and getNextRNAforcsfs each find the next line
 * beginning with '>', take the name and annotation from it, then read one sequence line and one
 * structure line. getNextRNA also peeks one line ahead with mark and reset, so a following header
 * is left for the next call. The static getRNA overloads parse a single record from a caller's
 * reader, choosing the nested, helix-list or matrix layout by code, and can attach per-base values
 * read from a second file.
 */
package RNA;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.StringTokenizer;

/**
 * <p>Title: RNAReader</p>
 * <p>Description:  RNAReader is an object reading in structures
 * from PRC-like structure files</p>
 */

public class RNAReader {
  /**
   * The open database stream; it is set to null at end of input so later calls return null.
   */
  private BufferedReader in = null;
  /**
   * Empty for file readers; a non-empty value would be parsed as the first header line.
   */
  private String oneLineAhead = null;

  /**
   * Layout codes accepted by getRNA(BufferedReader, int).
   */
  public static final int PLAIN = 2;
  public static final int MATRIX = 1;
  public static final int NEST = 0;

  public RNAReader() {
    in = null;
  }
  /**
   * If the file cannot be opened, the trace is printed and in stays null, so getNextRNA returns
   * null at once.
   */
  public RNAReader(String infile) {
    try {
      in = new BufferedReader(new FileReader(infile));
      oneLineAhead = new String("");
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  public RNA_2 getNextRNA() {
    try {
      if (in == null) return null;
      // ready() serves as the end-of-input test, and the stream is closed once it reports nothing
      // left.
      if (!in.ready()) { in.close(); in = null; return null; }
    }
    catch (Exception e) {
      e.printStackTrace();
    }

    String seqName = null;
    String fullSeq = null;
    String anno = null;
    String secStruct = null;
    String line = null;
    String[] temp = null;
    String mark = "";

    if(oneLineAhead.length()!=0)
      mark = new String(oneLineAhead);

    try {
      while (mark != null) {
        // Lines before a header, blank ones included, are skipped.
        if (mark.length() == 0 || mark.charAt(0) != '>') {
          mark = in.readLine();
          continue;
        }
        // Splits at the first whitespace or '+' character, e.g. ">tRNA1 leucine tRNA" gives name
        // "tRNA1" and annotation "leucine tRNA".
        temp = mark.split("[\\s+]", 2);
        if (temp.length > 0) {
          seqName = temp[0];
          seqName = seqName.substring(1, seqName.length());
        }
        else seqName = "Unknown RNA";

        if (temp.length > 1) anno = temp[temp.length - 1];
        else anno = "";

        fullSeq = in.readLine();
        secStruct = in.readLine();
        // The mark allows one line to be peeked; reset works only while that line fits within the
        // 1000-character limit.
        in.mark(1000);
        line = in.readLine();

        // the next header belongs to the following record, so step back
        if(line != null && line.length() != 0 && line.charAt(0) == '>'){
          in.reset();
          line = null;
        }
        break;
      }
      if (mark == null) { in.close(); return null; }
    }
    catch (IOException e) {
      e.printStackTrace();
    }
    // line is the line after the structure, or null for a stepped-back header or at end of input.
    return new RNA_2(seqName, fullSeq.toUpperCase(), secStruct, anno, line);
  }

  /**
   * Expects headers of the form '>start end name annotation', split at whitespace or '+', e.g.
   * ">12 80 tRNA1 leucine" yields boundaries 12 and 80, name tRNA1 and annotation "leucine". The
   * first two fields must parse as integers. No line is peeked after the structure, so any extra
   * line is skipped by the next call's header search.
   */
  public RNA_2 getNextRNAforcsfs() {
    try {
      if (in == null) return null;
      if (!in.ready()) { in.close(); in = null; return null; }
    }
    catch (Exception e) {
      e.printStackTrace();
    }

    String seqName = null;
    String fullSeq = null;
    String anno = null;
    String secStruct = null;
    String[] temp = new String[5];
    String mark = "";

    if(oneLineAhead.length()!=0)
      mark = new String(oneLineAhead);
    int boundaries[] = new int[2];

    try {
      while (mark != null) {
        if (mark.length() == 0 || mark.charAt(0) != '>') {
          mark = in.readLine();
          continue;
        }
        temp = mark.substring(1).split("[\\s+]", 4);
        if (temp.length > 2) {
          seqName = temp[2];
        }
        else seqName = "Unknown RNA";
        if (temp.length > 3) anno = temp[temp.length - 1];
        else anno = "";

        fullSeq = in.readLine();
        secStruct = in.readLine();

        break;
      }
      if (mark == null) { in.close(); return null; }
    }
    catch (IOException e) {
      e.printStackTrace();
    }
    boundaries[0] = Integer.parseInt(temp[0]);
    boundaries[1] = Integer.parseInt(temp[1]);

    return new RNA_2(seqName, fullSeq.toUpperCase(), secStruct, anno, boundaries[0], boundaries[1]);
  }

  /**
   * getRNA
   *
   * @param in BufferedReader
   * @return RNA
   */
  public static RNA_2 getRNA(BufferedReader in) {
    return getRNA_nest(in);
  }

  public static RNA_2 getRNA(BufferedReader in, String ss_file) {
    return getRNA_nest(in, ss_file);
  }

  /**
   * Unlike getNextRNA, this keeps the '>' on the header token until the RNA_2 is built.
   */
  private static RNA_2 getRNA_nest(BufferedReader in) {
    String fullSeq = null;
    String seqName = null;
    String annotation = null;
    String nest = null;
    String nest2 = null;
    String[] temp = null;
    String line = null;

    try {
      // Skips blank and other lines up to the first header; with no header the result is null.
      while ((line = in.readLine()) != null) {
        if (line.length() == 0) continue;
        if (line.charAt(0) == '>') break;
      }
      if (line == null) return null;

      temp = line.split("[\\s+]", 2);
      if (temp.length > 0) seqName = temp[0];
      else seqName = "Unknown RNA";
      if(temp.length > 1) annotation = temp[temp.length-1];
      else  annotation = "";
      fullSeq = in.readLine();
      nest = in.readLine();
      in.mark(1000);
      nest2 = in.readLine();
      // A fourth line is kept as a second structure unless it is empty, missing or a header; a
      // header is stepped back over for the next record.
      if(nest2 != null && nest2.length() != 0 && nest2.charAt(0) != '>');
      else nest2 = null;
      // Reset also happens after an empty or missing fourth line, so a blank line is read again
      // and skipped by the next header search.
      if(nest2 == null) in.reset();
    }
    catch (IOException e) {
      e.printStackTrace();
    }
    if(nest2==null)
      return new RNA_2(seqName.substring(1, seqName.length()),
                     fullSeq.toUpperCase(),
                     nest, annotation, null);
    return new RNA_2(seqName.substring(1, seqName.length()),
                   fullSeq.toUpperCase(),
                   nest, annotation, nest2);
  }
  /**
   * Parses the record the same way as the one-argument form, then reads one accessibility value
   * per line from ss_file until a blank line or end of file.
   */
  private static RNA_2 getRNA_nest(BufferedReader in, String ss_file) {
    String seqName = null;
    String annotation = null;
    String fullSeq = null;
    String nest = null;
    String nest2 = null;
    String line = null;

    // The ss_file may hold at most 1000 values, or as many as the sequence has bases.
    double accessibility[] = null;

    int counter = 0;
    String temp[] = null;
    try {
      while ((line = in.readLine()) != null) {
        if (line.length() == 0) continue;
        if (line.charAt(0) == '>') break;
      }
      if (line == null) return null;

      temp = line.split("[\\s+]", 2);
      if (temp.length > 0) seqName = temp[0];
      else seqName = "Unknown RNA";
      if(temp.length > 1) annotation = temp[temp.length-1];
      else  annotation = "";
      fullSeq = in.readLine();
      accessibility = new double[Math.max(1000, fullSeq.length())];
      nest = in.readLine();
      in.mark(1000);
      nest2 = in.readLine();
      if(nest2 != null && nest2.length() != 0 && nest2.charAt(0) != '>');
      else nest2 = null;
      if(nest2 == null) in.reset();
    }
    catch (IOException e) {
      e.printStackTrace();
    }

    try {
      BufferedReader in2 = new BufferedReader(new FileReader(ss_file));
      while((line = in2.readLine())!= null){
        if (line.length() == 0) break;
        else{
          accessibility[counter] = Double.valueOf(line).doubleValue();
          counter++;
        }
      }
      in2.close();

      // Values missing for the tail of the sequence are set to 0, e.g. a 120-base sequence with
      // 100 values gets zeros at positions 100 to 119.
      if(counter<fullSeq.length()){
        while(counter<fullSeq.length()){
          accessibility[counter] = 0;
          counter++;
        }
      }
    }
    catch (IOException e){
      e.printStackTrace();
    }

    return new RNA_2(accessibility,
                   seqName.substring(1, seqName.length()),
                   fullSeq.toUpperCase(),
                   nest, annotation, nest2);
  }

  /**
   * Reads a helix-list layout: a name header, then a second header followed by sequence lines
   * joined until a blank line or header, then a third header followed by 'start end length' lines.
   * Bases start unpaired at -1, so without a structure section the RNA has no pairs. Prints the
   * header segment count and annotation to standard output.
   */
  private static RNA_2 getRNA_plain(BufferedReader in) {

    String fullSeq = null;
    String seqName = null;
    String annotation = null;
    String[] temp = null;
    String line = null;
    int[] nest = null;
    StringBuffer buffer = new StringBuffer();

    try {
      while ((line = in.readLine()) != null) {
        if (line.length() == 0) continue;
        if (line.charAt(0) == '>') break;
      }
      if (line == null) return null;

      temp = line.split("[\\s+]", 2);
      System.out.println("segments: "+temp.length);

      if (temp.length > 0) seqName = temp[0].substring(1);
      else seqName = "Unknown RNA";
      if(temp.length > 1) {
        annotation = temp[temp.length-1];
        System.out.println("annotate: "+annotation);
      }
      else  annotation = "";

      // Read sequence
      while ((line = in.readLine()) != null) {
        if (line.length() == 0) continue;
        if (line.charAt(0) == '>') break;
      }
      if (line == null) return null;

      line = in.readLine();
      do {
        if (line.length() == 0 || line.charAt(0) == '>') break;
        buffer.append(line);
      } while ((line = in.readLine()) != null);
      fullSeq = buffer.toString();
      nest = new int[fullSeq.length()];
      for (int i = 0; i < nest.length; i++) nest[i] = -1;
      if (line == null)
        return new RNA_2(seqName, fullSeq.toUpperCase(), nest, annotation);

      //Read structure
      do {
        if (line.length() != 0 && line.charAt(0) == '>') break;
      } while ((line = in.readLine()) != null);
      if (line == null)
        return new RNA_2(seqName, fullSeq.toUpperCase(), nest, annotation);

      line = in.readLine();
      StringTokenizer token = new StringTokenizer(line);
      // Triples are read until a blank line or end of input.
      while (line != null && line.length() != 0) {
        token = new StringTokenizer(line);
        int f1 = Integer.parseInt(token.nextToken());
        int f2 = Integer.parseInt(token.nextToken());
        int l  = Integer.parseInt(token.nextToken());
        // Each triple pairs 1-based positions inward along a helix, e.g. "3 20 2" sets nest[2]=19
        // and nest[3]=18 and the reverse links.
        for (int i = 0; i < l; i++) {
          nest[f1-1+i] = f2-1-i;
          nest[f2-1-i] = f1-1+i;
        }
        line = in.readLine();
      }
    }
    catch (IOException e) {
      e.printStackTrace();
    }

    return new RNA_2(seqName, fullSeq.toUpperCase(), nest, annotation);
  }

  /**
   * Reads a tab-separated pair matrix: the first line holds the name and then sequence pieces,
   * which are joined. Each following line is row k, and any positive cell in a column below k
   * pairs that column with k, so a later positive cell overwrites earlier partners.
   */
  private static RNA_2 getRNA_Zuker(BufferedReader in) {
    String fullSeq = null;
    String seqName = null;
    String line = null;
    int[] nest = null;
    StringBuffer buffer = new StringBuffer();

    try {
      line = in.readLine();
      StringTokenizer st = new StringTokenizer(line, "\t");
      seqName = st.nextToken();
      while (st.hasMoreTokens()) buffer.append(st.nextToken());
      fullSeq = buffer.toString();
      nest = new int[fullSeq.length()];
      for (int i = 0; i < nest.length; i++) nest[i] = -1;

      // Read structure
      int k = 0;
      while ((line = in.readLine()) != null) {
        double score = 0;
        // Delimiters come back as tokens, so an empty cell shows up as a lone tab.
        st = new StringTokenizer(line, "\t", true);
        // get the first two tokens (well, not meaningful in the data)
        String token = st.nextToken(); token = st.nextToken();

        // Read in the prob. of i matching with any j that is less than i
        for (int i = 0; i < k; i++) {
          if (! st.hasMoreTokens()) continue;
          token = st.nextToken();
          // A tab here is an empty cell; after a value, the tab that follows is consumed at the
          // end of the step.
          if (token.equals("\t")) continue;
          score = Double.parseDouble(token);
          // For example, 0.8 in row 5 at column 2 sets nest[5]=2 and nest[2]=5.
          if (score > 0) {
            nest[k] = i; nest[i] = k;
          }
          if (st.hasMoreTokens()) st.nextToken();
        }
        k++;
      }
    }
    catch (IOException e) {
      e.printStackTrace();
    }

    return new RNA_2(seqName, fullSeq.toUpperCase(), nest);
  }

  /**
   * Codes other than the three constants give null.
   */
  public static RNA_2 getRNA(BufferedReader in, int type) {
    if (type == MATRIX) return getRNA_Zuker(in);
    else if (type == PLAIN) return getRNA_plain(in);
    else if (type == NEST ) return getRNA_nest(in);
    else return null;
  }
}
