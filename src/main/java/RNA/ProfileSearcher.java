/*
 * Builds a multiple alignment of RNA structures by repeated database search, then reports the best
 * matches. main reads the options and gets a seed MultiAlignment, either from a seed file or from
 * a structure query through HomoUtil. It wraps the seed in a ProfileSearcher and calls searchDB up
 * to repeat times. Each call reads the whole database file and folds the single best-scoring new
 * record into the shared profile. When a top count is given, searchDBforTopN scores every
 * remaining record against the grown profile and writes a ranked list and the alignments to the
 * output file.
 */
package RNA;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.NumberFormat;

/**
 * <p>Title: ProfileSearcher</p>
 * <p>Description: ProfileSearcher is to search database with given query structure.</p>
 */
public class ProfileSearcher {
  /**
   * The alignment every search scores against; searchDB grows it in place, so later searches and
   * getProfile see each record added.
   */
  private MultiAlignment profile;

  public ProfileSearcher(MultiAlignment profile) {
    this.profile = profile;
  }

  public static void main(String[] args) {
    String usage = "Usage: \n" +
	"   java ProfileSearcher -d <database> [-q <query> | -f <seed>] \n" +
	"   [-r <repeat> | -n <top>] -o <output> -p <gap penalty>\n" +
	"   Default Settings: \n" +
	"   Output File (Default): " + "junk.out" + "\n" +
	"   Gap penalty (Default): " + "-0.5";

    if (args.length == 0 || args[0].equalsIgnoreCase("-h") ||
	args[0].equalsIgnoreCase("-help")) {
      System.out.println(usage);
      System.exit(0);
    }

    double gap     = -0.5;
    String output  = "junk.out";
    String db      = null;
    String initial = null;
    String query   = null;
    int repeat     = 4;
    int top        = 0;

    // Each flag takes the following argument as its value; -q is the only flag matched
    // case-sensitively, and any unrecognised token ends the program.
    for (int i = 0; i < args.length; i++) {
      if (args[i].equalsIgnoreCase("-d")) db = new String(args[++i]);
      else if (args[i].equals("-q")) query = args[++i];
      else if (args[i].equalsIgnoreCase("-f")) initial = args[++i];
      else if (args[i].equalsIgnoreCase("-r")) repeat = Integer.parseInt(args[++i]);
      else if (args[i].equalsIgnoreCase("-n")) top = Integer.parseInt(args[++i]);
      else if (args[i].equalsIgnoreCase("-p")) gap = Double.parseDouble(args[++i]);
      else if (args[i].equalsIgnoreCase("-o")) output = args[++i];
      else {
	System.out.println("Illegal parameter " + args[i]);
	System.exit(0);
      }
    }

    // A database and at least one of query or seed are required; when both -q and -f are given,
    // the seed file decides the starting alignment, though the query file is still read.
    if (db == null || (query == null && initial == null)) {
      System.out.println(" parameters not set up properly!");
      System.out.println("Try '-h' for help");
      System.exit(0);
    }

    System.out.println("\n\nYour Settings are:");
    if (initial != null) System.out.println("Seed Query file: " + initial);
    else System.out.println("Structure Query file: " + query);
    if (top > 0) System.out.println("# of top hits: " + top);
    else System.out.println("Iteration number: " + repeat);
    System.out.println("Gap Penalty: " + gap);
    System.out.println("Output File: " + output + "\n");

    RNA_2 query_rna = null;
    // the structure query is only given when no seed alignment is used
    if (query != null) {
      try {
        BufferedReader in = new BufferedReader(new FileReader(query));
        query_rna = RNAReader.getRNA(in);
        in.close();
      }
      catch (IOException e) {
        e.printStackTrace();
        System.exit(1);
      }
    }

    MultiAlignment seed_prof = null;
    String match = null;
    if (initial != null) {
      seed_prof = new MultiAlignment(initial);
    }
    else {
      // query_rna is set here because this branch runs only without -f, which the check above
      // makes imply -q; match is passed as null.
      seed_prof = HomoUtil.getSeedAlignment(query, query_rna.getName(),
					    db, match);
    }
    if (seed_prof == null) {
      System.out.println("\nFATAL ERROR: NO seed constructed!\n");
      System.exit(0);
    }

    ProfileSearcher searcher = new ProfileSearcher(seed_prof);

    PrintWriter out = null;
    // Get the profile
    System.out.println("\n\nStart searching database ...");
    try {
      out = new PrintWriter(new FileWriter(output));
      // Each pass adds at most one sequence to the profile.
      for (int i = 0; i < repeat; i++) {

	double score = searcher.searchDB(db, gap);

	searcher.getProfile(gap);

	// A negative best score ends the passes early, including negative infinity when every database
	// record is already in the profile.
	if (score < 0) break;
      } // end of i-th repeat

      // The output file is created either way but receives text only in this case.
      if (top > 0) {
	out.println("\nSearch for the top " + top + " hits using current multi-alignment:");
	out.println("\n=== Database Search Result ===\n");
	out.println(searcher.searchDBforTopN(db, gap, top));
      }

      System.out.println("\n Result can be found at " + output);
      System.out.println("\nDone!\n");
      out.close();
    }
    catch (IOException e) {
      e.printStackTrace();
      System.exit(0);
    }
  }

