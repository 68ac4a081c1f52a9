/*
 * Finds the best-scoring pair, or set of pairs, of RNA structures read from directories through
 * RNAReader. Each candidate pair is aligned with RNA_2.localMatch2D into two int arrays that start
 * filled with -1. getMeasures then judges the alignment, using getAlignedRegion to fix the span of
 * each molecule it walks. The seed methods wrap the winning pair in a MultiAlignment, while the
 * locality methods return copies of the RNAs cut down to their aligned regions. Winners are always
 * realigned with fresh arrays, because the arrays used during the scan are overwritten by later
 * pairs.
 */
package RNA;

import java.util.ArrayList;
import java.util.Arrays;

public class HomoUtil{
    
  /**
   * Scores every pair of RNAs within one directory. A pair is skipped when both names share the
   * part before the first ':'. Only the order where the first name sorts lower is aligned, so each
   * unordered pair is scored once. Returns null when no pair passes the filter.
   */
  public static MultiAlignment getSeedAlignment( String srnaDir ){
      
    // This method scores with "scoreMat.structure"; the group methods below use "scoreMat.homo".
    Matcher mat = new Matcher("codeTable.properties","scoreMat.structure");
    // The same T is passed to every localMatch2D call in this class.
    int T = -6;
      
    double maxScore = Double.NEGATIVE_INFINITY;
    RNA_2 bestRNA1,bestRNA2;
    bestRNA1 = bestRNA2 = null;

    RNAReader fstReader = new RNAReader(srnaDir);
    // A second reader over the same directory drives the inner loop; it is recreated after each
    // outer RNA because the previous one is exhausted.
    RNAReader sndReader = new RNAReader(srnaDir);

    RNA_2 sndRNA;
    
    RNA_2 fstRNA = fstReader.getNextRNA();
    sndRNA=sndReader.getNextRNA();
    while( fstRNA !=null ){
	
	// One array per outer RNA is reused across inner partners, so it is refilled with -1 before
	// each alignment.
	int[] fstAlign = new int[fstRNA.seqLength()];
	// align two RNA
	while( sndRNA != null ){

	    String fstRNAName = fstRNA.getName();
	    String sndRNAName = sndRNA.getName();
	    // exclude the in-molecule alignment
	    if( !fstRNAName.split(":")[0].equals(sndRNAName.split(":")[0]) )
		if ( fstRNAName.compareTo(sndRNAName) < 0) {
		    for (int l = 0; l < fstAlign.length; l++)
			fstAlign[l] = -1;
		    int[] sndAlign = new int[sndRNA.seqLength()];
		    for (int l = 0; l < sndAlign.length; l++)
			sndAlign[l] = -1;
		

		    // localMatch2D writes the alignment into fstAlign and sndAlign as well as returning
		    // the score; getMeasures relies on those arrays.
		    double score = RNA_2.localMatch2D(fstRNA, sndRNA, fstAlign, sndAlign, mat, T);

		    int[] nInfo = getMeasures(fstRNA,fstAlign,sndRNA,sndAlign);

		    // The paired bases must be more than 40% of the first region's bases. For example, 5
		    // paired and 6 unpaired gives 5 > 4.4, which passes. The score test is strict, so on a
		    // tie the earlier pair is kept.
		    if( score > maxScore &&
			nInfo[1] > (nInfo[0] + nInfo[1])*0.4 )
			{
			    maxScore = score;
			    bestRNA1 = fstRNA;
			    bestRNA2 = sndRNA;
			}
		}
	    sndRNA=sndReader.getNextRNA();
	}
	fstRNA = fstReader.getNextRNA();
	sndReader = new RNAReader(srnaDir);
	sndRNA = sndReader.getNextRNA();
    }
    // The winning pair is aligned again because the arrays from the scan now hold a later pair's
    // alignment. The value returned by alignMatch is not used here.
    if( bestRNA1!=null && bestRNA2!=null ){
	int[] fstAlign = new int[bestRNA1.seqLength()];
	for (int l = 0; l < fstAlign.length; l++)
	    fstAlign[l] = -1;
	int[] sndAlign = new int[bestRNA2.seqLength()];
	for (int l = 0; l < sndAlign.length; l++)
	    sndAlign[l] = -1;
	
	RNA_2.localMatch2D(bestRNA1, bestRNA2, fstAlign, sndAlign, mat, T);
	
	RNA_2.alignMatch(bestRNA1, fstAlign, bestRNA2, sndAlign, mat);
	
	return new MultiAlignment(bestRNA1,fstAlign,bestRNA2,sndAlign);
        
    }
    return null;
      
  }

