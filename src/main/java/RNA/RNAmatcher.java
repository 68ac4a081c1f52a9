/*
 * Searches a database file of RNA records against a query structure and either reports ranked hits
 * or collects the scores into matrices. main parses the options and picks a mode: a ranked search
 * of one query file (structural, or motif with -m 1), an all-against-all score table of the
 * database (-l), or the csfs mode (-c). In csfs mode, structures of different sequences are scored
 * against one another, the scores are mirrored, selectstr greedily picks one structure per
 * sequence, and store_strs copies those records out. Each search method first reads the database
 * through RNAReader just to count records, then reads it again to score them. Top hits are kept in
 * fixed slot arrays through getSlot and printed in rank order through getTopRank or getMax.
 */
package RNA;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Arrays;

public class RNAmatcher
{
	/**
	 * The structure that every search method aligns against the database records; it is set by a
	 * constructor, and the no-argument constructor leaves it null.
	 */
	public RNA_2 query;
	/**
	 * Set by searchDBRawforcluster and searchDBRawforcsfs to the record count of their first pass;
	 * main reads it afterwards as the matrix width.
	 */
	public int no_strs;
	public String conserved_region;


	/**
	 * Reads the query as the first RNA in the file; any IOException prints the trace and ends the
	 * process with status 1.
	 */
	public RNAmatcher(String querfile)
	{
		try {
			BufferedReader br = new BufferedReader(new FileReader(querfile));
			query = RNAReader.getRNA(br);
			br.close();
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(1);
		}
	}

	/**
	 * Same as the one-argument constructor, but also hands the secondary structure file given with
	 * -f to RNAReader.getRNA.
	 */
	public RNAmatcher(String querfile, String ss_file)
	{
		try {
			BufferedReader br = new BufferedReader(new FileReader(querfile));
			query = RNAReader.getRNA(br, ss_file);
			br.close();
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(1);
		}
	}
	
	/**
	 * Wraps a structure already read from the database, so the cluster and csfs modes can use each
	 * record in turn as the query without reading a file.
	 */
	public RNAmatcher(RNA_2 querRNA)
	{
		query = querRNA;
	}
	/**
	 * Leaves query null; main uses this instance only for selectstr and find_auxmat_index, and
	 * neither of them reads query.
	 */
	public RNAmatcher()
	{
	}

	/**
	 * Fills one row of the all-against-all matrix: row `row` receives the score of this query
	 * against each database record, in file order. With first set to true it uses match2D;
	 * otherwise it uses localMatch2D with the gap penalty.
	 */
	public void searchDBRawforcluster(String dbfile, int top, String scorem, double gap, String outfile, boolean first, double [][] cluster_matrix, int row)
	{

		int j = 0, k;
		double score=0;
		double[] Hscore;

		RNAReader reader;

		int no_str=0;
		reader = new RNAReader(dbfile);
		RNA_2 structure =null;
		for(structure =reader.getNextRNA();structure!=null;structure =reader.getNextRNA())
		{
			no_str++;
		}
		no_strs=no_str;

		j = no_str;
		// Sized by the counting pass, so the second pass must see the same records in the same
		// order.
		Hscore = new double[j];


		RNAReader db;
		Matcher matcher;
			int[] query_status;
			matcher = new Matcher("codeTable.properties", scorem);
			// One query status array is reused for all records; it is reset to -1 before every
			// match because the match methods write into it.
			query_status = new int[query.seqLength()];
			db = new RNAReader(dbfile);

		j=0;
		for(RNA_2 stnew=db.getNextRNA(); stnew!=null; stnew=db.getNextRNA())
		{
			j++;
			int [] str_status =  new int[stnew.seqLength()];
			for(k=0; k<str_status.length; k++)
				str_status[k] = -1;
			for(k=0; k<query_status.length; k++)
				query_status[k]=-1;
			if(first==true)
			{
				score = RNA_2.match2D(query, stnew, query_status, str_status, matcher);
				Hscore[j-1]=score;
			}
			else
			{
				score = RNA_2.localMatch2D(query, stnew, query_status, str_status, matcher, gap);
				Hscore[j-1]=score;
			}
		}


		// cluster_matrix must have at least j columns and more than `row` rows; main allocates 100
		// by 100.
		for(k =0;k<j;k++){
			cluster_matrix[row][k]=Hscore[k];
		}


	}



	/**
	 * Fills the row [query.seq_no][query.str_no] of conserved_matrix with scores against
	 * structures of later sequences only, and records in colCodes the seq/str code of every
	 * column. main mirrors these scores into the rows of the other structures afterwards.
	 */
	public void searchDBRawforcsfs(String dbfile, int top, String scorem, double gap, String outfile, boolean first, double [][][] conserved_matrix, int [] colCodes )
	{
		int j = 0, k;
		double score=0;
		double[] Hscore;

		RNAReader reader;

		int no_str=0;
		reader = new RNAReader(dbfile);
		RNA_2 structure =null;
		for(structure =reader.getNextRNA();structure!=null;structure =reader.getNextRNA())
		{
			no_str++;
		}
		no_strs=no_str;

		j = no_str;
		Hscore = new double[j];


		RNAReader db;
		Matcher matcher;
		int[] query_status;
		matcher = new Matcher("codeTable.properties", scorem);
		query_status = new int[query.seqLength()];
		db = new RNAReader(dbfile);

		int no1 =-1;
		int matc=0;
		int matc1=0;
		RNA_2 stnew;
	        // no1 is the 0-based column index of the record in this pass; it advances for skipped
	        // records too, so columns stay in file order.
	        for(stnew=db.getNextRNAforcsfs(); stnew!=null; stnew=db.getNextRNAforcsfs()) 
		{
			no1++;
			// Skips structures of the same sequence and of earlier sequences. An earlier pair was
			// already scored when that earlier structure was the query, and its Hscore entry stays
			// 0 from array creation, which later code treats as no score.
			if((stnew.seq_no == query.seq_no)||(stnew.seq_no < query.seq_no))
			{
				// Every record gets its column code here, even a skipped one, so colCodes maps each
				// column index to seq_no*10+str_no. For sequence 3, structure 2 the code is 32,
				// and it is decoded by /10 and %10, which holds only while str_no stays below 10.
				colCodes[no1] = stnew.seq_no * 10 + stnew.str_no;
				continue;
			}
			int [] str_status =  new int[stnew.seqLength()];
			for(k=0; k<str_status.length; k++)
				str_status[k] = -1;
			for(k=0; k<query_status.length; k++)
				query_status[k]=-1;
			if(first==true)
			{
				score = RNA_2.match2D(query, stnew, query_status, str_status, matcher);
				Hscore[no1]=score;
			}
			else
			{
				score = RNA_2.localMatch2D(query, stnew, query_status, str_status, matcher, gap);
				Hscore[no1]=score;
			}
			colCodes[no1] = stnew.seq_no * 10 + stnew.str_no;

		}

		// Writes all no1+1 columns, including the zeros of the skipped records, into the query's
		// row.
		matc = query.seq_no;
		matc1 = query.str_no;
		for(k =0;k<=no1;k++){
			conserved_matrix[matc][matc1][k]=Hscore[k];
		}
	}

