package RNA;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Scores a match between two single units or two bonded pairs. Scores come from a loaded score
 * matrix when one is present, otherwise from the max/min defaults. Each code is expanded through
 * codeTable into its possible letters, and the best-scoring expansion is used.
 */
public class Matcher{
  private Hashtable codeTable;
  private Hashtable scoreMatrix;
  private StringBuffer matrices = new StringBuffer();

  //default max-min values
  private double maxPairScore = Double.NEGATIVE_INFINITY;
  /**
   * Starting at the opposite extremes lets the first matrix value read become both max and min.
   * The one-file constructor overwrites them with 2/0 for pairs and 1/0 for singles.
   */
  private double minPairScore = Double.MAX_VALUE;
  private double maxSingleScore = Double.NEGATIVE_INFINITY;
  private double minSingleScore = Double.MAX_VALUE;


  /**
   * Constructor
   * set up scoringMatrix and code table with IUPAC to A,C,G,T/U conversion.
   * If matrixFile is not specified, then the scores will be set as follows:
   *   Single pairs : Max=1, Min=0
   *   Paired  pairs : Max=2, Min=0
   */
  public Matcher(String codeFile){
    codeTable = new Hashtable();
    setupCodeTable(codeFile);

    maxPairScore = 2;
    minPairScore = 0;

    maxSingleScore = 1;
    minSingleScore = 0;
  }


  /**
   * Constructor when EM matrix is provided
   * @param codeFile : IUPAC code file
   * @param matrixFile : specifies EM matrix
   */
  public Matcher(String codeFile, String matrixFile){
    codeTable = new Hashtable();
    scoreMatrix = new Hashtable();

    setupCodeTable(codeFile);
    setupScoreMatrix(matrixFile);
  }

  /** returns max single match (largest score in the matrix).*/
  public double getMaxSingle(){
	    return maxSingleScore;
  }


  /** returns max pair match (largest score in the matrix).*/
  public double getMaxPair(){
	    return maxPairScore;
  }


  /**
   * Compare two "bases" (each may be a single unit or 2 units bonded).
   * @param a : the first "base"
   * @param b : the second "base"
   */
  public double baseMatch(String a, String b){
    int size = a.length();
    double score = 0;

    if(size == b.length()){
      // The lookup key is a+b joined, so singles use two letters ("AG") and pairs use four
      // ("AUGC"). The matrix is checked before the identity test, so a loaded value overrides the
      // default even for identical bases.
      if(scoreMatrix!=null && scoreMatrix.containsKey(a+b)){
	    score = ((Double)scoreMatrix.get(a+b)).doubleValue();
      }
      else if(a.equals(b)){
        if(size==1)
          score = maxSingleScore;
        else if(size==2)
          score = maxPairScore;
      }
      else{
	    // Each letter expands to its alternatives, e.g. a code mapped to "AG" is tried as both A
	    // and G; the best combination wins.
	    if(size==2){  // bonded pair
          String a0 = (String)codeTable.get(a.substring(0,1));
          String a1 = (String)codeTable.get(a.substring(1,2));
          String b0 = (String)codeTable.get(b.substring(0,1));
          String b1 = (String)codeTable.get(b.substring(1,2));

          // An unknown code ends the program instead of yielding a score.
          if(a0==null || a1==null || b0==null || b1==null){
            score = minPairScore;
            System.out.println("Never happen !: "+a+" vs. "+b);
            System.exit(0);
          }
          else{
            score = getCompatibleScore(a0, a1, b0, b1);
          }
	    }
	    else if(size==1){  // single unit
	  	  String a0 = (String)codeTable.get(a.substring(0,1));
          String b0 = (String)codeTable.get(b.substring(0,1));

          if(a0==null || b0==null){
            if(a0==null)
              System.out.println("Illegal Code: "+a+" !!");
            else
              System.out.println("Illegal Code: "+b+" !!");
            System.exit(0);
          }
          else
            score = getCompatibleScore(a0, b0);
	    }
      }
    }

    // Inputs of unequal length, or of equal length other than 1 or 2 without a matrix entry or
    // identity, score 0.
    return score;
  }