  /**
   * seed alignment between two groups of structures
   */
  public static MultiAlignment getSeedAlignment( String dir1, String grp1, String dir2, String grp2 ){
      
    // Loads the two groups; a null group keeps every RNA, otherwise the name must contain the
    // group string.
    ArrayList srna1,srna2;
    srna1=new ArrayList();
    srna2=new ArrayList();
    RNA_2 rna = null;

    RNAReader reader = new RNAReader(dir1);
    rna=reader.getNextRNA();
    while( rna != null ){
      if( grp1==null || rna.getName().indexOf(grp1)!= -1 ){
	srna1.add(rna);
      }
      rna=reader.getNextRNA();
    }
    
    reader = new RNAReader(dir2);
    rna = reader.getNextRNA();
    while( rna != null ){
      if( grp2 == null || rna.getName().indexOf(grp2)!=-1 ){
	srna2.add(rna);
      }
      rna = reader.getNextRNA();
    }
    
    System.out.println(" Got "+srna1.size()+" structures for "+grp1);
    System.out.println(" Got "+srna2.size()+" structures for "+grp2);
    // With an empty group there is nothing to pair, so null is returned before any alignment.
    if( srna1.size()==0 || srna2.size()==0 )
      return null;
      
    Matcher mat = new Matcher("codeTable.properties","scoreMat.homo");
    int T = -6;
      
    RNA_2 bestRNA1,bestRNA2;
    bestRNA1 = bestRNA2 = null;

    double maxScore = Double.NEGATIVE_INFINITY;
    // Every RNA of the first group is aligned against every RNA of the second, in both loops' full
    // range.
    for( int i = 0; i < srna1.size(); i++ ){
      RNA_2 fstRNA = (RNA_2)srna1.get(i);
      for( int j = 0; j < srna2.size(); j++){
	RNA_2 sndRNA = (RNA_2)srna2.get(j);
	  
	int[] fstAlign = new int[fstRNA.seqLength()];
	for (int l = 0; l < fstAlign.length; l++)
	  fstAlign[l] = -1;
	int[] sndAlign = new int[sndRNA.seqLength()];
	for (int l = 0; l < sndAlign.length; l++)
	  sndAlign[l] = -1;
	
	// align two RNA
	
	double score = RNA_2.localMatch2D(fstRNA, sndRNA, fstAlign, sndAlign, mat, T);
	
	// exclude those alignmenets that one can be derived from another
	int[] region1 = HomoUtil.getAlignedRegion(fstRNA, fstAlign);
	// pre and post are the sequences of the two aligned regions, end index inclusive. A pair whose
	// regions carry the same sequence is skipped.
	String pre = fstRNA.getSequence( ).substring(region1[0], region1[1] + 1);
	
	int[] region2 = HomoUtil.getAlignedRegion(sndRNA, sndAlign);
	String post = sndRNA.getSequence( ).substring(region2[0], region2[1] + 1);
	
	if( !pre.equals(post) ){
	  // exclude non-similiar alignments
	  int[] nInfo = getMeasures(fstRNA,fstAlign,sndRNA,sndAlign);
	  // pairedShare is the percentage of first-region bases that are paired. Its denominator
	  // counts every base of that region, so it is never zero. identity is nInfo[7], the
	  // percentage of identical columns, and requiring it below 100 rejects fully identical
	  // alignments.
	  int pairedShare = nInfo[1]*100 / (nInfo[1]+nInfo[0]);
	  int identity = nInfo[7];
	  
	  // The pair must also have at least half of its first-region bases paired. For example, 6
	  // paired of 12 gives 50, which passes.
	  if( score > maxScore && pairedShare >= 50 && identity < 100 ){
	    maxScore = score;
	    
	    bestRNA1 = (RNA_2)srna1.get(i);
	    bestRNA2 = (RNA_2)srna2.get(j);
	  }
        }
      }
    }
    if( bestRNA1!=null && bestRNA2!=null ){
      int[] fstAlign = new int[bestRNA1.seqLength()];
      for (int l = 0; l < fstAlign.length; l++)
	fstAlign[l] = -1;
      int[] sndAlign = new int[bestRNA2.seqLength()];
      for (int l = 0; l < sndAlign.length; l++)
	sndAlign[l] = -1;
      
      RNA_2.localMatch2D(bestRNA1, bestRNA2, fstAlign, sndAlign, mat, T);
      
      RNA_2.alignMatch(bestRNA1, fstAlign, bestRNA2, sndAlign, mat);
      
      return new MultiAlignment(bestRNA1,fstAlign,bestRNA2,sndAlign);
      
    }
    return null;
      
  }
    