	/**
	 * Ranked search of one query against the database. Scores are kept in 2*top slots with at most
	 * one hit per record name, then written to outfile as a rank table, alignment blocks, a score
	 * histogram, the score matrices and the gap penalty.
	 */
	public void searchDBRaw(String dbfile, int top, String scorem, double gap, String outfile, boolean first){

		// Twice top slots, so that hits tied with the top-th score can still be kept and printed
		// past the first top ranks.
		int total = top * 2;
		int j, k;
		double score;
		double[] Hscore,Wscore;
		StringBuffer[] stalign;
		String[] stannots;
		RNA_2[] hitRNAs;

		RNAReader reader;

		// First pass to get total number of the db
		int no_str=0;
		reader = new RNAReader(dbfile);
		RNA_2 r=null;
		for(r=reader.getNextRNA();r!=null;r=reader.getNextRNA())
		{
			no_str++;
		}

		j = no_str;
		// Holds the score of every record, not just the kept hits, for the histogram at the end.
		Wscore = new double[j];

		stalign = new StringBuffer[total];
		stannots = new String[total];
		hitRNAs = new RNA_2[total];
		Hscore = new double[total];
		// Negative infinity marks an empty slot, so the first getSlot calls accept any finite
		// score.
		for(k =0;k<Hscore.length;k++)
			Hscore[k]=Double.NEGATIVE_INFINITY;

		RNAReader db;
		RNA_2 stnew;
		int iter;
		Matcher matcher;
		int[] query_status;


			j=0;
			matcher = new Matcher("codeTable.properties", scorem);
			query_status = new int[query.seqLength()];
			db = new RNAReader(dbfile);
			iter = 0;
			for(stnew=db.getNextRNA(); stnew!=null; stnew=db.getNextRNA())
			{
				iter++;
				int [] str_status =  new int[stnew.seqLength()];
				for(k=0; k<str_status.length; k++)
					str_status[k] = -1;
				for(k=0; k<query_status.length; k++)
					query_status[k]=-1;
				if(first==true)
				{
					score = RNA_2.match2D(query, stnew, query_status, str_status, matcher);
				}
				else
				{
					score = RNA_2.localMatch2D(query, stnew, query_status, str_status, matcher, gap);
				}
				Wscore[iter-1]=score;
				j=getSlot(Hscore,score);
				if(j!=-1)
				{
					// a hit with the same name keeps only its better score
					boolean containName=false;
					// When another slot holds a hit of the same name, a better new score
					// overwrites that slot instead of the smallest one, so the smallest slot keeps
					// its hit; a score that is not better drops the new hit.
					for(k=0; k<total; k++)
					{
						if(k==j)
							continue;
						if(hitRNAs[k]!=null)
						{
							if(hitRNAs[k].getName().equals(stnew.getName()))
							{
								if(score>Hscore[k])
								{
									j=k;
								}
								else
								{
									containName=true;
								}
								break;
							}
						}
					}
					if(containName==false){
						Hscore[j]=score;
						hitRNAs[j]=stnew;
						// The alignment text and aligned regions are read from the status arrays
						// filled by the match just made, so they must be built before the next
						// record resets them.
						String align = RNA_2.alignMatch(query, query_status, stnew, str_status, matcher);
						stalign[j]=new StringBuffer(align == null ? "" : align);
						int[] qpos=HomoUtil.getAlignedRegion( query, query_status);
						int[] tpos=HomoUtil.getAlignedRegion( stnew, str_status);
						// Shifts the 0-based aligned regions to 1-based, so a region 0..19 prints
						// as 1-20; each column is cut or padded by fixedWidth.
						stannots[j]=fixedWidth(qpos[0]+1+"-"+(qpos[1]+1),7)+"  "+fixedWidth(stnew.getName(),22)+" "+fixedWidth(tpos[0]+1+"-"+(tpos[1]+1),7)+" "+fixedWidth(stnew.getAnnotate(),50);
					}
				}

			}

		NumberFormat f3 = new DecimalFormat("##E00");

		try{
			PrintWriter pw1 = null;
			pw1 = new PrintWriter(new BufferedWriter(new FileWriter(outfile)));

			pw1.println("#=== Query ===#\n ");
			pw1.println(query.dispRNA());
			pw1.println("#=== Hits ===#\n");
			pw1.println("Rank Score Query-offset DB Str/seq            Offset            Annotation\n");

			pw1.println("__________________________________________________________________________\n");
			StringBuffer output = new StringBuffer();
			NumberFormat nf = NumberFormat.getInstance();
			nf.setMaximumFractionDigits(2);

			double cutoffScore = Double.NEGATIVE_INFINITY, lastScore = 0.0;
			int numHits = 0, rank = 1;
			double currTopScore;
			// Repeatedly takes the largest remaining slot, prints it and sets it to negative
			// infinity, until no slots are left or the score drops below the cutoff.
			do{
				int currTopRank = getTopRank(Hscore);
				currTopScore = Hscore[currTopRank];
				if(Hscore[currTopRank] <= Double.NEGATIVE_INFINITY)  break;
				// Equal scores share a rank, and the next different score gets numHits+1: scores
				// 9, 9, 7 print ranks 1, 1, 3. Because lastScore starts at 0.0, a first score of 0
				// takes the tie branch with rank still 1.
				if (currTopScore == lastScore) {
					String num = new String("" + rank);
					pw1.print (""+ fixedWidth( num, 4) +"  " + fixedWidth( nf.format(currTopScore), 6 ) + "  " + stannots[currTopRank] + "\n");
				} else {
					rank = numHits + 1;
					String num = new String("" + rank);
					pw1.print( ""+ fixedWidth( num, 4 ) + "  " + fixedWidth( nf.format(currTopScore), 6 ) + "  " + stannots[currTopRank] + "\n");
				}

				output.append("===============================================================\n");
				output.append ("\nRank: " + rank + "  Score: " + nf.format(currTopScore));
				if(!first) {
					// For a query of length 100 and score 0, the inner term is 0.00022*100*100*1 =
					// 2.2, giving 1-exp(-2.2) ≈ 0.889; a higher score makes the p-value smaller.
					double pvalue=1-Math.exp(-0.00022*query.seqLength()*query.seqLength()*Math.exp(-0.044773*currTopScore));
					output.append("   p-value: "+f3.format(pvalue));
				}
				output.append (stalign[currTopRank]);

				lastScore = currTopScore;
				numHits++;
				// Once top hits are printed, the cutoff becomes the score of the top-th hit, so
				// later hits are printed only while they tie with it.
				if (numHits == top) 	cutoffScore = currTopScore;
				//  remove the top score

				Hscore[currTopRank] = Double.NEGATIVE_INFINITY;
			}while(currTopScore >= cutoffScore);

			pw1.println("\n" + output);

			TextHistogram hh = new TextHistogram(Wscore);
			pw1.println("\n The score distribution is: \n");
			pw1.println(hh.display(80));


			pw1.println("\n\n The score matrices used are : \n");
			pw1.println(matcher.getScoreMatrices());
			pw1.println("\nGap penalty is set as: "+gap);
			pw1.close();

		} catch(IOException ioe) {
			ioe.printStackTrace();
		}
	}