  /**
   * Reads the database twice over: first it scores every record without alignment arrays to find
   * the best, then it matches only that record again with arrays, so expand gets the position
   * mapping. Ties keep the earlier record because the comparison is strict. Returns negative
   * infinity when no record was scored.
   */
  public double searchDB(String dbname, double gap) {
    ProfileMatcher matcher = new ProfileMatcher(profile);
    RNA_2 profile_rna = profile.getProfileRNA();
    int[] profile_align_pair = new int[profile_rna.seqLength()];

    RNAReader reader = new RNAReader(dbname);

    RNA_2 in_rna = reader.getNextRNA();
    double max_score = Double.NEGATIVE_INFINITY;
    double score = Double.NEGATIVE_INFINITY;
    RNA_2 max_rna = null;
    while (in_rna != null) {
      // Records whose names are already in the profile are not scored.
      if (profile.contains(in_rna.getName())) {
        in_rna = reader.getNextRNA(); continue;
      }

      score = RNA_2.profileMatch2D(profile_rna, in_rna, null, null, matcher, gap);
      if (score > max_score) {
        max_score = score;
        max_rna = in_rna;
      }
      in_rna = reader.getNextRNA();
    }

    if (max_rna != null) {
      // Both mapping arrays start at -1, meaning no partner, before profileMatch2D fills them.
      for (int i = 0; i < profile_align_pair.length; i++)
	profile_align_pair[i] = -1;
      int[] max_rna_align_pair = new int[max_rna.seqLength()];
      for (int i = 0; i < max_rna_align_pair.length; i++)
	max_rna_align_pair[i] = -1;

      RNA_2.profileMatch2D(profile_rna, max_rna, profile_align_pair, max_rna_align_pair,
			 matcher, gap);
      String align = RNA_2.alignMatch(profile_rna, profile_align_pair,
				      max_rna, max_rna_align_pair);
      // update profile
      if (align != null)
	profile.expand(profile_align_pair, max_rna, max_rna_align_pair);
    }

    return max_score;
  }