  /**
   * Works like the group seed search, but grp1 and grp2 are passed to indexOf without a null
   * check, so they must be non-null. Names listed in expt are excluded. Instead of a
   * MultiAlignment it returns the two best RNAs trimmed to their aligned regions, or null.
   */
  public static RNA_2[] findLocality( String dir1, String grp1, String dir2, String grp2, String[] expt ){
      
    ArrayList srna1,srna2;
    srna1=new ArrayList();
    srna2=new ArrayList();
    RNA_2 rna = null;
    // binarySearch needs a sorted array, so expt is sorted in place; the caller's array order
    // changes.
    if( expt != null )
	Arrays.sort(expt);
    
    RNAReader reader = new RNAReader(dir1);
    rna=reader.getNextRNA();
    while( rna != null ){
	if( rna.getName().indexOf(grp1)!= -1 ){
	    if( expt == null || Arrays.binarySearch( expt, rna.getName() ) < 0 )
		srna1.add(rna);
	}
	rna=reader.getNextRNA();
    }
    
    reader = new RNAReader(dir2);
    rna = reader.getNextRNA();
    while( rna != null ){
	if( rna.getName().indexOf(grp2)!=-1 ){
	    if( expt == null || Arrays.binarySearch( expt, rna.getName() ) < 0 )
		srna2.add(rna);
	}
	rna = reader.getNextRNA();
    }
    
    System.out.println(" Got "+srna1.size()+" structures for "+grp1);
    System.out.println(" Got "+srna2.size()+" structures for "+grp2);
    if( srna1.size()==0 || srna2.size()==0 )
	return null;
      
    Matcher mat = new Matcher("codeTable.properties","scoreMat.homo");
    int T = -6;
      
    RNA_2 bestRNA1,bestRNA2;
    bestRNA1 = bestRNA2 = null;

    double maxScore = Double.NEGATIVE_INFINITY;
    for( int i = 0; i < srna1.size(); i++ ){
	RNA_2 fstRNA = (RNA_2)srna1.get(i);
	for( int j = 0; j < srna2.size(); j++){
	    RNA_2 sndRNA = (RNA_2)srna2.get(j);
	  
	    int[] fstAlign = new int[fstRNA.seqLength()];
	    for (int l = 0; l < fstAlign.length; l++)
		fstAlign[l] = -1;
	    int[] sndAlign = new int[sndRNA.seqLength()];
	    for (int l = 0; l < sndAlign.length; l++)
		sndAlign[l] = -1;
	
	    // align two RNA
	
	    double score = RNA_2.localMatch2D(fstRNA, sndRNA, fstAlign, sndAlign, mat, T);
	
	    // exclude those alignmenets that one can be derived from another
	    int[] region1 = HomoUtil.getAlignedRegion(fstRNA, fstAlign);
	    String pre = fstRNA.getSequence( ).substring(region1[0], region1[1] + 1);
	    
	    int[] region2 = HomoUtil.getAlignedRegion(sndRNA, sndAlign);
	    String post = sndRNA.getSequence( ).substring(region2[0], region2[1] + 1);
	    
	    if( !pre.equals(post) ){
		// exclude non-similiar alignments
		int[] nInfo = getMeasures(fstRNA,fstAlign,sndRNA,sndAlign);
		int pairedShare = nInfo[1]*100 / (nInfo[1]+nInfo[0]);
		int identity = nInfo[7];
	    	    
		if( score > maxScore && pairedShare >= 50 && identity < 100 ){
		    maxScore = score;
		    
		    bestRNA1 = (RNA_2)srna1.get(i);
		    bestRNA2 = (RNA_2)srna2.get(j);
		}
	    }
	}
    }
    if( bestRNA1!=null && bestRNA2!=null ){
	int[] fstAlign = new int[bestRNA1.seqLength()];
	for (int l = 0; l < fstAlign.length; l++)
	    fstAlign[l] = -1;
	int[] sndAlign = new int[bestRNA2.seqLength()];
	for (int l = 0; l < sndAlign.length; l++)
	    sndAlign[l] = -1;
      
	RNA_2.localMatch2D(bestRNA1, bestRNA2, fstAlign, sndAlign, mat, T);
	// Here the alignMatch result is printed instead of discarded.
	System.out.println(RNA_2.alignMatch(bestRNA1, fstAlign, bestRNA2, sndAlign, mat));
	
	// Each trimmed copy keeps its original name and annotation, but only the region's sequence and
	// structure line. The structure line must be at least as long as the region end.
	int[] region1 = HomoUtil.getAlignedRegion(bestRNA1, fstAlign);
	String refSeq1 = bestRNA1.getSequence( ).substring(region1[0], region1[1] + 1);
	String refStr1 = bestRNA1.getStructLine( ).substring(region1[0], region1[1] + 1);
	RNA_2 newRNA1 = new RNA_2(bestRNA1.getName(), refSeq1, refStr1, bestRNA1.getAnnotate( ));
	

	int[] region2 = HomoUtil.getAlignedRegion(bestRNA2, sndAlign);
	String refSeq2 = bestRNA2.getSequence( ).substring(region2[0], region2[1] + 1);
	String refStr2 = bestRNA2.getStructLine( ).substring(region2[0], region2[1] + 1);
	RNA_2 newRNA2 = new RNA_2(bestRNA2.getName(), refSeq2, refStr2, bestRNA2.getAnnotate( ));
	
	RNA_2[] resAlign = new RNA_2[2];
	resAlign[0] = newRNA1;
	resAlign[1] = newRNA2;
	return resAlign;
      
    }
    return null;
  }