    /**
     * Reads options and runs one of three modes. The default mode needs -d and -q; -l needs only
     * -d; -c needs -d and -r.
     */
    public static void main(String[] args) throws IOException
    {
	// Fixed sizes bound the input: sequence and structure numbers below 100 with at most 200
	// columns in csfs mode, and at most 100 structures in cluster mode.
	double[][][] conv_mat = new double[100][100][200];

	int row=0;
	double[][] cluster_mat = new double[100][100];
	int[] colCodes = new int [1000];
	String dbfile = null,
	querfile=null,
	outfile="junk.out",
	scorem="scoreMat.structure",
	mymode="dsearch";
	String conserved_region = null;   //get the conserved region

	String cons_f= null;
	String sub_f= null;

	boolean globalnw=false;
	double gap=-6;
	int top=100;
	int gapSet = 0;
	int use_raw=1;
	int qType=0;	// 0 for RNAQuery, 1 for Motif query

	if(args.length==0||args[0].equalsIgnoreCase("-h")||args[0].equalsIgnoreCase("-help"))
	{
	    System.out.println("Usage: ");
	    System.out.println("   java RNAmatcher -d <Database> -q <Query> [-b] -m <query type>");
	    System.out.println("   [-s <Score_matrix>] [-n <top>] [-o <Output>] [-g <Gap penalty>] ");
	    System.out.println("Default Settings: ");
	    System.out.println("   -d <Database> (Default): null");
	    System.out.println("   -q <Query> (Default): null");
	    System.out.println("   -m <query type> (Default): 0");
	    System.out.println("   -s <Score_matrix> (Default): scoreMat.structure");
	    System.out.println("   -n <top> (Default): 100");
	    System.out.println("   -o <Output> (Default): junk.out");
	    System.out.println("   -g <Gap penalty> (Default): -6 for '-m 0'; -3 for '-m 1'");
	    System.exit(0);
	}

	// process the command line arguments
	for(int l=0;l<args.length;l++)
	{
	    if(args[l].equals("-c"))
	    {
		mymode = "csfs";
	    }
	    else if(args[l].equals("-l"))
	    {
		mymode = "cluster";
	    }
	    else if(args[l].equals("-d"))
	    {
		dbfile = new String(args[l+1]);
		l++;
	    }
	    else if(args[l].equals("-q"))
	    {
		querfile = args[l+1];
		l++;
	    }
	    else if(args[l].equals("-s"))
	    {
		scorem = args[l+1];
		l++;
	    }
	    else if(args[l].equals("-b"))
	    {
		globalnw=true;
	    }
	    else if(args[l].equals("-o"))
	    {
		outfile = args[l+1];
		l++;
	    }
	    else if(args[l].equals("-g"))
	    {
		// Marks that -g was given, so a later -m 1 keeps this gap instead of -3; a -g after -m 1
		// overrides -3 anyway.
		gapSet = 1;
		gap = Double.parseDouble(args[l+1]);
		l++;
	    }
	    else if(args[l].equals("-m"))
	    {
		qType = Integer.parseInt(args[l+1]);
		l++;
		// Only 1 selects the motif search; any other number is reset to 0.
		if( qType == 1 )
		{
		    use_raw = 1;
		    if(gapSet==0) gap = -3;
		}
		else
		{
		    qType = 0;
		    use_raw = 1;
		}
	    }
	    else if(args[l].equals("-n"))
	    {
		top = Integer.parseInt(args[l+1]);
		l++;
	    }
	    else if(args[l].equals("-r"))
	    {
		cons_f = args[l+1];
		l++;
	    }
	    else if(args[l].equals("-f"))
	    {
		sub_f = args[l+1];
		l++;
	    }
	    else
	    {
		System.out.println("Illegal parameter " + args[l]);
		System.exit(0);
	    }
	}

	// Cluster mode: each record in turn becomes the query and fills row cc with global scores
	// against the whole database, giving a square matrix in file order.
	if (mymode.equals("cluster"))
	{
	    if(dbfile==null)
	    {
		System.out.println("ERROR! Database file not set properly!");
		System.out.println("Try '-h' for help");
		System.exit(0);
	    }
	    RNAReader reader = null;
	    reader = new RNAReader(dbfile);
	    RNA_2 mystruct = null;
	    int cc = 0; 
	    int no_clu_str = 0;
	    String[] struc_name = new String[1000];
	    for(mystruct=reader.getNextRNA();mystruct!=null;mystruct=reader.getNextRNA())
	    {
		struc_name[cc]=mystruct.getName();
		RNAmatcher searcher = new RNAmatcher(mystruct);
		searcher.searchDBRawforcluster(dbfile, top, scorem,gap, outfile, true, cluster_mat, cc);
		// Every searcher counts the same file, so the last value is the matrix width.
		no_clu_str = searcher.no_strs;
		cc++;
	    }
	    PrintWriter pw2 = null;
	    try{
		pw2 = new PrintWriter(new BufferedWriter(new FileWriter(outfile)));
		// Writes a tab-separated table whose header row and first column hold the record names,
		// with cell [p][q] holding the score of record p as query against record q.
		pw2.write("\t");
		for(int p = 0; p < no_clu_str ; p++)
		{
		    pw2.write(struc_name[p]+"\t");
		}
		pw2.write("\n");
		for(int p =0;p<no_clu_str;p++)
		{
		    pw2.write(struc_name[p]+"\t");
		    for(int q = 0; q < no_clu_str ; q++)
		    {
			pw2.write(cluster_mat[p][q]+"\t");
		    }
		    pw2.print("\n");
		}
		pw2.close();
	    }catch(IOException ioe) {
		ioe.printStackTrace();
	    }	
	}

	else if(!mymode.equals("csfs"))
	{
	    if(dbfile==null || querfile==null)
	    {
		System.out.println("ERROR! Database file or Query file NOT set properly!");
		System.out.println("Try '-h' for help");
		System.exit(0);
	    }
	    RNAmatcher searcher ;
	    // A -f file is passed on with the query file to RNAReader.getRNA.
	    if(sub_f != null)
		searcher = new RNAmatcher(querfile, sub_f);
	    else
		searcher = new RNAmatcher(querfile);
	    // Motif queries go to searchMotif2File; use_raw is set to 1 by default and by both -m
	    // branches, so other queries reach searchDBRaw.
	    if(qType==1)
	    {
		searcher.searchMotif2File(dbfile, top, outfile, scorem, gap);
	    }
	    else if (use_raw==1)
	    {
	       	searcher.searchDBRaw(dbfile, top, scorem, gap, outfile, globalnw );
	    }
	    else
	    {
		searcher.searchDBDist(dbfile, top, scorem, gap, outfile);
	    }
	}

	else if (mymode.equals("csfs"))
	{
	    if(dbfile==null || cons_f==null)
	    {
		System.out.println("ERROR! Database file or Conserved Region file NOT set properly!");
		System.out.println("Try '-h' for help");
		System.exit(0);
	    }

	    // A missing -r file throws FileNotFoundException out of main, which is declared to throw
	    // IOException.
	    BufferedReader fr_cons = new BufferedReader(new FileReader(cons_f));
	    String line = "";
	    try {
		// A stream that is not ready only prints a message; reading still goes ahead.
		if(fr_cons==null||!fr_cons.ready())
		    System.out.println("Conserved Region file did not open!");
	    } catch (Exception e) {
		e.printStackTrace();
	    }
	    try {
		// Takes the first non-empty line of the -r file as the conserved region; an empty file
		// gives none.
		while (line.length() == 0) {
		    if ((line = fr_cons.readLine()) == null) {
			break;
		    }
		}
		fr_cons.close();
		conserved_region = line;
	    } catch (IOException e) {
		e.printStackTrace();
	    }
	    RNA_2 mystruct = null;
	    RNAReader reader=null;
	    reader = new RNAReader(dbfile);
	    int no_clu_str = 0;
	    // The first record is read before the loop so that it too gets the conserved region;
	    // inside the loop, the next record is read and given the region before the next pass.
	    mystruct=reader.getNextRNAforcsfs();
	    mystruct.conserved=conserved_region;
	    for(;mystruct!=null;)
	    {
		RNAmatcher searcher = new RNAmatcher(mystruct);
		searcher.searchDBRawforcsfs(dbfile, top, scorem,gap, outfile, true, conv_mat, colCodes);
		no_clu_str = searcher.no_strs;
		// row ends up as the seq_no of the last record read; the mirror loop and selectstr treat
		// it as the highest sequence number.
		row =mystruct.seq_no;
		mystruct=reader.getNextRNAforcsfs();
		if(mystruct!=null)
		    mystruct.conserved=conserved_region;
	    }
	    int mat1=0;
	    RNAmatcher selector = new RNAmatcher();
	    // mirror each score into the partner structure's row
	    for(int i = 1;i <= row;i++){
		// Structure numbers 1 to 10 are scanned, matching the col value of 10 that is passed to
		// selectstr.
		for(int j=1; j<=10; j++)
		{
		    for(int m = 0; m < no_clu_str; m++)
		    {
			if(conv_mat[i][j][m] != 0 )
			{
			    // Finds the column of the structure in row (i,j), then writes the score into the
			    // row of the column's structure at that position, making the matrix symmetric
			    // across partners.
			    mat1 = selector.find_auxmat_index(i * 10 + j, no_clu_str, colCodes);
			    conv_mat[colCodes[m]/10][colCodes[m]%10][mat1] = conv_mat[i][j][m];
			}
		    }
		}
	    }
	    // Picks one structure per sequence from the mirrored matrix and writes those database
	    // records to outfile.
	    selector.selectstr(conv_mat,colCodes, no_clu_str, row, 10, dbfile, outfile);
	}
    }