  /**
   * Holds 2*top candidate slots, all starting at negative infinity, so up to twice the requested
   * number of hits can be kept and hits tied at the cutoff can still be listed.
   */
  public String searchDBforTopN(String dbname, double gap, int top) {
    StringBuffer result = new StringBuffer();
    String[] buffer = new String[2*top];
    String[] matchbuffer = new String[2*top];
    RNA_2[] top_rnas = new RNA_2[2*top];
    double[] top_scores = new double[2*top];
    for (int i = 0; i < top_scores.length; i++)
      top_scores[i] = Double.NEGATIVE_INFINITY;

    ProfileMatcher matcher = new ProfileMatcher(profile);
    RNA_2 profile_rna = profile.getProfileRNA();
    int[] profile_align_pair = new int[profile_rna.seqLength()];

    RNAReader reader = new RNAReader(dbname);
    RNA_2 in_rna = reader.getNextRNA();

    int count = 0;
    String prompt = new String("-\\|/");
    while (in_rna != null) {
      count++;
      // count % 4 picks one of the four spinner characters, and the carriage return redraws the
      // same console line; skipped records still advance the count.
      int i = count % 4;
      System.out.print("\rWaiting " + count + " ... " + prompt.substring(i, i + 1));
      if (profile.contains(in_rna.getName())) {
	in_rna = reader.getNextRNA(); continue;
      }

      // Both mapping arrays are reset for every record because the profile array is reused and
      // profileMatch2D fills them on each call.
      int[] rna_align_pair = new int[in_rna.seqLength()];
      for (int j = 0; j < rna_align_pair.length; j++)
	rna_align_pair[j] = -1;
      for (int j = 0; j < profile_align_pair.length; j++)
	profile_align_pair[j] = -1;

      double score = RNA_2.profileMatch2D(profile_rna, in_rna, profile_align_pair,
	rna_align_pair, matcher, gap);
      // rank is the lowest slot this score beats, or -1 when every slot is at least as high.
      int rank = getSlot(top_scores, score);

      if (rank != -1) {
	// make sure the new one is the better one if there is the same prot. name
	boolean equal = false;
	// Keeps one slot per name: if another slot already holds the same name, a higher new score
	// takes over that slot instead of the lowest one, and a lower or equal score is dropped; only
	// the first such slot is checked.
	for (int k = 0; k < top_rnas.length; k++) {
	  if (k == rank) continue;
	  if (top_rnas[k] == null) continue;
	  if (!(top_rnas[k] != null && top_rnas[k].getName().equals(in_rna.getName()))) continue;

	  if (score > top_scores[k]) rank = k;
	  else equal = true; // the kept entry with this name scores at least as high
  	  break;
	}
	if (! equal) { // put the new one in
  	  top_scores[rank] = score;
	  top_rnas[rank] = in_rna;
	  int[] range = HomoUtil.getAlignedRegion(in_rna, rna_align_pair);
	  // The summary line is the 1-based aligned range padded to 7 columns, then the name and
	  // annotation cut or padded to 20 and 50, e.g. range {4, 57} prints as "5-58" followed by
	  // three spaces.
	  buffer[rank] = fixedWidth(range[0] + 1 + "-" + (range[1] + 1), 7) + " " +
	    fixedWidth(in_rna.getName(), 20) + " " +
	    fixedWidth(in_rna.getAnnotate(), 50);
	  String align = RNA_2.alignMatch(profile_rna, profile_align_pair, in_rna, rna_align_pair);
	  matchbuffer[rank] = (align == null) ? "" : align;
	}
      } // find out the best top-n matches

      in_rna = reader.getNextRNA();
    }

    result.append("\n#=== Query Seed ===#\n\n");
    result.append(getProfile(gap) + "\n");
    result.append("#=== Hits ===#\n\n");
    NumberFormat nf = NumberFormat.getInstance();
    nf.setMaximumFractionDigits(2);
    StringBuffer alignbuffer = new StringBuffer();
    double cutoff_score = Double.NEGATIVE_INFINITY;
    int rank = 1;
    int record = 0;
    double lastscore = 0, tempscore = 0;

    // Repeatedly takes the highest remaining slot and clears it, so hits print in descending
    // score. Equal scores share a rank and the next distinct score takes its position, e.g. 9, 7,
    // 7, 5 rank as 1, 2, 2, 4.
    do {
      int best = getTopRank(top_scores);
      tempscore = top_scores[best];
      // A slot still at negative infinity means no filled slots remain.
      if (tempscore <= Double.NEGATIVE_INFINITY) break;

      if (tempscore == lastscore) {
	String rankstr = new String("" + rank);
	result.append("" + fixedWidth(rankstr, 4) + " " +
		      fixedWidth(nf.format(tempscore), 6) + " " +
		      buffer[best] + "\n");
      } else {
	rank = record + 1;
	String rankstr = new String("" + rank);
	result.append("" + fixedWidth(rankstr, 4) + " " +
		      fixedWidth(nf.format(tempscore), 6) + " " +
		      buffer[best] + "\n");
      }

      alignbuffer.append("\nRank: " + rank + "  Score: " + nf.format(tempscore));
      alignbuffer.append(matchbuffer[best]);

      lastscore = tempscore;
      record++;
      // Once top entries are printed, the top-th score becomes the cutoff. The loop test runs
      // after printing, so with top 2 and scores 9, 7, 7, 5 all four are listed before 5 fails the
      // test.
      if (record == top) cutoff_score = tempscore;

      // Clearing the slot lets getTopRank find the next best on the following pass.
      top_scores[best] = Double.NEGATIVE_INFINITY;
    } while (tempscore >= cutoff_score);

    result.append("\n===== Detailed results ====\n");
    result.append(alignbuffer);

    return result.toString();
  }

