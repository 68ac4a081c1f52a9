package RNA;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

public class MultiAlignment
{
	// members
	private ArrayList MemberRNAs; // it is required that the MemberRNAs have no overlap
	// AlignmentMatrix[i][j] stands for i_th row, j_th column, value is the index in the i_th RNA sequence, from 0 to seqLength-1
	// when it return -1, the position is a gap introduced by aligning. DONOT place a gap character of the other RNAs
	private int[][] AlignmentMatrix; 
	private double[] Measures;
	private String StructLine; // always > required by AlignmentMatrix >= Measure
	private int nColumns;
	private int nRows;
	private Hashtable codeTable;
	private RNA_2 profileStruct;
	
    

    // constructor. take *.sto files as the input
    // Stockholm information not considered, consistent gap chars over all members is required!!!
    // gap chars are "." or "-" 
    public MultiAlignment(String fileName)
    {
    	try
    	{
    		// open stream from file
    		BufferedReader aln_file = new BufferedReader(new FileReader(fileName));
    		
    		// check file format first
    		String line = aln_file.readLine();
    		// Only the first line is checked. Anything else ends the program.
    		if (!line.startsWith("# STOCKHOLM"))
    		{
    			System.out.println("Fatal Error: only STOCKHOLM format is accepted!");
    			System.exit(0);
    		}
    		
    		// get sequence info and structure info
    		ArrayList seqSegs = new ArrayList();
    		ArrayList names = new ArrayList();
    		boolean first_block = true;
    		StringBuffer structLine = new StringBuffer();
    		while ((line = aln_file.readLine()) != null)
    		{
    	    	// get rid of annotations
    			if (line.startsWith("#") || line.length() == 0) continue;
    			
    			// Everything from the first sequence line up to "//" is read here. The outer loop
    			// only skips the header lines and blank lines before it, then stops.
    			while (line != null && !line.equals("//"))
    			{
    				if (line.length() != 0)
    				{
    			    	// get sequence info and structure info
    					String[] fields = line.split("\\s+",3);
    					
    					// The split limit of 3 keeps the SS_cons string whole. Two fields mean a
    					// "name sequence" line, and other three-field lines are ignored.
    					if (fields.length == 2)
    					{
    						seqSegs.add(fields[1]);
    						// Names are taken from the first block only. Later blocks must repeat
    						// the same rows in the same order.
    						if (first_block)
    						{
  							    names.add(fields[0]);
    						}
    					}
    					else if (fields[0].equals("#=GC") && fields[1].equals("SS_cons"))
    					{
    						structLine.append(fields[2]);
    					}
    				}
    				// single blank row as information separator
    				else if (names.size() != 0 && first_block)
    					first_block = false;
    				
    				line = aln_file.readLine();
    			}
    			// stop at the end-of-alignment marker
    			break;
    		}
    		aln_file.close();
    		
    		// construct AlignmentMatrix
	    	StructLine =  structLine.toString();
	    	nRows = names.size();
	    	// The column count comes from the SS_cons length, so each joined sequence must be at
	    	// least that long.
	    	nColumns = StructLine.length();
	    	MemberRNAs = new ArrayList();
	    	AlignmentMatrix = new int[nRows][nColumns];
	    	for (int i = 0; i < nRows; i++)
	    	{
	    		int base_count = 0;
	    		
	    		StringBuffer segBuffer = new StringBuffer();
	    		// Segments arrive block by block with every row in the same order, so row i owns
	    		// every nRows-th segment. With 3 rows and 2 blocks, row 1 joins seqSegs[1] and
	    		// seqSegs[4].
	    		for (int k = i; k < seqSegs.size(); k += nRows)
    				segBuffer.append((String)seqSegs.get(k));
	    		
	    		// get RNA without gaps
	    		StringBuffer base_buf = new StringBuffer();
	    		StringBuffer struct_buf = new StringBuffer();
	    		for (int j = 0; j < nColumns; j++)
	    		{
	    			// A gap in a column whose SS_cons character is not "." still gets a dummy "A"
	    			// base. That keeps a residue under every structured column, so the row's own
	    			// structure string stays in step with StructLine there. Only gaps under "."
	    			// become -1.
	    			if (segBuffer.substring(j,j+1).equals(".") || segBuffer.substring(j,j+1).equals("-"))
	    			{
	    				if (!StructLine.substring(j,j+1).equals("."))
	    				{
		    				base_buf.append("A"); // use A as dummy character
		    				struct_buf.append(StructLine.substring(j,j+1));
		    				// base_count counts residues kept so far, so every non-negative matrix
		    				// value is an index into the gapless sequence built here.
		    				AlignmentMatrix[i][j] = base_count++;
	    				}
	    				else
	    					AlignmentMatrix[i][j] = -1;
	    			}
	    			else
	    			{
	    				base_buf.append(segBuffer.substring(j,j+1));
	    				struct_buf.append(StructLine.substring(j,j+1));
	    				AlignmentMatrix[i][j] = base_count++;
	    			}
	    		}
	    		
	    		// add RNA to ArrayList
	    		RNA_2 rna = new RNA_2((String)names.get(i), base_buf.toString(), struct_buf.toString(), ""); // seq file info: no Accession info
	    		rna.setStart_pos(0);
	    		rna.setEnd_pos(base_count - 1);
	    		MemberRNAs.add(rna);
	    	}	
		}
    	catch (IOException e) 
    	{
    		e.printStackTrace();
    		System.exit(1);
    	}
    } // MultiAlignment(String), constructor

    
	// construct a MultiAlignment object from two structures
	public MultiAlignment(RNA_2 RNA1, int[] res_map1, RNA_2 RNA2, int[] res_map2)
	{
    	MemberRNAs = new ArrayList();
		// RNA1 is always row 0 and RNA2 row 1.
		MemberRNAs.add(RNA1); // RNA1 as the master
		MemberRNAs.add(RNA2);
		nRows = MemberRNAs.size();
		int masterStart = 0;
		int masterEnd = 0;
		int slaveStart = 0;
		int slaveEnd = 0;
		
		// find out which RNA covers wider range
	    int[] range1 = HomoUtil.getAlignedRegion(RNA1, res_map1);
	    masterStart = range1[0];
	    masterEnd = range1[1];
	    
	    int[] range2 = HomoUtil.getAlignedRegion(RNA2, res_map2);
	    slaveStart = range2[0];
	    slaveEnd = range2[1];
	    RNA1.setStart_pos(masterStart);
	    RNA1.setEnd_pos(masterEnd);
	    RNA2.setStart_pos(slaveStart);
	    RNA2.setEnd_pos(slaveEnd);
	    
	    // the range of wider must cover more columns has more gap
	    int slaveGapCount = 0;
	    int masterGapCount = 0;
	    for (int s = masterStart; s <= masterEnd; s++)
	    {
	    	if (res_map1[s] == -1)
	    	{
	    		masterGapCount++;
	    	}
	    }
	    for (int i = slaveStart; i <= slaveEnd; i++)
	    {
	    	if (res_map2[i] == -1)
	    	{
	    		slaveGapCount++;
	    	}
	    }
	    // Width is the larger of each region's length plus the other's unmatched count. A master
	    // region of 10 with 2 unmatched and a slave region of 9 with 1 unmatched give 10+1=11 and
	    // 9+2=11, so 11.
	    if ((masterEnd - masterStart + 1 + slaveGapCount) > (slaveEnd - slaveStart + 1 + masterGapCount))
	    	nColumns = (masterEnd - masterStart + 1 + slaveGapCount);
	    else
	    	nColumns = (slaveEnd - slaveStart + 1 + masterGapCount);
	    
	    // alignment
	    AlignmentMatrix = new int[2][nColumns];
	    StringBuffer structLine_t = new StringBuffer();
	    String master_struct = RNA1.getStructLine();
	    String slave_struct = RNA2.getStructLine();
	    int ix = masterStart;
	    int iy = slaveStart;
	    // The maps hold 1-based partner positions and -1 for unmatched. res_map1[ix] == iy+1 is a
	    // matched pair sharing one column. A larger partner means the other side must first emit
	    // its own residues into single-sided columns.
	    for (int i = 0; i < nColumns; i++)
	    {
	    	// get alignment into array
		    if (res_map1[ix] == (iy + 1))
		    {
		    	AlignmentMatrix[0][i] = ix;
		    	AlignmentMatrix[1][i] = iy;
		    	structLine_t.append(master_struct.substring(ix,ix+1));
		    	ix++;
		    	iy++;
		    }
		    else if (res_map1[ix] > (iy + 1))
		    {
		    	AlignmentMatrix[0][i] = -1;
		    	AlignmentMatrix[1][i] = iy;
		    	structLine_t.append(slave_struct.substring(iy,iy+1));
		    	iy++;
		    }
		    else if (res_map2[iy] > (ix + 1))
		    {
		    	AlignmentMatrix[0][i] = ix;
		    	AlignmentMatrix[1][i] = -1;
		    	structLine_t.append(master_struct.substring(ix,ix+1));
		    	ix++;
		    }
		    else if (res_map1[ix] == -1 && res_map2[iy] == -1)
		    {
		    	AlignmentMatrix[0][i] = ix;
		    	AlignmentMatrix[1][i] = -1;
		    	structLine_t.append(master_struct.substring(ix,ix+1));
		    	ix++;
		    }
		    else
		    {
		    	System.out.println("Something fatal happend when constructing MultiAlignment object:");
		    	System.out.println("first structure is:");
		    	System.out.println(RNA1.getInfo());
		    	System.out.println("second structure is: ");
		    	System.out.println(RNA2.getInfo());
		    	System.out.println("first position: " + (ix+1) + "  with structure: " + master_struct.substring(ix,ix+1));
		    	System.out.println("second position: " + (iy+1) + " with structure: " + slave_struct.substring(iy,iy+1));
		    	System.exit(1);
		    }
		    
		    // check finish
		    if (ix > masterEnd)
		    {
		    	while (iy <= slaveEnd)
		    	{
		    		i++;
		    		AlignmentMatrix[0][i] = -1;
		    		AlignmentMatrix[1][i] = iy;
		    		structLine_t.append(slave_struct.substring(iy,iy+1));
		    		iy++;
		    	}
		    	break;
		    }
		    if (iy > slaveEnd)
		    {
		    	while (ix <= masterEnd)
		    	{
		    		i++;
		    		AlignmentMatrix[0][i] = ix;
		    		AlignmentMatrix[1][i] = -1;
		    		structLine_t.append(master_struct.substring(ix,ix+1));
		    		ix++;
		    	}
		    	break;
		    }
	    } // for column
	    StructLine = new String(structLine_t);
	} // MultiAlignment(RNA_2, int[], RNA_2, int[]), constructor