	/**
	 * Chooses one structure per sequence, greedily. Each round takes the highest positive score
	 * left and fixes the structures of both its sequences in rea_str_no. It then zeroes the rows
	 * and columns of their other structures and merges the pair's scores against every other
	 * structure by averaging. Rounds run until every column is marked -1 in use_symb, or until no
	 * positive score is left.
	 */
	public void selectstr(double [][][]conv_mat, int []colCodes, int no_clu_str, int row, int col, String filename, String filename_out) throws IOException
	{
		int str1_mark = -1, str2_mark = -1, pos1stru1 = -1, k;
		int str1_no = -1, str2_no = -1, pos2stru2 = -1;
		int mat = -1;
		double conv_value = -1.0;
		// 0 marks a column still open; -1 marks it chosen or excluded.
		int []use_symb = new int[no_clu_str];
		// Indexed by seq_no; an entry left at 0 means no structure was chosen, and store_strs then
		// writes no record for that sequence unless one has structure number 0.
		int [] rea_str_no = new int [row+1];
		boolean sym_mark = true;

		while(sym_mark)
		{
			sym_mark = false;
			conv_value = 0.0;
			// Ends when every column is closed.
			for(k = 0;k < no_clu_str; k++)
			{
				if(use_symb[k] != -1)
				{
					sym_mark = true;
					break;
				}
			}

			if(sym_mark == false)
				break;

			// pick the best remaining pair of structures
			for(int i = 1;i<=row;i++)
			{
				for(int j = 1;j <= col;j++)
				{
					for(int k1 = 0;k1 <= no_clu_str;k1++)
					{
						if(conv_mat[i][j][k1] > conv_value)
						{	
							conv_value = conv_mat[i][j][k1];
							str1_no = i;
							str1_mark = j;
							str2_no = colCodes[k1]/10;
							str2_mark = colCodes[k1]%10;
							pos2stru2 = k1;
						}
					}
				}
			}
			// No positive score is left to pick, so the structures still open stay unchosen.
			if(conv_value <= 0.0)
				break;
			// Finds the column index of the first structure of the pair from its code, so both
			// members can be addressed as columns.
			for(k = 0;k <= no_clu_str;k++)
			{
				if(colCodes[k] == (str1_no * 10 + str1_mark))
					pos1stru1 = k;
			}

			// A member whose column was already closed keeps its earlier choice in rea_str_no.
			if(use_symb[pos1stru1] != -1)
			{
				use_symb[pos1stru1] = -1;
				rea_str_no[str1_no] = str1_mark;
			}
			if(use_symb[pos2stru2] != -1)
			{
				use_symb[pos2stru2] = -1;
				rea_str_no[str2_no] = str2_mark;
			}

			// Zeroes the rows of the other structures of both chosen sequences, so those
			// structures can no longer be picked.
			for(int i = 1;i<=row;i++)
			{
				for(int j = 1;j <= col;j++)
				{
					if((i == str1_no && j != str1_mark) || (i == str2_no && j != str2_mark))
					{
						for(int k1 = 0;k1 <= no_clu_str;k1++)
						{
							conv_mat[i][j][k1] = 0;
						}
					}
				}
			}
			// Skips a column unless it is another structure of either chosen sequence; such a
			// column is zeroed in every row and closed.
			for(int k1 = 0;k1 <= no_clu_str;k1++)
			{
				if(((colCodes[k1]/10) != str1_no || (colCodes[k1]%10) == str1_mark) && ((colCodes[k1]/10) != str2_no || (colCodes[k1]%10) == str2_mark))
					continue;
				for(int i = 1;i<=row;i++)
				{
					for(int j = 1;j <= col;j++)
					{
						conv_mat[i][j][k1] = 0;
					}
				}
				use_symb[k1] = -1;
			}
			// For each structure of a third sequence scored against both chosen structures, both
			// scores become their mean and are mirrored into the chosen rows: scores 40 and 20
			// both become 30. A pair with a zero on either side is left as it is.
			double tmp_value = 0.0;
			for(int i =1; i<= row; i++)
			{
				if(i != str1_no && i != str2_no)
				{
					for(int j = 1;j <= col; j++)
					{
						if(!(conv_mat[i][j][pos2stru2] == 0 || conv_mat[i][j][pos1stru1] == 0))
						{
							tmp_value = (conv_mat[i][j][pos2stru2] + conv_mat[i][j][pos1stru1])/2;
							conv_mat[i][j][pos2stru2] = tmp_value;
							conv_mat[i][j][pos1stru1] = tmp_value;
							mat = find_auxmat_index(i * 10 + j, no_clu_str, colCodes);
							if(mat != -1)
							{
								conv_mat[colCodes[pos2stru2]/10][colCodes[pos2stru2]%10][mat] = tmp_value;
								conv_mat[colCodes[pos1stru1]/10][colCodes[pos1stru1]%10][mat] = tmp_value;
							}
						}
					}
				}
			}

			// Zeroes the pair's mutual scores so the same pair is not picked again in the next
			// round.
			conv_mat[colCodes[pos2stru2]/10][colCodes[pos2stru2]%10][pos1stru1] = 0;
			conv_mat[colCodes[pos1stru1]/10][colCodes[pos1stru1]%10][pos2stru2] = 0;
		}

		store_strs(rea_str_no, filename, filename_out);
	}