    /**
     * Collects several pairs instead of one. Each pair's score and unpaired identity are stored in
     * flat arrays at index i*srna2.size()+j. For example, with 3 RNAs in the second group, i=1 and
     * j=2 use index 5.
     */
    public static RNA_2[] getMotifLocality( String dir1, String grp1, String dir2, String grp2 ){

	ArrayList srna1,srna2;
	srna1=new ArrayList();
	srna2=new ArrayList();
	RNA_2 rna = null;
	
	RNAReader reader = new RNAReader(dir1);
	rna=reader.getNextRNA();
	while( rna != null ){
	    if( grp1==null || rna.getName().indexOf(grp1)!= -1 ){
		srna1.add(rna);
	    }
	    rna=reader.getNextRNA();
	}
	
	reader = new RNAReader(dir2);
	rna = reader.getNextRNA();
	while( rna != null ){
	    if( grp2 == null || rna.getName().indexOf(grp2)!=-1 ){
		srna2.add(rna);
	    }
	    rna = reader.getNextRNA();
	}
	
	System.out.println(" Got "+srna1.size()+" structures from "+dir1);
	System.out.println(" Got "+srna2.size()+" structures from "+dir2);
	if( srna1.size()==0 || srna2.size()==0 )
	    return null;
	
	Matcher mat = new Matcher("codeTable.properties","scoreMat.homo");
	int T = -6;
	
	// An entry of -1 marks a pair that was rejected or already taken.
	double[] scores = new double[srna1.size()*srna2.size()];
	int[] unpairedIdentity = new int[srna1.size()*srna2.size()];
	for( int i = 0; i < srna1.size(); i++ ){
	    RNA_2 fstRNA = (RNA_2)srna1.get(i);
	    for( int j = 0; j < srna2.size(); j++){
		RNA_2 sndRNA = (RNA_2)srna2.get(j);
		
		int[] fstAlign = new int[fstRNA.seqLength()];
		for (int l = 0; l < fstAlign.length; l++)
		    fstAlign[l] = -1;
		int[] sndAlign = new int[sndRNA.seqLength()];
		for (int l = 0; l < sndAlign.length; l++)
		    sndAlign[l] = -1;
		
		// align two RNA
		
		scores[i*srna2.size()+j] = RNA_2.localMatch2D(fstRNA, sndRNA, fstAlign, sndAlign, mat, T);

		// exclude those alignmenets that one can be derived from antoher
		int[] region1 = HomoUtil.getAlignedRegion(fstRNA, fstAlign);
		String pre = fstRNA.getSequence( ).substring(region1[0], region1[1] + 1);
		
		int[] region2 = HomoUtil.getAlignedRegion(sndRNA, sndAlign);
		String post = sndRNA.getSequence( ).substring(region2[0], region2[1] + 1);
		
		// When both groups are null, pairs whose region sequences are identical are still kept.
		if( !pre.equals(post) || (grp1==null && grp2==null) ){
		    int[] nInfo = getMeasures(fstRNA,fstAlign,sndRNA,sndAlign);
		    unpairedIdentity[i*srna2.size()+j] = nInfo[8];
		    
		    int pairedShare = nInfo[1]*100 / (nInfo[1]+nInfo[0]);
		    // Pairs are rejected when 10% or less of the first region is paired, or when that
		    // region has fewer than 15 bases.
		    if( pairedShare <= 10 || nInfo[0]+nInfo[1] < 15){
			scores[i*srna2.size()+j] = -1.0;
			unpairedIdentity[i*srna2.size()+j] = -1;
		    }
		}else {
		    scores[i*srna2.size()+j] = -1.0;
		    unpairedIdentity[i*srna2.size()+j] = -1;
		}
	    }
	}
	ArrayList choosed = new ArrayList();

	// maxScore is taken over all entries, including the -1 markers.
	double maxScore = Statistic.getMax(scores);
	System.out.println("\nmaxmum score is: "+maxScore);
	
	// take pairs by descending score while they reach the maximum or have enough conserved unpaired bases
	while( true ){
	    // The index of the current top score is decoded back into its two positions, e.g. 5/3=1
	    // and 5%3=2.
	    int max = Statistic.getIndexOfMax(scores);
	    // unpairedIdentity holds nInfo[8], the percentage of identical unpaired bases.
	    if( scores[max] > 0 && (scores[max] >= maxScore || unpairedIdentity[max] >= 25) ){
		int i = max/srna2.size();
		int j = max%srna2.size();
		RNA_2 fstRNA = (RNA_2)srna1.get(i);
		RNA_2 sndRNA = (RNA_2)srna2.get(j);
		// skip pairs already chosen
		boolean overlap = false;
		// choosed holds pairs flat: the first RNA at even positions and the second at the next odd
		// one. Duplicates are detected by the names of both RNAs.
		for( int c = 0; c < choosed.size(); c+=2){
		    RNA_2 fst = (RNA_2)choosed.get(c);
		    RNA_2 snd = (RNA_2)choosed.get(c+1);
		    
		    if( fstRNA.getName().equals(fst.getName()) && sndRNA.getName().equals(snd.getName()) ){
			overlap = true;
			break;
			}
		}
		if( overlap != true ){
		    choosed.add(fstRNA);
		    choosed.add(sndRNA);
		}
		// Marking the taken entry -1 lets the next pass find the next best, and ends the loop once
		// all positives are used.
		scores[max] = -1;
	    }else
		break;
	    }

	if( choosed.size() == 0 )
	    return null;

	// Slots for pairs dropped as overlapping below stay null, so callers may receive null entries.
	RNA_2 result[] = new RNA_2[choosed.size()];
	for( int s = 0 ; s < choosed.size() ; s+=2 ){
	    RNA_2 fstRNA= (RNA_2)choosed.get(s);
	    RNA_2 sndRNA= (RNA_2)choosed.get(s+1);
	    
	    int[] fstAlign = new int[fstRNA.seqLength()];
	    for (int l = 0; l < fstAlign.length; l++)
		fstAlign[l] = -1;
	    int[] sndAlign = new int[sndRNA.seqLength()];
	    for (int l = 0; l < sndAlign.length; l++)
		sndAlign[l] = -1;
	    
	    // The pair is realigned because alignment arrays were not kept during scoring.
	    RNA_2.localMatch2D(fstRNA, sndRNA, fstAlign, sndAlign, mat, T);
	    	    
	int[] region1 = HomoUtil.getAlignedRegion(fstRNA, fstAlign);
	    
	    String refSeq1 = fstRNA.getSequence( ).substring(region1[0], region1[1] + 1);
	    String refStr1 = fstRNA.getStructLine( ).substring(region1[0], region1[1] + 1);
	    
	    int startPos1 = 0;
	    int endPos1 = 0;
	    
	    // A name of the form prefix:start-end supplies an offset; any other form gives 0. For
	    // example, "x:100-250" with region [5,40] becomes start 105 and end 140, and the new name
	    // is "x:105-140".
	    String nameE1[] = fstRNA.getName().split(":");
	    if( nameE1.length == 2){
		String nameg1[] = nameE1[1].split("-");
		if (nameg1.length == 2 ){
		    try {
			startPos1 = Integer.parseInt(nameg1[0]);
		    }catch (NumberFormatException e) {
			startPos1 = 0;
		    }
		}else
		    startPos1 = 0;
	    }
	    endPos1 = startPos1 + region1[1];
	    startPos1 += region1[0];

	    int[] region2 = HomoUtil.getAlignedRegion(sndRNA, sndAlign);
	    
	    String refSeq2 = sndRNA.getSequence( ).substring(region2[0], region2[1] + 1);
	    String refStr2 = sndRNA.getStructLine( ).substring(region2[0], region2[1] + 1);
	    
	    int startPos2 = 0;
	    int endPos2 = 0;
	    
	    String nameE2[] = sndRNA.getName().split(":");
	    if( nameE2.length == 2){
		String nameg2[] = nameE2[1].split("-");
		if (nameg2.length == 2 ){
		    try {
			startPos2 = Integer.parseInt(nameg2[0]);
		    }catch (NumberFormatException e) {
			startPos2 = 0;
		    }
		}else
		    startPos2 = 0;
	    }
	    endPos2 = startPos2 + region2[1];
	    startPos2 += region2[0];
	    
	    String fstName = new String(nameE1[0]+":"+startPos1+"-"+endPos1);
	    String sndName = new String(nameE2[0]+":"+startPos2+"-"+endPos2);
	    
	    // removal of overlap patterns
	    boolean overlap = false;
	    // Only pairs already stored at lower even slots are compared. Their names were built by
	    // this loop in prefix:start-end form, so the range parse expects that layout.
	    for( int i = 0; i < s; i+=2 ){
		if( result[i] != null ){
		    int t1 = 0;
		    int t2 = 0;
		    String thisname = result[i].getName();
		    String thatname[] = thisname.split(":");
		    String range[] = thatname[1].split("-");
		    try {
			t1 = Integer.parseInt(range[0]);
			t2 = Integer.parseInt(range[1]);
		    }catch (NumberFormatException e) {
			System.out.println("Error while removing overlap redundancy !!");
			System.exit(1);
		    }
		    String fstPrefix = thatname[0];
		    int u1 = 0;
		    int u2 = 0;
		    thisname = result[i+1].getName();
		    thatname = thisname.split(":");
		    range = thatname[1].split("-");
		    try {
			u1 = Integer.parseInt(range[0]);
			u2 = Integer.parseInt(range[1]);
		    }catch (NumberFormatException e) {
			System.out.println("Error while removing overlap redundancy !!");
			System.exit(1);
		    }

		    String first = fstName.split(":")[0];
		    String second = sndName.split(":")[0];
		    
		    // The new pair counts as overlapping when both prefixes match and, on each side, its
		    // start or end falls inside the stored range.
		    if( fstPrefix.equals(first) && thatname[0].equals(second) ){
			if( t1 <= startPos1 && startPos1 <= t2 ||  t1 <= endPos1 && endPos1 <= t2  )
			    if( u1 <= startPos2 && startPos2 <= u2 ||  u1 <= endPos2 && endPos2 <= u2  ){
				// overlap , do nothing
				overlap = true;
				break;
			    }
		    }
		}
	    }
	    // Skipping leaves result[s] and result[s+1] null.
	    if( overlap == true )
		continue;
	    
	    RNA_2 newRNA1 = new RNA_2(fstName, refSeq1, refStr1, fstRNA.getAnnotate( ));
	    RNA_2 newRNA2 = new RNA_2(sndName, refSeq2, refStr2, sndRNA.getAnnotate( ));
	    result[s] = newRNA1;
	    result[s+1] = newRNA2;
	}
	return result;
    }