  /**
   * Same scoring as baseMatch, multiplied by a magnitude. A position of -1 means no position. In
   * mode 1 the magnitude is 1 plus the weights at the given positions. Otherwise each position
   * marked '*' in pat adds 1+pat_weight: with pat_weight 0.5 and both positions starred it is 3.0,
   * with one 1.5, with none 1.
   */
  public double baseMatch2(int matchMode, String a, String b, int a_pos, int b_pos,
                            String pat, double pat_weight, double[] pat_weight_dist){
    int size = a.length();
    double score = 0;

    double magnitude = 0;

    // check if a, b is gapped only (assume the other is not a gap)
    if(matchMode ==1){
        double sum = 0;
        if(a_pos!=-1)
            sum = pat_weight_dist[a_pos];
        if(b_pos!=-1)
            sum += pat_weight_dist[b_pos];

        magnitude = 1 + sum;
    }
    else{   // the whole pattern
        double weight_strength = 1 + pat_weight;

        if(pat!=null){
            // The bounds are tested before substring, so positions past the end of pat count as
            // unmarked.
            if(a_pos<=pat.length()-1  && a_pos!=-1 &&  pat.substring(a_pos, a_pos+1).equals("*"))
              magnitude = weight_strength;

            if(b_pos!=-1 && b_pos<=pat.length()-1 && pat.substring(b_pos, b_pos+1).equals("*"))
              magnitude += weight_strength;
        }

        if(magnitude==0) // no pattern is given or no "*" appears in the region
            magnitude = 1;
    }

    if(size == b.length()){
      if(scoreMatrix!=null && scoreMatrix.containsKey(a+b)){
	    score = ((Double)scoreMatrix.get(a+b)).doubleValue()*magnitude;
      }
      else if(a.equals(b)){
        if(size==1)
          score = maxSingleScore*magnitude;
        else if(size==2)
          score = maxPairScore*magnitude;
      }
      else{
	    if(size==2){  // bonded pair
          String a0 = (String)codeTable.get(a.substring(0,1));
          String a1 = (String)codeTable.get(a.substring(1,2));
          String b0 = (String)codeTable.get(b.substring(0,1));
          String b1 = (String)codeTable.get(b.substring(1,2));

          if(a0==null || a1==null || b0==null || b1==null){
            score = minPairScore*magnitude;
            System.out.println("Never happen !: "+a+" vs. "+b);
            System.exit(0);
          }
          else{
            score = getCompatibleScore(a0, a1, b0, b1)*magnitude;
          }
	    }
	    else if(size==1){  // single unit
	  	  String a0 = (String)codeTable.get(a.substring(0,1));
          String b0 = (String)codeTable.get(b.substring(0,1));

          if(a0==null || b0==null){
            if(a0==null)
              System.out.println("Illegal Code: "+a+" !!");
            else
              System.out.println("Illegal Code: "+b+" !!");
            System.exit(0);
          }
          else
            score = getCompatibleScore(a0, b0)*magnitude;
	    }
      }
    }

    return score;
  }


  /** compare 2 "bases" strictly (never allow a mismatch) */
  public double baseMatch(String a, String b, boolean identical){
      // With identical set, any non-positive score becomes negative infinity, so it can never beat
      // a real match.
      double match = baseMatch(a, b);

      if(identical){
	    if(match <=0)
	      match = Double.NEGATIVE_INFINITY;
      }

      return match;
  }

  /** output the content of the scoring matrix.*/
  public String getScoreMatrices(){
    return new String(matrices);
  }



  // Setup code table
  private void setupCodeTable(String codeFile){
    Properties p = null;
    try{
      p = new Properties();
      FileInputStream in = new FileInputStream(codeFile);
      p.load(in);
      in.close();
    }catch(IOException excp){excp.printStackTrace(); System.exit(1);}
    Enumeration e = p.propertyNames();

    // Values are split on '|' and rejoined, e.g. "A|G" becomes "AG"; the property key is the code
    // itself.
    while(e.hasMoreElements()){
      String key = (String)e.nextElement();

      StringBuffer sb = new StringBuffer("");
      String temp = p.getProperty(key);
      StringTokenizer tok = new StringTokenizer(temp, "|");

      while(tok.hasMoreTokens())
        sb.append(tok.nextToken());
      codeTable.put(key, new String(sb));
    }
  }