	/**
	 * Copies from the database file to filename_out each record whose structure number is the one
	 * chosen for its sequence. A record is a '>' header line followed by a sequence line and a
	 * structure line.
	 */
	public void store_strs(int[] rea_str_no, String filename, String filename_out)
	{
		BufferedReader read_file = null;
		FileWriter wr_file = null;

		try {
			read_file = new BufferedReader(new FileReader(filename));
			wr_file = new FileWriter (filename_out);
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
		String line_seq = null;
		String name_str = null;
		String line_str_seq = null;

		String[] array_sec = new String [5];

		int seq_num = -1;
		int str_num = -1; 

		try {
			while( (name_str = read_file.readLine()) != null ) {
				if(name_str.length() != 0 && name_str.charAt(0) == '>') {
					// The class [\s+] splits on a single whitespace or '+', so two spaces in a row
					// give an empty field; with the limit of 4, the last field keeps the rest of
					// the line.
					array_sec = name_str.substring(1).split("[\\s+]",4);
					line_seq = read_file.readLine();
					line_str_seq = read_file.readLine();

					seq_num = Integer.parseInt(array_sec[0]);
					str_num = Integer.parseInt(array_sec[1]);
					// rea_str_no must be long enough for every seq_num in the file.
					if(rea_str_no[seq_num] == str_num)
					{
						// Drops the two numbers from the header: ">3 2 tRNA yeast" with
						// rea_str_no[3] equal to 2 is written as ">tRNA yeast".
						wr_file.write(">" + (array_sec.length > 2 ? array_sec[2] : "Unknown RNA") + (array_sec.length > 3 ? " " + array_sec[3] : ""));
						wr_file.write("\n");

						wr_file.write(line_seq);
						wr_file.write("\n");
						wr_file.write(line_str_seq);
						wr_file.write("\n");
					}
				}
			}

			wr_file.close();
			read_file.close();
		} catch(IOException ioe){
			ioe.printStackTrace();
		}
	}
    /**
     * Returns the first index from 0 through uplimit inclusive where inn holds ss, or -1 if there
     * is none; main and selectstr use it to turn a seq*10+str code into a column index.
     */
    public int find_auxmat_index(int ss, int uplimit, int []inn)
    {
	for(int i=0; i <= uplimit; i++)
	{
		if(inn[i] == ss)
		    return i;
	}
	return -1;
    }

	/**
	 * Reads the next record after a '>' header of the form "seq str name desc" and builds an RNA_2
	 * from it, taking the third field as the name and the last as the description. It returns null
	 * at end of input.
	 */
	private static RNA_2 getQuery(BufferedReader br)
	{
		String name = null;
		String desc = null;
		String seq = null;
		String struct = null;
		String[] array = new String[5];
		String myline = null;

		try {
			while ((myline = br.readLine()) != null) {
				if (myline.length() != 0 && myline.charAt(0) == '>')
					break;
			}
			if (myline != null){
				array = myline.substring(1).split("[\\s+]", 4);
				if (array.length > 0)
					name = array[2];
				else
					name = "Unknown RNA";
				if (array.length > 1)
					desc = array[array.length - 1];
				else
					desc = "";
			} else
				return null;

			seq = br.readLine();
			struct = br.readLine();

		} catch (IOException e) {
			e.printStackTrace();
		}

		int seqnumber=Integer.parseInt(array[0]);
		int strnumber=Integer.parseInt(array[1]);
		// The sequence is uppercased; the structure line is kept as read.
		return new RNA_2(name.substring(0, name.length()), seq.toUpperCase(), struct,
				desc, seqnumber, strnumber);
	}

	/**
	 * Motif search: scores each record with motifMatch2D and the gap penalty, keeps up to 2*top
	 * hits with one per name, and writes a ranked table, alignment blocks, a histogram of all
	 * scores, the score matrices and the gap.
	 */
	private void searchMotif2File(String dbfile, int top,
			String outfile, String scorem, double gap)
	{

		StringBuffer output = null;

		int total = 2 * top;
		int i, k;
		double score;

		double[] Hscore;
		StringBuffer[] stalign;
		String[] stannots;
		RNA_2[] hitRNAs;
		RNAReader db;
		RNA_2 stnew=null;
		Matcher matcher;
		int iter;


			matcher = new Matcher("codeTable.properties", scorem);
		// initalize the score and alignment
		stalign = new StringBuffer[total];
		hitRNAs = new RNA_2[total];
		stannots = new String[total];
		Hscore = new double[total];
		for(k =0;k<Hscore.length;k++)
			Hscore[k]=Double.NEGATIVE_INFINITY;

		db = new RNAReader(dbfile);

		int [] query_status = new int [query.seqLength()];

		try{
		    PrintWriter pw1 = null;
		    pw1 = new PrintWriter(new BufferedWriter(new FileWriter(outfile)));
			pw1.println("#==== The Query Motif ====# ");
			pw1.println(query.dispRNA());
			// First pass to get total number of the db
			int no_str=0;
			for(stnew=db.getNextRNA();stnew!=null;stnew=db.getNextRNA())
			{
				no_str++;
			}

			double [] mo_sc = new double [no_str];
			db = new RNAReader(dbfile);

			iter = 0;
			for(stnew=db.getNextRNA(); stnew!=null; stnew=db.getNextRNA())
			{
				iter++;
				int [] str_status = new int[stnew.seqLength()];

				for(k=0; k<str_status.length; k++)
					str_status[k] = -1;

				for(k=0; k<query_status.length; k++)
					query_status[k] = -1;

				score = RNA_2.motifMatch2D(query, stnew, query_status,
						str_status, matcher, gap);
				mo_sc[iter-1] = score;


				i=getSlot(Hscore,score);
				if(i!=-1)
				{
					boolean containName=false;
					// Unlike searchDBRaw, any kept hit with the same name, including the one in
					// the slot about to be replaced, blocks the new hit even if it scores higher.
					for(k=0; k<hitRNAs.length; k++)
					{
						if(hitRNAs[k]!=null)
						{
							if(hitRNAs[k].getName().equals(stnew.getName()))
							{
								containName=true;
								break;
							}
						}
					}
					if(containName==false){
						Hscore[i]=score;
						String align = RNA_2.alignMatch(query,query_status, stnew, str_status, matcher);
						stalign[i]=new StringBuffer(align == null ? "" : align);
						hitRNAs[i]=stnew;

						int[] qpos=HomoUtil.getAlignedRegion( query,query_status);
						int[] tpos=HomoUtil.getAlignedRegion( stnew, str_status);

						stannots[i]=fixedWidth(qpos[0]+1+"-"+(qpos[1]+1),7)+"  "+fixedWidth(stnew.getName(),22)+" "+fixedWidth(tpos[0]+1+"-"+(tpos[1]+1),7)+" "+fixedWidth(stnew.getAnnotate(),50);
					}
				}
			}
			pw1.println("#==== Hits ====#\n");
			output = new StringBuffer();
			NumberFormat nf = NumberFormat.getInstance();
			nf.setMaximumFractionDigits(2);

			int rank = 1, numHits = 0;
			// Starting at negative infinity, the first hit takes the new-rank branch and gets rank
			// 1.
			double lastScore = Double.NEGATIVE_INFINITY;
			double cutoffScore = Double.NEGATIVE_INFINITY;

			do{
				int currTopRank = getTopRank(Hscore);
				double currTopScore = Hscore[currTopRank];

				if(Hscore[currTopRank] <= Double.NEGATIVE_INFINITY)  break;

				if (currTopScore == lastScore) {
					String num = new String("" + rank);
					pw1.print( "" + fixedWidth( num, 4 ) + " " + fixedWidth( nf.format(currTopScore), 6 ) + " " + stannots[currTopRank] + "\n");

				} else {
					rank = numHits + 1;
					String num = new String("" + rank);
					pw1.print ("" + fixedWidth( num, 4) + " " + fixedWidth( nf.format(currTopScore), 6 ) + " " + stannots[currTopRank] + "\n");
				}

				output.append("===============================================================\n");
				output.append ("\nRank: " + rank + "  Score: " + nf.format(currTopScore));
				output.append(stalign[currTopRank]);

				// remove the best match
				Hscore[currTopRank] = Double.NEGATIVE_INFINITY;

				lastScore = currTopScore;
				numHits++;
				if (numHits == top) cutoffScore = lastScore;
			}while (Double.NEGATIVE_INFINITY < lastScore && lastScore >= cutoffScore);

			pw1.println("\n\n Detailed Results for the top list: ");
			pw1.println(output);

			TextHistogram hh = new TextHistogram(mo_sc);
			pw1.println("\n The score distribution is: \n");
			pw1.println(hh.display(80));

			pw1.println("\n\n The score matrices used are : \n");

			pw1.println(matcher.getScoreMatrices());

			pw1.println("\nGap penalty is set as: "+gap);
			pw1.close();
		}catch(IOException ioe) {
			ioe.printStackTrace();
		}
	}

	/**
	 * Ranks records by a combined value rather than the raw score. Local scores and aligned query
	 * lengths are each turned into histogram p-values, combined with the percent of matched query
	 * positions, and the records holding the top values are written with their alignments.
	 */
	private void searchDBDist(String dbfile,
			int top, String scorem, double gap, String outfile  )
	{
		int i, j=0, k;
		double score;

		double[] Hscore;
		StringBuffer[] stalign;
		RNA_2[] hitRNAs;
		String[] stannots;

		RNAReader db;
		RNA_2 stnew=null;
		Matcher matcher;
		int iter;

		int total_num_of_conformations = 0;



		db = new RNAReader(dbfile);
		for(RNA_2 r=db.getNextRNA();r!=null;r=db.getNextRNA())
		{
			total_num_of_conformations++;
		}

		db = new RNAReader(dbfile);

		j = total_num_of_conformations;

		Hscore = new double[j];
		int[] align1 = new int[j];
		double[] d1D = new double[j];
		double[] entropyArr = new double[j];

		matcher = new Matcher("codeTable.properties", scorem);

		int [] query_status = new int [query.seqLength()];

		j=0;
		iter = 0;

		for(stnew=db.getNextRNA(); stnew!=null; stnew=db.getNextRNA())
		{
			iter++;

			int [] str_status = new int[stnew.seqLength()];

			for(k=0; k<str_status.length; k++)
				str_status[k] = -1;

			for(k=0; k<query_status.length; k++)
				query_status[k] = -1;

			score=RNA_2.localMatch2D(query, stnew, query_status,
					str_status, matcher, gap);
			Hscore[j]=score;



			int[] qpos=HomoUtil.getAlignedRegion( query, query_status);


		 	int qstart = qpos[0];

		    int qend   = qpos[1];

		    // Length of the aligned query region, both ends included; region 10..29 gives 20.
		    int QA=qend-qstart+1;

			align1[j]=QA;

			// percentage of matched query positions in the aligned region
			int occ_q=0;
		    for(int p=qstart;p<=qend;p++)
    		{
    			if(query_status[p]!=-1)
				occ_q++;
			}
			// Percent of positions in that region that have a partner: 15 of 20 gives 75.0.
			d1D[j]=100.0*occ_q/QA;
			j++;
		}
		TextHistogram h = new TextHistogram(Hscore);
		TextHistogram g = new TextHistogram(align1);

		double ln10Squared=Math.log(10.0)*Math.log(10.0);

		for(k=0; k<entropyArr.length; k++)
		{
			// Value = -ln(pH*pG) * percent / (ln 10)^2. With pH 0.01, pG 0.1 and 50 percent:
			// -ln(0.001) ≈ 6.908, times 50 is 345.4, and divided by 5.302 gives about 65.1.
			entropyArr[k]=Math.log(h.getPValue(Hscore[k])*
			(g.getPValue(align1[k])))*-1;
			entropyArr[k]=entropyArr[k]*d1D[k]/ln10Squared;
		}

		// Holds the top largest values via getSlot; the slots start at negative infinity.
		double[] topScore = new double[top];
		for(i=0; i<topScore.length; i++)
			topScore[i]=Double.NEGATIVE_INFINITY;

		for(i=0; i<entropyArr.length; i++)
		{
			int slot = getSlot(topScore, entropyArr[i]);
			if(slot!=-1)
			{
				topScore[slot]=entropyArr[i];
			}
		}
		// After the ascending sort, topScore[0] is the smallest kept value and serves as the
		// threshold; with fewer records than top it stays negative infinity, so every record
		// passes.
		Arrays.sort(topScore);

		stalign = new StringBuffer[2 * top];
		hitRNAs = new RNA_2[2 * top];
		Hscore = new double[2 * top];
		stannots = new String[2 * top];
		for(i=0; i<2*top; i++)
			Hscore[i]=Double.NEGATIVE_INFINITY;
		db = new RNAReader(dbfile);

		iter = 0;
		i=0;
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits(2);

		// Third pass over the same file: iter rises before the name check, so entropyArr[iter-1]
		// stays matched to the record in file order. Collection stops at 2*top hits.
		for(stnew=db.getNextRNA(); stnew!=null && i<2*top; stnew=db.getNextRNA())
		{
			iter++;

			boolean containName= false;
			for(k=0; k<i; k++)
			{
				if(hitRNAs[k].getName().equals(stnew.getName()))
				{
					containName=true;
				}
			}
			if(containName==true)continue;
			if(entropyArr[iter-1]>=topScore[0])
			{
				int[] str_status = new int[stnew.seqLength()];
				for(k=0; k<str_status.length; k++)
					str_status[k] = -1;

				for(k=0; k<query_status.length; k++)
					query_status[k] = -1;

				// Reruns the match only to refill the status arrays for the alignment text; its
				// score is dropped, and the slot holds the combined value instead.
				RNA_2.localMatch2D(query, stnew, query_status,
						str_status, matcher, gap);
				String align = RNA_2.alignMatch(query, query_status, stnew, str_status, matcher);
				stalign[i]=new StringBuffer(align == null ? "" : align);
				Hscore[i]=entropyArr [iter-1];
				hitRNAs[i]=stnew;
				int[] qpos=HomoUtil.getAlignedRegion( query, query_status);
				int[] tpos=HomoUtil.getAlignedRegion( stnew, str_status);
				stannots[i]=fixedWidth(qpos[0]+1+"-"+(qpos[1]+1),7)+"  "+fixedWidth(stnew.getName(),22)+" "+fixedWidth(tpos[0]+1+"-"+(tpos[1]+1),7)+" "+fixedWidth(stnew.getAnnotate(),50);
				i++;
			}
		}

		try{
		    PrintWriter pw2 = null;
		    pw2 = new PrintWriter(new BufferedWriter(new FileWriter(outfile)));

			StringBuffer output = new StringBuffer();
			StringBuffer output1 = new StringBuffer();

			double cutoffScore = Double.NEGATIVE_INFINITY, lastScore = 0.0;
			int rank = 1, numHits = 0;

			do{

				int currTopRank = getMax(Hscore);
				double currTopScore = Hscore[currTopRank];

				if(Hscore[currTopRank] <= Double.NEGATIVE_INFINITY)  break;

				if (currTopScore == lastScore) {
					String num = new String("" + rank);
					output.append ("" + fixedWidth( num, 4) + "  " + fixedWidth( nf.format(currTopScore), 8 ) + "  " + stannots[currTopRank]+"\n");

				} else {
					rank = numHits + 1;
					String num = new String("" + rank);
					output.append ("" + fixedWidth( num, 4) + "  " + fixedWidth( nf.format(currTopScore), 8 ) + "  " + stannots[currTopRank]+"\n");
				}


				output1.append("===============================================================\n");
				output1.append ("\nRank: " + rank + "  Score: " + nf.format(currTopScore));
				output1.append (stalign[currTopRank]);
				lastScore = currTopScore;
				numHits++;
				if (numHits == top) cutoffScore = lastScore;

				// remove the best match
				Hscore[currTopRank] = Double.NEGATIVE_INFINITY;
			}while (Double.NEGATIVE_INFINITY < lastScore && lastScore >= cutoffScore);

			pw2.println("#=== Query ===#\n ");
			pw2.println(query.dispRNA());

			pw2.println("#=== Hits ===#\n");
			pw2.println(output);

			pw2.println("\n\n Detailed Results for the top list: ");
			pw2.println(output1);

			TextHistogram hh = new TextHistogram(entropyArr);
			pw2.println("\n The score distribution is: \n");
			// Unlike the other reports, the histogram is shown with TextHistogram's default
			// display.
			pw2.println(hh.display());
			pw2.println("\n\n The score matrices used are : \n");
			pw2.println(matcher.getScoreMatrices());

			pw2.println("\nGap penalty is set as: "+gap);
			pw2.close();

		}catch(IOException ioe) {
			ioe.printStackTrace();
		}
	}

	/**
	 * Returns the index of the smallest entry (the first one on ties) if score is strictly greater
	 * than it, else -1. For {-inf, 5, 3}, any finite score gets 0; for {7, 5, 3}, a score of 3
	 * gets -1.
	 */
	private int getSlot(double[] a, double score)
	{
		double mins=a[0];
		int min_no=0;
		for(int i=1; i<a.length; i++)
		{
			if(a[i]<mins)
			{
				mins=a[i];
				min_no=i;
			}
		}

		if(a[min_no]<score) return min_no;
		else return -1;
	}

	/**
	 * Index of the first largest entry; it works the same as getTopRank.
	 */
	private int getMax(double[] a)
	{
		double maxs=a[0];
		int max_no=0;
		for(int i=1; i<a.length; i++)
		{
			if(a[i]>maxs)
			{
				maxs=a[i];
				max_no=i;
			}
		}
		return max_no;
	}

	/**
	 * Cuts or right-pads s with spaces to exactly len characters: ("12", 4) gives "12  ", and
	 * ("abcdef", 4) gives "abcd".
	 */
	private String fixedWidth(String s, int len)
	{
		StringBuffer sb=new StringBuffer();
		int size=s.length();
		if(size>len) size=len;
		sb.append(s.substring(0, size));
		for(int j=0; j<len-size; j++)sb.append(" ");

		return sb.toString();
	}

	/**
	 * Index of the first largest entry, found with a strict comparison; for an array that is all
	 * negative infinity it returns 0, which the ranking loops then detect as empty.
	 */
	private int getTopRank(double[] a)
	{
		double max = a[0];
		int max_no=0;
		for(int i=1; i<a.length; i++)
		{
			if(a[i]>max)
			{
				max = a[i];
				max_no=i;
			}
		}
		return max_no;
	}
}