	// expand a given MultiAlignment to include a new MemberRNA
	public void expand(int[] prof_map, RNA_2 memberRNA, int[] res_map)
	{
    	// The profile RNA has one residue per alignment column, so prof_map must cover every
    	// column. The whole profile is then the master range, from 0 to the last column.
    	if (prof_map.length != getProfileRNA().seqLength())
    	{
    		System.out.println("Error of expanding: profileMap NOT matched with profile!");
    		System.exit(0);
    	}
        
    	// get the range of matching
    	int range_start1 = 0;
    	int range_end1 = prof_map.length - 1;
    	
	    int[] range_t = HomoUtil.getAlignedRegion(memberRNA, res_map);
	    int range_start2 = range_t[0];
	    int range_end2 = range_t[1];
	    
	    // gap count
	    int masterGapCount = 0;
	    int slaveGapCount = 0;
	    for (int s = range_start1; s <= range_end1; s++)
	    {
	    	if (prof_map[s] == -1)
	    	{
	    		masterGapCount++;
	    	}
	    }
	    for (int i = range_start2; i <= range_end2; i++)
	    {
	    	if (res_map[i] == -1)
	    	{
	    		slaveGapCount++;
	    	}
	    }
	    
	    int nNewRows = nRows + 1;
	    int nNewCols;
	    if ((range_end1 - range_start1 + 1 + slaveGapCount) > (range_end2 - range_start2 + 1 + masterGapCount))
	    	nNewCols = (range_end1 - range_start1 + 1 + slaveGapCount);
	    else
	    	nNewCols = (range_end2 - range_start2 + 1 + masterGapCount);
	    
	    
	    int[][] newAlignMat = new int[nNewRows][nNewCols];
	    StringBuffer structLine_t = new StringBuffer();
	    int ix = range_start1;
	    int iy = range_start2;
	    for (int i = 0; i < nNewCols; i++)
	    {
	    	int newRow = 0;
	    	if (prof_map[ix] == (iy + 1))
		    {
		    	// newRow walks the new rows: existing rows keep their order, and the added member
		    	// is always the last row.
		    	for (int r = 0; r < nRows; r++)
		    		newAlignMat[newRow++][i] = AlignmentMatrix[r][ix];
		    	newAlignMat[newRow++][i] = iy;
		    	structLine_t.append(StructLine.substring(ix,ix+1));
		    	ix++;
		    	iy++;
		    }
	    	else if (prof_map[ix] > (iy + 1))
		    {
		    	for (int r = 0; r < nRows; r++)
		    		newAlignMat[newRow++][i] = -1;
		    	newAlignMat[newRow++][i] = iy;
		    	structLine_t.append(memberRNA.getStructLine().substring(iy,iy+1));
		    	iy++;
		    }
	    	else if (res_map[iy] > (ix + 1))
		    {
		    	for (int r = 0; r < nRows; r++)
		    		newAlignMat[newRow++][i] = AlignmentMatrix[r][ix];
		    	newAlignMat[newRow++][i] = -1;
		    	structLine_t.append(StructLine.substring(ix,ix+1));
		    	ix++;
		    }
	    	else if (prof_map[ix] == -1 && res_map[iy] == -1)
	    	{
	    		for (int r = 0; r < nRows; r++)
	    			newAlignMat[newRow++][i] = AlignmentMatrix[r][ix];
		    	newAlignMat[newRow++][i] = -1;
		    	structLine_t.append(StructLine.substring(ix,ix+1));
		    	ix++;
	    	}
	    	else
		    {
		    	System.out.println("Something fatal happenend when trying to merge:");
		    	System.out.println(getStoAlignment());
		    	System.out.println(memberRNA.dispRNA());
		    	System.out.println("profile position: " + (ix+1) + " with structure: " + StructLine.substring(ix,ix+1));
		    	System.out.println("RNA position: " + (iy+1) + " with structure: " + memberRNA.getStructLine().substring(iy,iy+1));
		    	System.exit(1);
		    }
	    	
	    	// check finish
		    if (ix > range_end1)
		    {
		    	while (iy <= range_end2)
		    	{
		    		i++;
		    		int ix2 = 0;
		    		for (int k = 0; k < nRows; k++)
		    			newAlignMat[ix2++][i] = -1;
		    		newAlignMat[ix2++][i] = iy;
		    		structLine_t.append(memberRNA.getStructLine().substring(iy,iy+1));
		    		iy++;
		    	}
		    	break;
		    }
		    if (iy > range_end2)
		    {
		    	while (ix <= range_end1)
		    	{
		    		i++;
		    		int ix2 = 0;
		    		for (int k = 0; k < nRows; k++)
		    			newAlignMat[ix2++][i] = AlignmentMatrix[k][ix];
		    		newAlignMat[ix2++][i] = -1;
		    		structLine_t.append(StructLine.substring(ix,ix+1));
		    		ix++;
		    	}
		    	break;
		    }
	    } // for column
	    
	    // get rid of all gap columns
	    boolean[] colValidFlag = new boolean[nNewCols]; 
	    int nValidCols = 0;
	    for (int i = 0; i < nNewCols; i++)
	    {
	    	colValidFlag[i] = false;
	    	for (int k = 0; k < nNewRows; k++)
	    	{
	    		if (newAlignMat[k][i] != -1)
	    		{	
	    			colValidFlag[i] = true;
	    			nValidCols++;
	    			break;
	    		}
	    	}
	    }
	    
	    // compression
	    AlignmentMatrix = new int[nNewRows][nValidCols];
	    int newCol = 0;
	    for (int c = 0; c < nNewCols; c++)
	    {
	    	if (colValidFlag[c])
	    	{
	    		for (int r = 0; r < nNewRows; r++)
	    			AlignmentMatrix[r][newCol] = newAlignMat[r][c];
	    		newCol++;
	    	}
	    	else
	    	{
	    		structLine_t.deleteCharAt(newCol);
	    	}
	    }
	    StructLine = new String(structLine_t);
	    
	    // record new info
	    ArrayList newMemberList = new ArrayList();
	    newMemberList.addAll(MemberRNAs);
	    newMemberList.add(memberRNA);
	    MemberRNAs = newMemberList;
	    nColumns = nValidCols;
	    nRows = nNewRows;
	    // The cached profile and measures describe the old alignment and are cleared so the next
	    // getter rebuilds them.
	    profileStruct = null;
	    Measures = null;
	} // expand(int[], RNA_2, int[])
	
	
	// get different measures for matching confidence
	// the first element is min score, the second element is max score, and the thrid is the mean score
	public double[] getMeasures(double threshold)
	{
		// Results are cached, so threshold only matters on the first call after construction,
		// expand or merge. Later calls return the cached values whatever threshold they pass.
		if (Measures == null)
		{
			Measures = new double[3];
			Measures[0] = Double.POSITIVE_INFINITY;
			Measures[1] = Double.NEGATIVE_INFINITY;
			
			ProfileMatcher prof_match = new ProfileMatcher(this);
			double aver_matchingScore = 0;
			for (int i = 0; i < nRows; i++)
			{
				RNA_2 subject_R = (RNA_2)MemberRNAs.get(i);
				double score = RNA_2.profileMatch2D(profileStruct, subject_R, null, null, prof_match, threshold);
				aver_matchingScore += score;
				if (score < Measures[0])
    				Measures[0] = score;
    			if (score > Measures[1])
    				Measures[1] = score;
			}
			aver_matchingScore /= nRows;
			Measures[2] = aver_matchingScore;
		}
		
		// A copy is returned so callers cannot change the cached values.
		double[] newMeasures = new double[3];
		newMeasures[0] = Measures[0];
		newMeasures[1] = Measures[1];
		newMeasures[2] = Measures[2];
		return newMeasures;
	} // getMeasures(double)


