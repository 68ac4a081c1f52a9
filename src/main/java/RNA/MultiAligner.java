/*
 * Builds a multiple alignment from a sequence database. getAlignment starts from a seed alignment
 * and then repeatedly calls ProfileSearcher.searchDB and getProfile, recording each search score.
 * It stops when a score is non-positive or drops too steeply from the best score so far. The
 * recorded scores label the nodes of two guide-tree strings built over the names the searcher
 * returns. main parses command-line flags, runs getAlignment and writes the alignment and the
 * score-labelled tree to a file.
 */
package RNA;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

public class MultiAligner{

	/**
	 * Command line interface for displaying multi-alignment
	 * press "-h" for help.
	 * @param args
	 */

	public static void main(String[] args){
		if(args.length==0 || args[0].equalsIgnoreCase("-h") || args[0].equalsIgnoreCase("-help")){
			System.out.println("Usage: ");
			System.out.println("   java MultiAligner -d <Database> -p <Gap Penalty>");
			System.out.println("                     -t <Tolerance> -o <Output>");
			System.out.println("   Default Settings: ");
			System.out.println("   <Tolerance: (0-1)>(default): -t 1");
			System.out.println("   <Gap penalty> (default): -p -2");
			System.out.println("   <Output> (default): -o junk.out");
			System.exit(0);
		}

		String database = null;
		double p= -2;
		double t = 1;
		String output = "junk.out";

		// Each flag consumes the following argument as its value through ++i, and any unrecognised
		// token ends the program.
		for(int i=0; i<args.length; i++){
			if(args[i].equalsIgnoreCase("-d")){
				database = new String(args[++i]);
			}
			else if(args[i].equalsIgnoreCase("-p")){
				p = Double.parseDouble(args[++i]);
			}
			else if(args[i].equalsIgnoreCase("-t")){
				t = Double.parseDouble(args[++i]);
			}
			else if(args[i].equalsIgnoreCase("-o")){
				output = args[++i];
			}
			else{
			  System.out.println("Illegal parameter "+args[i]);
			  System.exit(0);
			}
		}

		// The gap penalty must be negative and the tolerance non-negative; only this lower bound
		// on tolerance is enforced.
		if(database==null || p>=0 || t<0){
			System.out.println("Parameter(s) not specified !");
			System.out.println("Try '-h' for help");
			System.exit(0);
		}

		String[] result = getAlignment(database, p, t);

		// Only the alignment and the score tree are written; result[2] and result[3] are produced
		// but not saved here.
		try{
			PrintWriter out = new PrintWriter(new FileWriter(output));
			out.println("=== Result of Multiple Alignment ===\n");
			out.println(result[0]);
			out.println("=== Guide Tree of Multiple Alignment ===\n");
			out.println(result[1]);

			out.close();
		}catch(IOException e){
			e.printStackTrace();
			System.exit(0);
		}

	}

	/**
	 * iteratively obtain multi-alignment.
	 * return :
	 *   result[0] : multi-alignment (defined by MultiAlignment.toString())
	 *   result[1] : guide tree with score (ex. ((A,B):-60,C):-120)
	 *   result[2] : pattern weight
	 *   result[3] : guide tree with branch lengths
	 * @param database is the Fasta fromat discussed in FastaScanner
	 * @param p is gap penalty
	 * @param t is tolerance (from 0 to 1). The lower incremental
	 * score within the range is finally obtained when
	 * (decrement/best_score) equals to t.
	 */
	public static String[] getAlignment(String database, double p, double t){
		MultiAlignment maln = HomoUtil.getSeedAlignment(database);

		if(maln==null){
		    System.out.println("\nFATAL ERROR: NO SEED multi-alignment constructucted from the database!\n");
		    System.exit(0);
		}

		// Index 2 of the seed measures is the seed's score; it becomes the first entry of
		// alnScores and labels the innermost tree node.
		double[] seed_scores = maln.getMeasures(p);
		ArrayList alnScores = new ArrayList();
		alnScores.add(new Double(seed_scores[2]));

		ProfileSearcher ps = new ProfileSearcher(maln);

		double best_search_result = Double.NEGATIVE_INFINITY;
		while(true){
			// Every search score is appended before the stop tests, including the one that ends
			// the loop.
			double search_result = ps.searchDB(database, p);
			alnScores.add(new Double(search_result));

			if(search_result <=0)
				break;

			    if( search_result < best_search_result){
					// This is the relative drop from the best score. With best 100 and a new score
					// 40 the drop is 0.6, which stops the loop when t is 0.6 or less. Since
					// non-positive scores already break out, t = 1 never triggers this branch.
					if((best_search_result-search_result)/best_search_result >= t){
					    System.out.println("\nPremature termination by steep decrease of score <"+best_search_result+" -> "+search_result+">!\n");
						break;
					}
			   }
			if(search_result > best_search_result)
				best_search_result = search_result;
			ps.getProfile(p);

			if(search_result <= Double.NEGATIVE_INFINITY)
				break;
		}

		String[] names = ps.getNames();

		StringBuffer nested_scores = new StringBuffer();
		Object[] scAr = alnScores.toArray();
		double[] score = new double[scAr.length];
		for(int i=0; i<scAr.length; i++)
		   score[i] = ((Double)scAr[i]).doubleValue();

		StringBuffer nested_names = new StringBuffer();
		// In the Newick tree each score is halved and used as both branch lengths at its node.
		// Names A, B, C with scores s0, s1 give ((A:s0/2,B:s0/2):s1/2,C:s1/2); name i joins with
		// score i-1.
		nested_names.append("("+names[0]+":"+score[0]/2+","+names[1]+":"+score[0]/2+")");
    	for(int i=2; i<names.length; i++){
			nested_names.append(":"+score[i-1]/2+",");
			nested_names.insert(0, "(");
			nested_names.append(names[i]+":"+score[i-1]/2+")");
    	}
		nested_names.append(";");
		String newickTree = nested_names.toString();

		// This uses the same nesting with undivided scores and a newline before each added name,
		// for example ((A, B):s0,\nC):s1.
		nested_scores.append("("+names[0]+", "+names[1]+"):"+alnScores.get(0));
    	for(int i=2; i<names.length; i++){
			nested_scores.append(",\n");
			nested_scores.insert(0, "(");
			nested_scores.append(names[i]+"):"+alnScores.get(i-1));
    	}

		String[] result = new String[4];
		// getProfile is called once more here, and its returned text is the alignment output.
		result[0] = ps.getProfile(p);
		result[1] = nested_scores.toString();
		result[2] = ps.getPatWeight();
		result[3] = newickTree;

		return result;
	}
}