  // Setup score matrix
  private void setupScoreMatrix(String matrixFile){
    matrices = new StringBuffer();

    String line=null;
    ArrayList basePairs = new ArrayList();
    String pair;

    try{
      BufferedReader in = new BufferedReader(new FileReader(matrixFile));
      StringTokenizer tok;

      //1st matrix - Single alphabets
      while((line=in.readLine())!=null){
	    if(line.length()==0 || line.charAt(0)!='>')
			continue;
	    break;
      }

	  // Without any '>' line the matrix stays empty and the max/min values are the defaults of
	  // the one-file constructor.
	  if(line==null){
	    in.close();
	    maxSingleScore = 1;
	    minSingleScore = 0;
	    maxPairScore = 2;
	    minPairScore = 0;
	    return;
	  }

	  line = in.readLine();
	  matrices.append(line+"\n");

	  tok  = new StringTokenizer(line);
	  while(tok.hasMoreElements())
	      basePairs.add(tok.nextToken());

      int size = basePairs.size();

      //single alphabets data stored into hash
      for(int i=0; i<size; i++){
	    line = in.readLine();
	    matrices.append(line+"\n");
	    tok = new StringTokenizer(line);
	    // The row label is skipped; values are read in column order.
	    tok.nextToken();

	    double val;

	    for(int j=0; j<size; j++){
	    	pair = new String((String)basePairs.get(i)+(String)basePairs.get(j));
	    	val = Double.parseDouble(tok.nextToken());

	    	if(val > maxSingleScore)
	    		maxSingleScore = val;
	    	if(val < minSingleScore)
	    		minSingleScore = val;
	    	scoreMatrix.put(pair, new Double(val));
	    }
      }
      matrices.append("\n\n");
      basePairs.clear();

	      //2nd matrix - pair alphabets
	  while((line=in.readLine())!=null){
	    if(line.length()==0 || line.charAt(0)!='>')
			continue;
	    break;
	  }
	  // Without a pair block the single entries are dropped, but the single max/min values read
	  // from them stay; pairs take the defaults of the one-file constructor.
	  if(line==null){
	    scoreMatrix.clear(); // single alphabet stuff - useless
	    in.close();
	    maxPairScore = 2;
	    minPairScore = 0;
	    return;
	  }


	  line = in.readLine();
	 matrices.append(line+"\n");

	  tok  = new StringTokenizer(line);
	  while(tok.hasMoreElements())
	      basePairs.add(tok.nextToken());

      size = basePairs.size();

      //pair data stored into hash
      for(int i=0; i<size; i++){
			  line = in.readLine();
			  matrices.append(line+"\n");

			  tok = new StringTokenizer(line);
			  tok.nextToken();

			  double val;

	    for(int j=0; j<size; j++){
	    	pair = new String((String)basePairs.get(i)+(String)basePairs.get(j));
	    	val = Double.parseDouble(tok.nextToken());

	    	if(val > maxPairScore)
	    		maxPairScore = val;
	    	if(val < minPairScore)
	    		minPairScore = val;
	    	scoreMatrix.put(pair, new Double(val));
	    }
      }
     in.close();
    }catch(IOException e){
      e.printStackTrace();
      System.exit(0);
    }
  }



  // score between a pair and a pair
  private double getCompatibleScore(String a0, String a1, String b0, String b1){
    // Tries every combination of the expanded letters. It returns early once maxPairScore is
    // reached, since that is the largest pair value known. Pairs missing from the matrix score max
    // if identical, min otherwise.
    double maxScore = Double.NEGATIVE_INFINITY;
    String pair0, pair1;
    double score;

	for(int i=0; i<a0.length(); i++){
      for(int j=0; j<a1.length(); j++){
		for(int k0=0; k0<b0.length(); k0++){
	  	  for(int k1=0; k1<b1.length(); k1++){
	        pair0 = a0.substring(i, i+1) + a1.substring(j, j+1);
	        pair1 = b0.substring(k0, k0+1) + b1.substring(k1, k1+1);


	        if(scoreMatrix!=null && scoreMatrix.containsKey(pair0+pair1))
			  score = ((Double)scoreMatrix.get(pair0+pair1)).doubleValue();
	  	    else if(pair0.equals(pair1))
		  	  score = maxPairScore;
			else
		  	  score = minPairScore;

	  	    if(score > maxScore)
	          maxScore = score;

	  	    if(maxScore == maxPairScore)
	          return maxScore;
	      }
		}
      }
    }

    return maxScore;
  }


  // score between 2 singles
  private double getCompatibleScore(String a0, String b0){
    double maxScore = Double.NEGATIVE_INFINITY;
    double score;

    for(int i=0; i<a0.length(); i++){
	  for(int j=0; j<b0.length(); j++){
	    String pair0 = a0.substring(i, i+1) + b0.substring(j, j+1);
	    if(scoreMatrix!=null && scoreMatrix.containsKey(pair0))
	        score = ((Double)scoreMatrix.get(pair0)).doubleValue();
	    else if(a0.substring(i, i+1).equals(b0.substring(j, j+1)))
		    score = maxSingleScore;
	    else
		    score = minSingleScore;

	    if(score>maxScore)
	      maxScore = score;
	  }
    }

    return maxScore;
  }


  // judge if two are compatible to each other
  private boolean compatible(String a, String b){
    for(int i=0; i<a.length(); i++){
      for(int j=0; j<b.length(); j++){
	    if(a.charAt(i) == b.charAt(j))
	      return true;
      }
    }
    return false;
  }
}
