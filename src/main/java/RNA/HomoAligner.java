/*
 * Command-line tool that fetches paired homologous RNA motif structures from one or two databases,
 * aligns them and writes the alignment text to a file. The motif pairs come from
 * HomoUtil.getMotifLocality on first use and are cached in HomoStruct1 and HomoStruct2, which
 * getMultiAlignment and dispHomoAlignment share, so whichever runs first fills the cache.
 * getMultiAlignment aligns the first pair, searches each database with the other side's first
 * motif, and merges hits that cover at least 75% of the reference aligned region. main parses
 * options, applies defaults and calls dispHomoAlignment with a limit of 5.
 */
package RNA;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class HomoAligner
{
	private String HomoID1, HomoID2, HomoDB1, HomoDB2, 
			MatrixFile;
	private int Penalty;
	/**
	 * Parallel arrays: index i of each holds the two sides of the i-th homologous motif pair; both
	 * stay null until a motif lookup fills them.
	 */
	private RNA_2[] HomoStruct1 = null, HomoStruct2=null;
	/**
	 * Inclusive bounds of the region of each first motif that aligned to its partner; set by
	 * getMultiAlignment and used as the reference span when filtering search hits.
	 */
	private int AlignedStart1, AlignedEnd1, 
			AlignedStart2, AlignedEnd2;
	
	/**
	 * Stores the settings only; no database lookup or alignment runs until a public method is
	 * called.
	 */
	public HomoAligner(String homoID1, String db1, String homoID2, String db2,
		String matrix, int penalty)
	{
		HomoID1 = homoID1;
		HomoDB1 = db1;
		
		HomoID2 = homoID2;
		HomoDB2 = db2;
		
		MatrixFile = matrix;
		Penalty = penalty;
	}
	
	public static void main(String args[])
	{
		// Flags match case-insensitively, so "-H" and "-HELP" also print usage.
		if(args.length==0 || args[0].equalsIgnoreCase("-h") 
			|| args[0].equalsIgnoreCase("-help") )
		{
			System.out.println("Usage: ");
			System.out.println("   java HomoAligner -db1 database1 -ho1 homoID1");
			System.out.println("   [-db2 database2] -ho2 homoID2 ");
			System.out.println("   [-S|s scorematrix_file] [-O|o output_file] [-P|p gap_penalty] ");
			System.out.println("   Default Settings: ");
			System.out.println("   Output File (Default): junk.out");
			System.out.println("   ScoreMatrices File (Default): scoreMat.structure");
			System.out.println("   Gap penalty (Default): -6");
			System.exit(0);
		}
		
		
		String db1=null, ho1=null, db2=null, ho2=null;
		
		String matrix = "scoreMat.structure";
		int penalty = -6;
		String outputFile = "junk.out";
		
		int idx=0;
		while(idx<args.length)
		{
			// Each recognised flag reads its value at idx+1 and bumps idx here, and the shared
			// increment at the bottom moves past the value, so the loop advances two slots per
			// option.
			if(args[idx].equalsIgnoreCase("-db1") )
			{
				db1 = new String(args[idx+1]);
				idx ++;
			}
			else if(args[idx].equalsIgnoreCase("-db2"))
			{
				db2= args[idx+1];
				idx ++;
			}
			else if(args[idx].equalsIgnoreCase("-ho1"))
			{
				ho1= args[idx+1];
				idx++;
			}
			else if(args[idx].equalsIgnoreCase("-ho2"))
			{
				ho2 = args[idx+1];
				idx++;
			}
			else if(args[idx].equalsIgnoreCase("-p"))
			{
				penalty = Integer.parseInt(args[idx+1]);
				idx++;
			}
			else if(args[idx].equalsIgnoreCase("-s"))
			{
				matrix = args[idx+1];
				idx++;
			}
			else if(args[idx].equalsIgnoreCase("-o"))
			{
				outputFile = args[idx+1];
				idx++;
			}
			else
			{
				// Any unrecognised token ends the program with exit status 0, the same status as
				// the usage and missing-parameter exits.
				System.out.println("Illegal parameter " + args[idx] );
				System.exit(0);

			}
			
			idx++;
		}
		
		if(ho1==null || ho2==null || db1==null )
		{
			System.out.println(" parameters not set up properly!");
			System.out.println("Try '-h' for help");
			System.exit(0);
		}
		
		// With no -db2, both homologs are looked up in the same database.
		if(db2 == null )
			db2 = db1;
	
		System.out.println("\n\nYour Settings are:");
		System.out.println("First homology: " + ho1 +" from: " + db1);
		System.out.println("Second homology: " + ho2+ " from: " + db2);
		System.out.println("Score matrices File: " + matrix);
		System.out.println("Gap Penalty: " + penalty);
		System.out.println("Output File: " + outputFile +"\n");
		
		HomoAligner aligner = new HomoAligner(ho1, db1, ho2, db2, matrix, penalty);
		try
		{
			// Only the first 5 non-null motif pairs are aligned and written.
			String output = aligner.dispHomoAlignment(5);
			PrintWriter pr = new PrintWriter(new BufferedWriter(new 
											FileWriter(outputFile) ) );
			pr.println(output);
			pr.close();
		}
		catch(IOException e)
		{
			e.printStackTrace();
			System.exit(1);
		}
	}
	
	public MultiAlignment getMultiAlignment()
	{
		// step 1 , get the homologous regions if they have not yet been found
		if(HomoStruct1==null || HomoStruct2== null)
		{
			RNA_2 motifs[] = 
				HomoUtil.getMotifLocality(HomoDB1, HomoID1, HomoDB2, HomoID2);
			if(motifs == null)
			{
				System.out.println("Fatal Error: Homologous region cannot be found!");
				System.exit(1);
			}
			
			// getMotifLocality returns the pairs interleaved (side 1 at even indexes, side 2 at
			// odd), so 6 entries give 3 pairs; an odd trailing entry is dropped by the integer
			// division.
			int len = motifs.length/2;
			HomoStruct1 = new RNA_2[len];
			HomoStruct2 = new RNA_2[len];
			for(int i=0; i<len; i++)
			{
				HomoStruct1[i] = motifs[2*i];
				HomoStruct2[i] = motifs[2*i+1];
			}
		}
		
		// step 2: get the homologous seqs
		// search against "DB2" the first seq
		
		System.out.println("\n Searching against database: " + HomoDB2) ;
	
		// Searches are crossed: side 1's first motif is searched against DB2 and side 2's against
		// DB1, each call passing 50 to getTopN.
		DBSearcher searcher = new DBSearcher( HomoStruct1[0]);
		RNA_2 homo1[] = null, homo2[] = null;
		
		homo1 = searcher.getTopN(HomoDB2, 50, MatrixFile, Penalty);
	
		System.out.println("\n Searchng against database: " + HomoDB1);
		searcher  = new DBSearcher(HomoStruct2[0]);
		homo2 = searcher.getTopN(HomoDB1, 50, MatrixFile, Penalty);
		
		// pairwise local alignments
		Matcher matcher = new Matcher("codeTable.properties",MatrixFile );
		int[] mask1 = new int[HomoStruct1[0].seqLength() ];
		int[] mask2 = new int[HomoStruct2[0].seqLength() ];
		
		// Every mask slot starts at -1 before localMatch2D fills it.
		for(int i=0; i<mask1.length; i++) mask1[i] =-1;
		for(int i=0; i<mask2.length; i++) mask2[i] =-1;
		
		RNA_2.localMatch2D(HomoStruct1[0], HomoStruct2[0], 
				mask1, mask2, 
				matcher, Penalty);
		// get the aligned region that has been aligned 
		// to compare the subsequent results
		
		int[] aligned = HomoUtil.getAlignedRegion(HomoStruct1[0], mask1);
		// aligned[0] and aligned[1] are the start and end of the aligned region of the first
		// motif; these reference bounds stay fixed while the hits below are filtered.
		AlignedStart1 = aligned[0];
		AlignedEnd1 = aligned[1];
		
		aligned = HomoUtil.getAlignedRegion(HomoStruct2[0], mask2);
		AlignedStart2 = aligned[0];
		AlignedEnd2 = aligned[1];
		
		MultiAlignment alignment = 
			new MultiAlignment(HomoStruct1[0], mask1, 
					HomoStruct2[0], mask2);
		
		// step 3: to merge with homo1 
		System.out.println("\nProcessing the first set of top ranks with " + 
				homo1.length + " items ..." );
		
		for(int i=0; i<homo1.length; i++)
		{
			if(homo1[i] == null) continue;
			
			int[] m2 = new int[homo1[i].seqLength()];
			// local alignment
			for(int j=0; j<m2.length; j++) m2[j]=-1;
			// mask1 is reused from the first-pair alignment, so it is reset before each hit is
			// aligned against the same first motif.
			for(int j=0; j<mask1.length;j++) mask1[j]=-1;
			RNA_2.localMatch2D(HomoStruct1[0], homo1[i], 
					mask1, m2, matcher, Penalty);
		
			aligned = HomoUtil.getAlignedRegion(HomoStruct1[0], mask1);
			int S, E;
			// S and E clip the hit's aligned region to the reference region, giving their overlap.
			if(aligned[0] > AlignedStart1) 
				S = aligned[0];
			else
				S = AlignedStart1;
			
			if(aligned[1]< AlignedEnd1) 
				E = aligned[1];
			else
				E = AlignedEnd1;
			// Overlap as a percentage of the reference span; e.g. reference 10..49 (40 positions)
			// and hit region 20..60 give S=20, E=49, 30 positions, 75%, so the hit is merged.
			double percent = (double)(E-S+1)*100/(AlignedEnd1-AlignedStart1+1);
			if(percent >=75)
			{
				System.out.println("merging " + homo1[i].getName() );
				alignment.merge(
				new MultiAlignment(HomoStruct1[0], mask1, homo1[i], m2), 
						MatrixFile, Penalty);
			}
			else 
			{
				System.out.println("overlap length: " + (E-S+1));
				System.out.println("the real length: " + (AlignedEnd1-AlignedStart1+1));
				System.out.println("throwing away " + homo1[i] );
			}
		}
	
		// step 4: to merge with homo2
		System.out.println("\nProcessing the second set of top ranks ... ");
		for(int i=0; i<homo2.length; i++)
		{
			if(homo2[i] == null) continue;
			
			int[] m2 = new int[homo2[i].seqLength() ];
			
			for(int j=0; j<m2.length; j++) m2[j]=-1;
			// Same filter as the first set, but against the side-2 reference bounds and mask2.
			for(int j=0; j<mask2.length; j++) mask2[j]=-1;
			RNA_2.localMatch2D(HomoStruct2[0], homo2[i], mask2, m2, matcher, Penalty);
			aligned = HomoUtil.getAlignedRegion(HomoStruct2[0], mask2);
			int S,E;
			
			if(aligned[0] > AlignedStart2)
				S = aligned[0];
			else
				S = AlignedStart2;
			
			if(aligned[1]< AlignedEnd2)
				E = aligned[1];
			else
				E = AlignedEnd2;
			
			
			double percent=(double)(E-S+1)*100/(AlignedEnd2-AlignedStart2+1);
			if(percent>=75)
			{
				System.out.println("merging " + homo2[i].getName() );
				MultiAlignment ma = 
					new MultiAlignment(HomoStruct2[0], mask2, homo2[i],m2);
				System.out.println("prepared the alignment");
				alignment.merge(ma,
						    MatrixFile, Penalty);
				System.out.println("merged with result:" );
			}
			else
			{
				System.out.println("overlap length: " + (E-S+1));
				System.out.println("the real length: " + (AlignedEnd2-AlignedStart2+1));
				System.out.println("throwing away " + homo2[i].getName() );
			}
			
		}
	
		System.out.println(" Done ! ");

		return alignment;
	}
	
	public String dispHomoAlignment(int n )
	{
		int length =0;	
		// Same lazy fill of the shared motif cache as getMultiAlignment; when the cache is already
		// full, its length is reused.
		if(HomoStruct1==null || HomoStruct2 == null)
		{
			RNA_2 motifs[] = 
				HomoUtil.getMotifLocality(HomoDB1, HomoID1, HomoDB2, HomoID2);
			if(motifs == null)
			{
				System.out.println("Fatal Error: Homologous region cannot be found!");
				System.exit(1);
			}
			length = motifs.length / 2;	
			HomoStruct1 = new RNA_2[length];
			HomoStruct2 = new RNA_2[length];
			for(int i=0; i<length; i++)
			{
				HomoStruct1[i] = motifs[2*i];
				HomoStruct2[i] = motifs[2*i+1];
			}
		}
		else
			length = HomoStruct1.length;
		
		// pairwise local alignments
		StringBuffer buf = new StringBuffer();
		Matcher matcher = new Matcher("codeTable.properties",MatrixFile );
		
		int k=0;
		for(int i=0; i<length; i++)
		{
			// Pairs with a null side are skipped and do not count toward n.
			if(HomoStruct1[i]==null || HomoStruct2[i] == null )
				continue;
			
			int[] mask1 = new int[HomoStruct1[i].seqLength() ];
			for(int j=0; j<mask1.length; j++) mask1[j] =-1;
		
			int[] mask2 = new int[HomoStruct2[i].seqLength() ];
			for(int j=0; j<mask2.length; j++) mask2[j] =-1;

			// Each pair gets fresh masks, so earlier pairs do not affect later alignments.
			RNA_2.localMatch2D(HomoStruct1[i], HomoStruct2[i], 
					mask1, mask2, 
					matcher, Penalty);
			buf.append(RNA_2.alignMatch(
					HomoStruct1[i], mask1,
					HomoStruct2[i], mask2,
					matcher));
			buf.append("\n\n");
			k++;	
			System.out.println("Got " + k + " pair(s) of motifs.");
			// k counts appended pairs; since the check follows the append, n of 0 or less still
			// yields one pair.
			if(k>=n) break;
		}
		
		return buf.toString();
	}
	
	

}