  /**
   * Formats min, max and average from getMeasures with at most two decimals, tab-separated, then
   * appends the text from getStoAlignment.
   */
  public String getProfile(double gap) {
    double[] data = profile.getMeasures(gap);

    NumberFormat nf = NumberFormat.getInstance();
    nf.setMaximumFractionDigits(2);
    String scoreinfo = "Min: " + nf.format(data[0]) +
       	    "\tMax: " + nf.format(data[1]) +
	    "\tAvg: " + nf.format(data[2]) + "\n";
    return (scoreinfo + profile.getStoAlignment());
  }

  public String[] getNames() {
    return profile.getNames();
  }

  public String getPatWeight() {
    return profile.getPatWeight();
  }

  /**
   * Offer a new score and compare to current values and
   * choose one slot to replace. Slot choosing rule:
   * choose the lowest slot with score lower than the new one
   * @param scores values of current slots
   * @param newbie the given new score
   * @return which slot index to replace
   */
  private int getSlot(double[] scores, double newbie) {
    // Ties for lowest keep the first index, and the new score must be strictly higher, e.g. slots
    // {5, 3, 3} with 3 give -1 and with 4 give 1.
    double low = scores[0];
    int rank = 0;
    for (int i = 1; i < scores.length; i++) {
      if (scores[i] < low) {
    	low = scores[i];
    	rank = i;
      }
    }
    if (scores[rank] < newbie) return rank;
    else return -1;
  }

  /**
   * Cuts content to width or pads it with spaces, e.g. "abcdefghij" at 7 gives "abcdefg" and "ab"
   * at 4 gives "ab" plus two spaces.
   */
  private String fixedWidth(String content, int width) {
    StringBuffer buffer = new StringBuffer();
    int size = content.length();
    if (size > width) size = width;
    buffer.append(content.substring(0, size));
    for (int i = 0; i < width - size; i++)
    	buffer.append(" ");
    return buffer.toString();
  }

  /**
   * Find out which slot has the highest score
   * @param scores current score set
   * @return slot index of this highest score
   */
  private int getTopRank(double[] scores) {
    // Strict comparison returns the first index among equal highs; when every slot is negative
    // infinity it returns 0, which the caller reads as no hit.
    double high = scores[0];
    int rank = 0;
    for (int i = 1; i < scores.length; i++)
      if (scores[i] > high) {
        high = scores[i];
        rank = i;
      }
    return rank;
  }
}