  /**
   * Returns the start and end positions of the aligned region,
   * extended to cover bases paired into that region.
   */
  public static int[] getAlignedRegion(RNA_2 rna, int[] align){

    int startPos = 0;
    int endPos = 0;

    int i = 0;
    for (i = 0; i < align.length; i++)
      if (align[i] != -1) {
	startPos = i;
	break;
      }
    for (i = align.length - 1; i >= 0; i--)
      if (align[i] != -1) {
	endPos = i;
	break;
      }
      
    for (i = startPos - 1; i >= 0; i--) {
      int otherBase = rna.getPairedBase(i);
      if (otherBase != -1 && otherBase > i && otherBase > startPos && otherBase < endPos)
	startPos = i;
    }
    for (i = endPos + 1; i < align.length; i++) {
      int otherBase = rna.getPairedBase(i);
      if (otherBase != -1 && otherBase < i && otherBase > startPos && otherBase < endPos)
	endPos = i;
    }
    int[] region = new int[2];
    region[0] = startPos; region[1] = endPos;

    return region;
  }

  /**
   * Walks both aligned regions column by column, using fstAlign[i]==j+1 to mean base i faces base
   * j. It returns ten values. Slots 0 and 1 count the first region's unpaired and paired bases.
   * Slots 2 and 3 count gaps at unpaired and paired positions. Slots 4 and 5 count mismatches at
   * those positions. Slots 6 and 7 give aligned and identical columns as percentages. Slots 8 and
   * 9 give identical unpaired and paired bases as percentages.
   */
  public static int[] getMeasures(RNA_2 fstRNA, int[] fstAlign, RNA_2 sndRNA, int[] sndAlign){

      int region[] = getAlignedRegion(fstRNA,fstAlign);
      int i = region[0];
      int fstEnd = region[1];
	
      region = getAlignedRegion(sndRNA,sndAlign);
      int j = region[0];
      int sndEnd = region[1];

      int[] measures = new int[10];
      int columns = 0;
      // measures for determinating the alignments are proper or not
      while( i <= fstEnd && j <= sndEnd) {
	  columns++;
	  // The pairing state of the first RNA decides which counters an aligned column updates.
	  if( fstAlign[i] == j+1 ){
	      // identical case
	      measures[6]++;
	      if( fstRNA.getPairedBase(i) == -1 ){
		  measures[0]++;
		  if( fstRNA.getBase(i).equals(sndRNA.getBase(j)) ){
		      measures[7]++;
		      // conserved score
		      measures[8]++;
		  }else
		      measures[4]++;// mismatch at an unpaired base
	      }else {
		  measures[1]++;
		  if( fstRNA.getBase(i).equals(sndRNA.getBase(j)) ){
		      measures[7]++;
		      measures[9]++;
		  }else
		      measures[5]++;
	      }
	      i++;j++;
	  }else if( fstAlign[i] > j+1 ){
	      // gap insertion
	      if( sndRNA.getPairedBase(j) == -1 )
		  measures[2]++; // gap in unpaired region
	      else
		  measures[3]++; // gap in paired region
	      // When base i aligns further along the second RNA, base j has no partner here and is a
	      // gap.
	      j++;
	  }else if( sndAlign[j] > i+1 ){
	      // notice that fstAlign[i] == j+1 is not the hidden cases
	      // which is already dealt above
	      // gap insertion
	      if( fstRNA.getPairedBase(i) == -1 ){
		  measures[0]++;
		  measures[2]++;
	      }else{
		  measures[1]++;
		  measures[3]++;
	      }
	      // When base j aligns further along the first RNA, base i is a gap. For example, with
	      // fstAlign=[1,-1,2] and sndAlign=[1,3], at i=1, j=1 this branch advances i; the walk
	      // gives 3 columns, 2 aligned, and slot 6 becomes 66.
	      i++;
	  }else if( fstAlign[i] == -1 && sndAlign[j] == -1 ){
	      if( fstRNA.getPairedBase(i) == -1 ){
		  measures[0]++;
		  measures[2]++;
	      }else{
		  measures[1]++;
		  measures[3]++;
	      }
	      i++;
	      if( sndRNA.getPairedBase(j) == -1 )
		  measures[2]++; // gap in unpaired region
	      else
		  measures[3]++; // gap in paired region
	      j++;
	  }else{
	      // Any other combination means the arrays disagree, and the program exits.
	      System.out.println("Fatal Error with the alignment information !");
	      System.exit(1);
	  }
      }
      // Bases left over in either region after the joint walk are counted as gap columns.
      if( i <= fstEnd ){
	  while( i <= fstEnd ){
	      columns++;
	      if( fstRNA.getPairedBase(i) == -1 ){
		  measures[0]++;
		  measures[2]++;
	      }else{
		  measures[1]++;
		  measures[3]++;
	      }
	      i++;
	  }
      }else if( j <= sndEnd ){
	  while( j <= sndEnd ){
	      columns++;
	      if( sndRNA.getPairedBase(j) == -1 )
		  measures[2]++; // gap in unpaired region
	      else
		  measures[3]++; // gap in paired region
	      j++;
	  }
      }
      // columns is the number of columns walked and is at least 1, since each region holds at
      // least one base. Example: 12 aligned columns of 16 give 75; integer division truncates.
      measures[6] = measures[6]*100/columns;
      // The identical columns are turned into a percentage with the same columns denominator.
      measures[7] = measures[7]*100/columns;
      // measures[8] becomes the share of unpaired first-region bases that are identical, e.g. 3
      // of 4 gives 75, and is 0 when there are no unpaired bases.
      if( measures[0] != 0 )
	  measures[8] = measures[8]*100/measures[0];
      else
	  measures[8] = 0;
      // Slot 9 is the share of paired first-region bases that are identical, and is 0 when no base
      // is paired.
      if( measures[1] != 0 )
	  measures[9] = measures[9]*100/measures[1];
      else
	  measures[9] = 0;
      return measures;
  }

}