	// merge two MultiAlignment together
	// the threshold is for the matching of profiles, which is confusing!
	// we need a exacting threshold
	public void merge(MultiAlignment other_MA, String gapScoreModel, int threshold)
	{
    	// check duplicate members
    	ArrayList newMemberList = new ArrayList();
	    newMemberList.addAll(MemberRNAs);
	    // Members of other_MA whose name is already present are left out. The column copying below
	    // skips the same rows by the same contains test, so row counts stay in step. contains sees
	    // only this object's original members until the end of the method.
	    for (int i = 0; i < other_MA.nRows; i++)
	    {
	    	if (!contains(((RNA_2)other_MA.MemberRNAs.get(i)).getName()))
	    		newMemberList.add(other_MA.MemberRNAs.get(i));
	    }
	    int nNewMembers = newMemberList.size();
	    // If every incoming name is already present, the alignment is left unchanged.
	    if (nNewMembers == nRows)
	    {
	    	System.out.println("No new member RNA to be merged!");
	    	return;
	    }
	    
	    // get profiles
    	RNA_2 firstProfile = getProfileRNA();
    	RNA_2 secondProfile = other_MA.getProfileRNA();
    	
    	// test
    	System.out.println(getStoAlignment());
    	System.out.println(other_MA.getStoAlignment());
    	
    	
		// match the profiles
	    Matcher local_matcher = new Matcher("codeTable.properties", gapScoreModel);
	    int[] firstMap = new int[firstProfile.seqLength()];
	    int[] secondMap = new int[secondProfile.seqLength()];
	    // Every position starts unmatched (-1) and keeps that value unless motifMatch2D pairs it.
	    for (int i = 0; i < firstMap.length; i++)
	    	firstMap[i] = -1;
	    for (int i = 0; i < secondMap.length; i++)
	    	secondMap[i] = -1;
	    System.out.println("\naligning profiles ... ");
	    // The profile with more columns is always passed second. The maps travel with their own
	    // profiles, so firstMap still describes this profile either way.
	    if (nColumns > other_MA.nColumns)
	    {
	    	RNA_2.motifMatch2D(secondProfile, firstProfile, secondMap, firstMap, local_matcher, threshold);
	    }
	    else
	    {
	    	RNA_2.motifMatch2D(firstProfile, secondProfile, firstMap, secondMap, local_matcher, threshold);
	    }
	    System.out.println(RNA_2.alignMatch(firstProfile, firstMap, secondProfile, secondMap));
	    
	    // include this match into consideration when defining the range?
	    // get the range of matching
	    int range_start1 = 0;
	    int range_end1 = 0;
	    int range_t[] = HomoUtil.getAlignedRegion(firstProfile, firstMap);
	    range_start1 = range_t[0];
	    range_end1 = range_t[1];
	    
	    int range_start2 = 0;
	    int range_end2 = 0;
	    range_t = HomoUtil.getAlignedRegion(secondProfile, secondMap);
	    range_start2 = range_t[0];
	    range_end2 = range_t[1];
	    
	    
	    // decide who is the master and who is the slave
	    int slaveGapCount = 0;
	    int masterGapCount = 0;
	    for (int s = range_start1; s <= range_end1; s++)
	    {
	    	if (firstMap[s] == -1)
	    	{
	    		masterGapCount++;
	    	}
	    }
	    for (int i = range_start2; i <= range_end2; i++)
	    {
	    	if (secondMap[i] == -1)
	    	{
	    		slaveGapCount++;
	    	}
	    }
	    int nNewCols;
	    if ((range_end1 - range_start1 + 1 + slaveGapCount) > (range_end2 - range_start2 + 1 + masterGapCount))
	    	nNewCols = (range_end1 - range_start1 + 1 + slaveGapCount);
	    else
	    	nNewCols = (range_end2 - range_start2 + 1 + masterGapCount);
	    
	    // New rows are this alignment's rows first, then the non-duplicate rows of other_MA in
	    // their original order.
	    int[][] newAlignMat = new int[nNewMembers][nNewCols];
	    
	    
	    System.out.println("Merging the profiles ... ");
	    StringBuffer structLine_t = new StringBuffer();
	    int ix = range_start1;
	    int iy = range_start2;
	    for (int i = 0; i < nNewCols; i++)
	    {
	    	int newRow = 0;
	    	if (firstMap[ix] == (iy + 1))
		    {
		    	for (int r = 0; r < nRows; r++)
		    		newAlignMat[newRow++][i] = AlignmentMatrix[r][ix];
		    	for (int r = 0; r < other_MA.nRows; r++)
	    			if (!contains(((RNA_2)other_MA.MemberRNAs.get(r)).getName()))
	    				newAlignMat[newRow++][i] = other_MA.AlignmentMatrix[r][iy];
		    	// Matched columns take their structure character from this alignment's profile.
		    	structLine_t.append(StructLine.substring(ix,ix+1));
		    	ix++;
		    	iy++;
		    }
	    	else if (firstMap[ix] > (iy + 1))
		    {
		    	for (int r = 0; r < nRows; r++)
		    		newAlignMat[newRow++][i] = -1;
		    	for (int r = 0; r < other_MA.nRows; r++)
	    			if (!contains(((RNA_2)other_MA.MemberRNAs.get(r)).getName()))
	    				newAlignMat[newRow++][i] = other_MA.AlignmentMatrix[r][iy];
		    	// Columns holding only other_MA residues take other_MA's structure character.
		    	structLine_t.append(other_MA.StructLine.substring(iy,iy+1));
		    	iy++;
		    }
	    	else if (secondMap[iy] > (ix + 1))
		    {
		    	for (int r = 0; r < nRows; r++)
		    		newAlignMat[newRow++][i] = AlignmentMatrix[r][ix];
		    	for (int r = 0; r < other_MA.nRows; r++)
	    			if (!contains(((RNA_2)other_MA.MemberRNAs.get(r)).getName()))
	    				newAlignMat[newRow++][i] = -1;
		    	structLine_t.append(StructLine.substring(ix,ix+1));
		    	ix++;
		    }
	    	else if (firstMap[ix] == -1 && secondMap[iy] == -1)
	    	{
	    		for (int r = 0; r < nRows; r++)
	    			newAlignMat[newRow++][i] = AlignmentMatrix[r][ix];
	    		for (int r = 0; r < other_MA.nRows; r++)
	    			if (!contains(((RNA_2)other_MA.MemberRNAs.get(r)).getName()))
	    				newAlignMat[newRow++][i] = -1;
		    	structLine_t.append(StructLine.substring(ix,ix+1));
		    	ix++;
	    	}
	    	else
		    {
		    	System.out.println("Something fatal happenend when trying to merge:");
		    	System.out.println(getStoAlignment());
		    	System.out.println(other_MA.getStoAlignment());
		    	System.out.println("first profile position: " + (ix+1) + " with structure: " + StructLine.substring(ix,ix+1));
		    	System.out.println("second profile position: " + (iy+1) + " with structure: " + other_MA.StructLine.substring(iy,iy+1));
		    	System.exit(1);
		    }
	    	
	    	// check finish
		    if (ix > range_end1)
		    {
		    	while (iy <= range_end2)
		    	{
		    		i++;
		    		int ix2 = 0;
		    		for (int k = 0; k < nRows; k++)
		    			newAlignMat[ix2++][i] = -1;
		    		for (int k = 0; k < other_MA.nRows; k++)
		    			if (!contains(((RNA_2)other_MA.MemberRNAs.get(k)).getName()))
		    				newAlignMat[ix2++][i] = other_MA.AlignmentMatrix[k][iy];
		    		structLine_t.append(other_MA.StructLine.substring(iy,iy+1));
		    		iy++;
		    	}
		    	break;
		    }
		    if (iy > range_end2)
		    {
		    	while (ix <= range_end1)
		    	{
		    		i++;
		    		int ix2 = 0;
		    		for (int k = 0; k < nRows; k++)
		    			newAlignMat[ix2++][i] = AlignmentMatrix[k][ix];
		    		for (int k = 0; k < other_MA.nRows; k++)
		    			if (!contains(((RNA_2)other_MA.MemberRNAs.get(k)).getName()))
		    				newAlignMat[ix2++][i] = -1;
		    		structLine_t.append(StructLine.substring(ix,ix+1));
		    		ix++;
		    	}
		    	break;
		    }
	    } // for column
	    
	    // get rid of all gap columns
	    boolean[] colValidFlag = new boolean[nNewCols]; 
	    int nValidCols = 0;
	    for (int i = 0; i < nNewCols; i++)
	    {
	    	colValidFlag[i] = false;
	    	for (int k = 0; k < nNewMembers; k++)
	    	{
	    		if (newAlignMat[k][i] != -1)
	    		{	
	    			colValidFlag[i] = true;
	    			nValidCols++;
	    			break;
	    		}
	    	}
	    }
	    
	    // compression
	    AlignmentMatrix = new int[nNewMembers][nValidCols];
	    int newCol = 0;
	    for (int c = 0; c < nNewCols; c++)
	    {
	    	if (colValidFlag[c])
	    	{
	    		for (int r = 0; r < nNewMembers; r++)
	    			AlignmentMatrix[r][newCol] = newAlignMat[r][c];
	    		newCol++;
	    	}
	    	else
	    	{
	    		structLine_t.deleteCharAt(newCol);
	    	}
	    }
	    StructLine = new String(structLine_t);
	    
	    // record new info
	    MemberRNAs = newMemberList;
	    nColumns = nValidCols;
	    nRows = nNewMembers;
	    profileStruct = null;
	    Measures = null;
	} // merge(MultiAlignment, String, int)
	
	
	// get a sto format string to display the whole multi-alignment
	public String getStoAlignment()
	{
		StringBuffer stoStr = new StringBuffer();
		
		stoStr.append("# STOCKHOLM 1.0\n\n");
		
		StringBuffer[] stem_buffer = new StringBuffer[nRows];
		StringBuffer struct_buffer = null;
		
		boolean thisFinish = false;
		int n_col = 0;
		// Output is written in blocks of at most 50 columns.
		int n_col_max_perLine = 50;
		int n_block = 0;
		while (!thisFinish)
		{
			struct_buffer = new StringBuffer();
			struct_buffer.append("#=GC SS_cons ");
			
			for (int i = 0; i < nRows; i++)
			{
				stem_buffer[i] = new StringBuffer();
				
				// append name
				stem_buffer[i].append(((RNA_2)MemberRNAs.get(i)).getName());
				// The name is padded to 25 characters and then to 33. A longer name gets no
				// padding.
				int space_count = 25 - stem_buffer[i].length();
				for (int j = 0; j < space_count; j++)
					stem_buffer[i].append(" ");
				
				// append number
				int seqNum = 33 - stem_buffer[i].length();
				for (int k = 0; k < seqNum; k++)
					stem_buffer[i].append(" ");
			}
			
			// append start position
			String temp_buffer = null;
			for (int i = 0; i < nRows; i++)
			{
				// Start and end positions are 0-based internally and printed 1-based. The number,
				// its space and the padding together take 9 characters.
				stem_buffer[i].append(((RNA_2)MemberRNAs.get(i)).getStart_pos()+1 + " ");
				temp_buffer = "" + (((RNA_2)MemberRNAs.get(i)).getStart_pos()+1);
				for (int j = 0; j < 8 - temp_buffer.length(); j++)
				{
					stem_buffer[i].append(" ");
				}
			}
			
			// "#=GC SS_cons " is 13 characters: 13 + (36-13) + 6 = 42. This matches the sequence
			// rows, 33 + 9 = 42, so the columns line up when names are at most 33 characters.
			int space_count = 36 - struct_buffer.length();
			for (int j = 0; j < space_count + 6; j++)
				struct_buffer.append(" ");
			
			// append sequence
			String base_t;
			int column = 0;
			while (column < n_col_max_perLine && n_col < nColumns)
			{
				for (int i = 0; i < nRows; i++)
				{
					// A null base, as for a -1 entry, is printed as "-".
					base_t = ((RNA_2)MemberRNAs.get(i)).getBase(AlignmentMatrix[i][n_col]);
					if (base_t != null)
						stem_buffer[i].append(base_t);
					else
						stem_buffer[i].append("-");
				}
				
				n_col++;
				column ++;
			}
			
			for (int i = 0; i < nRows; i++)
			{
				stem_buffer[i].append("        " + (((RNA_2)MemberRNAs.get(i)).getEnd_pos()+1) + "\n");
				stoStr.append(stem_buffer[i]);
			}
			
			// The structure slice is the columns of this block. With 120 columns, block 1 prints
			// StructLine[50, 100).
			struct_buffer.append(StructLine.substring(n_block * n_col_max_perLine, n_col) + "\n");
			stoStr.append(struct_buffer);
			
			n_block++;
			if (n_col >= nColumns)
			{
				stoStr.append("//\n");
				thisFinish = true;
			}
			else
			{
				stoStr.append("\n");
			}
		} // while loop
		
		return new String(stoStr);
	} // getStoAlignment()
	
	
	public RNA_2 getProfileRNA()
	{
		if (profileStruct == null)
		{
			setupProfile();
		}
		
		return profileStruct;
	} // getProfileRNA()
	
	
    //get the number of rows(include master) in the alignment, ie the number of RNA structures
	public int getRow()
	{
		return nRows;
	} // getRow()
	
	
	//get the number of columns in the alignment, ie the length of the alignment
	public int getCol()
	{
		return nColumns;
	} // getCol()
	

	//get the base at position (rowIndex,colIndex), return "A", "C","G","T" or "U", 
	//ie the nucleotide at row="rowIndex",column="colIndex" in the alignment
	// return "-" for gap
	public String getBase(int rowIndex, int colIndex)
	{
		if (rowIndex >= nRows || colIndex >= nColumns)
		{
			System.out.println("Fatal error: trying to access multi-alignment outbound!\n");
			System.exit(0);
			// System.exit does not return, but the compiler still needs a return value here.
			return "-";
		}
		
		String base_t = ((RNA_2)MemberRNAs.get(rowIndex)).getBase(AlignmentMatrix[rowIndex][colIndex]);
		
		if (base_t != null)
			return base_t;
		else
			return "-";
	} // getBase(int, int)
	

	//return the position weight matrix of the alignment, in the format: {(a1,c1,g1,t1),(a2,c2,g2,t2),...,(aL,cL,gL,tL)},
	//where ai,ci,gi,ti are the percentages of the four nucleotides at position i in the alignment column
	public String getPatWeight()
	{
		int[][] nBase = new int[4][nColumns];
		
		for (int col = 0; col < nColumns; col++)
		{
			// get nBase from each members
			String base_t;
			for (int row = 0; row < nRows; row++)
			{
				base_t = getBase(row, col);
				if (base_t.equals("A"))
				{
					nBase[0][col]++;
				}
				else if (base_t.equals("C"))
				{
					nBase[1][col]++;
				}
				else if (base_t.equals("G"))
				{
					nBase[2][col]++;
				}
				else if (base_t.equals("T") || base_t.equals("U"))
				{
					nBase[3][col]++;
				}
			}
		} // for
		
		// get prospects
		StringBuffer weightLine = new StringBuffer();
		int aLine_size = 0;
		int element_string_size = 4;
		for (int col = 0; col < nColumns; col++)
		{	
			// use integer instead of double
			int n = nBase[0][col] + nBase[1][col] + nBase[2][col] + nBase[3][col];
			// Integer percentages truncate, so one A out of three counted bases gives 33, and a
			// column's four values can sum to less than 100. Gaps and letters other than A, C, G,
			// T and U are not counted in n; a column holding none of them gives four zeros.
			if (n == 0) n = 1;
			nBase[0][col] = nBase[0][col] * 100 / n;
			nBase[1][col] = nBase[1][col] * 100 / n;
			nBase[2][col] = nBase[2][col] * 100 / n;
			nBase[3][col] = nBase[3][col] * 100 / n;
			
			if (weightLine.length() != 0)
				weightLine.append(",");
			weightLine.append("(" + nBase[0][col] + "," + nBase[1][col] + "," + nBase[2][col] + "," + nBase[3][col] + ")");
			
			aLine_size++;
			// limit the line size
			if (aLine_size % element_string_size == 0)
				weightLine.append("\n");
		} // for
		
		weightLine.insert(0,"{");
		weightLine.append("}");
		
		return weightLine.toString();
	} // getPatWeight()
	
	
	// test the existence of a named RNA sequence in the multi-alignment
	public boolean contains(String seqName)
	{
		for (int i = 0; i < nRows; i++)
		{
			if (((RNA_2)MemberRNAs.get(i)).getName().equals(seqName))
				return true;
		}
		
		return false;
	} // contains(String)
	
	
	// get all names in the multiAlignment
	public String[] getNames()
	{
		String[] names = new String[nRows];
		for (int i = 0; i < nRows; i++)
		{
			names[i] = ((RNA_2)MemberRNAs.get(i)).getName();
		}
		return names;
	} // getNames
	
	
	// ************ private method ****************
	// set up profileStruct
	private void setupProfile()
	{
		StringBuffer profileSeq = new StringBuffer();
		// get a profile RNA
		for (int c = 0; c < nColumns; c++)
		{
			StringBuffer column_t = new StringBuffer();
			for (int r = 0; r < nRows; r++)
			{
				// Gap entries add a space, which getIUBCode ignores, so the profile letter
				// reflects only bases present in the column.
				String base = ((RNA_2)MemberRNAs.get(r)).getBase(AlignmentMatrix[r][c]);
				if (base != null)
					column_t.append(base);
				else
					column_t.append(" ");
			} // for row
			
			profileSeq.append(getIUBCode(column_t.toString()));
		} // for column
		// The profile RNA has one residue per column and uses StructLine as its structure.
		profileStruct = new RNA_2("profile_RNA", profileSeq.toString(), StructLine, "");
	} // setupProfile()
	
	
	// set up codeTable
    private void setupCodeTable()
    {
    	Properties codetable_prop = null;
    	try 
    	{
    		codetable_prop = new Properties();
    		InputStream in_stream = new FileInputStream("codeTable.properties");
    		codetable_prop.load(in_stream);
    		in_stream.close();
    	} 
    	catch (IOException e) 
    	{
    		System.out.println("Fatal Error with " + "codeTable.propertise!");
    		e.printStackTrace();
    		System.exit(1);
    	}
    	
    	// set code table
    	codeTable = new Hashtable();
    	Enumeration e_t = codetable_prop.propertyNames();
    	while (e_t.hasMoreElements())
    	{
    		String code_name = (String)e_t.nextElement();
    		StringBuffer nucleotides_str = new StringBuffer("");
    		String nucleotides_str_t = codetable_prop.getProperty(code_name);
    		// Property values list bases separated by "|". The bases are joined and sorted so the
    		// key matches the form getIUBCode builds.
    		StringTokenizer st = new StringTokenizer(nucleotides_str_t, "|");
    		while (st.hasMoreTokens()) 
    		{
    			nucleotides_str.append(st.nextToken());
    		}
    		// sort the string
    		char[] char_array = nucleotides_str.toString().toCharArray();
    		Arrays.sort(char_array);
    		String sorted_str = new String(char_array);
    	    codeTable.put(sorted_str, code_name);
    	}
    } // setupCodeTable()
	
	
	// get iubcode of the bases in an alignment column
    @SuppressWarnings("unchecked")
	private String getIUBCode(String colStr)
    {
    	// codeTable initialization
    	if (codeTable == null)
    	{
    		setupCodeTable();
    	}
    	
        // make a StringBuffer to calculate the characters involved in
    	StringBuffer match_str = new StringBuffer();
    	
    	// Letters are added in A, C, G, U order, which is already sorted, so the key can match the
    	// sorted keys of codeTable. T is counted as U.
    	if (colStr.indexOf("A") != -1)
    	{
    		match_str.append("A");
    	}
    	if (colStr.indexOf("C") != -1)
    	{
    		match_str.append("C");
    	}
    	if (colStr.indexOf("G") != -1)
    	{
    		match_str.append("G");
    	}
    	if (colStr.indexOf("U") != -1 || colStr.indexOf("T") != -1)
    	{
    		match_str.append("U");
    	}
    	
    	String code = (String)codeTable.get(match_str.toString());
    	// A base combination with no entry in the table ends the program with status 1.
    	if (code == null)
    	{
    		System.out.println("fatal error: no IUB code for " + colStr);
    		System.exit(1);
    	} 
    	
    	return code;
    }

} // class MultiAlignment
