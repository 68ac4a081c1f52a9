/*
 * Stores an RNA sequence with its secondary structure and aligns such structures against each
 * other or against plain target sequences. The structure is kept in basePairs. It is turned lazily
 * into postOrderPairs, a list of integer-coded components: an unpaired base i is coded as i, and a
 * pair j<i as (j+1)*length+i. Every alignment routine walks that list through getComponent,
 * beforeAlongCircle and nextAlongCircle. Each public matcher builds the list on demand, fills
 * score and trace tables with a recursive dynamic program, and then passes the same trace tables
 * to a matching traceback. The traceback writes 1-based partner positions into the caller's
 * arrays, and alignMatch turns such arrays into printable text.
 */
package RNA;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

/**
 * Instances are mutable. The alignment routines may build postOrderPairs on either argument, and
 * alignMatch writes Start_pos and End_pos on both RNAs, so calls change instance state even when
 * they look read-only.
 */
public class RNA_2 {
	/**
	 * Set to "Unknown" by the one-argument constructor. Every other constructor path stores a
	 * fresh String copy of the given name.
	 */
	private String RNAName;
	/**
	 * Its length n is the base of the component encoding, so every decode in this class divides by
	 * seqLength() or takes the remainder, and pair codes are never below n.
	 */
	private String sequence;
	/**
	 * Printed after a tab on the header line of getInfo and dispRNA. Copies made by randomize get
	 * the remark "randomized".
	 */
	private String remark;

	// the basic information of the RNA is stored in basePairs, which is an
	// array of integers, with the same length of the sequence.
	// ( : index of corresponding closing base
	// ) : index of corresponding opening base
	// other : -1

	private int[] basePairs; // the array storing all pairings

	// an arraylist that contains postorder information.  The arraylist
	// corresponds to the post order.  Each element of the arraylist is
	// an Integer that encodes the position in the sequence or bond.  If
	// base i is paired to base j, and j < i, then the integer is
	// (j+1)*size(sequence)+i.  If base i is unpaired, then the integer
	// is i.  The elements are in order along the strand.
	private ArrayList postOrderPairs;
	/**
	 * Filled by getComponents with the one-letter string of each unpaired component, in post
	 * order, duplicates included. randomize draws replacement bases from it, so the draws follow
	 * this RNA's own single-strand base frequencies.
	 */
	private ArrayList singleCompo;
	/**
	 * Two-letter strings, opening letter first, one for each paired component. randomize draws
	 * whole pairs from this pool, so every replacement pair is one that already occurs in this
	 * RNA.
	 */
	private ArrayList pairCompo;

	/**
	 * seq_no and str_no are assigned only by the six-argument constructor; every other constructor
	 * leaves them at 0.
	 */
	public int seq_no;
	public int str_no;
	/**
	 * Annotation in which globalMatch2D and localAligner count every '*'. That count divided by
	 * the query length becomes the ratio passed to Matcher.baseMatch2, together with the string
	 * itself. When it is null the ratio is 0, for example 0/20 for a 20-base query.
	 */
	public String conserved;
	/**
	 * Per-position weights forwarded unchanged to baseMatch2. The motif constructor replaces this
	 * default 1000-slot array with the caller's array itself, not a copy.
	 */
	public double[] factors_for_conserved = new double[1000];
	/**
	 * The '*' counting in globalMatch2D and localAligner runs only when this value is not 1, and
	 * the value is always forwarded as the first argument of baseMatch2.
	 */
	public int flag; // 1 when conserved factors are supplied, 0 otherwise
	
	//used to store local positions
	public int Start_pos;
	/**
	 * alignMatch writes Start_pos and End_pos with the 0-based bounds of each RNA's aligned
	 * region, so they describe the most recent alignMatch call this object took part in.
	 */
	public int End_pos;
	
	
	public int getStart_pos() {
		return Start_pos;
	}
	
	public int getEnd_pos() {
		return End_pos;
	}
	
	public void setStart_pos(int e) {
		Start_pos=e;
	}
	
	public void setEnd_pos(int e) {
		End_pos=e;
	}

	/**
	 * creates a RNA object with only the sequence and unknown name
	 */
	public RNA_2(String s) {
		RNAName = "Unknown";
		sequence = new String(s);
		remark = "";

		// With no structure given, every position starts unpaired (-1). postOrderPairs stays null
		// until an alignment routine or getNumberOfComponent builds it.
		basePairs = new int[sequence.length()];
		for (int i = 0; i < basePairs.length; i++)
			basePairs[i] = -1;
	}

	/**
	 * creates a RNA object with the name and the sequence
	 */
	public RNA_2(String name, String s) {
		RNAName = new String(name);
		sequence = new String(s);
		remark = "";

		basePairs = new int[s.length()];
		for (int i = 0; i < basePairs.length; i++)
			basePairs[i] = -1;
	}

	/**
	 * Like the two-argument constructor, but keeps a copy of r as the remark. conserved stays null
	 * and flag stays 0.
	 */
	public RNA_2(String name, String s, String r) {
		RNAName = new String(name);
		sequence = new String(s);
		remark = new String(r);

		basePairs = new int[s.length()];
		for (int i = 0; i < basePairs.length; i++)
			basePairs[i] = -1;
	}

	/**
	 * creates a RNA object with name, sequence, structure and remark
	 */
	public RNA_2(String name, String s, int[] posPairs, String r) {
		// remark is set here because setup assigns only the name, the sequence and the pairs.
		remark = new String(r);
		// setup only reads posPairs. Entries that point outside 0..length-1 are dropped, and the
		// caller keeps ownership of the array.
		setup(name, s, posPairs);
	}

	/**
	 * creates a RNA object with name, sequence and structure
	 */
	public RNA_2(String name, String s, int[] posPairs) {
		remark = "";
		setup(name, s, posPairs);
	}

	/**
	 * 
	 * @param name
	 *            Name of the RNA
	 * @param s
	 *            sequence
	 * @param struct
	 *            structure string, with '(' or '<' pointing to the right-hand
	 *            side base, and ')' or '>' pointing to the left-hand-side base.
	 *            All other symbols are treated as single strand
	 * 
	 * @param r
	 *            remarks / commments
	 * @param conserved
	 * 						conserved string             
	 */
	public RNA_2(String name, String s, String struct, String r, String conserved) {
		// The parser reuses posPairs as a stack. While an opening bracket waits for its partner,
		// its slot holds the index of the previous unclosed opening, and lastPair is the top of
		// that chain, or -1 when nothing is open.
		int[] posPairs = new int[struct.length()];

		int lastPair = -1; // index of last opening base
		String ch;
		int temp;
		flag=0;//here we do not consider about conserved
		// Worked example for "(().)". After index 1 the chain is 1→0. Index 2 pops 1, pairing 1
		// with 2 and moving the top back to 0. Index 3 gets -1. Index 4 pops 0, pairing 0 with 4,
		// and lastPair ends at -1, so the string is accepted.
		for (int i = 0; i < posPairs.length; i++) {
			ch = struct.substring(i, i + 1); // the current character
			// Both bracket kinds share one stack, so "<(>)" does not give crossing pairs. The '>'
			// pops the '(' at 1, giving the pairs (1,2) and (0,3).
			if (ch.equals("(") || ch.equals("<")) {
				posPairs[i] = lastPair;
				lastPair = i;
			} else if (ch.equals(")") || ch.equals(">")) {
				// A closing bracket with nothing open prints the RNA's name and stops the whole
				// JVM with exit status 1 instead of throwing an exception, so callers cannot
				// recover from a bad structure.
				if (lastPair == -1) {
					System.out.println("Fatal Error of " + name);
					System.out.println("Premature closing pair!  Check it!");
					System.exit(1);
				}
				// Pop step: the slot's link to the next-older opening is saved in temp before it
				// is overwritten with the partner index, so the stack survives the pairing.
				temp = posPairs[lastPair];
				posPairs[lastPair] = i;
				posPairs[i] = lastPair;
				lastPair = temp;
			} else {
				// Any other character, including '.', '-' and letters, marks an unpaired base.
				posPairs[i] = -1;
			}
		}
		// Openings still on the stack after the last character also end the process with status 1,
		// after printing the name.
		if (lastPair != -1) {
			System.out.println("Processing "+name);
			System.out.println("Fatal Error: some opening pair not closed! Check it now!");
			System.exit(1);
		}

		// remark is kept by reference and conserved may be null. The structure length need not
		// equal the sequence length, because setup copies only the overlapping prefix and leaves
		// any extra sequence bases unpaired.
		remark = r;
		this.conserved = conserved;
		setup(name, s, posPairs);

	}
	//to store motif info into RNA
	public RNA_2(double[] factors_for_conserved,String name, String s, String struct, String r, String conserved) {
		// Same parser as the five-argument constructor. The only differences are that flag becomes
		// 1, which turns off the '*' counting during alignment, and that the caller's weight array
		// is stored.
		int[] posPairs = new int[struct.length()];

		int lastPair = -1; // index of last opening base
		String ch;
		int temp;
		flag=1;//here we do consider about conserved
		for (int i = 0; i < posPairs.length; i++) {
			ch = struct.substring(i, i + 1); // the current character
			if (ch.equals("(") || ch.equals("<")) {
				posPairs[i] = lastPair;
				lastPair = i;
			} else if (ch.equals(")") || ch.equals(">")) {
				if (lastPair == -1) {
					System.out.println("Fatal Error of " + name);
					System.out.println("Premature closing pair!  Check it!");
					System.exit(1);
				}
				temp = posPairs[lastPair];
				posPairs[lastPair] = i;
				posPairs[i] = lastPair;
				lastPair = temp;
			} else {
				posPairs[i] = -1;
			}
		}
		if (lastPair != -1) {
			System.out.println("Processing "+name);
			System.out.println("Fatal Error: some opening pair not closed! Check it now!");
			System.exit(1);
		}
		remark = r;
		this.conserved = conserved;
		// Stores the reference, so later writes to that array by the caller change the weights
		// this RNA passes to baseMatch2.
		this.factors_for_conserved = factors_for_conserved;
		setup(name, s, posPairs);

	}

	
	/**
	 * Parses struct like the other string constructors but leaves conserved null and flag 0, so
	 * the matchers receive a conserved ratio of 0.
	 */
	public RNA_2(String name, String s, String struct, String r) {
		int[] posPairs = new int[struct.length()];

		int lastPair = -1; // index of last opening base
		String ch;
		int temp;

		for (int i = 0; i < posPairs.length; i++) {
			ch = struct.substring(i, i + 1); // the current character
			if (ch.equals("(") || ch.equals("<")) {
				posPairs[i] = lastPair;
				lastPair = i;
			} else if (ch.equals(")") || ch.equals(">")) {
				if (lastPair == -1) {
					System.out.println("Fatal Error of " + name);
					System.out.println("Premature closing pair!  Check it!");
					System.exit(1);
				}
				temp = posPairs[lastPair];
				posPairs[lastPair] = i;
				posPairs[i] = lastPair;
				lastPair = temp;
			} else {
				posPairs[i] = -1;
			}
		}
		if (lastPair != -1) {
			System.out.println("Processing "+name);
			System.out.println("Fatal Error: some opening pair not closed! Check it now!");
			System.exit(1);
		}
		remark = r;
		setup(name, s, posPairs);
	}

	/**
	 * Same parsing as the four-argument string constructor. seq_no and str_no are assigned after
	 * setup, which leaves them alone.
	 */
	public RNA_2(String name, String s, String struct, String r,int seq_no,int str_no) {
		int[] posPairs = new int[struct.length()];

		int lastPair = -1; // index of last opening base
		String ch;
		int temp;

		for (int i = 0; i < posPairs.length; i++) {
			ch = struct.substring(i, i + 1); // the current character
			if (ch.equals("(") || ch.equals("<")) {
				posPairs[i] = lastPair;
				lastPair = i;
			} else if (ch.equals(")") || ch.equals(">")) {
				if (lastPair == -1) {
					System.out.println("Fatal Error of " + name);
					System.out.println("Premature closing pair!  Check it!");
					System.exit(1);
				}
				temp = posPairs[lastPair];
				posPairs[lastPair] = i;
				posPairs[i] = lastPair;
				lastPair = temp;
			} else {
				posPairs[i] = -1;
			}
		}
		if (lastPair != -1) {
			System.out.println("Processing "+name);
			System.out.println("Fatal Error: some opening pair not closed! Check it now!");
			System.exit(1);
		}
		remark = r;
		setup(name, s, posPairs);
		this.seq_no=seq_no;
		this.str_no=str_no;
	}

	

	// tells you where (sub sequence) the optimal score is at
	public static double patternSearcher(RNA_2 r1, RNA_2 r2, int[] pos1,
			int[] pos2, Matcher m, double threshhold) {
		// first of all, the following matching function requires the
		// sequences be arranged in post-order,
		// a order for the bases
		if (r1.postOrderPairs == null)
			r1._constructPostOrderPairs();

		// m1 counts query bases. n_number counts query bases written 'n', which the scoring lets
		// drop out at no gap cost, so the shortest target stretch worth scoring is m1 - n_number
		// bases.
		int m1 = r1.seqLength();
		
		int n_number=0;
		for(int i=0;i<m1;i++) {
			if(r1.getBase(i).equals("n")) {
				n_number=n_number+1;
			}
		}
		
		// m2 counts components, not bases: an unpaired base is one component and a pair is one
		// component covering two bases.
		int m2 = r1.postOrderPairs.size();

		// the most far length <-> the max of r2
		int m3 = r2.seqLength();

		// r1 is source, r2 is target
		// m2 is the # of base pairings in r1
		if (m3 > m1 + (int) (m1 * 0.5)) {
			// The window length is capped at the query length plus half of it, rounded down. A
			// 10-base query scans windows of 15 bases, and a 7-base query scans windows of 7 + 3 =
			// 10 bases.
			m3 = m1 + (int) (m1 * 0.5);
		}

		// All four tables are indexed [query component][substring start][substring end], with the
		// start and end relative to the current window. Memory grows as m2 * m3 * m3 per table.
		double[][][] f1 = new double[m2][m3][m3];
		double[][][] f3 = new double[m2][m3][m3];
		// here we initialize the array we need

		int[][][] f1_trace = new int[m2][m3][m3];
		int[][][] f3_trace = new int[m2][m3][m3];
		// we may need a trace for f1[][][] and f3[][][]

		int startpos = 0;// the startpos of orient

		double max = Double.NEGATIVE_INFINITY;
		// max initialised to negative infinity
		int max_store = startpos;
		// These defaults name the first full window. They are what the traceback receives if no
		// cell ever beats negative infinity.
		int max_end = startpos + m3 - 1;

		// False only for the first window. Afterwards each step shifts the previous tables by one
		// base and fills just the new last column.
		boolean previous_exceed;
		previous_exceed = false;
		String Sequence = r2.getSequence();
		// Progress for every scanned target goes to standard output.
		System.out.println("\nScanning RNA " + r2.getName() + " now !");

		do {
			// For any step, we want to use the previous max value
			// when we do filling

			if (previous_exceed) {
				// Moves every cell with start ab and end ac to (ab-1, ac-1). The new window starts
				// one base later, so the same target substring now sits one index lower in both
				// coordinates. Column m3-1 is then recomputed in full by the fill, since the
				// caller passes previous_exceed as last.
				for (int aa = 0; aa < m2; aa++) {
					for (int ab = 1; ab < m3; ab++) {
						for (int ac = ab; ac < m3; ac++) {
							f1[aa][ab - 1][ac - 1] = f1[aa][ab][ac];
							f3[aa][ab - 1][ac - 1] = f3[aa][ab][ac];
						}
					}
				}

			}

			// each time we fill in the array
			ComputeInnerCircleDist(r1, 0, m1 - 1, Sequence.substring(startpos,
					startpos + m3), 0, m3 - 1, f1, f3, f1_trace, f3_trace, m,
					threshhold, previous_exceed);

			// if m3 goes to the end point of r2, we only want to check the partially filled array 
			// which means if r1 is 5 long, but only start at the 3rd 4th 5th without beginning at 1, 2
			// which is like " ((....)))", where the right side ")))" is not included
			if (startpos + m3 >= r2.seqLength()) {
				// In the final window every start i is tried while at least m1 - n_number target
				// bases remain from it. With a 20-base target, m1 = 10 and m3 = 15, the final
				// window starts at 5, and starts 0 to 5 are checked because 15 - i must be at
				// least 10.
				int end_after_exceed = r2.seqLength() - 1;
				// Ends begin m1 - n_number - 1 after the start, so every candidate is at least m1
				// - n_number bases long. f1[m2 - 1] holds the score of the whole query against
				// that substring.
				for (int i = 0; (end_after_exceed-(startpos+i)+1) >= m1-n_number; i++) {
					// do a rough offset here
					// suppose the whole part is partitioned into two parts
					// m1-n_number part are full length ("((...))" part)
					// the other right side ( ")))" part) is going to be computed

					// iterate all sub string it can have
					for (int j = m1 - n_number - 1 + i; j < m3; j++) {
						// only to check the reachable position of 
						if (f1[m2 - 1][i][j] > max) {
							// A strict > keeps the first best candidate: the earliest window, then
							// the smallest start, then the shortest end.
							max = f1[m2 - 1][i][j];
							max_store = startpos + i;
							max_end = startpos + j;
						}
					}
				}
				// This pushes startpos + m3 past the target length, so the do-while ends right
				// after the final window.
				startpos++; // shift one base to the right side

			}
			else {
				// Before the final window only substrings starting at the window's first base are
				// scored. Later starts become the first base of later windows and are covered
				// there.
				for (int i = m1 - n_number - 1; i < m3; i++) {
					// do not abandon the local results
					if (f1[m2 - 1][0][i] > max) {
						max = f1[m2 - 1][0][i];
						max_store = startpos;
						max_end = startpos + i;
					}
				}

				// After the first window every later fill runs in shift-and-last-column mode.
				previous_exceed = true; // we have already exceed the limit
				startpos++; // shift one base to the right side

			}

		} while (startpos + m3 <= r2.seqLength()); // don't need to go over the boundary			

		// we now have the traceback matrix

		if (pos1 != null && pos2 != null) {
			// we need to map the sub-region to the whole sequence
			ComputeInnerCircleDist(r1, 0, m1 - 1, Sequence.substring(max_store,
					max_end + 1), 0, max_end - max_store, f1, f3, f1_trace, f3_trace, m,
					threshhold, false);

			// The fill just above rebuilt the tables over exactly the winning substring with last
			// = false, so trace cells from index 0 describe that substring instead of the shifted
			// scan windows.
			int s;
			// pairing information

			// clean up the pairing info for pos1 and pos2
			for (s = 0; s < pos1.length; s++)
				pos1[s] = -1;
			for (s = 0; s < pos2.length; s++)
				pos2[s] = -1;

			// decide the pairing, the matching of two r
			MatchOneByOne(r1, 0, m2 - 1, 0, max_end - max_store, f1_trace,
					f3_trace, pos1, pos2);

			// decode the pairing
			// clean up pos2
			for (s = 0; s < pos2.length; s++)
				pos2[s] = -1;
			// MatchOneByOne wrote 1-based positions relative to the substring, and adding
			// max_store turns them into 1-based target positions. Example: a substring starting at
			// 0-based target base 40, with query base 3 matched to substring index 0, gives
			// pos1[3] = 1 + 40 = 41 and pos2[40] = 4. pos1 needs one slot per query base and pos2
			// one per target base.
			for (s = 0; s < pos1.length; s++) {
				// Only mapped entries, which are positive, are shifted. The -1 marks stay as they
				// are.
				if (pos1[s] > 0) {
					pos1[s] += max_store;
					// with the correction factor
					pos2[pos1[s] - 1] = s + 1;
				}
			}
		}
		// Stays negative infinity when no substring was scored, for example when the target is
		// shorter than m1 - n_number bases.
		return max;

	}

	/**
	 * Scans like the single-hit version but keeps the n best window steps, at most one hit per
	 * step, and prints each with its score and alignment instead of returning positions. n must be
	 * at least 1, because the list's last slot is read on every step.
	 */
	public static void patternSearcher(RNA_2 r1, RNA_2 r2, int n, Matcher m,
			double threshhold) {
		if (r1.postOrderPairs == null)
			r1._constructPostOrderPairs();

		// compute n pairs
		// the following matching function requires the sequences be arranged in
		// post-order
		// a order for the bases

		int m1 = r1.seqLength();
		
		int n_number=0;
		for(int i=0;i<m1;i++) {
			if(r1.getBase(i).equals("n")) {
				n_number=n_number+1;
			}
		}

		int m2 = r1.postOrderPairs.size();

		int m3 = r2.seqLength();
		// Same cap as the single-hit scan: at most m1 + floor(m1/2) target bases per window.
		if (m3 > m1 + (int) (m1 * 0.5)) {
			m3 = m1 + (int) (m1 * 0.5);
		}

		double[][][] f1 = new double[m2][m3][m3];
		double[][][] f3 = new double[m2][m3][m3];
		// here we initialize the array we need

		int[][][] f1_trace = new int[m2][m3][m3];
		int[][][] f3_trace = new int[m2][m3][m3];
		// we may need a trace for f1[][][] and f3[][][]

		int[] pos1 = new int[m1];
		// Scratch maps reused for every kept hit. pos2 spans the whole target because positions
		// are shifted into target coordinates before alignMatch reads them.
		int[] pos2 = new int[r2.seqLength()];
		// pos for source, pos for target

		StringBuffer[] d = new StringBuffer[n];
		// negated scores of the n best alignments, in ascending order
		double[] max_d = new double[n];
		// Scores are stored negated and in ascending order, so Arrays.binarySearch can find the
		// insertion point and the best hit sits in slot 0. +infinity marks an empty slot and sorts
		// after every real entry.
		for (int ii = 0; ii < max_d.length; ii++)
			max_d[ii] = Double.POSITIVE_INFINITY;

		int startpos = 0;// the startpos of orient
		// start and end of the best window of the current step
		int max_store = startpos;
		int max_end = startpos + m3 - 1;

		boolean previous_exceed;
		previous_exceed = false;

		String Sequence = r2.getSequence();
		System.out.println("\nScanning RNA " + r2.getName() + " now !");
		do {
			// For any step, we want to use the previous max value
			// when we do filling

			if (previous_exceed) {
				for (int aa = 0; aa < m2; aa++) {
					for (int ab = 1; ab < m3; ab++) {
						for (int ac = ab; ac < m3; ac++) {
							f1[aa][ab - 1][ac - 1] = f1[aa][ab][ac];
							f3[aa][ab - 1][ac - 1] = f3[aa][ab][ac];
						}
					}
				}

			}

			// Same fill as the single-hit scan. f1[m2 - 1] is read afterwards for the score of the
			// whole query.
			ComputeInnerCircleDist(r1, 0, m1 - 1, Sequence.substring(startpos,
					startpos + m3), 0, m3 - 1, f1, f3, f1_trace, f3_trace, m,
					threshhold, previous_exceed);

			// Best score of this window step only. It is compared against the kept list below, so
			// each step adds at most one hit.
			double max_for_r2 = Double.NEGATIVE_INFINITY;

			// first go through the whole line to get the max value
			// check the max of the new line
			if (startpos + m3 >= r2.seqLength()) {
				int end_after_exceed = r2.seqLength() - 1;
				// Final window: every start with at least m1 - n_number target bases left is
				// scored, exactly as in the single-hit version.
				for (int i = 0; (end_after_exceed-(startpos+i)+1) >= m1-n_number; i++) {
					
					// do a rough offset here
					// suppose the whole part is partitioned into two parts
					// m1 part are full length ("((...))" part)
					// the other part is going to be computed
					// and the other right side part

					// iterate all sub string it can have
					for (int j = m1 - n_number - 1 + i; j < m3; j++) {
						if (f1[m2 - 1][i][j] > max_for_r2) {
							max_for_r2 = f1[m2 - 1][i][j];
							max_store = startpos + i;
							max_end = startpos + j;
						}
					}

				}
				startpos++; // shift one base to the right side
			}

			else {
				// Non-final windows score only substrings that start at the window's first base.
				for (int i = m1 - n_number - 1; i < m3; i++) {
					// do not abandon the local results
					if (f1[m2 - 1][0][i] > max_for_r2) {
						max_for_r2 = f1[m2 - 1][0][i];
						max_store = startpos;
						max_end = startpos + i;
					}
				}

				previous_exceed = true; // we have already exceed the limit
				startpos++; // shift one base to the right side
			}

			// check whether max_for_r2 is better than the worst kept score
			// if so, sort and replace it
			double check_score= -max_for_r2;
			// A step whose best stayed negative infinity gives +infinity here. It can never be
			// inserted, since +infinity is not less than the last slot.
			if ( check_score< max_d[n - 1]) {

				// The insertion point is decoded from binarySearch's -(point)-1 result. Example:
				// with n = 3, max_d = [-12, +inf, +inf] and a window scoring 15, searching -15
				// returns -1, so loc = 0 and the list becomes [-15, -12, +inf]. An equal score
				// returns its own index, and the new hit goes ahead of the old one.
				int loc = Arrays.binarySearch(max_d, check_score);
				if (loc < 0) {
					loc = -(loc + 1); // where to insert the new element
				}

				// Lower-ranked scores move down one slot, and whatever was in the last slot drops
				// off.
				for (int i = n - 2; i >= loc; i--) {
					max_d[i + 1] = max_d[i];
				}
				// insert the element

				max_d[loc] = check_score;

				// Refill over this window's best substring only, so the trace cells from index 0
				// describe it for MatchOneByOne.
				ComputeInnerCircleDist(r1, 0, m1 - 1, Sequence.substring(
						max_store, max_end + 1), 0, max_end - max_store, f1, f3,
						f1_trace, f3_trace, m, threshhold, false);

				int s;
				for (s = 0; s < pos1.length; s++)
					pos1[s] = -1;
				for (s = 0; s < pos2.length; s++)
					pos2[s] = -1;

				MatchOneByOne(r1, 0, m2 - 1, 0, max_end - max_store, f1_trace,
						f3_trace, pos1, pos2);

				// pos2 is cleared again because MatchOneByOne filled it with substring-relative
				// values. It is then rebuilt from the shifted pos1.
				for (s = 0; s < pos2.length; s++)
					pos2[s] = -1;
				for (s = 0; s < pos1.length; s++) {
					if (pos1[s] > 0) {
						pos1[s] += max_store;
						pos2[pos1[s] - 1] = s + 1;
						// with the correction factor
					}
				}

				// we set d[] and max_d
				for (int i = n - 2; i >= loc; i--) {
					d[i + 1] = d[i];
				}
				// alignMatch also stores the aligned region bounds into Start_pos and End_pos of
				// r1 and r2. A null result, meaning an empty region, is kept as an empty string.
				String align = alignMatch(r1, pos1, r2, pos2);
				d[loc] = new StringBuffer(align == null ? "" : align);
				// Each stored alignment is headed by the 1-based target position where its best
				// substring begins.
				d[loc].insert(0, "start base: " + (max_store + 1) + "\n");

			}

		} while (startpos + m3 <= r2.seqLength());

		// output the result d[]

		for (int i = 0; i < max_d.length; i++) {
			// Stops at the first empty slot, so fewer than n results appear when fewer window
			// steps produced a score.
			if (max_d[i] >= Double.POSITIVE_INFINITY)
				break;
			// The stored value is negated back to print the real score.
			System.out.println("\nScore: " + -max_d[i]);
			System.out.println("Alignment: ");
			System.out.println(d[i]);
		}

	}

	/**
	 * generates a global 2D alignment
	 */
	public static int match2D(RNA_2 r1, RNA_2 r2, int[] pos1, int[] pos2,
			Matcher m) {
		// Both RNAs need their component lists, since the tables are sized by component counts
		// rather than bases.
		if (r1.postOrderPairs == null)
			r1._constructPostOrderPairs();
		if (r2.postOrderPairs == null)
			r2._constructPostOrderPairs();

		int m1, m2; // the number of base pairings in r1, r2

		m1 = r1.postOrderPairs.size();
		m2 = r2.postOrderPairs.size();

		// Scores are shorts and every sum is cast back to short, so a total above 32767 wraps
		// around. T_table and M_trace are [m2][m1] because globalMatch2D indexes them column
		// first.
		short[][] I_table = new short[m1][m2];
		short[][] J_table = new short[m1][m2];
		short[][] T_table = new short[m2][m1];
		short[][] M_table = new short[m1][m2];
		byte[][] I_trace = new byte[m1][m2];
		byte[][] J_trace = new byte[m1][m2];
		byte[][] T_trace = new byte[m1][m2];
		byte[][] M_trace = new byte[m2][m1];

		// for traceback usage of M
		short score = globalMatch2D(r1, 0, m1 - 1, r2, 0, m2 - 1, I_table, J_table,
				T_table, M_table, I_trace, J_trace, T_trace, M_trace, false, m);

		// concentrate on the trace here
		boolean circle_source = r1.beforeAlongCircle(m1 - 1) != -1;
		// Each flag tells map2D whether the last component has a predecessor on its circle. map2D
		// also checks this itself, and the result decides which trace table the traceback starts
		// from.
		boolean circle_target = r2.beforeAlongCircle(m2 - 1) != -1;

		// The traceback runs only when both maps are given. It writes 1-based partners for matched
		// positions and leaves every other entry as the caller set it, so callers usually fill the
		// maps with -1 first.
		if (pos1 != null && pos2 != null) {
			map2D(r1, 0, m1 - 1, pos1, r2, 0, m2 - 1, pos2, I_trace, J_trace,
					T_trace, M_trace, circle_source, circle_target, m);
		}
		// The score is the corner cell score[m1-1][m2-1], widened to int.
		return score;

	}

	/**
	 * With a null matcher the built-in baseMatch scoring applies: 1 per identical base and 2 per
	 * identical or reversed pair.
	 */
	public static int match2D(RNA_2 r1, RNA_2 r2, int[] pos1, int[] pos2) {
		return match2D(r1, r2, pos1, pos2, null);
	}

	/**
	 * r1 is scored through a ProfileMatcher that rates each r2 letter against an r1 component
	 * index. The returned value is motifMap2D's best last-row score, not the corner value
	 * profileDetector returns.
	 */
	public static double profileMatch2D(RNA_2 r1, RNA_2 r2, int[] pos1,
			int[] pos2, ProfileMatcher pm, double threshold) {
		if (r1.postOrderPairs == null)
			r1._constructPostOrderPairs();
		if (r2.postOrderPairs == null)
			r2._constructPostOrderPairs();
		int m1 = r1.postOrderPairs.size(), m2 = r2.postOrderPairs.size();

		// tables
		double[][] I_table = new double[m1][m2];
		double[][] J_table = new double[m1][m2];
		double[][] T_table = new double[m2][m1];
		double[][] M_table = new double[m1][m2]; // for traceback usage of M
		// trace matrices
		byte[][] I_trace = new byte[m1][m2];
		byte[][] J_trace = new byte[m1][m2];
		byte[][] T_trace = new byte[m1][m2];
		byte[][] M_trace = new byte[m2][m1];

		// The fill's own return value is discarded. motifMap2D reads the last row of I_table, so
		// the whole of r1 is covered while the alignment may end at any r2 component.
		profileDetector(r1, 0, m1 - 1, r2, 0, m2 - 1, I_table,
				J_table, T_table, M_table, I_trace, J_trace, T_trace, M_trace,
				false, pm, threshold);

		// now to retrace
		return motifMap2D(r1, pos1, r2, pos2, I_trace, J_trace, T_trace,
				M_trace, I_table, M_table);

	}

	/**
	 * Same layout as profileMatch2D, but scores come from a Matcher, and threshold becomes
	 * motifDetector's per-base gap value Q. Query bases written 'n' may be gapped without charge.
	 */
	public static double motifMatch2D(RNA_2 r1, RNA_2 r2, int[] pos1,
			int[] pos2, Matcher pm, double threshold) {
		if (r1.postOrderPairs == null)
			r1._constructPostOrderPairs();
		if (r2.postOrderPairs == null)
			r2._constructPostOrderPairs();
		int m1 = r1.postOrderPairs.size(), m2 = r2.postOrderPairs.size();

		// tables
		double[][] I_table = new double[m1][m2];
		double[][] J_table = new double[m1][m2];
		double[][] T_table = new double[m2][m1];
		double[][] M_table = new double[m1][m2]; // for traceback usage of M
		// trace matrices
		byte[][] I_trace = new byte[m1][m2];
		byte[][] J_trace = new byte[m1][m2];
		byte[][] T_trace = new byte[m1][m2];
		byte[][] M_trace = new byte[m2][m1];

		// Fills rows 0..m1-1 against columns 0..m2-1 with cyclic off. motifMap2D then picks the
		// best end column in the last row and traces back from it.
		motifDetector(r1, 0, m1 - 1, r2, 0, m2 - 1, I_table,
				J_table, T_table, M_table, I_trace, J_trace, T_trace, M_trace,
				false, pm, threshold);

		// now to retrace
		return motifMap2D(r1, pos1, r2, pos2, I_trace, J_trace, T_trace,
				M_trace, I_table, M_table);
	}

	/**
	 * Convenience overload that adds -3.0 for each gapped base.
	 */
	public static double motifMatch2D(RNA_2 r1, RNA_2 r2, int[] pos1,
			int[] pos2, Matcher pm) {
		return motifMatch2D(r1, r2, pos1, pos2, pm, -3.0);
	}

	/**
	 * Local alignment. localAligner keeps a zero-floored table (local_table) beside the unfloored
	 * ones, and localMap2D starts the traceback at the largest local cell anywhere, so either RNA
	 * may take part only in a segment.
	 */
	public static double localMatch2D(RNA_2 r1, RNA_2 r2, int[] pos1,
			int[] pos2, Matcher pm, double threshold) {
		if (r1.postOrderPairs == null)
			r1._constructPostOrderPairs();
		if (r2.postOrderPairs == null)
			r2._constructPostOrderPairs();
		int m1 = r1.postOrderPairs.size(), m2 = r2.postOrderPairs.size();

		// tables
		double[][] local_table = new double[m1][m2];
		double[][] I_table = new double[m1][m2];
		double[][] J_table = new double[m1][m2];
		double[][] T_table = new double[m2][m1];
		double[][] M_table = new double[m1][m2]; // for traceback usage of M
		// trace matrices
		byte[][] I_trace = new byte[m1][m2];
		byte[][] J_trace = new byte[m1][m2];
		byte[][] T_trace = new byte[m1][m2];
		byte[][] M_trace = new byte[m1][m2];

		// Extra traces: M2_trace is [m1][m2], while M1_trace and M3_trace are [m2][m1] because
		// localAligner writes them [column][row].
		byte[][] M2_trace = new byte[m1][m2];
		byte[][] M1_trace = new byte[m2][m1];
		byte[][] M3_trace = new byte[m2][m1];

		localAligner(r1, 0, m1 - 1, r2, 0, m2 - 1, I_table,
				J_table, T_table, local_table, M_table, I_trace, J_trace, T_trace, M_trace,
				M1_trace, M2_trace, M3_trace, false, pm, threshold);

		// concentrate on the trace
		return localMap2D(r1, pos1, r2, pos2, J_trace, I_trace, T_trace,
				M_trace, M1_trace, M2_trace, M3_trace, local_table, M_table);
	}

	public String getName() {
		return RNAName;
	}

	public String getSequence() {
		return sequence;
	}

	/**
	 * get the total information of the RNA, including name, sequence,
	 * structure, and remarks
	 */
	public String getInfo() {
		// Three lines: '>' with the name, a tab and the remark; the bases; and the dot-bracket
		// line, which has the same length.
		StringBuffer s = new StringBuffer();
		s.append(">" + getName() + "\t" + remark + "\n");
		s.append(getSequence() + "\n");
		s.append(getStructLine() + "\n");
		return new String(s);
	}

	/**
	 * This function displays the RNA in blocks of fifty bases, each block
	 * showing the structure line above the numbered sequence line, so that
	 * the output is aligned.
	 * 
	 * @return the formatted sequence string
	 */
	public String dispRNA() {
		StringBuffer s = new StringBuffer();
		s.append(">" + getName() + "\t" + remark + "\n");
		StringBuffer seq = new StringBuffer();
		StringBuffer str = new StringBuffer();
		// Blocks of 50 bases. Each block has a structure line indented four spaces over a sequence
		// line that starts with the 1-based start number padded to four characters and ends with
		// the 1-based end. Example: the second block of a 120-base RNA reads "51  ", then bases 51
		// to 100, then " 100", and the third block ends at 120.
		int start = 0;
		int end = 0;
		int len = seqLength();
		while (start < len) {
			end = start + 50;
			if (end > len) {
				end = len;
			}

			str.append("    ").append(getStructLine().substring(start, end))
					.append("\n");

			seq.append(start + 1);
			// seq was emptied at the end of the previous block, so its length here is just the
			// number of digits. Start numbers with four or more digits get no padding and push
			// their row one or more columns to the right.
			int num_len = seq.length();
			for (int j = 0; j < (4 - num_len); j++)
				seq.append(" ");
			seq.append(getSequence().substring(start, end)).append(" " + end
					+ "\n");

			start = end;
			s.append("\n");
			s.append(str);
			s.append(seq);
			str.delete(0, str.length());
			seq.delete(0, seq.length());
		}

		s.append("\n");
		return s.toString();
	}

	/**
	 * 
	 * @return the length of the sequence
	 */
	public int seqLength() {
		if (sequence != null) {
			return sequence.length();
		} else {
			return 0;
		}
	}

	/**
	 * 
	 * @return the remark of the sequence
	 */
	public String getAnnotate() {
		return remark;
	}

	public String toString() {
		// Sequences of ten bases or more are shown by their first ten letters followed by "...".
		if (sequence.length() < 10)
			return "RNA(" + RNAName + ")" + "[(" + seqLength()
					+ ")sequence= " + sequence + "]";
		else
			return "RNA(" + RNAName + ")" + "[(" + seqLength()
					+ ")sequence= " + sequence.substring(0, 10) + "..." + "]";
	}

	/**
	 * Splits the components into unpaired letters and pair letter strings, one entry per component
	 * in post order. Both lists are rebuilt from scratch on each call and the component list is
	 * built first if needed.
	 */
	private void getComponents() {
		// seperates the bond and create a list of strings containing all
		// nucleotide components
		// e.g. UA CG CG CG ACUUUCGAC CG . . .
		if (postOrderPairs == null)
			_constructPostOrderPairs();
		String bond;
		singleCompo = new ArrayList();
		pairCompo = new ArrayList();
		for (int i = 0; i < postOrderPairs.size(); i++) {
			// getBaseBond gives one letter for an unpaired base and two letters for a pair, so the
			// length alone tells the two kinds apart.
			bond = getBaseBond(i);
			if (bond.length() == 2)
				pairCompo.add(new String(bond));
			else
				singleCompo.add(new String(bond));
		}
	}


    /**
     * Returns a new RNA with the same name and structure whose bases are resampled component by
     * component, with replacement, from this RNA's own pools. A new Random is created for each
     * call, so repeated calls give different sequences.
     */
    public RNA_2 randomize(){

	int [] pos;

	// The pools are built on the first call and reused by later calls. Building them also builds
	// postOrderPairs, which the loop below reads.
	if(singleCompo==null||pairCompo==null){
	    getComponents();
	}

	StringBuffer newSequence=new StringBuffer(sequence);
	Random rand=new Random();
	int r;
	String match;
	for(int i=0;i<postOrderPairs.size();i++){

	    pos=getComponentPos(i);

	    // Two positions mean a pair. Both ends are replaced together from one drawn pair string,
	    // opening letter at pos[0] and closing letter at pos[1], so each new pair is one that
	    // occurs in this RNA.
	    if(pos.length==2){
		//this is a bond:

		r=rand.nextInt(pairCompo.size());
		// A pool is non-empty whenever a component of its kind exists, so nextInt is never called
		// with 0 here.
		match=(String)pairCompo.get(r);

		newSequence.replace(pos[0],pos[0]+1,match.substring(0,1));
		newSequence.replace(pos[1],pos[1]+1,match.substring(1,2));

	    }else{
		//this is a single base

		r=rand.nextInt(singleCompo.size());
		match=(String)singleCompo.get(r);

		// Unpaired positions take one drawn letter each. Base counts change freely, but the
		// bracket line stays identical.
		newSequence.replace(pos[0],pos[0]+1,match.substring(0,1));
	    }
	}

	//create the new RNA:

	return new RNA_2(RNAName,newSequence.toString(),getStructLine(),"randomized");

    }

    //return every single stranded region 
    public static void extractSingleRegions(RNA_2 rna,ArrayList motifs){
	// Collects runs of consecutive unpaired letters into motifs, descending into enclosed loops.
	// The upper bound passed is the component count, one past the last index.
	if(rna.postOrderPairs==null){
	    rna._constructPostOrderPairs();
	}

	allSingleRegions(rna,0,rna.postOrderPairs.size(),motifs);

    }

    // find every loop region and put it in motifs
    public static void extractAllLoops(RNA_2 rna,ArrayList motifs){

	// Collects loop strings into motifs. Each string is made of the unpaired letters gathered
	// along a walk together with the letters of the pairs that close it.
	if(rna.postOrderPairs==null){
	    rna._constructPostOrderPairs();
	}

	allRegions(rna,0,rna.postOrderPairs.size(),motifs);

    }

    /**
     * Construct a string that gives RNA structure as a sequence of
     * dots (for unpaired bases) and parens. Matched bases
     * correspond to corresponding parentheses.
     * @return a String with one character per sequence base,
     * consisting only of '.', '(', and ')' characters.
     **/
    public String getStructLine(){

	StringBuffer sb=new StringBuffer();

	// Only the partner's side is checked, not whether the partner points back, so a one-sided
	// entry still prints a bracket. '(' means the partner lies to the right and ')' that it lies
	// to the left.
	for(int i=0;i<basePairs.length;i++){
	    if( basePairs[i]==-1 ) sb.append( "." );
	    else if( basePairs[i]>i ) sb.append( "(" );
	    else sb.append( ")" );
	}

	return new String( sb );

    }

    // initialise the RNA fields.
    // @param name the name of the rna
    // @param seq  the sequence
    // @param pairs an integer array encoding the symmetric binary
    // relation defined by the structure.  In particular,
    // the value of pairs[i] must be either -1 (if i is unpaired),
    // or j, where i and j are paired.  Values outside the sequence
    // are ignored.
    //
    private void setup(String name,String seq,int[] pairs){

	// The strings are copied. pairs is only read, and the object keeps its own basePairs array.
	RNAName=new String(name);
	sequence=new String(seq);

	basePairs=new int[sequence.length()];

	for(int i=0;i<basePairs.length;i++){
	    basePairs[i]=-1;
	}

	//copy over the pairs
	int minLength=StrictMath.min(pairs.length,sequence.length());

	// Entries beyond the sequence length, or pointing outside it, are ignored and their bases stay
	// unpaired. The i↔j symmetry is taken as given, so callers must pass consistent pairs.
	for(int i=0;i<minLength;i++){
	    if(pairs[i]>=0&&pairs[i]<sequence.length()){
		basePairs[i]=pairs[i];
	    }
	}

	// no construction until needed
	postOrderPairs=null;

    }

    /**
     * A header line, then 50 bases per line. The last partial line has no trailing newline, and
     * when the length is a multiple of 50 that last piece is empty.
     */
    private String dispSequence(){

	StringBuffer output=new StringBuffer();

	int blockCount=seqLength()/50;

	output.append(">sequence:\n");

	for(int i=0;i<blockCount;i++){

	    output.append(""+sequence.substring(i*50,i*50+50)+"\n");
	}
	output.append(""+sequence.substring(50*blockCount,seqLength()));

	return new String(output);

    }

    private String dispStruct(){

	StringBuffer output=new StringBuffer();
	if(postOrderPairs==null){
	    _constructPostOrderPairs();
	}

	// one line per stack of bonds: the (one-based) positions of
	// its outermost pair and the number of stacked pairs.

	output.append(">bonds:\n");
	// A stack is a run of consecutive pair components whose opening bases step down by one, each
	// pair directly enclosing the previous one. For "((..))" the components are [2, 3, 16, 11].
	// Starting at 16 (pair 1-4), the next is 11 (pair 0-5), whose opening 0 equals 1 - 1, so one
	// line "1\t6\t2" is written.
	for(int i=0;i<postOrderPairs.size();i++){
	    int comp=((Integer)postOrderPairs.get(i)).intValue();
	    int n=0;
	    int before_start=0;
	    if(comp>=seqLength()){
		// Opening base of the first pair in the run; every later pair must open exactly one base
		// earlier.
		before_start=comp/seqLength()-1;
		do{
		    n++;
		    if(i+n>=postOrderPairs.size()) break;
		    else comp=((Integer)postOrderPairs.get(i+n)).intValue();

		    // breaks if it is not a bond
		    if(comp<seqLength()) break;

		    //breaks if end of a bond, but not part of
		    //a loop.
		    int lastbefore=before_start;
		    before_start=comp/seqLength()-1;
		    // A later pair whose opening is not exactly one lower does not continue the stack and
		    // ends the run.
		    if( before_start!=lastbefore-1 ) break;
		}while(true);
	    }
	    if(n>0){

		// The last pair of the run is the outermost one, so its two 1-based ends are printed with
		// the run length.
		comp=((Integer)postOrderPairs.get(i+n-1)).intValue();
		before_start=comp/seqLength()-1;
		int end_region=comp%seqLength();

		output.append(""+(before_start+1)+'\t'+(end_region+1)+'\t'+n+"\n");
		// Skips the pairs already reported; the for-loop increment then moves just past the run.
		i=i+n-1;
	    }

	}

	return new String(output);

    }

    // return the partner of base @param i, or -1 when i is unpaired
    // or outside the sequence.
    public int getPairedBase( int i ){
	if( i<seqLength() && i>=0 ) return basePairs[i];
	else return -1;
    }

    // get the string for a particular bases in the sequence
    public String getBase(int i){
	if(i>=0&&i<seqLength()){
	    return sequence.substring(i,i+1);
	}else{
	    return null;
	}
    }

    // Return the encoded component at post-order index i.

    private int getComponent( int i ){
	// No lazy build happens here. Every private caller runs after postOrderPairs exists, and
	// without the list this call cannot succeed.
	return ((Integer)postOrderPairs.get(i)).intValue();
    }

    // Return the positions of the structure component.
    // The length will be 1 if the component is a single base,
    // and will be 2 if the component is a bond.  In the
    // latter case, the smaller coordinate is returned first.
    public int[] getComponentPos(int i){

	// Example with a 6-base RNA: component 16 decodes to opening 16/6-1 = 1 and closing 16%6 = 4
	// and is returned as [1, 4], while component 3 is the unpaired base 3. This public method does
	// not build the list itself, so getNumberOfComponent or an alignment must run first.
	int nComp=getComponent(i);

	if(nComp<sequence.length()){
	    int [] result=new int[1];

	    result[0]=nComp;

	    return result;
	}else{
	    int after=nComp%seqLength();
	    int before=nComp/seqLength()-1;

	    int[] result=new int[2];
	    
	    result[0]=before;
	    result[1]=after;

	    return result;
	}

    }

    /**
     * The public way to make the component list exist before getComponentPos or getPosBond, which
     * read it without building it.
     */
    public int getNumberOfComponent(){
	if(postOrderPairs == null){
	    _constructPostOrderPairs();
	}
	return postOrderPairs.size();
    }

    /**
     * 1-based text, for example "4" for an unpaired base or "2-5" for a pair with the opening
     * first. Like getComponentPos, it needs the list already built.
     */
    public String getPosBond(int i){
	int comp=getComponent(i);

	if(comp<sequence.length()){
	    return ""+(comp+1);
	}else{

	    int after=comp%seqLength();
	    int before=comp/seqLength()-1;

	    return ""+(before+1)+"-"+(1+after);

	}
    }

    // same as getPosBond, but this gives the bases
    private String getBaseBond(int i){

	// Gives the opening letter followed by the closing letter, so a pair string reads in strand
	// order from its first base.
	int comp = getComponent(i);

	if(comp<sequence.length()){
	    return getBase(comp);
	}else{

	    int after=comp%seqLength();
	    int before=comp/seqLength()-1;
	
	    return getBase(before)+getBase(after);
	}

    }

    /**
     * Walks one circle from component i using nextAlongCircle until it passes j, collecting
     * letters in current. A pair whose opening directly follows the previous component is a nested
     * helix: its letters are appended and its interior is walked recursively. Any other pair
     * closes the region, and the region is added to motifs.
     */
    private static void allRegions(RNA_2 rna,int i,int j,ArrayList motifs){

	StringBuffer current=new StringBuffer();

	int switchPos=i;
	int lastEnd=i;
	int nComp=rna.getComponent(switchPos);
	int endPos=0;
	int startPos=0;

	// startPos tracks the last base of the previous component and endPos the first base of the
	// current one. For a starting pair they are set to its closing and opening, so the first step
	// can never look adjacent.
	if(nComp<rna.seqLength()){
	    startPos=nComp;
	    endPos=nComp;
	}else{
	    startPos=nComp%rna.seqLength();
	    endPos=nComp/rna.seqLength()-1;
	}

	do{

	    //this is a single base

	    if(nComp<rna.seqLength()){

		current.append(rna.getBase(nComp));
		startPos=nComp;

	    }else{
		// bond enclosing an inner region
		if( endPos == startPos+1 ){

		    current.append(rna.getBaseBond(switchPos));
		    // The interior is the post-order range after the previous component up to this pair,
		    // since post order lists a pair after everything it encloses.
		    allRegions(rna,lastEnd+1,switchPos,motifs);

		}else{

		    current.append(rna.getBaseBond(switchPos));
		    motifs.add(new String(current));
		    // Everything except the last two letters is dropped, so the letters of the closing
		    // pair start the next region.
		    current.delete(0,current.length()-2);

		}

		startPos=nComp%rna.seqLength();
	    }

	    lastEnd=switchPos;
	    switchPos=rna.nextAlongCircle(switchPos);
	    // endPos is refreshed to the next component's first base, ready for the adjacency test on
	    // the next pass.
	    if(switchPos!=-1&&switchPos<=j){

		nComp=rna.getComponent(switchPos);

		if(nComp<rna.seqLength()){
		    endPos=nComp;
		}else{
		    endPos=nComp/rna.seqLength()-1;

		}

	    }
	}while(switchPos!=-1&&switchPos<=j);

	// A leftover region is added only when the walk ended on an unpaired base, where startPos
	// equals endPos. After a closing pair only that pair's two letters remain, and they are
	// dropped.
	if(current.length()!=0&&startPos<=endPos){
	    motifs.add(new String(current));
	}
    }

    /**
     * Same walk as allRegions, but only unpaired letters are collected. Each pair either starts
     * the recursive interior walk or, when the current run is non-empty, flushes that run to
     * motifs and starts an empty one.
     */
    private static void allSingleRegions(RNA_2 rna,int i,int j,ArrayList motifs){

	StringBuffer current=new StringBuffer();

	int switchPos=i;
	int lastEnd=i;
	int nComp=rna.getComponent(switchPos);
	int endPos=0;
	int startPos=0;

	if(nComp<rna.seqLength()){
	    startPos=nComp;
	    endPos=nComp;
	}else{
	    startPos=nComp%rna.seqLength();
	    endPos=nComp/rna.seqLength()-1;
	}

	do{

	    //this is a single base

	    if(nComp<rna.seqLength()){

		current.append(rna.getBase(nComp));
		startPos=nComp;

	    }else{

		if( endPos == startPos+1 ){

		    allSingleRegions(rna,lastEnd+1,switchPos,motifs);

		}else if(current.length()!=0){

		    motifs.add(new String(current));
		    current.delete(0,current.length());

		}

		startPos=nComp%rna.seqLength();
	    }

	    lastEnd=switchPos;
	    switchPos=rna.nextAlongCircle(switchPos);

	    if(switchPos!=-1){

		nComp=rna.getComponent(switchPos);

		if(nComp<rna.seqLength()){
		    endPos=nComp;
		}else{
		    endPos=nComp/rna.seqLength()-1;

		}

	    }
	}while(switchPos!=-1&&switchPos<=j);

	// Whatever run remains at the end of the walk is kept as a final region.
	if(current.length()!=0){
	    motifs.add(new String(current));
	}

    }

    /**
     * Builds the component list in strand order of each component's last base. An unpaired base i
     * adds i, a closing base i whose partner j < i adds (j+1)*n+i, and opening bases add nothing.
     * For "((..))" with n = 6 this gives [2, 3, 16, 11], so a pair always comes after everything
     * it encloses.
     */
    private void _constructPostOrderPairs(){

	postOrderPairs=new ArrayList();

	for(int i=0;i<seqLength();i++){
	    int bond=getPairedBase(i);
	    if(bond==-1 ){
		postOrderPairs.add(new Integer(i));
	    }else if(bond<i){
		// The +1 keeps the code of a pair that opens at base 0, which is n+i, above every
		// single-base code, so comparing with n is enough to tell the two kinds apart.
		postOrderPairs.add(new Integer((bond+1)*seqLength()+i));
	    }
	}	

    }

    // return the position of the first component along the circle
    private int firstAlongCircle(int j){

	// Follows beforeAlongCircle back until it returns -1, giving the first component of the circle
	// that holds j. For "((..))", index 1 (base 3) leads back to index 0 (base 2), which has no
	// predecessor.
	int s1=beforeAlongCircle(j);

	while(s1!=-1){
	    
	    j=s1;
	    s1 = beforeAlongCircle(s1);

	}

	return j;


    }

    // return the index position of the component before j, or -1
    // if there is none.
    private int beforeAlongCircle(int j){

	// Out-of-range indexes give -1. The list itself must already exist.
	if(j<0||j>=postOrderPairs.size()) return -1;

	int neighbor=((Integer)postOrderPairs.get(j)).intValue();

	if(neighbor<seqLength()){

	    // For an unpaired base, the neighbor is the base just to its left.
	    neighbor--;

	}else{

	    // the opening base of the bond
	    neighbor=neighbor/seqLength()-1;
	    // the base just before it
	    neighbor--;

	}

	// see if we should be before sequence 0;

	if(neighbor<0) return -1;

	// Only earlier components can end at neighbor, so the scan runs backwards. When neighbor is
	// the opening base of an enclosing pair, no component ends there and -1 is returned; this is
	// how the first component inside a loop is recognised. For "((..))", index 2 (pair 1-4) looks
	// for a component ending at base 0, finds none, and returns -1.
	for(int i=j-1;i>=0;i--){

	    int s=((Integer)postOrderPairs.get(i)).intValue();
	    
	    if(s<seqLength()){
		// if it's a single base component, see if this
		// matches.
		if(s==neighbor){
		    return i;
		}
	    }else{
		// if it's a bond component, see if its closing
		// base matches
		if( s%seqLength() == neighbor ){
		    return i;}
	    }

	}

	return -1;
     
    }

    // return the index position of the component after j, or -1
    // if there is none.
    private int nextAlongCircle(int j){

	if(j<0||j>=postOrderPairs.size()) return -1;

	int neighbor=((Integer)postOrderPairs.get(j)).intValue();

	if(neighbor<seqLength()){

	    neighbor++;

	}else{

	    // the closing base of the bond
	    neighbor=neighbor%seqLength();
	    // the base just after it
	    neighbor++;

	}

	// see if we should be past the end of the sequence

	if( neighbor >= seqLength() ) return -1;

	// Forward scan for the component that holds base neighbor: an unpaired base equal to it, or a
	// pair opening or closing there. For "((..))", index 2 (pair 1-4) looks for base 5 and returns
	// index 3, the enclosing pair 0-5, so walking forward out of a loop passes through the pair
	// that closes it.
	int i=j+1;
	while(i<postOrderPairs.size()){

	    int s=((Integer)postOrderPairs.get(i)).intValue();
	    
	    if(s<seqLength()){
		// if it's a single base component, see if this
		// matches.
		if(s==neighbor){
		    return i;
		}
		i++;
	    }else{
		// if it's a bond component, see if either
		// of its bases matches
		if(s/seqLength()-1 == neighbor
		   ||s%seqLength() == neighbor ){
		    return i;
		}
		// A pair opening beyond neighbor lies inside the helix being looked for, so the scan moves
		// past it.
		if(s/seqLength()-1 > neighbor){
		    i++;
		}

	    }

	}

	return -1;
     
    }

    private static short baseMatch(String b1,String b2){

	// reward of 1 for two identical single bases, and of 2 for two
	// identical pairs or a pair matched with its reverse

	int result=0;

	int len=b1.length();

	// Strings of different lengths score 0, and so do unequal single letters. Example: "GC"
	// against "CG" is the reverse and scores 2, while "GC" against "GA" scores 0.
	if( len == b2.length() ){

	    if( b1.equals(b2) ){

		if(len==1) result=1;
		else if(len==2) result=2;

	    }else if(len==2&&(new String(b1.substring(1,2)+b1.substring(0,1))).equals(b2))  result=2;

	}

	return (short)result;

    }

    /**
     * When match is set, a score of zero or less becomes Short.MIN_VALUE, the lowest value a short
     * can hold.
     */
    private static short baseMatch(String b1,String b2,boolean match){

	short pen=baseMatch(b1,b2);

	if( match && pen<=0 ) pen = Short.MIN_VALUE;

	return pen;
    }

    private int[] getPairs(){
	// Returns the internal array itself, so writes through it change this RNA's structure without
	// resetting postOrderPairs.
	return basePairs;
    }

    // fill the alignment tables for the components of one circle,
    // starting at post-order index start and running up to base stop.
    // Enclosed circles are computed by recursive calls.
    private static void ComputeInnerCircleDist(RNA_2 rna,
					      int start,
					      int stop,
					      String rnaseq,
					      int leadingGap,
					      int trailingGap,
					      double [][][] dist,
					      double[][][] distCircle,
					      int[][][] trace,
					      int[][][] traceCircle,
					      Matcher mat,
					      double gap,
					      boolean last ){

	// j walks query components in post order. lastJ is the previous component on the same circle,
	// and its dist row holds the score of the circle's prefix before j.
	int j=start;
	int lastJ=start;
	int comp=rna.getComponent(j);
	int base2;
	int base1;
	int pairbase;

	// base1 is the component's first base, base2 its last and pairbase the bound compared with
	// stop. For a single base all three are the same.
	if(comp<rna.seqLength()){
	    base2=comp;
	    base1=comp;
	    pairbase=comp;
	}else{
	    base2=comp%rna.seqLength();
	    base1=comp/rna.seqLength()-1;
	    pairbase=base2;
	}

	// Stops once a component ends beyond stop, which is the closing base of the enclosing pair in
	// recursive calls or m1 - 1 at the top level, or when the list runs out.
	while(pairbase<=stop&&j<rna.postOrderPairs.size()){
	    int min=leadingGap;
	    // With last set, only window end trailingGap is filled; the caller has already shifted the
	    // earlier columns into place.
	    if(last) min=trailingGap;
	    // i is the substring end and i - startpos its start. Every start from leadingGap up to i
	    // is filled, so dist[x][s][e] exists for all s <= e.
	    for(int i = min;i<=trailingGap;i++){
		for(int startpos=0;
		    i-startpos>=leadingGap;
		    startpos++){
		    if(comp<rna.seqLength()){

			// a single base

			double m1;
			if(mat!=null){
			    m1=mat.baseMatch(rna.getBase(comp),rnaseq.substring(i,i+1));
			}else{
			    // Without a Matcher, baseMatch gives 1 for identical letters and 0 otherwise.
			    m1=baseMatch(rna.getBase(comp),rnaseq.substring(i,i+1));
			}

			// Candidates: ell leaves the query base unmatched, eloop leaves the target base at i
			// unmatched, letter matches them. bell and multi are the two options kept in
			// distCircle for the same cell.
			double ell =0;
			double eloop =0;
			double letter=0;
			double bell=0;
			double multi=0;

			// One target base at the circle's first component. Leaving the query base out costs
			// two gaps, one for itself and one for the unmatched target base, or only one gap when
			// the query letter is 'n', which is never charged.
			if(startpos==0&&start==j){

			    if(rna.getBase(comp).equals("n")){
				ell = gap;
				eloop = gap;
			    }else{
				ell = gap*2;
				eloop = gap*2;
			    }
			    letter = m1;
			    if(rna.getBase(comp).equals("n")){
				bell = gap;
			    }else{
				bell = gap*2;
			    }
			    multi = m1;

			}else if(startpos==0){

			    // One target base at a later component. count is the number of non-'n' query bases
			    // from the circle's first base through this one; it prices leaving them all
			    // unmatched (eloop) or all but this one (letter). Example: three non-'n' bases and
			    // gap -2 give eloop = -8 and letter = m1 - 4.
			    int before = rna.getComponent(rna.firstAlongCircle(j));
			    int first=0;
			    if(before<rna.seqLength()){
				first=before;
			    }else{
				first=before/rna.seqLength()-1;
			    }

			    int count=0;
			    // count the number of non-unknown bases
			    for( int ind = first; ind <= comp; ind++ ){
				if(!rna.getBase(ind).equals("n")){
				    count++;
				}
			    }

			    if(rna.getBase(comp).equals("n")){
				ell = dist[lastJ][i-startpos][i];
			    }else{
				ell = dist[lastJ][i-startpos][i]+gap;
			    }

			    eloop = count*gap+gap;
			    if(!rna.getBase(comp).equals("n")){
				count--;
			    }
			    letter = m1+count*gap;
			    bell = gap*2;
			    multi = m1;

			}else if(start==j){

			    // First component of the circle over a longer substring. Each target base before
			    // the match costs one gap, so letter = m1 + startpos*gap.
			    if(rna.getBase(comp).equals("n")){
				ell = (1+startpos)*gap;
			    }else{
				ell = gap+(1+startpos)*gap;
			    }
			    eloop = dist[j][i-startpos][i-1]+gap;
			    letter = m1+startpos*gap;
			    bell = distCircle[j][i-startpos][i-1]+gap;
			    multi = m1+startpos*gap;

			}else{

			    // General cell: the three usual alignment moves, with a deleted 'n' query base
			    // free of charge.
			    if(rna.getBase(comp).equals("n")){
				ell = dist[lastJ][i-startpos][i];
			    }else{
				ell = dist[lastJ][i-startpos][i]+gap;
			    }

			    eloop = dist[j][i-startpos][i-1]+gap;
			    letter = dist[lastJ][i-startpos][i-1]+m1;
			    bell = distCircle[j][i-startpos][i-1]+gap;
			    multi = m1+startpos*gap;
			}

			dist[j][i-startpos][i]=Math.max(ell,Math.max(eloop,letter));
			distCircle[j][i-startpos][i]=Math.max(bell,multi);

			// Ties favour leaving the query base out (1), then leaving the target base out (2),
			// then the match (3). MatchOneByOne reads these codes.
			if(ell>=eloop&&ell>=letter){
			    trace[j][i-startpos][i]=1;
			}else if(eloop>=letter){
			    trace[j][i-startpos][i]=2;
			}else{
			    trace[j][i-startpos][i]=3;
			}
			if(bell>=multi){
			    traceCircle[j][i-startpos][i]=1;
			}else{
			    traceCircle[j][i-startpos][i]=2;
			}

		    }else if(base1<base2){

			// a bond enclosing the preceding components

			double ell = 0;
			double eloop = 0;
			double letter = 0;
			double bell = 0;

			// Pair that encloses the previous component, because its opening lies before base2,
			// the last base of lastJ. count is the number of non-'n' bases from its opening to its
			// closing, the cost basis for leaving the whole helix unmatched.
			int count=0;
			pairbase=rna.getPairedBase(base1);
			// count the number of non-unknown bases
			for( int ind = base1; ind <= pairbase; ind++ ){
			    if(!rna.getBase(ind).equals("n")){
				count++;
			    }
			}

			// A one-base substring cannot hold both ends of the pair, so bell is negative
			// infinity. letter removes the two pair bases, free when either is 'n', and keeps the
			// interior score of component j - 1.
			if(startpos==0){
			    ell = gap+count*gap;
			    eloop = gap+count*gap;
			    if(!rna.getBase(base1).equals("n")&&!rna.getBase(pairbase).equals("n")){
				letter = dist[j-1][i-startpos][i]+gap*2;
			    }else{
				letter = dist[j-1][i-startpos][i];
			    }
			    bell = Double.NEGATIVE_INFINITY;
			}else if(startpos==1){
			    // ell trims the substring's first base and eloop its last base, each for one gap,
			    // reusing the pair's own circle score over the shorter substring.
			    ell = distCircle[j][i-startpos+1][i]+gap;
			    eloop = distCircle[j][i-startpos][i-1]+gap;
			    if(!rna.getBase(base1).equals("n")&&!rna.getBase(pairbase).equals("n")){
				letter = dist[j-1][i-startpos][i]+gap*2;
			    }else{
				letter = dist[j-1][i-startpos][i];
			    }
			    bell = Double.NEGATIVE_INFINITY;
			}else if(startpos>1){
			    ell = distCircle[j][i-startpos+1][i]+gap;
			    eloop = distCircle[j][i-startpos][i-1]+gap;
			    if(!rna.getBase(base1).equals("n")&&!rna.getBase(pairbase).equals("n")){
				letter = dist[j-1][i-startpos][i]+gap*2;
			    }else{
				letter = dist[j-1][i-startpos][i];
			    }
			    double m2;
			    // The query pair is read as base1 and base2 + 1; base2 + 1 is the closing base,
			    // since component j - 1 ends just before it. The pair is scored against the
			    // substring's two end letters as one two-letter string.
			    if(mat!=null){
				m2=mat.baseMatch(rna.getBase(base1)+rna.getBase(base2+1),
						 rnaseq.substring(i-startpos,i-startpos+1)+rnaseq.substring(i,i+1));
			    }else{
				m2=baseMatch(rna.getBase(base1)+rna.getBase(base2+1),
					     rnaseq.substring(i-startpos,i-startpos+1)+rnaseq.substring(i,i+1));
			    }
			    // The pair matches the substring's ends, and the interior circle (component j - 1)
			    // is aligned to the bases strictly between them.
			    bell = dist[j-1][i-startpos+1][i-1]+m2;
			}

			distCircle[j][i-startpos][i]=Math.max(ell,Math.max(eloop,Math.max(letter,bell)));
			// For an enclosing pair the circle score and the running prefix score are the same
			// value.
			dist[j][i-startpos][i]=distCircle[j][i-startpos][i];

			if(ell>=eloop&&ell>=letter&&ell>=bell){
			    traceCircle[j][i-startpos][i]=1;
			}else if(eloop>=letter&&eloop>=bell){
			    traceCircle[j][i-startpos][i]=2;
			}else if(letter>=bell){
			    traceCircle[j][i-startpos][i]=3;
			}else{
			    traceCircle[j][i-startpos][i]=4;
			}
			// a negative number here is the leading edge
			// inside the inner circle
			trace[j][i-startpos][i]=-1*(i-startpos);

		    }else{

			// a bond whose opening base follows the previous
			// component on the circle

			double eloop = Double.NEGATIVE_INFINITY;

			// Pair that starts after the previous component. Its inside score, distCircle[j], is
			// already filled by the recursive call made when the loop first reached its interior.
			int count=0;
			pairbase=rna.getPairedBase(base1);
			// count the number of non-unknown bases
			for( int ind = base1; ind <= pairbase; ind++ ){
			    if(!rna.getBase(ind).equals("n")){
				count++;
			    }
			}

			// letter leaves the whole helix unmatched on top of the prefix score, charging one gap
			// for each non-'n' base in it.
			double letter = dist[lastJ][i-startpos][i]+count*gap;

			int before = rna.getComponent(rna.firstAlongCircle(j));
			int first=0;
			if(before<rna.seqLength()){
			    first=before;
			}else{
			    first=before/rna.seqLength()-1;
			}

			// non-unknown bases on the circle before the bond
			int leading=0;
			// leading counts the non-'n' query bases on this circle before the pair; they are
			// charged when the pair covers the whole substring.
			for( int ind = first; ind < base1; ind++ ){
			    if(!rna.getBase(ind).equals("n")){
				leading++;
			    }
			}

			// Tries every split t: the prefix components up to lastJ take [i-startpos, t-1] and
			// the helix takes [t, i]. jturn remembers the best t.
			int jturn = i-startpos;
			if(startpos==0){
			    eloop = distCircle[j][i][i]+leading*gap;
			}else{
			    for(int t=i-startpos;t<=i;t++){
				double e;

				if(t==i-startpos){
				    e=distCircle[j][t][i]+leading*gap;
				}else{
				    e=dist[lastJ][i-startpos][t-1]+distCircle[j][t][i];
				}

				if(e>eloop){
				    eloop = e;
				    jturn = t;
				}
			    }
			}

			dist[j][i-startpos][i]=Math.max(letter,eloop);

			// A strict > sends ties to the split, whose start is stored negated. MatchOneByOne
			// treats any value other than 1 as that start.
			if(letter>eloop){
			    trace[j][i-startpos][i]=1;
			}else{
			    // a negative number here is the leading edge
			    // inside the inner circle
			    trace[j][i-startpos][i]=-1*jturn;
			}

		    }

		}
	    }

	    // Remembers the last base of the component just finished as base2 for the next adjacency
	    // check; for a pair that is its closing base.
	    if( comp > rna.seqLength() ){
		base2=rna.getPairedBase(base1);
	    }else{
		base2=comp;
	    }
	    lastJ=j;
	    j++;

	    if(j<rna.postOrderPairs.size()){

		comp=rna.getComponent(j);

		// A pair: load its ends and go round the loop again. base2 still holds the previous
		// component's last base, which decides between the enclosing branch and the following-pair
		// branch. Pair codes always exceed n, so > works the same as >= here.
		if(comp>rna.seqLength()){
		    base1=comp/rna.seqLength()-1;
		    pairbase=comp%rna.seqLength();
		    continue;
		}
		// An unpaired base beyond base2 + 1 means base2 + 1 opens a helix whose interior comes
		// first in post order. That interior, up to the helix's closing base, is filled
		// recursively before the helix itself is scored as a following pair.
		if(comp>base2+1){
		    // the bases in between form an enclosed circle
		    ComputeInnerCircleDist(rna,
					   j,rna.getPairedBase(base2+1),
					   rnaseq,leadingGap,trailingGap,dist,
					   distCircle,trace,traceCircle,mat,gap,last);
		    // Step back to lastJ and walk forward along its circle to reach the helix whose
		    // interior was just filled.
		    j--;
		    j=rna.nextAlongCircle(j);
		    comp=rna.getComponent(j);
		    base1=comp/rna.seqLength()-1;
		    pairbase=comp%rna.seqLength();
		    continue;
		}
		base1=comp;
		pairbase=comp;
	    }
	}

    }


	
	/**
	 * Traceback for ComputeInnerCircleDist over components i..j and substring k..l. It writes
	 * 1-based partners into bond_map (query base to substring index + 1) and bond_scr (substring
	 * index to query base + 1).
	 */
	private static void MatchOneByOne(RNA_2 rna, int i, int j, int k, int l, int[][][] trace, int[][][] trace_scr, int[] bond_map, int[] bond_scr)
	{
		// Ends when the component range or the substring is used up; the remaining bases stay
		// unmapped.
		while (i<=j && (l-k)>=0)
		{
			int component=rna.getComponent(j);
			int tp=trace[j][k][l];
			if (component<rna.seqLength()) //seq
			{
				// Code 1: the query base was left out, so move to the previous component on the
				// circle. That may be -1, which ends the loop.
				if (tp==1)
					j=rna.beforeAlongCircle(j);
				else if (tp==2)
					l--;
				else if (tp==3)
				{
					// Code 3: record the match both ways and step both sides.
					bond_map[component]=l+1;
					bond_scr[l]=component+1;
					j=rna.beforeAlongCircle(j);
					l--;
				}
			}
			else if (component>rna.seqLength()) //bond
			{
				int before=rna.beforeAlongCircle(j);
				// A pair with no predecessor inside the range is the enclosing pair of this range,
				// so its circle trace applies.
				if (before<i) //no more chars
				{
					int tp_scr=trace_scr[j][k][l];
					// Circle codes: 1 trims the substring's first base, 2 its last, 3 drops the
					// pair and continues into its interior at j - 1, and 4 maps the opening to k
					// and the closing to l.
					if (tp_scr==1)
						k++;
					else if (tp_scr==2)
						l--;
					else if (tp_scr==3)
						j--;
					else
					{
						int dst=component/rna.seqLength()-1;
						int src=component%rna.seqLength();
						
						bond_map[dst]=k+1;
						bond_map[src]=l+1;
						
						bond_scr[k]=dst+1;
						bond_scr[l]=src+1;
						j--;
						
						k++;
						l--;
					}
				}
				else {
					if (tp==1)
						j=before;
					else { //negative trace holds the start of the inner part
						// A trace other than 1 is the split start. The helix and everything it
						// encloses (before+1..j) align to [-tp, l], and the prefix carries on with
						// the substring ending at -tp - 1.
						MatchOneByOne(rna, before+1, j, tp*-1, l, trace, trace_scr, bond_map, bond_scr);
						j=before;
						l=tp*-1-1;
					}
				}
			}
		}
	}
	
	
	/**
	 * Fills score for rna components i..j against rna2 components k..l by walking both circles and
	 * recursing into the insides of pairs; the result is score[j][l]. Gaps are free and only
	 * matched letters add score. Around each recursive call some cells of score are swapped for
	 * stored inside values and then restored.
	 */
	private static short globalMatch2D(RNA_2 rna, int i, int j, RNA_2 rna2, int k, int l, short[][] score, short[][] seq_score, short[][] seq_score2, short[][] seq_score3, byte[][] trace, byte[][] trace_seq, byte[][] trace_seq2, byte[][] trace_seq3, boolean local, Matcher terminal_matcher)
	{
		int curr_i=i;
		int bef_i=curr_i;
		double num_cons=0;
		String curr_conserved = null;
		// Counts '*' in the conserved string of rna, or failing that in rna2's, unless rna.flag is
		// 1. ratio_cons is that count divided by rna's length, so 4 stars in 20 bases give 0.2.
		if (rna.conserved!=null && rna.flag!=1)
		{
			double len=rna.conserved.length();
			curr_conserved=rna.conserved;
			
			String ch=null;
			for (int v=0; v<len; v++)
			{
				ch=curr_conserved.substring(v, v+1);
				if (ch.equals("*"))
					num_cons++;
			}
		}
		else if (rna2.conserved!=null && rna.flag!=1)
		{
			double len=rna2.conserved.length();
			curr_conserved=rna2.conserved;
			String ch=null;
			for (int v=0; v<len; v++)
			{
				ch=curr_conserved.substring(v, v+1);
				if (ch.equals("*"))
					num_cons++;
			}
		}
		
		double ratio_cons=num_cons/rna.seqLength();
		
		// A single-component call (i == j) uses the component before it on the circle as its
		// predecessor, so the boundary tests below can tell whether it starts a circle.
		if (i==j && rna.beforeAlongCircle(i)!=-1)
			bef_i=rna.beforeAlongCircle(i);
		
		int compI=rna.getComponent(curr_i);
		int compI_src, compI_dst;
		if (compI<rna.seqLength())
		{
			compI_src=compI;
			compI_dst=compI;
		}
		else
		{
			compI_src=compI%rna.seqLength();
			compI_dst=compI/rna.seqLength()-1;
		}
		while (true)
		{
			if (compI<rna.seqLength()) //i is an element of the sequence
			{
				int curr_k=k;
				int bef_k=curr_k;
				if (k==l && rna2.beforeAlongCircle(k)!=-1)
					bef_k=rna2.beforeAlongCircle(k);
				
				int compK=rna2.getComponent(curr_k);
				int compK_src, compK_dst;
				if (compK<rna2.seqLength())
				{
					compK_src=compK;
					compK_dst=compK;
				}
				else
				{
					compK_src=compK%rna2.seqLength();
					compK_dst=compK/rna2.seqLength()-1;
				}
				
				while (true)
				{
					if (compK<rna2.seqLength())//k is an element of the sequence
					{
						short m;
						if (terminal_matcher==null)
							m=baseMatch(rna.getBaseBond(curr_i), rna2.getBaseBond(curr_k));
						else
						{
							// Here the row is always a single base, so baseMatch2 receives its
							// position and -1 as the second position.
							int compI2=rna.getComponent(curr_i);
							
							int compI_src2, compI_dst2;
							if (compI2<rna.sequence.length())
							{
								compI_src2=compI2;
								compI_dst2=-1;
							}
							else
							{
								compI_src2=compI2/rna.seqLength()-1;
								compI_dst2=compI2%rna.seqLength();
							}
							
							// The matcher's score is narrowed to short before any sum.
							m=(short)terminal_matcher.baseMatch2(rna.flag,
									rna.getBaseBond(curr_i), rna2.getBaseBond(curr_k), 
									compI_src2, 
									compI_dst2, curr_conserved, ratio_cons, rna.factors_for_conserved);
						}
						short match_scr;
						// At a range boundary there is no earlier cell to extend, so the match
						// stands alone. Inside the range it adds to the diagonal predecessor.
						if ((bef_i==i && i==j) || (bef_k==k && k==l) || (i==curr_i && i!=j) || (k==curr_k && k!=l))
							match_scr=m;
						else
							match_scr=(short)(score[bef_i][bef_k]+m); //inner scr
						
						short gap_k;
						// A gap takes the neighbouring cell unchanged, or 0 at a boundary; no
						// penalty is charged.
						if ((bef_k==k && k==l) || (k==curr_k && k!=l))
							gap_k=0;
						else
							gap_k=score[curr_i][bef_k];
						
						short gap_i;
						if ((bef_i==i && i==j) || (i==curr_i && i!=j))
							gap_i=0;
						else
							gap_i=score[bef_i][curr_k]; //deletion scr
						
						score[curr_i][curr_k]=(short)Math.max(match_scr, Math.max(gap_k, gap_i));
						
						// Codes: 2 steps back in rna2, 3 steps back in rna, 1 is the match. map2D
						// reads them the same way.
						if (gap_k>=match_scr && gap_k>=gap_i)
							trace[curr_i][curr_k]=2;
						else if (gap_i>=match_scr)
							trace[curr_i][curr_k]=3;
						else
							trace[curr_i][curr_k]=1;
						compK_src=compK;
					}
					else //k is a structure sequence
					{
						// Column pair whose opening does not follow the previous column component,
						// so it closes rna2's current circle. Its value is the better of carrying
						// the row along (track) or the stored inside value for the previous row
						// (gap_scr), and trace_seq3 records 11 or 12.
						if (compK_dst!=compK_src+1 && (l!=k || local)) //no circle around
						{
							short gap_scr;
							if (l==k && local)
							{
								// In local mode with a single column, the predecessor is simply
								// the previous post-order component.
								bef_k=curr_k-1;
								if (curr_i==i)
									gap_scr=0;
								else
									gap_scr=seq_score2[curr_k][bef_i];
							}
							else if ((bef_i==i && i==j) || (curr_i==i && i!=j))
								gap_scr=0;
							else
								gap_scr=seq_score2[curr_k][bef_i];
							
							short track=score[curr_i][bef_k];
							short best=(short)Math.max(track, gap_scr);
							
							score[curr_i][curr_k]=best;
							seq_score2[curr_k][curr_i]=best;
							if (gap_scr>=track) //padding in the structure
								trace_seq3[curr_k][curr_i]=12;
							else
								trace_seq3[curr_k][curr_i]=11;
						}
						else //circle around
						{
							// Column pair that follows the previous component. gap_scr is the best
							// alignment of this row component against the pair's inside, taken
							// from seq_score2 or computed now.
							if (l==k && !local)
								bef_k=rna2.beforeAlongCircle(curr_k);
							
							short gap_scr;
							if (l==k && !local)
								gap_scr=seq_score2[curr_k][curr_i];
							else
							{
								int i_edge=i;
								if (i==j)
									i_edge=rna.firstAlongCircle(curr_i);
								//old matrix holders
								short[] score_hold=new short[curr_i-i_edge+1];
								// Swaps seq_score2 values into this column for rows
								// i_edge..curr_i, so the recursive call sees inside scores at its
								// boundary, then puts the originals back. The recursion shares
								// every table.
								for (int iii=0; iii<score_hold.length; iii++)
								{
									score_hold[iii]=score[iii+i_edge][curr_k];
									score[iii+i_edge][curr_k]=seq_score2[curr_k][iii+i_edge];
								}
								//	 take best score going into the structural element
								gap_scr=globalMatch2D(rna, curr_i, curr_i, rna2, bef_k+1, curr_k, score, seq_score, seq_score2, seq_score3, trace, trace_seq, trace_seq2, trace_seq3, local, terminal_matcher);
								//reactivate old holders
								for (int iii=0; iii<score_hold.length; iii++)
									score[iii+i_edge][curr_k]=score_hold[iii];
							}
							
							short track=score[curr_i][bef_k];
							short gap_i;
							if ((bef_i==i && i==j) || (i==curr_i && i!=j))
								gap_i=0;
							else
								gap_i=score[bef_i][curr_k];
							
							// Codes: 2 steps back in rna, 1 steps back in rna2, 3 descends into
							// the column pair's inside.
							short best=(short)Math.max(track, Math.max(gap_i, gap_scr));
							score[curr_i][curr_k]=best;
							if (gap_i>=track && gap_i>=gap_scr)
								trace[curr_i][curr_k]=2;
							else if (track>=gap_scr)
								trace[curr_i][curr_k]=1;
							else
								trace[curr_i][curr_k]=3;
						}
						compK_src=compK%rna2.seqLength();
					}
					bef_k=curr_k;
					curr_k=rna2.nextAlongCircle(curr_k);

					if (curr_k!=-1)
					{
						compK=rna2.getComponent(curr_k);
						if (compK<rna2.seqLength())
							compK_dst=compK;
						else
							compK_dst=compK/rna2.seqLength()-1;
					}
					// The column walk ends after l or at the end of its circle.
					if (curr_k==-1 || curr_k>l)
					{
						compI_src=compI;
						break;
					}
				}
			}
			else //i is a structure sequence
			{
				// Row is a pair: a mirror of the single-row case, with the pair's inside handled
				// through seq_score and trace_seq2.
				int curr_k=k;
				int bef_k=curr_k;
				if (l==k && rna2.beforeAlongCircle(k)!=-1)
					bef_k=rna2.beforeAlongCircle(k);
				
				int compK=rna2.getComponent(curr_k);
				int compK_src, compK_dst;
				if (compK<rna2.seqLength())
				{
					compK_src=compK;
					compK_dst=compK;
				}
				else
				{
					compK_src=compK%rna2.seqLength();
					compK_dst=compK/rna2.seqLength()-1;
				}
				
				while (true)
				{
					if (compK<rna2.seqLength())//k is an element of the sequence
					{
						// Row pair that closes rna's circle, against a single column base. The
						// value is the better of stepping back in rna (track) and the stored
						// inside value (gap_scr), and codes 11 and 12 go to trace_seq2.
						if (compI_dst!=compI_src+1 && (j!=i || local)) //no circle around
						{
							short gap_scr;
							if (j==i && local)
							{
								bef_i=curr_i-1;
								if (curr_k==k)
									gap_scr=0;
								else
									gap_scr=seq_score[curr_i][bef_k];
							}
							else if ((k==bef_k && k==l) || (curr_k==k && k!=l))
								gap_scr=0;
							else
								gap_scr=seq_score[curr_i][bef_k];
							
							short track=score[bef_i][curr_k];
							short best=(short)Math.max(track, gap_scr);
							
							score[curr_i][curr_k]=best;
							seq_score[curr_i][curr_k]=best;
							if (gap_scr>=track)
								trace_seq2[curr_i][curr_k]=12;
							else
								trace_seq2[curr_i][curr_k]=11;
						}
						else
						{
							if (j==i && !local)
								bef_i=rna.beforeAlongCircle(curr_i);
							
							// Row pair that follows the previous row component. Its inside is
							// aligned against this single column component, either from seq_score
							// or by recursion with seq_score swapped into row curr_i.
							short gap_scr;
							if (j==i && !local)
								gap_scr=seq_score[curr_i][curr_k];
							else
							{
								int k_edge=k;
								if (k==l)
									k_edge=rna2.firstAlongCircle(k_edge);
								//old matrix holders
								short[] score_hold=new short[curr_k-k_edge+1];
								for (int iii=0; iii<score_hold.length; iii++)
								{
									score_hold[iii]=score[curr_i][iii+k_edge];
									score[curr_i][iii+k_edge]=seq_score[curr_i][iii+k_edge];
								}
//								 take best score going into the structural element
								gap_scr=globalMatch2D(rna, bef_i+1, curr_i, rna2, curr_k, curr_k, score, seq_score, seq_score2, seq_score3, trace, trace_seq, trace_seq2, trace_seq3, local, terminal_matcher);
								//reactivate old holders
								for (int iii=0; iii<score_hold.length; iii++)
									score[curr_i][iii+k_edge]=score_hold[iii];
							}
							
							short track=score[bef_i][curr_k];
							short gap_k;
							if ((bef_k==k && k==l) || (curr_k==k && k!=l))
								gap_k=0;
							else
								gap_k=score[curr_i][bef_k];
							
							short best=(short)Math.max(track, Math.max(gap_k, gap_scr));
							score[curr_i][curr_k]=best;
							if (gap_k>=gap_scr && gap_k>=track)
								trace[curr_i][curr_k]=2;
							else if (track>=gap_scr)
								trace[curr_i][curr_k]=1;
							else
								trace[curr_i][curr_k]=3;
						}
						compK_src=compK;
					}
					else //k is a structure sequence
					{
						// Both are pairs. The cases split on which of them closes its own circle,
						// meaning its opening does not come right after the previous component.
						if ((compI_dst!=compI_src+1 && (i!=j || local)) || (compK_dst!=compK_src+1 && (k!=l || local)))
						{
							if (compI_dst!=compI_src+1 && (j!=i || local))
							{
								// Both close their circles. The pair letters are matched with the
								// diagonal, and the result is also stored as an inside value in
								// seq_score3, and in seq_score2 or seq_score when a side has no
								// predecessor, for the enclosing calls.
								if (compK_dst!=compK_src+1 && (l!=k || local)) //no circle around
								{
									short m;
									if (terminal_matcher==null)
										m=baseMatch(rna.getBaseBond(curr_i), rna2.getBaseBond(curr_k));
									else
									{
										int compI2=rna.getComponent(curr_i);
										
										int compI_src2, compI_dst2;
										if (compI2<rna.sequence.length())
										{
											compI_src2=compI2;
											compI_dst2=-1;
										}
										else
										{
											compI_src2=compI2/rna.seqLength()-1;
											compI_dst2=compI2%rna.seqLength();
										}
										
										m=(short)terminal_matcher.baseMatch2(rna.flag,
												rna.getBaseBond(curr_i), rna2.getBaseBond(curr_k), 
												compI_src2, 
												compI_dst2, curr_conserved, ratio_cons, rna.factors_for_conserved);
									}
									if (j==i && local)
										bef_i=curr_i-1;
									if (l==k && local)
										bef_k=curr_k-1;
									
									short match_scr=(short)(score[bef_i][bef_k]+m);
									short gap_i=score[bef_i][curr_k];
									short gap_k=score[curr_i][bef_k];
									short best=(short)Math.max(match_scr, Math.max(gap_i, gap_k));
									
									score[curr_i][curr_k]=best;
									seq_score3[curr_i][curr_k]=best;
									if (rna.beforeAlongCircle(curr_i)==-1)
										seq_score2[curr_k][curr_i]=best;
									if (rna2.beforeAlongCircle(curr_k)==-1)
										seq_score[curr_i][curr_k]=best;
									
									if (gap_i>=match_scr && gap_i>=gap_k)
										trace_seq[curr_i][curr_k]=2;
									else if (gap_k>=match_scr)
										trace_seq[curr_i][curr_k]=3;
									else
										trace_seq[curr_i][curr_k]=1;
								}
								else //circle at k
								{
									// Only the row pair closes its circle. The column pair's
									// inside is aligned against this row component, the result is
									// kept in seq_score3, and codes go to trace_seq2.
									if (i==j && local)
										bef_i=j-1;
									if (l==k && !local)
										bef_k=rna2.beforeAlongCircle(curr_k);
									
									short gap_scr;
									if (l==k && !local)
										gap_scr=seq_score3[curr_i][curr_k];
									else
									{
										int i_edge=i;
										if (i==j)
											i_edge=rna.firstAlongCircle(i-1);
										//old matrix holders
										short[] score_hold=new short[curr_i-i_edge+1];
										for (int iii=0; iii<score_hold.length; iii++)
										{
											score_hold[iii]=score[iii+i_edge][curr_k];
											score[iii+i_edge][curr_k]=seq_score2[curr_k][iii+i_edge];
										}
										//	 take best score going into the structural element
										gap_scr=globalMatch2D(rna, curr_i, curr_i, rna2, bef_k+1, curr_k, score, seq_score, seq_score2, seq_score3, trace, trace_seq, trace_seq2, trace_seq3, true, terminal_matcher);
										seq_score3[curr_i][curr_k]=gap_scr;
										//reactivate old holders
										for (int iii=0; iii<score_hold.length; iii++)
											score[iii+i_edge][curr_k]=score_hold[iii];
									}
									short gap_k=score[curr_i][bef_k];
									short gap_i=score[bef_i][curr_k];
									short best=(short)Math.max(gap_scr, Math.max(gap_k, gap_i));
									score[curr_i][curr_k]=best;
									seq_score[curr_i][curr_k]=best;
									if (gap_k>=gap_i && gap_k>=gap_scr)
										trace_seq2[curr_i][curr_k]=2;
									else if (gap_i>=gap_scr)
										trace_seq2[curr_i][curr_k]=3;
									else
										trace_seq2[curr_i][curr_k]=1;
								}
							}
							else //circle at i
							{
								// Only the column pair closes its circle. The row pair's inside is
								// aligned against this column component, and codes go to
								// trace_seq3.
								if (k==l && local)
									bef_k=l-1;
								
								short gap_scr;
								if (j==i && !local)
								{
									bef_i=rna.beforeAlongCircle(curr_i);
									gap_scr=seq_score3[curr_i][curr_k];
								}
								else
								{
									int k_edge=k;
									if (k==l)
										k_edge=rna2.firstAlongCircle(k-1);
									//old matrix holders
									short[] score_hold=new short[curr_k-k_edge+1];
									for (int iii=0; iii<score_hold.length; iii++)
									{
										score_hold[iii]=score[curr_i][iii+k_edge];
										score[curr_i][iii+k_edge]=seq_score[curr_i][iii+k_edge];
									}
//									 take best score going into the structural element
									gap_scr=globalMatch2D(rna, bef_i+1, curr_i, rna2, curr_k, curr_k, score, seq_score, seq_score2, seq_score3, trace, trace_seq, trace_seq2, trace_seq3, true, terminal_matcher);
									seq_score3[curr_i][curr_k]=gap_scr;
									//reactivate old holders
									for (int iii=0; iii<score_hold.length; iii++)
										score[curr_i][iii+k_edge]=score_hold[iii];
								}
								short gap_i=score[bef_i][curr_k];
								short gap_k=score[curr_i][bef_k];
								short best=(short)Math.max(gap_scr, Math.max(gap_i, gap_k));
								score[curr_i][curr_k]=best;
								seq_score2[curr_k][curr_i]=best;
								if (gap_i>=gap_scr && gap_i>=gap_k)
									trace_seq3[curr_k][curr_i]=2;
								else if (gap_k>=gap_scr)
									trace_seq3[curr_k][curr_i]=3;
								else
									trace_seq3[curr_k][curr_i]=1;
							}
						}
						else //circle at both i and k
						{
							// Both pairs follow their previous components. inner_scr aligns one
							// inside against the other, recursively unless already stored. Five
							// options follow: match both helices (track), step back on either
							// side, or set one whole helix against the other's range (gap_scr2,
							// gap_scr3).
							short inner_scr;
							if ((i==j && !local) || (k==l && !local))
							{
								inner_scr=seq_score3[curr_i][curr_k];
								if (i==j && !local)
									bef_i=rna.beforeAlongCircle(curr_i);
								if (k==l && !local)
									bef_k=rna2.beforeAlongCircle(curr_k);
							}
							else
							{
								//old matrix holders
								short[] score_hold_k=new short[curr_k-bef_k];
								// Both the row and the column ranges of score are swapped for the
								// stored inside values during the recursive call and put back
								// afterwards.
								for (int iii=0; iii<score_hold_k.length; iii++)
								{
									score_hold_k[iii]=score[curr_i][iii+(bef_k+1)];
									score[curr_i][iii+(bef_k+1)]=seq_score[curr_i][iii+(bef_k+1)];
								}
								short[] score_hold_i=new short[curr_i-bef_i];
								for (int iii=0; iii<score_hold_i.length; iii++)
								{
									score_hold_i[iii]=score[iii+(bef_i+1)][curr_k];
									score[iii+(bef_i+1)][curr_k]=seq_score2[curr_k][iii+(bef_i+1)];
								}
								inner_scr=globalMatch2D(rna, bef_i+1, curr_i, rna2, bef_k+1, curr_k, score, seq_score, seq_score2, seq_score3, trace, trace_seq, trace_seq2, trace_seq3, local, terminal_matcher);
								seq_score3[curr_i][curr_k]=inner_scr;
								//reactivate old holders
								for (int iii=0; iii<score_hold_k.length; iii++)
									score[curr_i][iii+(bef_k+1)]=score_hold_k[iii];
								for (int iii=0; iii<score_hold_i.length; iii++)
									score[iii+(bef_i+1)][curr_k]=score_hold_i[iii];
							}
							
							short track=(short)(score[bef_i][bef_k]+inner_scr); //match scr
							
							short gap_scr2;
							if (i==j && !local)
								gap_scr2=seq_score[curr_i][curr_k];
							else
							{
								int k_edge=k;
								if (k==l)
									k_edge=rna2.firstAlongCircle(k);
								short[] score_hold=new short[bef_k-k_edge+1];
								for (int iii=0; iii<score_hold.length; iii++)
								{
									score_hold[iii]=score[curr_i][iii+k_edge];
									score[curr_i][iii+k_edge]=seq_score[curr_i][iii+k_edge];
								}
								gap_scr2=globalMatch2D(rna, bef_i+1, curr_i, rna2, curr_k, curr_k, score, seq_score, seq_score2, seq_score3, trace, trace_seq, trace_seq2, trace_seq3, false, terminal_matcher);
								seq_score[curr_i][curr_k]=gap_scr2;
								for (int iii=0; iii<score_hold.length; iii++)
									score[curr_i][iii+k_edge]=score_hold[iii];
							}
							
							short gap_scr3;
							if (k==l && !local)
								gap_scr3=seq_score2[curr_k][curr_i];
							else
							{
								int i_edge=i;
								if (i==j)
									i_edge=rna.firstAlongCircle(i);
								short[] score_hold=new short[bef_i-i_edge+1];
								for (int iii=0; iii<score_hold.length; iii++)
								{
									score_hold[iii]=score[iii+i_edge][curr_k];
									score[iii+i_edge][curr_k]=seq_score2[curr_k][iii+i_edge];
								}
								gap_scr3=globalMatch2D(rna, curr_i, curr_i, rna2, bef_k+1, curr_k, score, seq_score, seq_score2, seq_score3, trace, trace_seq, trace_seq2, trace_seq3, false, terminal_matcher);
								seq_score2[curr_k][curr_i]=gap_scr3;
								for (int iii=0; iii<score_hold.length; iii++)
									score[iii+i_edge][curr_k]=score_hold[iii];
							}
							
							short gap_scr4=score[bef_i][curr_k];
							short gap_scr5=score[curr_i][bef_k];
							short best=(short)Math.max(track, Math.max(gap_scr4, Math.max(gap_scr5, Math.max(gap_scr2, gap_scr3))));
							score[curr_i][curr_k]=best;
							
							// Codes: 2 steps back in rna, 3 in rna2, 4 and 5 are the one-sided
							// inside alignments, 1 is the matched helices; map2D follows them.
							if (gap_scr4>=track && gap_scr4>=gap_scr5 && gap_scr4>=gap_scr3 && gap_scr4>=gap_scr2)
								trace[curr_i][curr_k]=2;
							else if (gap_scr5>=track && gap_scr5>=gap_scr3 && gap_scr5>=gap_scr2)
								trace[curr_i][curr_k]=3;
							else if (gap_scr2>=track && gap_scr2>=gap_scr3)
								trace[curr_i][curr_k]=4;
							else if (gap_scr3>=track)
								trace[curr_i][curr_k]=5;
							else
								trace[curr_i][curr_k]=1;
						}
						compK_src=compK%rna2.seqLength();
					}
					bef_k=curr_k;
					curr_k=rna2.nextAlongCircle(curr_k);

					if (curr_k!=-1)
					{
						compK=rna2.getComponent(curr_k);
						if (compK<rna2.seqLength())
							compK_dst=compK;
						else
							compK_dst=compK/rna2.seqLength()-1;
					}
					if (curr_k==-1 || curr_k>l)
					{
						compI_src=compI%rna.seqLength();
						break;
					}
				}
			}
			bef_i=curr_i;
			curr_i=rna.nextAlongCircle(curr_i);
			if (curr_i!=-1)
			{
				compI=rna.getComponent(curr_i);
				if (compI<rna.seqLength())
					compI_dst=compI;
				else
					compI_dst=compI/rna.seqLength()-1;
			}
			
			// The row walk ends past j or at the end of its circle.
			if (curr_i==-1 || curr_i>j)
				break;
		}
		
		// The corner cell is the score of the whole range.
		return score[j][l];
		
	}
	



    // Traces back through the alignment matrices from the given end positions, recording matched bases
    // and base pairs in bestPairedRNA1 and bestPairedRNA2. Returns -1 on an unexpected traceback value.
    private static int map2D(RNA_2 testRNA, int startPosRNA1, int endPosRNA1, int[] bestPairedRNA1, RNA_2 otherRNA, int startPosRNA2, int endPosRNA2, int[] bestPairedRNA2, byte[][] fmat, byte[][] dmat, byte[][] dmattb, byte[][] dmatta, boolean boundOnRNA1, boolean boundOnRNA2, Matcher baseMatchTable) {

        // A side counts as bound only if the caller says so and its end component has a
        // predecessor on its circle. Bound sides read the circle trace fmat, unbound sides the
        // inside-value traces.
        boundOnRNA1 = testRNA.beforeAlongCircle(endPosRNA1) != -1 && boundOnRNA1;
        boundOnRNA2 = otherRNA.beforeAlongCircle(endPosRNA2) != -1 && boundOnRNA2;

        int letterLocationRNA1, letterLocationRNA2, tempEndPosition1 = 0, tempEndPosition2 = 0, tempStartPosition1 = 0, tempStartPosition2 = 0;


        do {


            letterLocationRNA1 = testRNA.getComponent(endPosRNA1);
            letterLocationRNA2 = otherRNA.getComponent(endPosRNA2);

            boolean arrayPositionRNA1Real = letterLocationRNA1 < testRNA.seqLength();
            boolean arrayPositionRNA2Real = letterLocationRNA2 < otherRNA.seqLength();


            // Both single bases. Codes 2 and 3 step one side back. Code 1 with a positive letter
            // score records the pair of positions, 1-based; code 1 with a score of zero or less
            // steps both sides back without recording anything.
            if (arrayPositionRNA1Real && arrayPositionRNA2Real) {
                int score = 0;

                if (baseMatchTable == null) {
                    score = baseMatch(testRNA.getBaseBond(endPosRNA1), otherRNA.getBaseBond(endPosRNA2));
                } else {
                    score = (int) baseMatchTable.baseMatch(testRNA.getBaseBond(endPosRNA1), otherRNA.getBaseBond(endPosRNA2));
                }

                if (fmat[endPosRNA1][endPosRNA2] == 2) {
                    endPosRNA2 = otherRNA.beforeAlongCircle(endPosRNA2);
                    boundOnRNA2 = otherRNA.beforeAlongCircle(endPosRNA2) != -1;
                } else if (fmat[endPosRNA1][endPosRNA2] == 3) {
                    endPosRNA1 = testRNA.beforeAlongCircle(endPosRNA1);
                    boundOnRNA1 = testRNA.beforeAlongCircle(endPosRNA1) != -1;
                } else if ((fmat[endPosRNA1][endPosRNA2] == 1) && (score > 0)) {
                    bestPairedRNA1[letterLocationRNA1] = letterLocationRNA2 + 1;
                    bestPairedRNA2[letterLocationRNA2] = letterLocationRNA1 + 1;
                    endPosRNA1 = testRNA.beforeAlongCircle(endPosRNA1);
                    endPosRNA2 = otherRNA.beforeAlongCircle(endPosRNA2);

                    boundOnRNA1 = testRNA.beforeAlongCircle(endPosRNA1) != -1;
                    boundOnRNA2 = otherRNA.beforeAlongCircle(endPosRNA2) != -1;
                } else if (fmat[endPosRNA1][endPosRNA2] == 1) {
                    endPosRNA1 = testRNA.beforeAlongCircle(endPosRNA1);
                    endPosRNA2 = otherRNA.beforeAlongCircle(endPosRNA2);
                    boundOnRNA1 = testRNA.beforeAlongCircle(endPosRNA1) != -1;
                    boundOnRNA2 = otherRNA.beforeAlongCircle(endPosRNA2) != -1;
                } else {
                    // Any other code stops the traceback with -1, leaving the maps partly filled.
                    return -1;
                }
            } else if (arrayPositionRNA1Real) {
                if (boundOnRNA2) {
                    if (fmat[endPosRNA1][endPosRNA2] == 1) {
                        endPosRNA2 = otherRNA.beforeAlongCircle(endPosRNA2);
                        boundOnRNA2 = otherRNA.beforeAlongCircle(endPosRNA2) != -1;
                    } else if (fmat[endPosRNA1][endPosRNA2] == 2) {
                        endPosRNA1 = testRNA.beforeAlongCircle(endPosRNA1);
                        boundOnRNA1 = testRNA.beforeAlongCircle(endPosRNA1) != -1;
                    } else if (fmat[endPosRNA1][endPosRNA2] == 3) {

                        // Code 3 continues inside the rna2 helix, whose range starts after the
                        // component before it on the circle. The return ends this level, so the
                        // rest of the range is covered by that call.
                        map2D(testRNA, startPosRNA1, endPosRNA1, bestPairedRNA1, otherRNA, otherRNA.beforeAlongCircle(endPosRNA2) + 1, endPosRNA2, bestPairedRNA2, fmat, dmat, dmattb, dmatta, boundOnRNA1, false, baseMatchTable);
                        return 1;
                    } else {
                        return -1;
                    }
                } else if (!boundOnRNA2) {
                    // An unbound rna2 pair reads dmatta in [rna2][rna1] order: 11 moves to the
                    // previous post-order component, the helix's last inner one, and 12 steps rna1
                    // back.
                    if (dmatta[endPosRNA2][endPosRNA1] == 11) {
                        endPosRNA2 = endPosRNA2 - 1;
                        boundOnRNA2 = otherRNA.beforeAlongCircle(endPosRNA2) != -1;
                    } else if (dmatta[endPosRNA2][endPosRNA1] == 12) {
                        endPosRNA1 = testRNA.beforeAlongCircle(endPosRNA1);
                        boundOnRNA1 = testRNA.beforeAlongCircle(endPosRNA1) != -1;
                    } else {
                        return -1;
                    }
                }

            } else if (arrayPositionRNA2Real) {
                if (boundOnRNA1) {
                    if (fmat[endPosRNA1][endPosRNA2] == 1) {
                        endPosRNA1 = testRNA.beforeAlongCircle(endPosRNA1);
                        boundOnRNA1 = testRNA.beforeAlongCircle(endPosRNA1) != -1;
                    } else if (fmat[endPosRNA1][endPosRNA2] == 2) {
                        endPosRNA2 = otherRNA.beforeAlongCircle(endPosRNA2);
                        boundOnRNA2 = otherRNA.beforeAlongCircle(endPosRNA2) != -1;

                    } else if (fmat[endPosRNA1][endPosRNA2] == 3) {
                        // Mirror of the case above: code 3 enters the rna1 helix against the
                        // current rna2 range.
                        map2D(testRNA, testRNA.beforeAlongCircle(endPosRNA1) + 1, endPosRNA1, bestPairedRNA1, otherRNA, startPosRNA2, endPosRNA2, bestPairedRNA2,  fmat, dmat, dmattb, dmatta, false, boundOnRNA2, baseMatchTable);
                        return 1;
                    } else {
                        return -1;
                    }
                } else if (!boundOnRNA1) {
                    if (dmattb[endPosRNA1][endPosRNA2] == 11) {
                        endPosRNA1 = endPosRNA1 - 1;
                        boundOnRNA1 = testRNA.beforeAlongCircle(endPosRNA1) != -1;
                    } else if (dmattb[endPosRNA1][endPosRNA2] == 12) {
                        endPosRNA2 = otherRNA.beforeAlongCircle(endPosRNA2);
                        boundOnRNA2 = otherRNA.beforeAlongCircle(endPosRNA2) != -1;
                    } else {
                        return -1;
                    }
                }
            } else if (boundOnRNA1 && boundOnRNA2) {

                // Both pairs bound. tempEnd marks the first component of each helix's part of the
                // circle, so a code-1 match splits into the part before both helices, possibly
                // still bound, and the two helices themselves, traced unbound.
                tempEndPosition1 = testRNA.beforeAlongCircle(endPosRNA1) + 1;
                tempEndPosition2 = otherRNA.beforeAlongCircle(endPosRNA2) + 1;
                tempStartPosition1 = startPosRNA1;
                tempStartPosition2 = startPosRNA2;

                    if (fmat[endPosRNA1][endPosRNA2] == 2) {
                        endPosRNA1 = testRNA.beforeAlongCircle(endPosRNA1);
                        boundOnRNA1 = testRNA.beforeAlongCircle(endPosRNA1) != -1;

                    } else if (fmat[endPosRNA1][endPosRNA2] == 3) {
                        endPosRNA2 = otherRNA.beforeAlongCircle(endPosRNA2);
                        boundOnRNA2 = otherRNA.beforeAlongCircle(endPosRNA2) != -1;

                    } else if (fmat[endPosRNA1][endPosRNA2] == 1) {


                        map2D(testRNA, tempStartPosition1, tempEndPosition1 - 1, bestPairedRNA1 , otherRNA, tempStartPosition2, tempEndPosition2 - 1, bestPairedRNA2, fmat, dmat, dmattb, dmatta,  testRNA.beforeAlongCircle(tempEndPosition1 - 1) != -1, otherRNA.beforeAlongCircle(tempEndPosition2 - 1) != -1, baseMatchTable);
                        //Make sure that the pointers passed to this recursive function as yet unedited so the recursive function will run properly
                        map2D(testRNA, tempEndPosition1, endPosRNA1, bestPairedRNA1, otherRNA, tempEndPosition2, endPosRNA2, bestPairedRNA2, fmat, dmat, dmattb, dmatta,  false, false, baseMatchTable);

                        return 1;

                    } else if (fmat[endPosRNA1][endPosRNA2] == 5) {
                        // Code 5 keeps all of rna1 against the rna2 helix; code 4 keeps all of
                        // rna2 against the rna1 helix.
                        map2D(testRNA, startPosRNA1, endPosRNA1, bestPairedRNA1, otherRNA, tempEndPosition2, endPosRNA2, bestPairedRNA2,  fmat, dmat, dmattb, dmatta, boundOnRNA1, false, baseMatchTable);
                        return 1;
                    } else if (fmat[endPosRNA1][endPosRNA2] == 4) {
                        map2D(testRNA, tempEndPosition1, endPosRNA1, bestPairedRNA1, otherRNA, tempStartPosition2, endPosRNA2, bestPairedRNA2, fmat, dmat, dmattb, dmatta, false, boundOnRNA2, baseMatchTable);
                        return 1;
                    } else {
                        return -1;
                    }


            } else if (boundOnRNA1) {
                // Only rna1 bound: 1 aligns the rna1 helix with the rna2 range, 2 continues with
                // the part of rna1 before the helix, and 3 moves rna2 back one post-order
                // component.
                tempEndPosition1 = testRNA.beforeAlongCircle(endPosRNA1) + 1;
                if (dmatta[endPosRNA2][endPosRNA1] == 1) {
                    map2D(testRNA, tempEndPosition1, endPosRNA1, bestPairedRNA1, otherRNA, startPosRNA2, endPosRNA2, bestPairedRNA2, fmat, dmat, dmattb, dmatta, false, false, baseMatchTable);
                    return 1;
                } else if (dmatta[endPosRNA2][endPosRNA1] == 2) {
                    map2D(testRNA, startPosRNA1, tempEndPosition1 - 1, bestPairedRNA1, otherRNA, startPosRNA2, endPosRNA2, bestPairedRNA2, fmat, dmat, dmattb, dmatta, testRNA.beforeAlongCircle(tempEndPosition1 - 1) != -1 , false, baseMatchTable);
                    return 1;
                } else if (dmatta[endPosRNA2][endPosRNA1] == 3) {
                    endPosRNA2 = endPosRNA2 - 1;
                    boundOnRNA2 = otherRNA.beforeAlongCircle(endPosRNA2) != -1;
                } else {
                    return -1;
                }
            } else if (boundOnRNA2) {
                // Only rna2 bound, mirroring the case above with dmattb read in [rna1][rna2]
                // order.
                tempEndPosition2 = otherRNA.beforeAlongCircle(endPosRNA2) + 1;

                if (dmattb[endPosRNA1][endPosRNA2] == 1) {
                    map2D(testRNA, startPosRNA1, endPosRNA1, bestPairedRNA1, otherRNA, tempEndPosition2, endPosRNA2,  bestPairedRNA2, fmat, dmat, dmattb, dmatta, false, false,  baseMatchTable);
                    return 1;
                } else if (dmattb[endPosRNA1][endPosRNA2] == 2) {
                    map2D(testRNA, startPosRNA1, endPosRNA1, bestPairedRNA1, otherRNA, startPosRNA2, tempEndPosition2 - 1, bestPairedRNA2, fmat, dmat, dmattb, dmatta, false, otherRNA.beforeAlongCircle(tempEndPosition2 - 1) != -1, baseMatchTable);
                    return 1;
                } else if (dmattb[endPosRNA1][endPosRNA2] == 3) {
                    endPosRNA1 = endPosRNA1 - 1;
                    boundOnRNA1 = testRNA.beforeAlongCircle(endPosRNA1) != -1;
                } else {
                    return -1;
                }
            } else if (!boundOnRNA1 && !boundOnRNA2) {
                // Both pairs unbound. A code-1 step with a positive score maps opening to opening
                // and closing to closing. Example with 10-base RNAs: codes 23 and 47 decode to (1,
                // 3) and (3, 7), so bestPairedRNA1[1] = 4 and [3] = 8, while bestPairedRNA2[3] = 2
                // and [7] = 4.
                int score = 0;

                if (baseMatchTable == null) {
                    score = baseMatch(testRNA.getBaseBond(endPosRNA1), otherRNA.getBaseBond(endPosRNA2));
                } else {
                    score = (int) baseMatchTable.baseMatch(testRNA.getBaseBond(endPosRNA1), otherRNA.getBaseBond(endPosRNA2));
                }

                // dmat codes: 3 steps rna2 back one post-order index, 2 steps rna1 back one, and 1
                // steps both.
                if (dmat[endPosRNA1][endPosRNA2] == 3) {
                    endPosRNA2 = endPosRNA2 - 1;
                    boundOnRNA2 = otherRNA.beforeAlongCircle(endPosRNA2) != -1;
                } else if (dmat[endPosRNA1][endPosRNA2] == 2) {
                    endPosRNA1 = endPosRNA1 - 1;
                    boundOnRNA1 = testRNA.beforeAlongCircle(endPosRNA1) != -1;

                } else if ((dmat[endPosRNA1][endPosRNA2] == 1) && (score > 0)) {

                    int i = letterLocationRNA1 / testRNA.seqLength() - 1;
                    int j = letterLocationRNA1 % testRNA.seqLength();
                    int l = letterLocationRNA2 / otherRNA.seqLength() - 1;
                    int k = letterLocationRNA2 % otherRNA.seqLength();

                    bestPairedRNA1[i] = l + 1;
                    bestPairedRNA1[j] = k + 1;
                    bestPairedRNA2[l] = i + 1;
                    bestPairedRNA2[k] = j + 1;
                    endPosRNA1 = endPosRNA1 - 1;
                    endPosRNA2 = endPosRNA2 - 1;
                    boundOnRNA1 = testRNA.beforeAlongCircle(endPosRNA1) != -1;
                    boundOnRNA2 = otherRNA.beforeAlongCircle(endPosRNA2) != -1;
                } else if (dmat[endPosRNA1][endPosRNA2] == 1) {
                    endPosRNA1 = endPosRNA1 - 1;
                    endPosRNA2 = endPosRNA2 - 1;

                    boundOnRNA1 = testRNA.beforeAlongCircle(endPosRNA1) != -1;
                    boundOnRNA2 = otherRNA.beforeAlongCircle(endPosRNA2) != -1;

                } else {
                    return -1;
                }
            }

        } while ((startPosRNA1 <= endPosRNA1) && (startPosRNA2 <= endPosRNA2));
        //Reached once either end position has moved before its start position

        return 1;

    }


    /**
     * Fills dp for seq1 components i..j (rows) against seq2 components k..l (columns) and returns
     * dp[j][l]. Each gapped base adds Q, except bases written 'n', which are skipped without
     * charge. Pair insides are computed by recursive calls on the same tables, with saved rows or
     * columns swapped in from dpPrev (row pairs), dpT (column pairs, [column][row]) or dpDiag
     * (both) and restored afterwards.
     */
    private static double motifDetector(RNA_2 seq1, int i, int j, RNA_2 seq2, int k, int l, double[][] dp, double[][] dpPrev, double[][] dpT, double[][] dpDiag, byte[][] back, byte[][] back1, byte[][] back2, byte[][] back3, boolean cyclic, Matcher matcher, double Q) {
        int row = i;
        int prevRow = row;
        // A single-row call uses the row's predecessor on its circle as prevRow.
        if ((i == j) && (seq1.beforeAlongCircle(i) != -1)) {
            prevRow = seq1.beforeAlongCircle(i);
        }
        int rEnd = seq1.getComponent(row);
        int rowStart, rowStart2;
        if (rEnd < seq1.seqLength()) {
            rowStart = rEnd;
            rowStart2 = rEnd;
        } else {
            rowStart = rEnd % seq1.seqLength();
            rowStart2 = rEnd / seq1.seqLength() - 1;
        }
        do {
            if (rEnd < seq1.seqLength()) { // row is in the linear section
                int column = k;
                int prevColumn = column;
                if ((k == l) && (seq2.beforeAlongCircle(k) != -1)) {
                    prevColumn = seq2.beforeAlongCircle(k);
                }
                int cEnd = seq2.getComponent(column);
                int columnStart, columnStart2;
                if (cEnd < seq2.seqLength()) {
                    columnStart = cEnd;
                    columnStart2 = cEnd;
                } else {
                    columnStart = cEnd % seq2.seqLength();
                    columnStart2 = cEnd / seq2.seqLength() - 1;
                }
                do {
                    if (cEnd < seq2.seqLength()) { // column is in the linear section
                        double s;
                        if (matcher == null) {
                            s = baseMatch(seq1.getBaseBond(row), seq2.getBaseBond(column));
                        } else {
                            s = matcher.baseMatch(seq1.getBaseBond(row), seq2.getBaseBond(column));
                        }
                        double valid1;
                        // At a boundary the match stands alone if the row component is base 0.
                        // Otherwise every base before this one on its circle, on both sides, is
                        // charged Q, with 'n' query bases left out. Example: a row at base 5 on a
                        // circle starting at 2, a column at 4 on a circle starting at 3, and Q =
                        // -3 give valid1 = s + 4 * -3 = s - 12.
                        if (((prevRow == i) && (i == j)) || ((prevColumn == k) && (k == l))
                                || ((row == i) && (i != j)) || ((column == k) && (k != l))) { // considering option of query completely competing with target at the point or vise versa
                            if (rowStart2 == 0) {
                                valid1 = s;
                            } else {
                                int start1 = seq1.getComponent(seq1.firstAlongCircle(row));
                                int s1;
                                if (start1 < seq1.seqLength()) {
                                    s1 = start1;
                                } else {
                                    s1 = start1 / seq1.seqLength() - 1;
                                }
                                int start2 = seq2.getComponent(seq2.firstAlongCircle(column));
                                int start22;
                                if (start2 < seq2.seqLength()) {
                                    start22 = start2;
                                } else {
                                    start22 = start2 / seq2.seqLength() - 1;
                                }
                                int s0 = 0;
                                for (int x = s1; x < rowStart2; x++) { // counting number of "n" bases to not overcount for alignment
                                    if (seq1.getBase(x).equals("n")) {
                                        s0++;
                                    }
                                }
                                valid1 = s + (rowStart2 - s1 - s0 + columnStart2 - start22) * Q;
                            }
                        } else {
                            valid1 = s + dp[prevRow][prevColumn];
                        }
                        double valid2; // score of "-" matching row
                        // valid2 leaves the column base unmatched. At the column boundary, every
                        // row base up to this one is gapped as well. A column 'n' costs nothing.
                        if (((prevColumn == k) && (k == l)) || ((column == k) && (k != l))) { // option of gap opening
                            int start1 = seq1.getComponent(seq1.firstAlongCircle(row));
                            int s1;
                            if (start1 < seq1.seqLength()) {
                                s1 = start1;
                            } else {
                                s1 = start1 / seq1.seqLength() - 1;
                            }
                            int s2 = seq1.getComponent(row);
                            int s0 = 0;
                            for (int x = s1; x <= s2; x++) { // counting number of "n" bases to not overcount for alignment
                                if (seq1.getBase(x).equals("n")) {
                                    s0++;
                                }
                            }
                            if (seq2.getBase(seq2.getComponent(column)).equals("n")) { // is it "n" nucleotide
                                valid2 = (s2 - s1 + 1 - s0) * Q;
                            } else {
                                valid2 = (s2 - s1 + 1 - s0) * Q + Q;
                            }
                        } else {
                            if (seq2.getBase(seq2.getComponent(column)).equals("n")) { // is it "n" nucleotide
                                valid2 = dp[row][prevColumn];
                            } else {
                                valid2 = dp[row][prevColumn] + Q;
                            }
                        }
                        double valid3;
                        // valid3 leaves the row base unmatched and is priced the same way from the
                        // row side, again free for an 'n'.
                        if (((prevRow == i) && (i == j)) || ((row == i) && (i != j))) {
                            int s2 = seq1.getComponent(row);
                            if (rowStart2 == 0) {
                                if (seq1.getBase(s2).equals("n")) { // is it "n" nucleotide
                                    valid3 = 0d;
                                } else {
                                    valid3 = Q;
                                }
                            } else {
                                int s1;
                                int start2 = seq2.getComponent(seq2.firstAlongCircle(column));
                                if (start2 < seq2.seqLength()) {
                                    s1 = start2;
                                } else {
                                    s1 = start2 / seq2.seqLength() - 1;
                                }
                                int s3 = seq2.getComponent(column);
                                if (seq1.getBase(s2).equals("n")) { // is it "n" nucleotide
                                    valid3 = (s3 - s1 + 1) * Q;
                                } else {
                                    valid3 = (s3 - s1 + 1) * Q + Q;
                                }
                            }
                        } else {
                            if (seq1.getBase(seq1.getComponent(row)).equals("n")) { // is it "n" nucleotide
                                valid3 = dp[prevRow][column];
                            } else {
                                valid3 = dp[prevRow][column] + Q;
                            }
                        }
                        /* assign maximum to the dp matrix */
                        dp[row][column] = Math.max(valid1, Math.max(valid2, valid3));
                        // Codes: 1 is the match, 2 the column step (valid2), 3 the row step
                        // (valid3), with ties resolved in that order.
                        if ((valid1 >= valid2) && (valid1 >= valid3)) {
                            back[row][column] = 1;
                        } else if (valid2 >= valid3) {
                            back[row][column] = 2;
                        } else {
                            back[row][column] = 3;
                        }
                        columnStart = cEnd;
                    } else { // if operation goes to the circular part
                        // Column pair that closes its circle, against a single row base. The
                        // result is kept in dpT[column][row], and back3 gets 12 for valid1 or 11
                        // for stepping to the previous column.
                        if ((columnStart2 != columnStart + 1) && ((l != k) || cyclic)) {
                            int s3 = seq1.getComponent(row);
                            int s2 = seq2.getPairedBase(columnStart2);
                            double valid1;
                            if ((l == k) && cyclic) {
                                prevColumn = column - 1;
                                if (row == i) {
                                    if (rowStart2 != 0) {
                                        valid1 = (s2 - columnStart2 + 1) * Q;
                                        if (!seq1.getBase(s3).equals("n")) {
                                            valid1 += Q;
                                        }
                                    } else if (seq1.getBase(s3).equals("n")) {
                                        valid1 = 0d;
                                    } else {
                                        valid1 = Q;
                                    }
                                } else if (seq1.getBase(s3).equals("n")) {
                                    valid1 = dpT[column][prevRow];
                                } else {
                                    valid1 = dpT[column][prevRow] + Q;
                                }
                            } else if (((prevRow == i) && (i == j)) || ((row == i) && (i != j))) {
                                if (rowStart2 != 0) {
                                    valid1 = (s2 - columnStart2 + 1) * Q;
                                    if (!seq1.getBase(s3).equals("n")) {
                                        valid1 += Q;
                                    }
                                } else if (seq1.getBase(s3).equals("n")) {
                                    valid1 = 0d;
                                } else {
                                    valid1 = Q;
                                }
                            } else if (seq1.getBase(s3).equals("n")) {
                                valid1 = dpT[column][prevRow];
                            } else {
                                valid1 = dpT[column][prevRow] + Q;
                            }
                            double valid2;
                            if (seq2.getBase(s2).equals("n")) {
                                valid2 = dp[row][prevColumn];
                            } else {
                                // Stepping over the column pair costs two gaps unless its closing
                                // letter is 'n'.
                                valid2 = dp[row][prevColumn] + 2.0 * Q;
                            }
                            double max = Math.max(valid2, valid1);
                            dp[row][column] = max;
                            dpT[column][row] = max;
                            if (valid1 >= valid2) {
                                back3[column][row] = 12;
                            } else {
                                back3[column][row] = 11;
                            }
                        } else {
                            // Column pair that follows the previous column component. valid1
                            // aligns this row base against the pair's inside, from dpT when only
                            // one column is in range and by recursion otherwise.
                            if ((l == k) && (!cyclic)) {
                                prevColumn = seq2.beforeAlongCircle(column);
                            }
                            double valid1;
                            if ((l == k) && (!cyclic)) {
                                int start1 = seq1.getComponent(seq1.firstAlongCircle(row));
                                int s0;
                                if (start1 < seq1.seqLength()) {
                                    s0 = start1;
                                } else {
                                    s0 = start1 / seq1.seqLength() - 1;
                                }
                                if (s0 == 0) {
                                    valid1 = dpT[column][row];
                                } else {
                                    int start2 = seq2.getComponent(seq2.firstAlongCircle(column));
                                    int s1;
                                    if (start2 < seq2.seqLength()) {
                                        s1 = start2;
                                    } else {
                                        s1 = start2 / seq2.seqLength() - 1;
                                    }
                                    valid1 = dpT[column][row] + (columnStart2 - s1) * Q;
                                }
                            } else {
                                int first = i;
                                if (i == j) {
                                    first = seq1.firstAlongCircle(row);
                                }
                                // temporarily load the transposed values into the column for the sub-alignment
                                double[] saved = new double[row - first + 1];
                                for (int x = 0; x < saved.length; x++) {
                                    saved[x] = dp[x + first][column];
                                    dp[x + first][column] = dpT[column][x + first];
                                }
                                valid1 = motifDetector(seq1, row, row, seq2, prevColumn + 1, column, dp, dpPrev, dpT, dpDiag, back, back1, back2, back3, cyclic, matcher, Q);
                                dpT[column][row] = valid1;
                                int start1 = seq1.getComponent(seq1.firstAlongCircle(row));
                                int s0;
                                if (start1 < seq1.seqLength()) {
                                    s0 = start1;
                                } else {
                                    s0 = start1 / seq1.seqLength() - 1;
                                }
                                if (s0 != 0) {
                                    int start2 = seq2.getComponent(seq2.firstAlongCircle(column));
                                    int s1;
                                    if (start2 < seq2.seqLength()) {
                                        s1 = start2;
                                    } else {
                                        s1 = start2 / seq2.seqLength() - 1;
                                    }
                                    valid1 += (columnStart2 - s1) * Q;
                                }
                                for (int x = 0; x < saved.length; x++) {
                                    dp[x + first][column] = saved[x];
                                }
                            }
                            int s2 = seq2.getPairedBase(columnStart2);
                            // valid2 leaves the whole column helix unmatched, one Q for each base
                            // from its opening to its closing.
                            double valid2 = dp[row][prevColumn] + (s2 - columnStart2 + 1) * Q;
                            int s3 = seq1.getComponent(row);
                            double valid3;
                            if (((prevRow == i) && (i == j)) || ((row == i) && (i != j))) {
                                if (rowStart2 == 0) {
                                    if (seq1.getBase(s3).equals("n")) {
                                        valid3 = 0d;
                                    } else {
                                        valid3 = Q;
                                    }
                                } else {
                                    int start2 = seq2.getComponent(seq2.firstAlongCircle(column));
                                    int s1;
                                    if (start2 < seq2.seqLength()) {
                                        s1 = start2;
                                    } else {
                                        s1 = start2 / seq2.seqLength() - 1;
                                    }
                                    if (seq1.getBase(s3).equals("n")) {
                                        valid3 = (s2 - s1 + 1) * Q;
                                    } else {
                                        valid3 = (s2 - s1 + 1) * Q + Q;
                                    }
                                }
                            } else if (seq1.getBase(s3).equals("n")) {
                                valid3 = dp[prevRow][column];
                            } else {
                                valid3 = dp[prevRow][column] + Q;
                            }
                            /* assign maximum to the dp matrix */
                            dp[row][column] = Math.max(valid2, Math.max(valid3, valid1));
                            if ((valid1 >= valid2) && (valid1 >= valid3)) {
                                // Codes here: 3 is the inside alignment, 2 the row step, 1 the
                                // column step; traceMotifMap2D reads them in that sense.
                                back[row][column] = 3;
                            } else if (valid3 >= valid2) {
                                back[row][column] = 2;
                            } else {
                                back[row][column] = 1;
                            }
                        }
                        columnStart = cEnd % seq2.seqLength();
                    }

                    prevColumn = column;
                    column = seq2.nextAlongCircle(column);
                    if (column != -1) {
                        cEnd = seq2.getComponent(column);
                        if (cEnd < seq2.seqLength()) {
                            columnStart2 = cEnd;
                        } else {
                            columnStart2 = cEnd / seq2.seqLength() - 1;
                        }
                    }
                } while ((column != -1) && (column <= l));
                rowStart = rEnd;
            } else {
                int column = k;
                int prevColumn = column;
                if ((k == l) && (seq2.beforeAlongCircle(k) != -1)) {
                    prevColumn = seq2.beforeAlongCircle(k);
                }
                int cEnd = seq2.getComponent(column);
                int columnStart, columnStart2;
                if (cEnd < seq2.seqLength()) {
                    columnStart = cEnd;
                    columnStart2 = cEnd;
                } else {
                    columnStart = cEnd % seq2.seqLength();
                    columnStart2 = cEnd / seq2.seqLength() - 1;
                }
                do {
                    if (cEnd < seq2.seqLength()) {
                        // Row pair that closes its circle, against a single column base.
                        // dpPrev[row][column] keeps the value, and back2 gets 12 for valid1 or 11
                        // for the previous row.
                        if ((rowStart2 != rowStart + 1) && ((j != i) || cyclic)) {
                            int s1 = seq1.getPairedBase(rowStart2);
                            int s2 = seq2.getComponent(column);
                            prevRow = row - 1;
                            int gap1 = 0;
                            for (int x = rowStart2; x <= s1; x++) { // counting number of "n" bases to not overcount for alignment
                                if (seq1.getBase(x).equals("n")) {
                                    gap1++;
                                }
                            }
                            double valid1;
                            if ((j == i) && cyclic) {
                                if (column == k) {
                                    valid1 = Q + (s1 - rowStart2 + 1 - gap1) * Q;
                                } else {
                                    valid1 = dpPrev[row][prevColumn] + Q;
                                }
                                if (seq2.getBase(s2).equals("n")) {
                                    valid1 -= Q;
                                }
                            } else {
                                if (((k == prevColumn) && (k == l)) || ((column == k) && (k != l))) {
                                    valid1 = Q + (s1 - rowStart2 + 1 - gap1) * Q;
                                } else {
                                    valid1 = dpPrev[row][prevColumn] + Q;
                                }
                                if (seq2.getBase(s2).equals("n")) {
                                    valid1 -= Q;
                                }
                            }
                            double valid2;
                            if (seq1.getBase(s1).equals("n")) {
                                valid2 = dp[prevRow][column];
                            } else {
                                valid2 = dp[prevRow][column] + 2.0 * Q;
                            }
                            double max = Math.max(valid2, valid1);
                            dp[row][column] = max;
                            dpPrev[row][column] = max;
                            if (valid1 >= valid2) {
                                back2[row][column] = 12;
                            } else {
                                back2[row][column] = 11;
                            }
                        } else {
                            // Row pair that follows the previous row component. valid1 aligns its
                            // inside against this column, then charges the circle prefix before
                            // it.
                            if ((j == i) && (!cyclic)) {
                                prevRow = seq1.beforeAlongCircle(row);
                            }
                            double valid1;
                            if ((j == i) && (!cyclic)) {
                                int start1 = seq1.getComponent(seq1.firstAlongCircle(row));
                                int s1;
                                if (start1 < seq1.seqLength()) {
                                    s1 = start1;
                                } else {
                                    s1 = start1 / seq1.seqLength() - 1;
                                }
                                int s0 = 0;
                                for (int x = s1; x < rowStart2; x++) { // counting number of "n" bases to not overcount for alignment
                                    if (seq1.getBase(x).equals("n")) {
                                        s0++;
                                    }
                                }
                                valid1 = dpPrev[row][column] + (rowStart2 - s1 - s0) * Q;
                            } else {
                                int first = k;
                                if (k == l) {
                                    first = seq2.firstAlongCircle(first);
                                }
                                // temporarily load the previous values into the row for the sub-alignment
                                double[] saved = new double[column - first + 1];
                                for (int x = 0; x < saved.length; x++) {
                                    saved[x] = dp[row][x + first];
                                    dp[row][x + first] = dpPrev[row][x + first];
                                }
                                double sub = motifDetector(seq1, prevRow + 1, row, seq2, column, column, dp, dpPrev, dpT, dpDiag, back, back1, back2, back3, cyclic, matcher, Q);
                                dpPrev[row][column] = sub;
                                int start1 = seq1.getComponent(seq1.firstAlongCircle(row));
                                int s1;
                                if (start1 < seq1.seqLength()) {
                                    s1 = start1;
                                } else {
                                    s1 = start1 / seq1.seqLength() - 1;
                                }
                                int s0 = 0;
                                for (int x = s1; x < rowStart2; x++) { // counting number of "n" bases to not overcount for alignment
                                    if (seq1.getBase(x).equals("n")) {
                                        s0++;
                                    }
                                }
                                valid1 = sub + (rowStart2 - s1 - s0) * Q;
                                for (int x = 0; x < saved.length; x++) {
                                    dp[row][x + first] = saved[x];
                                }
                            }
                            int s2 = seq2.getComponent(column);
                            int s3 = seq1.getPairedBase(rowStart2);
                            int gap1 = 0;
                            for (int x = rowStart2; x <= s3; x++) { // counting number of "n" bases to not overcount for alignment
                                if (seq1.getBase(x).equals("n")) {
                                    gap1++;
                                }
                            }
                            // valid2 leaves the whole row helix unmatched, one Q for each non-'n'
                            // base in it.
                            double valid2 = dp[prevRow][column] + (s3 - rowStart2 + 1 - gap1) * Q;
                            double valid3;
                            if (((prevColumn == k) && (k == l)) || ((column == k) && (k != l))) {
                                int start1 = seq1.getComponent(seq1.firstAlongCircle(row));
                                int s1;
                                if (start1 < seq1.seqLength()) {
                                    s1 = start1;
                                } else {
                                    s1 = start1 / seq1.seqLength() - 1;
                                }
                                int s0 = 0;
                                for (int x = s1; x <= s3; x++) { // counting number of "n" bases to not overcount for alignment
                                    if (seq1.getBase(x).equals("n")) {
                                        s0++;
                                    }
                                }
                                valid3 = (s3 - s1 + 1 - s0) * Q;
                                if (!seq2.getBase(s2).equals("n")) {
                                    valid3 += Q;
                                }
                            } else {
                                valid3 = dp[row][prevColumn];
                                if (!seq2.getBase(s2).equals("n")) {
                                    valid3 = dp[row][prevColumn] + Q;
                                }
                            }
                            dp[row][column] = Math.max(valid2, Math.max(valid3, valid1));
                            if ((valid1 >= valid2) && (valid1 >= valid3)) {
                                back[row][column] = 3;
                            } else if (valid3 >= valid2) {
                                back[row][column] = 2;
                            } else {
                                back[row][column] = 1;
                            }
                        }
                        columnStart = cEnd;
                    } else {  // if it is in the circular part.., for the evaluation on query:
                        // Both pairs. As in globalMatch2D, the cases split on which pair closes
                        // its circle.
                        if (((rowStart2 != rowStart + 1) && ((i != j) || cyclic))
                                || ((columnStart2 != columnStart + 1) && ((k != l) || cyclic))) {
                            if ((rowStart2 != rowStart + 1) && ((j != i) || cyclic)) {
                                if ((columnStart2 != columnStart + 1) && ((l != k) || cyclic)) {
                                    double s;
                                    if (matcher == null) {
                                        s = baseMatch(seq1.getBaseBond(row), seq2.getBaseBond(column));
                                    } else {
                                        s = matcher.baseMatch(seq1.getBaseBond(row), seq2.getBaseBond(column));
                                    }
                                    // Both close their circles. The two pair strings are matched
                                    // on the diagonal, and the result is stored in dpDiag, and in
                                    // dpT or dpPrev when that side has no predecessor, for the
                                    // enclosing calls.
                                    if ((j == i) && cyclic) {
                                        prevRow = row - 1;
                                    }
                                    if ((l == k) && cyclic) {
                                        prevColumn = column - 1;
                                    }
                                    int s1 = seq1.getPairedBase(rowStart2);
                                    int s2 = seq2.getPairedBase(columnStart2);
                                    double valid1 = dp[prevRow][prevColumn] + s;
                                    double valid2;
                                    if (seq1.getBase(s1).equals("n")) {
                                        valid2 = dp[prevRow][column];
                                    } else {
                                        valid2 = dp[prevRow][column] + 2.0 * Q;
                                    }
                                    double valid3;
                                    if (seq2.getBase(s2).equals("n")) {
                                        valid3 = dp[row][prevColumn];
                                    } else {
                                        valid3 = dp[row][prevColumn] + 2.0 * Q;
                                    }
                                    double max = Math.max(valid1, Math.max(valid2, valid3));
                                    dp[row][column] = max;
                                    dpDiag[row][column] = max;
                                    if (seq1.beforeAlongCircle(row) == -1) {
                                        dpT[column][row] = max;
                                    }
                                    if (seq2.beforeAlongCircle(column) == -1) {
                                        dpPrev[row][column] = max;
                                    }
                                    if ((valid1 >= valid2) && (valid1 >= valid3)) {
                                        back1[row][column] = 1;
                                    } else if (valid2 >= valid3) {
                                        back1[row][column] = 2;
                                    } else {
                                        back1[row][column] = 3;
                                    }
                                } else {
                                    // Row closes, column follows. The column helix's inside is
                                    // aligned against this row, with back2 codes 1 for the inside,
                                    // 3 for the row step and 2 for the column step.
                                    if ((i == j) && cyclic) {
                                        prevRow = j - 1;
                                    }
                                    if ((l == k) && (!cyclic)) {
                                        prevColumn = seq2.beforeAlongCircle(column);
                                    }
                                    double valid1;
                                    if ((l == k) && (!cyclic)) {
                                        int start1 = seq1.getComponent(seq1.firstAlongCircle(row));
                                        int s0;
                                        if (start1 < seq1.seqLength()) {
                                            s0 = start1;
                                        } else {
                                            s0 = start1 / seq1.seqLength() - 1;
                                        }
                                        if (s0 == 0) {
                                            valid1 = dpDiag[row][column];
                                        } else {
                                            int start2 = seq2.getComponent(seq2.firstAlongCircle(column));
                                            int s1;
                                            if (start2 < seq2.seqLength()) {
                                                s1 = start2;
                                            } else {
                                                s1 = start2 / seq2.seqLength() - 1;
                                            }
                                            valid1 = dpDiag[row][column] + (columnStart2 - s1) * Q;
                                        }
                                    } else {
                                        int first = i;
                                        if (i == j) {
                                            first = seq1.firstAlongCircle(i - 1);
                                        }
                                        // temporarily load the transposed values into the column for the sub-alignment
                                        double[] saved = new double[row - first + 1];
                                        for (int x = 0; x < saved.length; x++) {
                                            saved[x] = dp[x + first][column];
                                            dp[x + first][column] = dpT[column][x + first];
                                        }
                                        valid1 = motifDetector(seq1, row, row, seq2, prevColumn + 1, column, dp, dpPrev, dpT, dpDiag, back, back1, back2, back3, true, matcher, Q);
                                        dpDiag[row][column] = valid1;
                                        int start1 = seq1.getComponent(seq1.firstAlongCircle(row));
                                        int s0;
                                        if (start1 < seq1.seqLength()) {
                                            s0 = start1;
                                        } else {
                                            s0 = start1 / seq1.seqLength() - 1;
                                        }
                                        if (s0 != 0) {
                                            int start2 = seq2.getComponent(seq2.firstAlongCircle(column));
                                            int s1;
                                            if (start2 < seq2.seqLength()) {
                                                s1 = start2;
                                            } else {
                                                s1 = start2 / seq2.seqLength() - 1;
                                            }
                                            valid1 += (columnStart2 - s1) * Q;
                                        }
                                        for (int x = 0; x < saved.length; x++) {
                                            dp[x + first][column] = saved[x];
                                        }
                                    }
                                    int s2 = seq2.getPairedBase(columnStart2);
                                    double valid2 = dp[row][prevColumn] + (s2 - columnStart2 + 1) * Q;
                                    int s1 = seq1.getPairedBase(rowStart2);
                                    double valid3;
                                    if (seq1.getBase(s1).equals("n")) {
                                        valid3 = dp[prevRow][column];
                                    } else {
                                        valid3 = dp[prevRow][column] + 2.0 * Q;
                                    }
                                    double max = Math.max(valid1, Math.max(valid2, valid3));
                                    dp[row][column] = max;
                                    dpPrev[row][column] = max;
                                    if ((valid1 >= valid2) && (valid1 >= valid3)) {
                                        back2[row][column] = 1;
                                    } else if (valid3 >= valid2) {
                                        back2[row][column] = 3;
                                    } else {
                                        back2[row][column] = 2;
                                    }
                                }
                            } else {
                                // Column closes, row follows. The row helix's inside is aligned
                                // against this column, with back3 codes in [column][row] order: 1
                                // for the inside, 3 for the column step and 2 for the row step.
                                if ((k == l) && cyclic) {
                                    prevColumn = l - 1;
                                }
                                double valid1;
                                if ((j == i) && (!cyclic)) {
                                    prevRow = seq1.beforeAlongCircle(row);
                                    int start1 = seq1.getComponent(seq1.firstAlongCircle(row));
                                    int s1;
                                    if (start1 < seq1.seqLength()) {
                                        s1 = start1;
                                    } else {
                                        s1 = start1 / seq1.seqLength() - 1;
                                    }
                                    int s0 = 0;
                                    for (int x = s1; x < rowStart2; x++) { // counting number of "n" bases to not overcount for alignment
                                        if (seq1.getBase(x).equals("n")) {
                                            s0++;
                                        }
                                    }
                                    valid1 = dpDiag[row][column] + (rowStart2 - s1 - s0) * Q;
                                } else {
                                    int first = k;
                                    if (k == l) {
                                        first = seq2.firstAlongCircle(k - 1);
                                    }
                                    // temporarily load the previous values into the row for the sub-alignment
                                    double[] saved = new double[column - first + 1];
                                    for (int x = 0; x < saved.length; x++) {
                                        saved[x] = dp[row][x + first];
                                        dp[row][x + first] = dpPrev[row][x + first];
                                    }
                                    double sub = motifDetector(seq1, prevRow + 1, row, seq2, column, column, dp, dpPrev, dpT, dpDiag, back, back1, back2, back3, true, matcher, Q);
                                    dpDiag[row][column] = sub;
                                    int start1 = seq1.getComponent(seq1.firstAlongCircle(row));
                                    int s1;
                                    if (start1 < seq1.seqLength()) {
                                        s1 = start1;
                                    } else {
                                        s1 = start1 / seq1.seqLength() - 1;
                                    }
                                    int s0 = 0;
                                    for (int x = s1; x < rowStart2; x++) { // counting number of "n" bases to not overcount for alignment
                                        if (seq1.getBase(x).equals("n")) {
                                            s0++;
                                        }
                                    }
                                    valid1 = sub + (rowStart2 - s1 - s0) * Q;
                                    for (int x = 0; x < saved.length; x++) {
                                        dp[row][x + first] = saved[x];
                                    }
                                }
                                int s1 = seq1.getPairedBase(rowStart2);
                                int gap1 = 0;
                                for (int x = rowStart2; x <= s1; x++) { // counting number of "n" bases to not overcount for alignment
                                    if (seq1.getBase(x).equals("n")) {
                                        gap1++;
                                    }
                                }
                                double valid2 = dp[prevRow][column] + (s1 - rowStart2 + 1 - gap1) * Q;
                                double valid3;
                                if (seq2.getBase(seq2.getPairedBase(columnStart2)).equals("n")) {
                                    valid3 = dp[row][prevColumn];
                                } else {
                                    valid3 = dp[row][prevColumn] + 2.0 * Q;
                                }
                                double max = Math.max(valid1, Math.max(valid2, valid3));
                                dp[row][column] = max;
                                dpT[column][row] = max;
                                if ((valid1 >= valid2) && (valid1 >= valid3)) {
                                    back3[column][row] = 1;
                                } else if (valid3 >= valid2) {
                                    back3[column][row] = 3;
                                } else {
                                    back3[column][row] = 2;
                                }
                            }
                        } else {
                            // Both pairs follow their previous components. The options are:
                            // matched helices with aligned insides (valid1), one whole helix
                            // against the other's circle prefix (valid4, valid5), or a whole helix
                            // left unmatched on either side.
                            double s;
                            if (((i == j) && (!cyclic)) || ((k == l) && (!cyclic))) {
                                s = dpDiag[row][column];
                                if ((i == j) && (!cyclic)) {
                                    prevRow = seq1.beforeAlongCircle(row);
                                }
                                if ((k == l) && (!cyclic)) {
                                    prevColumn = seq2.beforeAlongCircle(column);
                                }
                            } else {
                                // temporarily load the previous and transposed values for the sub-alignment
                                double[] savedRow = new double[column - prevColumn];
                                for (int x = 0; x < savedRow.length; x++) {
                                    savedRow[x] = dp[row][x + (prevColumn + 1)];
                                    dp[row][x + (prevColumn + 1)] = dpPrev[row][x + (prevColumn + 1)];
                                }
                                double[] savedColumn = new double[row - prevRow];
                                for (int x = 0; x < savedColumn.length; x++) {
                                    savedColumn[x] = dp[x + (prevRow + 1)][column];
                                    dp[x + (prevRow + 1)][column] = dpT[column][x + (prevRow + 1)];
                                }
                                s = motifDetector(seq1, prevRow + 1, row, seq2, prevColumn + 1, column, dp, dpPrev, dpT, dpDiag, back, back1, back2, back3, cyclic, matcher, Q);
                                dpDiag[row][column] = s;
                                for (int x = 0; x < savedRow.length; x++) {
                                    dp[row][x + (prevColumn + 1)] = savedRow[x];
                                }
                                for (int x = 0; x < savedColumn.length; x++) {
                                    dp[x + (prevRow + 1)][column] = savedColumn[x];
                                }
                            }
                            double valid1 = dp[prevRow][prevColumn] + s;
                            double valid4;
                            if ((i == j) && (!cyclic)) {
                                int start1 = seq1.getComponent(seq1.firstAlongCircle(row));
                                int s1;
                                if (start1 < seq1.seqLength()) {
                                    s1 = start1;
                                } else {
                                    s1 = start1 / seq1.seqLength() - 1;
                                }
                                int s0 = 0;
                                for (int x = s1; x < rowStart2; x++) { // counting number of "n" bases to not overcount for alignment
                                    if (seq1.getBase(x).equals("n")) {
                                        s0++;
                                    }
                                }
                                valid4 = dpPrev[row][column] + (rowStart2 - s1 - s0) * Q;
                            } else {
                                int first = k;
                                if (k == l) {
                                    first = seq2.firstAlongCircle(k);
                                }
                                double[] saved = new double[prevColumn - first + 1];
                                for (int x = 0; x < saved.length; x++) {
                                    saved[x] = dp[row][x + first];
                                    dp[row][x + first] = dpPrev[row][x + first];
                                }
                                double sub = motifDetector(seq1, prevRow + 1, row, seq2, column, column, dp, dpPrev, dpT, dpDiag, back, back1, back2, back3, false, matcher, Q);
                                dpPrev[row][column] = sub;
                                int start1 = seq1.getComponent(seq1.firstAlongCircle(row));
                                int s1;
                                if (start1 < seq1.seqLength()) {
                                    s1 = start1;
                                } else {
                                    s1 = start1 / seq1.seqLength() - 1;
                                }
                                int s0 = 0;
                                for (int x = s1; x < rowStart2; x++) { // counting number of "n" bases to not overcount for alignment
                                    if (seq1.getBase(x).equals("n")) {
                                        s0++;
                                    }
                                }
                                valid4 = sub + (rowStart2 - s1 - s0) * Q;
                                for (int x = 0; x < saved.length; x++) {
                                    dp[row][x + first] = saved[x];
                                }
                            }
                            double valid5;
                            if ((k == l) && (!cyclic)) {
                                int start1 = seq1.getComponent(seq1.firstAlongCircle(row));
                                int s0;
                                if (start1 < seq1.seqLength()) {
                                    s0 = start1;
                                } else {
                                    s0 = start1 / seq1.seqLength() - 1;
                                }
                                if (s0 == 0) {
                                    valid5 = dpT[column][row];
                                } else {
                                    int start2 = seq2.getComponent(seq2.firstAlongCircle(column));
                                    int s1;
                                    if (start2 < seq2.seqLength()) {
                                        s1 = start2;
                                    } else {
                                        s1 = start2 / seq2.seqLength() - 1;
                                    }
                                    valid5 = dpT[column][row] + (columnStart2 - s1) * Q;
                                }
                            } else {
                                int first = i;
                                if (i == j) {
                                    first = seq1.firstAlongCircle(i);
                                }
                                double[] saved = new double[prevRow - first + 1];
                                for (int x = 0; x < saved.length; x++) {
                                    saved[x] = dp[x + first][column];
                                    dp[x + first][column] = dpT[column][x + first];
                                }
                                valid5 = motifDetector(seq1, row, row, seq2, prevColumn + 1, column, dp, dpPrev, dpT, dpDiag, back, back1, back2, back3, false, matcher, Q);
                                dpT[column][row] = valid5;
                                int start1 = seq1.getComponent(seq1.firstAlongCircle(row));
                                int s0;
                                if (start1 < seq1.seqLength()) {
                                    s0 = start1;
                                } else {
                                    s0 = start1 / seq1.seqLength() - 1;
                                }
                                if (s0 != 0) {
                                    int start2 = seq2.getComponent(seq2.firstAlongCircle(column));
                                    int s1;
                                    if (start2 < seq2.seqLength()) {
                                        s1 = start2;
                                    } else {
                                        s1 = start2 / seq2.seqLength() - 1;
                                    }
                                    valid5 += (columnStart2 - s1) * Q;
                                }
                                for (int x = 0; x < saved.length; x++) {
                                    dp[x + first][column] = saved[x];
                                }
                            }
                            int s1 = seq1.getPairedBase(rowStart2);
                            int s2 = seq2.getPairedBase(columnStart2);
                            int gap1 = 0;
                            int gap2 = 0;
                            for (int x = rowStart2; x <= s1; x++) { // counting number of "n" bases to not overcount for alignment
                                if (seq1.getBase(x).equals("n")) {
                                    gap1++;
                                }
                            }
                            double valid2 = dp[prevRow][column] + (s1 - rowStart2 + 1 - gap1) * Q;
                            double valid3 = dp[row][prevColumn] + (s2 - columnStart2 + 1 - gap2) * Q;
                            /* assign maximum to the dp matrix */
                            dp[row][column] = Math.max(valid1, Math.max(valid2, Math.max(valid3, Math.max(valid4, valid5))));
                            // Codes: 1 is the matched helices, 4 and 5 are the one-sided inside
                            // options, 2 skips the row helix and 3 skips the column helix.
                            if ((valid1 >= valid2) && (valid1 >= valid3) && (valid1 >= valid4) && (valid1 >= valid5)) {
                                back[row][column] = 1;
                            } else if ((valid4 >= valid2) && (valid4 >= valid3) && (valid4 >= valid5)) {
                                back[row][column] = 4;
                            } else if ((valid5 >= valid2) && (valid5 >= valid3)) {
                                back[row][column] = 5;
                            } else if (valid2 >= valid3) {
                                back[row][column] = 2;
                            } else {
                                back[row][column] = 3;
                            }
                        }
                        columnStart = cEnd % seq2.seqLength();
                    }

                    prevColumn = column;
                    column = seq2.nextAlongCircle(column);
                    if (column != -1) {
                        cEnd = seq2.getComponent(column);
                        if (cEnd < seq2.seqLength()) {
                            columnStart2 = cEnd;
                        } else {
                            columnStart2 = cEnd / seq2.seqLength() - 1;
                        }
                    }
                } while ((column != -1) && (column <= l));
                rowStart = rEnd % seq1.seqLength();
            }
            prevRow = row;
            row = seq1.nextAlongCircle(row);
            if (row != -1) {
                rEnd = seq1.getComponent(row);
                if (rEnd < seq1.seqLength()) {
                    rowStart2 = rEnd;
                } else {
                    rowStart2 = rEnd / seq1.seqLength() - 1;
                }
            }
        } while ((row != -1) && (row <= j));
        return dp[j][l];
    }



	// private methods
	/* motifMap2D is used to align two secondary structures, as done in motif maps
	 * returns the best score found in the last row of score
	 * trace, circleTrace, semiTrace1 and semiTrace2 are the traceback matrices
	 * if pairs1 and pairs2 are not null, then motifMap2D also does the backtracing, and fills the pairs1 & pairs2 arrays with the aligned partners (1-based).
	 */
	private static double motifMap2D(RNA_2 rna1,int[] pairs1, RNA_2 rna2,int[] pairs2,byte[][] trace,byte[][] circleTrace, byte[][] semiTrace1,byte[][] semiTrace2, double[][] score, double[][] score1) {
		
		// Best cell of the last row, meaning all of rna1 against rna2 components 0..j for any j,
		// so rna2 may end early. Scanning j downward with a strict > keeps the largest j among
		// equal scores.
		double bestScore=Double.NEGATIVE_INFINITY;
		int start2=0;
		int N1=rna1.postOrderPairs.size();
		int N2=rna2.postOrderPairs.size();
		for(int j=N2-1;j>=0;j--) {
			if(score[N1-1][j]>bestScore) {
				bestScore=score[N1-1][j];
				start2=j;
			}
		}
				
		// The traceback starts bound on a side only when that side's end component has a
		// predecessor on its circle.
		boolean result1=(rna1.beforeAlongCircle(N1-1)!=-1)?true:false;
		boolean result2=(rna2.beforeAlongCircle(start2)!=-1)?true:false;
		if(pairs1!=null && pairs2!=null)
			traceMotifMap2D(rna1,0,N1-1,pairs1,rna2,0,start2,pairs2,trace,circleTrace,semiTrace1,semiTrace2,result1,result2);

		return bestScore;
	}
	/**
	 * Walks from (l1, l2) back towards (s1, s2) over the motifDetector or profileDetector traces,
	 * recursing into helices. An unknown code prints the state and ends the JVM with status 0.
	 */
	private static void traceMotifMap2D(RNA_2 rna1, int s1, int l1, int[] pairs1, RNA_2 rna2, int s2, int l2, int[] pairs2,
			byte[][] trace, byte[][] circleTrace, byte[][] semiTrace1, byte[][] semiTrace2, boolean flag1, boolean flag2) {
		boolean singleFlag1, singleFlag2, pairFlag1, pairFlag2;

		// A side is bound only if the caller says so and l has a predecessor on its circle. Bound
		// sides read trace; unbound ones read the semi traces.
		singleFlag1=flag1;
		if(rna1.beforeAlongCircle(l1)==-1)
			singleFlag1=false;
		singleFlag2=flag2;
		if(rna2.beforeAlongCircle(l2)==-1)
			singleFlag2=false;

		int component1, component2;
		while(true) {
			
			component1=rna1.getComponent(l1);
			component2=rna2.getComponent(l2);
			// pairFlag1 and pairFlag2 are true when the component is a single base.
			pairFlag1=(component1<rna1.seqLength())?true:false;
			pairFlag2=(component2<rna2.seqLength())?true:false;
			
			// Two single bases: 1 records the 1-based pair and steps both sides, 3 steps rna1, 2
			// steps rna2.
			if(pairFlag1&&pairFlag2) {// pair&pair
				if(trace[l1][l2]==1) {
					
					pairs1[component1]=component2+1;
					pairs2[component2]=component1+1;
					l1=rna1.beforeAlongCircle(l1);
					l2=rna2.beforeAlongCircle(l2);
					singleFlag1=(rna1.beforeAlongCircle(l1)==-1)?false:true;
					singleFlag2=(rna2.beforeAlongCircle(l2)==-1)?false:true;
				}else if(trace[l1][l2]==3) {
					
					l1=rna1.beforeAlongCircle(l1);
					singleFlag1=(rna1.beforeAlongCircle(l1)==-1)?false:true;
				}else if(trace[l1][l2]==2) {
					
					l2=rna2.beforeAlongCircle(l2);
					singleFlag2=(rna2.beforeAlongCircle(l2)==-1)?false:true;
				}else {
					System.out.println("!!!!!!   ERROR !!!!!!!!");
					System.out.println("single1 : "+pairFlag1 +"  single2:"+pairFlag2);
					System.out.println("flag1 : "+singleFlag1 +"  flag2:"+singleFlag2);
					System.out.println("trace["+l1+"]["+l2+"]: "+trace[l1][l2]);
					System.exit(0);
				}				
			}
			else if(pairFlag1) {//pair&&single
				// rna1 single, rna2 pair on its bound side: 1 steps rna2, 2 steps rna1, and 3
				// continues inside the rna2 helix and ends this level.
				if(singleFlag2) {
					if(trace[l1][l2]==1) {
						l2=rna2.beforeAlongCircle(l2);
						singleFlag2=(rna2.beforeAlongCircle(l2)==-1)?false:true;
					}
					else if(trace[l1][l2]==2) {
						l1=rna1.beforeAlongCircle(l1);
						singleFlag1=(rna1.beforeAlongCircle(l1)==-1)?false:true;
					}
					else if(trace[l1][l2]==3) {// if pair jumped
						
						traceMotifMap2D(rna1, s1, l1, pairs1, rna2, rna2.beforeAlongCircle(l2)+1, l2, pairs2, trace, circleTrace, semiTrace1, semiTrace2,singleFlag1,false);
						return;
					}
					else {
						System.out.println("!!!!!!   ERROR !!!!!!!!");
						System.out.println("single1 : "+pairFlag1 +"  single2:"+pairFlag2);
						System.out.println("flag1 : "+singleFlag1 +"  flag2:"+singleFlag2);
						System.out.println("trace["+l1+"]["+l2+"]: "+trace[l1][l2]);
						System.exit(0);	
					}
				}
				else if(!singleFlag2) {
					// Unbound rna2 pair: semiTrace2 is read in [rna2][rna1] order. 11 moves one
					// post-order step into the helix and 12 steps rna1.
					if(semiTrace2[l2][l1]==11) {
						l2--;
						singleFlag2=(rna2.beforeAlongCircle(l2)==-1)?false:true;
					}
					else if(semiTrace2[l2][l1]==12) {
						l1=rna1.beforeAlongCircle(l1);
						singleFlag1=(rna1.beforeAlongCircle(l1)==-1)?false:true;
					}
					else {
						System.out.println("!!!!!!   ERROR !!!!!!!!");
						System.out.println("single1 : "+pairFlag1 +"  single2:"+pairFlag2);
						System.out.println("flag1 : "+singleFlag1 +"  flag2:"+singleFlag2);
						System.out.println("semiTrace2["+l2+"]["+l1+"]: "+semiTrace2[l2][l1]);
						System.exit(0);
					}
				}
			}
			else if(pairFlag2) {//single&&pair
				// Mirror of the case above with rna1 holding the pair and semiTrace1 read in
				// [rna1][rna2] order.
				if(singleFlag1) {
					if(trace[l1][l2]==1) {
						l1=rna1.beforeAlongCircle(l1);
						singleFlag1=(rna1.beforeAlongCircle(l1)==-1)?false:true;
					}
					else if(trace[l1][l2]==2) {
						l2=rna2.beforeAlongCircle(l2);
						singleFlag2=(rna2.beforeAlongCircle(l2)==-1)?false:true;
					}
					else if(trace[l1][l2]==3) {// if pair jumped
						
						traceMotifMap2D(rna1, rna1.beforeAlongCircle(l1)+1, l1, pairs1, rna2, s2, l2, pairs2, trace, circleTrace, semiTrace1, semiTrace2,false,singleFlag2);
						return;
					}
					else {
						System.out.println("!!!!!!   ERROR !!!!!!!!");
						System.out.println("single1 : "+pairFlag1 +"  single2:"+pairFlag2);
						System.out.println("flag1 : "+singleFlag1 +"  flag2:"+singleFlag2);
						System.out.println("trace["+l1+"]["+l2+"]: "+trace[l1][l2]);
						System.exit(0);	
					}
				}
				else if(!singleFlag1) {
					if(semiTrace1[l1][l2]==11) {
						l1--;
						singleFlag1=(rna1.beforeAlongCircle(l1)==-1)?false:true;
					}
					else if(semiTrace1[l1][l2]==12) {
						l2=rna2.beforeAlongCircle(l2);
						singleFlag2=(rna2.beforeAlongCircle(l2)==-1)?false:true;
					}
					else {
						System.out.println("!!!!!!   ERROR !!!!!!!!");
						System.out.println("single1 : "+pairFlag1 +"  single2:"+pairFlag2);
						System.out.println("flag1 : "+singleFlag1 +"  flag2:"+singleFlag2);
						System.out.println("semiTrace1["+l1+"]["+l2+"]: "+semiTrace1[l1][l2]);
						System.exit(0);
					}
				}
			}
			else if(singleFlag1&&singleFlag2) {// single&&single
				
				// Both pairs bound. preStart is the first index of each helix's part of the
				// circle. Code 1 splits into the prefix before both helices and the two helices
				// themselves; codes 5 and 4 keep one side whole.
				int preStart1=rna1.beforeAlongCircle(l1)+1;
				int preStart2=rna2.beforeAlongCircle(l2)+1;
				byte choice=trace[l1][l2];
				if(choice==2) {
					l1=rna1.beforeAlongCircle(l1);
					singleFlag1=(rna1.beforeAlongCircle(l1)==-1)?false:true;
					
				}else if(choice==3) {
					l2=rna2.beforeAlongCircle(l2);
					singleFlag2=(rna2.beforeAlongCircle(l2)==-1)?false:true;
					
				}else if(choice==1) {
					traceMotifMap2D(rna1, s1, preStart1-1, pairs1, rna2, s2, preStart2-1, pairs2, trace, circleTrace, semiTrace1, semiTrace2,
							rna1.beforeAlongCircle(preStart1-1)!=-1, rna2.beforeAlongCircle(preStart2-1)!=-1);
					traceMotifMap2D(rna1, preStart1, l1, pairs1, rna2, preStart2, l2, pairs2, trace, circleTrace, semiTrace1, semiTrace2, false, false);
					return;
				}else if(choice==5) {// if pair jumped
					traceMotifMap2D(rna1, s1, l1, pairs1, rna2, preStart2, l2, pairs2, trace, circleTrace, semiTrace1, semiTrace2,singleFlag1,false);
					return;
				}else if(choice==4) {
					traceMotifMap2D(rna1, preStart1, l1, pairs1, rna2, s2, l2, pairs2, trace, circleTrace, semiTrace1, semiTrace2,false,singleFlag1);
					return;
				}
				else {
					System.out.println("!!!!!!   ERROR !!!!!!!!");
					System.out.println("single1 : "+pairFlag1 +"  single2:"+pairFlag2);
					System.out.println("flag1 : "+singleFlag1 +"  flag2:"+singleFlag2);
					System.out.println("trace["+l1+"]["+l2+"]: "+trace[l1][l2]);
					System.exit(0);
				}
			}
			else if(singleFlag1) {
				
				// Only rna1 bound: 1 enters the rna1 helix against the rna2 range, 2 continues
				// with rna1 before the helix, and 3 moves rna2 one post-order step.
				int preStart1=rna1.beforeAlongCircle(l1)+1;
				byte choice=semiTrace2[l2][l1];
				if(choice==1) {
					traceMotifMap2D(rna1, preStart1, l1, pairs1, rna2, s2, l2, pairs2, trace, circleTrace, semiTrace1, semiTrace2, false, false);
					return ;
				}else if(choice==2) {
					traceMotifMap2D(rna1, s1, preStart1-1, pairs1, rna2, s2, l2, pairs2, trace, circleTrace, semiTrace1, semiTrace2,
							rna1.beforeAlongCircle(preStart1-1)!=-1, false);
					return ;
				}else if(choice==3) {
					l2--;
					singleFlag2=(rna2.beforeAlongCircle(l2)==-1)?false:true;
				}
				else {
					System.out.println("!!!!!!   ERROR !!!!!!!!");
					System.out.println("single1 : "+pairFlag1 +"  single2:"+pairFlag2);
					System.out.println("flag1 : "+singleFlag1 +"  flag2:"+singleFlag2);
					System.out.println("semiTrace2["+l2+"]["+l1+"]: "+semiTrace2[l2][l1]);
					System.exit(0);
				}
			}
			else if(singleFlag2) {
				
				// Only rna2 bound, mirroring the case above with semiTrace1.
				int preStart2=rna2.beforeAlongCircle(l2)+1;
				byte choice=semiTrace1[l1][l2];
				if(choice==1) {
					traceMotifMap2D(rna1, s1, l1, pairs1, rna2, preStart2, l2, pairs2, trace, circleTrace, semiTrace1, semiTrace2, false, false);
					return ;
				}else if(choice==2) {
					traceMotifMap2D(rna1, s1, l1, pairs1, rna2, s2, preStart2-1, pairs2, trace, circleTrace, semiTrace1, semiTrace2, false,
							rna2.beforeAlongCircle(preStart2-1)!=-1);
					return ;
				}else if(choice==3) {
					l1--;
					singleFlag1=(rna1.beforeAlongCircle(l1)==-1)?false:true;
				}
				else {
					System.out.println("!!!!!!   ERROR !!!!!!!!");
					System.out.println("single1 : "+pairFlag1 +"  single2:"+pairFlag2);
					System.out.println("flag1 : "+singleFlag1 +"  flag2:"+singleFlag2);
					System.out.println("semiTrace1["+l1+"]["+l2+"]: "+semiTrace1[l1][l2]);
					System.exit(0);
				}
			}
			else if(!singleFlag1&&!singleFlag2) {
				// Both pairs unbound: 3 and 2 move one side one post-order step, and 1 records
				// both ends of both pairs.
				byte choice=circleTrace[l1][l2];
				if(choice==3) {
					l2--;
					singleFlag2=(rna2.beforeAlongCircle(l2)==-1)?false:true;
				}else if(choice==2) {
					l1--;
					singleFlag1=(rna1.beforeAlongCircle(l1)==-1)?false:true;
				}else if(choice==1) {
					// the component encodes both ends: (head+1)*seqLength+tail
					int head1=component1/rna1.seqLength()-1;
					int tail1=component1%rna1.seqLength();
					int head2=component2/rna2.seqLength()-1;
					int tail2=component2%rna2.seqLength();
					pairs1[head1]=head2+1;
					pairs1[tail1]=tail2+1;
					pairs2[head2]=head1+1;
					pairs2[tail2]=tail1+1;
					l1--;
					l2--;
					singleFlag1=(rna1.beforeAlongCircle(l1)==-1)?false:true;
					singleFlag2=(rna2.beforeAlongCircle(l2)==-1)?false:true;
				}else {
					System.out.println("!!!!!!   ERROR !!!!!!!!");
					System.out.println("single1 : "+pairFlag1 +"  single2:"+pairFlag2);
					System.out.println("flag1 : "+singleFlag1 +"  flag2:"+singleFlag2);
					System.out.println("circleTrace["+l1+"]["+l2+"]: "+circleTrace[l1][l2]);
					System.out.println("choice: "+choice);
					System.exit(0);
				}
			}
			// Stops as soon as either side steps past its start.
			if(s1>l1 || s2>l2)
				break;
		}
		
		return;
	}
	


    /**
     * Fills the score tables A, B, C, D and the trace tables trA, trB, trC, trD for the rows
     * row_start..row_end of r against the columns col_start..col_end of c. Where a component
     * ends, the inner range is scored by a recursive call, with the affected table cells swapped
     * out for the call and put back afterwards. Returns A[row_end][col_end].
     */
    private static double profileDetector(RNA_2 r, int row_start, int row_end, RNA_2 c, int col_start, int col_end, double [][] A, double [][] B, double [][] C, double [][] D,
                                  byte [][] trA, byte [][] trB, byte [][] trC, byte [][] trD, boolean over_a_seam, ProfileMatcher prof, double gapPenalty){
        // Same walk as motifDetector but with a profile. A row component is scored against each
        // column letter by prof.getScore(letter, i), a gap against the row component by
        // prof.getScore("-", i), and a gap in the column by gapPenalty.
        int i = row_start;        int prev_i = i;
        if (row_start == row_end && r.beforeAlongCircle(row_start) != -1)
            prev_i = r.beforeAlongCircle(row_start);
        int start_i = r.getComponent(i);
        int starting_i_value;       int i_component;
        if (start_i < r.seqLength())        {   starting_i_value = start_i;         i_component = start_i;          }
        else                                {   starting_i_value = start_i % r.seqLength();    i_component =  start_i / r.seqLength() - 1;   }

        do{
            if (start_i < r.seqLength()) {
                int j = col_start;            int prev_j = j;
                if (col_start == col_end && c.beforeAlongCircle(col_start) != -1)   prev_j = c.beforeAlongCircle(col_start);
                int start_j = c.getComponent(j);
                int starting_j_value;       int j_component;
                if (start_j < c.seqLength())    {       starting_j_value = start_j;          j_component = start_j;     }
                else                            {       starting_j_value = start_j % c.seqLength();      j_component = start_j / c.seqLength() - 1;   }

                while (true) {
                    if (start_j < c.seqLength()) {
                        double match_score = prof.getScore(c.getBaseBond(j), i);
                        double gap_sum = 0.0;
                        double aligned_score;
                        if (prev_i == row_start && row_start == row_end || prev_j == col_start && col_start == col_end
                                || row_start == i && row_start != row_end || col_start == j && col_start != col_end) {
                            if (i_component == 0) {
                                aligned_score = match_score;
                            } else {
                                int first_k;
                                // Finds the first component of the row's circle; while that is a
                                // pair, it moves to the component before it and takes the first of
                                // that circle, until a single base is reached. The profile's gap
                                // scores from there to i price an unaligned prefix.
                                for (first_k = r.firstAlongCircle(i); r.getComponent(first_k) > r.seqLength(); first_k = r.firstAlongCircle(first_k - 1)) {}
                                for (int k = first_k; k < i; k++)
                                    gap_sum += prof.getScore("-", k);
                                int start_2 = c.getComponent(c.firstAlongCircle(j));
                                int j_2;
                                if (start_2 < c.seqLength())  {  j_2 = start_2;  }
                                else                          {  j_2 = start_2 / c.seqLength() - 1;  }
                                // Leading bases of the column circle are charged gapPenalty each.
                                aligned_score = gap_sum + ((j_component - j_2) * gapPenalty + match_score);
                            }
                        } else {
                            aligned_score = A[prev_i][prev_j] + match_score;
                        }

                        double gap_value;
                        if (prev_j == col_start && col_start == col_end || col_start == j && col_start != col_end) {
                            gap_value = gapPenalty;
                            int first_k;
                            for (first_k = r.firstAlongCircle(i); r.getComponent(first_k) > r.seqLength(); first_k = r.firstAlongCircle(first_k - 1)) {}
                            for (int k = first_k; k <= i; k++)
                                gap_value += prof.getScore("-", k);
                        } else {
                            gap_value = A[i][prev_j] + gapPenalty;
                        }

                        double gap_score;
                        if (prev_i == row_start && row_start == row_end || row_start == i && row_start != row_end) {
                            if (i_component == 0) {
                                int start_2 = c.getComponent(c.firstAlongCircle(j));
                                int j_2;
                                if (start_2 < c.seqLength())  {  j_2 = start_2;  }
                                else                          {  j_2 = start_2 / c.seqLength() - 1;  }
                                gap_score = (c.getComponent(j) - j_2 + 1) * gapPenalty + prof.getScore("-", i);
                            } else {
                                int start_2 = c.getComponent(c.firstAlongCircle(j));
                                int j_2;
                                if (start_2 < c.seqLength())  {  j_2 = start_2;  }
                                else                          {  j_2 = start_2 / c.seqLength() - 1;  }
                                gap_score = (c.getComponent(j) - j_2 + 1) * gapPenalty + prof.getScore("-", i);
                            }
                        } else {
                            gap_score = A[prev_i][j] + prof.getScore("-", i);
                        }

                        //which one is best?
                        A[i][j] = Math.max(aligned_score, Math.max(gap_value, gap_score));
                        if (aligned_score >= gap_value && aligned_score >= gap_score)
                            trA[i][j] = 1;        //aligned
                        else if (gap_value >= gap_score)
                            trA[i][j] = 2;        //gap in the second sequence
                        else
                            trA[i][j] = 3;        //gap in the first sequence
                        starting_j_value = start_j;
                    } else {
                        //end of a component along j
                        if (j_component != starting_j_value + 1 && (col_end != col_start || over_a_seam)) {
                            // Column pair that closes its circle. C[j][i] keeps the value, and trD
                            // gets 12 for the stored-inside path or 11 for extending with two
                            // column gaps.
                            int paired = c.getPairedBase(j_component);
                            double gap_score;
                            if (col_end == col_start && over_a_seam) {
                                prev_j = j - 1;
                                if (i == row_start) {
                                    if (i_component != 0)
                                        gap_score = (paired - j_component + 1) * gapPenalty + prof.getScore("-", i);
                                    else
                                        gap_score = prof.getScore("-", i);
                                } else {
                                    gap_score = C[j][prev_i] + prof.getScore("-", i);
                                }
                            } else if (prev_i == row_start && row_start == row_end || i == row_start && row_start != row_end) {
                                if (i_component != 0)
                                    gap_score = (paired - j_component + 1) * gapPenalty + prof.getScore("-", i);
                                else
                                    gap_score = prof.getScore("-", i);
                            } else {
                                gap_score = C[j][prev_i] + prof.getScore("-", i);
                            }
                            double extend_score = A[i][prev_j] + 2.0 * gapPenalty;
                            double best = Math.max(extend_score, gap_score);
                            A[i][j] = best;
                            C[j][i] = best;
                            if (gap_score >= extend_score)
                                trD[j][i] = 12;
                            else
                                trD[j][i] = 11;
                        } else {
                            // Column pair that follows. The inside score comes from C or from
                            // recursion, and then the extend, row-gap and inside options compete:
                            // trA 3 is the inside, 2 the row step, 1 the column step.
                            if (col_end == col_start && !over_a_seam)
                                prev_j = c.beforeAlongCircle(j);
                            double inner_score;
                            if (col_end == col_start && !over_a_seam) {
                                int start_2 = r.getComponent(r.firstAlongCircle(i));
                                int i_2;
                                if (start_2 < r.seqLength())  {  i_2 = start_2;  }
                                else                          {  i_2 = start_2 / r.seqLength() - 1;  }
                                if (i_2 == 0) {
                                    inner_score = C[j][i];
                                } else {
                                    int start_3 = c.getComponent(c.firstAlongCircle(j));
                                    int j_2;
                                    if (start_3 < c.seqLength())  {  j_2 = start_3;  }
                                    else                          {  j_2 = start_3 / c.seqLength() - 1;  }
                                    inner_score = C[j][i] + (j_component - j_2) * gapPenalty;
                                }
                            } else {
                                int first_row = row_start;
                                if (row_start == row_end)
                                    first_row = r.firstAlongCircle(i);
                                double[] saved = new double[i - first_row + 1];
                                for (int n = 0; n < saved.length; n++) {
                                    saved[n] = A[n + first_row][j];
                                    A[n + first_row][j] = C[j][n + first_row];
                                }
                                inner_score = profileDetector(r, i, i, c, prev_j + 1, j, A, B, C, D, trA, trB, trC, trD,
                                        over_a_seam, prof, gapPenalty);
                                C[j][i] = inner_score;
                                int start_2 = r.getComponent(r.firstAlongCircle(i));
                                int i_2;
                                if (start_2 < r.seqLength())  {  i_2 = start_2;  }
                                else                          {  i_2 = start_2 / r.seqLength() - 1;  }
                                if (i_2 != 0) {
                                    int start_3 = c.getComponent(c.firstAlongCircle(j));
                                    int j_2;
                                    if (start_3 < c.seqLength())  {  j_2 = start_3;  }
                                    else                          {  j_2 = start_3 / c.seqLength() - 1;  }
                                    inner_score += (j_component - j_2) * gapPenalty;
                                }
                                for (int n = 0; n < saved.length; n++)
                                    A[n + first_row][j] = saved[n];
                            }
                            int paired = c.getPairedBase(j_component);
                            double extend_score = A[i][prev_j] + (paired - j_component + 1) * gapPenalty;
                            r.getComponent(i);
                            double gap_score;
                            if (prev_i == row_start && row_start == row_end || row_start == i && row_start != row_end) {
                                if (i_component == 0) {
                                    gap_score = prof.getScore("-", i);
                                } else {
                                    int start_3 = c.getComponent(c.firstAlongCircle(j));
                                    int j_2;
                                    if (start_3 < c.seqLength())  {  j_2 = start_3;  }
                                    else                          {  j_2 = start_3 / c.seqLength() - 1;  }
                                    gap_score = (paired - j_2 + 1) * gapPenalty + prof.getScore("-", i);
                                }
                            } else {
                                gap_score = A[prev_i][j] + prof.getScore("-", i);
                            }
                            A[i][j] = Math.max(extend_score, Math.max(gap_score, inner_score));
                            if (inner_score >= extend_score && inner_score >= gap_score)
                                trA[i][j] = 3;
                            else if (gap_score >= extend_score)
                                trA[i][j] = 2;
                            else
                                trA[i][j] = 1;
                        }
                        starting_j_value = start_j % c.seqLength();
                    }
                    prev_j = j;
                    j = c.nextAlongCircle(j);
                    if (j != -1) {
                        start_j = c.getComponent(j);
                        if (start_j < c.seqLength())  {  j_component = start_j;  }
                        else                          {  j_component = start_j / c.seqLength() - 1;  }
                    }
                    if (j == -1 || j > col_end) {
                        starting_i_value = start_i;
                        break;
                    }
                }
            } else {
                int j = col_start;            int prev_j = j;
                if (col_end == col_start && c.beforeAlongCircle(col_start) != -1)   prev_j = c.beforeAlongCircle(col_start);
                int start_j = c.getComponent(j);
                int starting_j_value;       int j_component;
                if (start_j < c.seqLength())    {       starting_j_value = start_j;          j_component = start_j;     }
                else                            {       starting_j_value = start_j % c.seqLength();      j_component = start_j / c.seqLength() - 1;   }

                while (true) {
                    if (start_j < c.seqLength()) {
                        //end of a component along i
                        if (i_component != starting_i_value + 1 && (row_end != row_start || over_a_seam)) {
                            int first_k;
                            for (first_k = r.firstAlongCircle(i - 1); r.getComponent(first_k) > r.seqLength(); first_k = r.firstAlongCircle(first_k - 1)) {}
                            double gap_score;
                            if (row_end == row_start && over_a_seam) {
                                gap_score = 0.0;
                                if (j == col_start) {
                                    for (int k = first_k; k <= i; k++)
                                        gap_score += prof.getScore("-", k);
                                } else {
                                    gap_score = B[i][prev_j] + gapPenalty;
                                }
                            } else {
                                gap_score = 0.0;
                                if (col_start == prev_j && col_start == col_end || j == col_start && col_start != col_end) {
                                    for (int k = first_k; k <= i; k++)
                                        gap_score += prof.getScore("-", k);
                                } else {
                                    gap_score = B[i][prev_j] + gapPenalty;
                                }
                            }
                            double extend_score = A[i - 1][j] + prof.getScore("-", i);
                            double best = Math.max(extend_score, gap_score);
                            A[i][j] = best;
                            B[i][j] = best;
                            if (gap_score >= extend_score)
                                trC[i][j] = 12;
                            else
                                trC[i][j] = 11;
                        } else {
                            // Row pair that follows its previous component. Its inside is aligned
                            // against this column, then the circle prefix before it is priced with
                            // the profile's gap scores.
                            if (row_end == row_start && !over_a_seam)
                                prev_i = r.beforeAlongCircle(i);
                            double gap_sum = 0.0;
                            double inner_score;
                            if (row_end == row_start && !over_a_seam) {
                                int first_k;
                                for (first_k = r.firstAlongCircle(i); r.getComponent(first_k) > r.seqLength(); first_k = r.firstAlongCircle(first_k - 1)) {}
                                for (int k = first_k; k <= prev_i; k++)
                                    gap_sum += prof.getScore("-", k);
                                inner_score = gap_sum + B[i][j];
                            } else {
                                int first_col = col_start;
                                if (col_start == col_end)
                                    first_col = c.firstAlongCircle(first_col);
                                double[] saved = new double[j - first_col + 1];
                                for (int n = 0; n < saved.length; n++) {
                                    saved[n] = A[i][n + first_col];
                                    A[i][n + first_col] = B[i][n + first_col];
                                }
                                inner_score = profileDetector(r, prev_i + 1, i, c, j, j, A, B, C, D, trA, trB, trC, trD,
                                        over_a_seam, prof, gapPenalty);
                                B[i][j] = inner_score;
                                int first_k;
                                for (first_k = r.firstAlongCircle(i); r.getComponent(first_k) > r.seqLength(); first_k = r.firstAlongCircle(first_k - 1)) {}
                                for (int k = first_k; k <= prev_i; k++)
                                    inner_score += prof.getScore("-", k);
                                for (int n = 0; n < saved.length; n++)
                                    A[i][n + first_col] = saved[n];
                            }
                            double extend_score = A[prev_i][j];
                            for (int k = prev_i + 1; k <= i; k++)
                                extend_score += prof.getScore("-", k);
                            double gap_score = 0.0;
                            if (prev_j == col_start && col_start == col_end || j == col_start && col_start != col_end) {
                                int first_k;
                                for (first_k = r.firstAlongCircle(i); r.getComponent(first_k) > r.seqLength(); first_k = r.firstAlongCircle(first_k - 1)) {}
                                for (int k = first_k; k <= i; k++)
                                    gap_score += prof.getScore("-", k);
                            } else {
                                gap_score = A[i][prev_j] + gapPenalty;
                            }
                            A[i][j] = Math.max(extend_score, Math.max(gap_score, inner_score));
                            if (inner_score >= extend_score && inner_score >= gap_score)
                                trA[i][j] = 3;
                            else if (gap_score >= extend_score)
                                trA[i][j] = 2;
                            else
                                trA[i][j] = 1;
                        }
                        starting_j_value = start_j;
                    } else {
                        //both i and j are at the end of a component
                        if (i_component != starting_i_value + 1 && (row_start != row_end || over_a_seam)
                                || j_component != starting_j_value + 1 && (col_start != col_end || over_a_seam)) {
                            if (i_component != starting_i_value + 1 && (row_end != row_start || over_a_seam)) {
                                if (j_component != starting_j_value + 1 && (col_end != col_start || over_a_seam)) {
                                    double match_score = prof.getScore(c.getBaseBond(j), i);
                                    if (row_end == row_start && over_a_seam)
                                        prev_i = i - 1;
                                    if (col_end == col_start && over_a_seam)
                                        prev_j = j - 1;
                                    double aligned_score = A[prev_i][prev_j] + match_score;
                                    double row_gap = A[prev_i][j] + prof.getScore("-", i);
                                    double col_gap = A[i][prev_j] + 2.0 * gapPenalty;
                                    double best = Math.max(aligned_score, Math.max(row_gap, col_gap));
                                    A[i][j] = best;
                                    D[i][j] = best;
                                    if (r.beforeAlongCircle(i) == -1)
                                        C[j][i] = best;
                                    if (c.beforeAlongCircle(j) == -1)
                                        B[i][j] = best;
                                    if (aligned_score >= row_gap && aligned_score >= col_gap)
                                        trB[i][j] = 1;
                                    else if (row_gap >= col_gap)
                                        trB[i][j] = 2;
                                    else
                                        trB[i][j] = 3;
                                } else {
                                    if (row_start == row_end && over_a_seam)
                                        prev_i = row_end - 1;
                                    if (col_end == col_start && !over_a_seam)
                                        prev_j = c.beforeAlongCircle(j);
                                    double inner_score;
                                    if (col_end == col_start && !over_a_seam) {
                                        int start_2 = r.getComponent(r.firstAlongCircle(i));
                                        int i_2;
                                        if (start_2 < r.seqLength())  {  i_2 = start_2;  }
                                        else                          {  i_2 = start_2 / r.seqLength() - 1;  }
                                        if (i_2 == 0) {
                                            inner_score = D[i][j];
                                        } else {
                                            int start_3 = c.getComponent(c.firstAlongCircle(j));
                                            int j_2;
                                            if (start_3 < c.seqLength())  {  j_2 = start_3;  }
                                            else                          {  j_2 = start_3 / c.seqLength() - 1;  }
                                            inner_score = D[i][j] + (j_component - j_2) * gapPenalty;
                                        }
                                    } else {
                                        int first_row = row_start;
                                        if (row_start == row_end)
                                            first_row = r.firstAlongCircle(row_start - 1);
                                        double[] saved = new double[i - first_row + 1];
                                        for (int n = 0; n < saved.length; n++) {
                                            saved[n] = A[n + first_row][j];
                                            A[n + first_row][j] = C[j][n + first_row];
                                        }
                                        inner_score = profileDetector(r, i, i, c, prev_j + 1, j, A, B, C, D, trA, trB, trC, trD,
                                                true, prof, gapPenalty);
                                        D[i][j] = inner_score;
                                        int start_2 = r.getComponent(r.firstAlongCircle(i));
                                        int i_2;
                                        if (start_2 < r.seqLength())  {  i_2 = start_2;  }
                                        else                          {  i_2 = start_2 / r.seqLength() - 1;  }
                                        if (i_2 != 0) {
                                            int start_3 = c.getComponent(c.firstAlongCircle(j));
                                            int j_2;
                                            if (start_3 < c.seqLength())  {  j_2 = start_3;  }
                                            else                          {  j_2 = start_3 / c.seqLength() - 1;  }
                                            inner_score += (j_component - j_2) * gapPenalty;
                                        }
                                        for (int n = 0; n < saved.length; n++)
                                            A[n + first_row][j] = saved[n];
                                    }
                                    int paired = c.getPairedBase(j_component);
                                    double col_gap = A[i][prev_j] + (paired - j_component + 1) * gapPenalty;
                                    double row_gap = A[prev_i][j] + prof.getScore("-", i);
                                    double best = Math.max(inner_score, Math.max(col_gap, row_gap));
                                    A[i][j] = best;
                                    B[i][j] = best;
                                    if (inner_score >= col_gap && inner_score >= row_gap)
                                        trC[i][j] = 1;
                                    else if (row_gap >= col_gap)
                                        trC[i][j] = 3;
                                    else
                                        trC[i][j] = 2;
                                }
                            } else {
                                if (col_start == col_end && over_a_seam)
                                    prev_j = col_end - 1;
                                double gap_sum = 0.0;
                                double inner_score;
                                if (row_end == row_start && !over_a_seam) {
                                    int first_k;
                                    for (first_k = r.firstAlongCircle(i); r.getComponent(first_k) > r.seqLength(); first_k = r.firstAlongCircle(first_k - 1)) {}
                                    for (int k = first_k; k <= prev_i; k++)
                                        gap_sum += prof.getScore("-", k);
                                    inner_score = gap_sum + D[i][j];
                                } else {
                                    int first_col = col_start;
                                    if (col_start == col_end)
                                        first_col = c.firstAlongCircle(col_start - 1);
                                    double[] saved = new double[j - first_col + 1];
                                    for (int n = 0; n < saved.length; n++) {
                                        saved[n] = A[i][n + first_col];
                                        A[i][n + first_col] = B[i][n + first_col];
                                    }
                                    inner_score = profileDetector(r, prev_i + 1, i, c, j, j, A, B, C, D, trA, trB, trC, trD,
                                            true, prof, gapPenalty);
                                    D[i][j] = inner_score;
                                    int first_k;
                                    for (first_k = r.firstAlongCircle(i); r.getComponent(first_k) > r.seqLength(); first_k = r.firstAlongCircle(first_k - 1)) {}
                                    for (int k = first_k; k <= prev_i; k++)
                                        inner_score += prof.getScore("-", k);
                                    for (int n = 0; n < saved.length; n++)
                                        A[i][n + first_col] = saved[n];
                                }
                                r.getPairedBase(i_component);
                                double row_sum = 0.0;
                                for (int k = r.beforeAlongCircle(i) + 1; k <= i; k++)
                                    row_sum += prof.getScore("-", k);
                                double row_gap = row_sum + A[prev_i][j];
                                double col_gap = A[i][prev_j] + 2.0 * gapPenalty;
                                double best = Math.max(inner_score, Math.max(row_gap, col_gap));
                                A[i][j] = best;
                                C[j][i] = best;
                                if (inner_score >= row_gap && inner_score >= col_gap)
                                    trD[j][i] = 1;
                                else if (col_gap >= row_gap)
                                    trD[j][i] = 3;
                                else
                                    trD[j][i] = 2;
                            }
                        } else {
                            double inner_score;
                            if (row_start == row_end && !over_a_seam || col_start == col_end && !over_a_seam) {
                                inner_score = D[i][j];
                                if (row_start == row_end && !over_a_seam)
                                    prev_i = r.beforeAlongCircle(i);
                                if (col_start == col_end && !over_a_seam)
                                    prev_j = c.beforeAlongCircle(j);
                            } else {
                                double[] saved_row = new double[j - prev_j];
                                for (int n = 0; n < saved_row.length; n++) {
                                    saved_row[n] = A[i][n + (prev_j + 1)];
                                    A[i][n + (prev_j + 1)] = B[i][n + (prev_j + 1)];
                                }
                                double[] saved_col = new double[i - prev_i];
                                for (int n = 0; n < saved_col.length; n++) {
                                    saved_col[n] = A[n + (prev_i + 1)][j];
                                    A[n + (prev_i + 1)][j] = C[j][n + (prev_i + 1)];
                                }
                                inner_score = profileDetector(r, prev_i + 1, i, c, prev_j + 1, j, A, B, C, D, trA, trB, trC, trD,
                                        over_a_seam, prof, gapPenalty);
                                D[i][j] = inner_score;
                                for (int n = 0; n < saved_row.length; n++)
                                    A[i][n + (prev_j + 1)] = saved_row[n];
                                for (int n = 0; n < saved_col.length; n++)
                                    A[n + (prev_i + 1)][j] = saved_col[n];
                            }
                            double aligned_score = A[prev_i][prev_j] + inner_score;
                            double gap_sum = 0.0;
                            double row_inner;
                            if (row_start == row_end && !over_a_seam) {
                                int first_k;
                                for (first_k = r.firstAlongCircle(i); r.getComponent(first_k) > r.seqLength(); first_k = r.firstAlongCircle(first_k - 1)) {}
                                for (int k = first_k; k <= prev_i; k++)
                                    gap_sum += prof.getScore("-", k);
                                row_inner = gap_sum + B[i][j];
                            } else {
                                int first_col = col_start;
                                if (col_start == col_end)
                                    first_col = c.firstAlongCircle(col_start);
                                double[] saved = new double[prev_j - first_col + 1];
                                for (int n = 0; n < saved.length; n++) {
                                    saved[n] = A[i][n + first_col];
                                    A[i][n + first_col] = B[i][n + first_col];
                                }
                                row_inner = profileDetector(r, prev_i + 1, i, c, j, j, A, B, C, D, trA, trB, trC, trD,
                                        false, prof, gapPenalty);
                                B[i][j] = row_inner;
                                int first_k;
                                for (first_k = r.firstAlongCircle(i); r.getComponent(first_k) > r.seqLength(); first_k = r.firstAlongCircle(first_k - 1)) {}
                                for (int k = first_k; k <= prev_i; k++)
                                    row_inner += prof.getScore("-", k);
                                for (int n = 0; n < saved.length; n++)
                                    A[i][n + first_col] = saved[n];
                            }
                            double col_inner;
                            if (col_start == col_end && !over_a_seam) {
                                int start_2 = r.getComponent(r.firstAlongCircle(i));
                                int i_2;
                                if (start_2 < r.seqLength())  {  i_2 = start_2;  }
                                else                          {  i_2 = start_2 / r.seqLength() - 1;  }
                                if (i_2 == 0) {
                                    col_inner = C[j][i];
                                } else {
                                    int start_3 = c.getComponent(c.firstAlongCircle(j));
                                    int j_2;
                                    if (start_3 < c.seqLength())  {  j_2 = start_3;  }
                                    else                          {  j_2 = start_3 / c.seqLength() - 1;  }
                                    col_inner = C[j][i] + (j_component - j_2) * gapPenalty;
                                }
                            } else {
                                int first_row = row_start;
                                if (row_start == row_end)
                                    first_row = r.firstAlongCircle(row_start);
                                double[] saved = new double[prev_i - first_row + 1];
                                for (int n = 0; n < saved.length; n++) {
                                    saved[n] = A[n + first_row][j];
                                    A[n + first_row][j] = C[j][n + first_row];
                                }
                                col_inner = profileDetector(r, i, i, c, prev_j + 1, j, A, B, C, D, trA, trB, trC, trD,
                                        false, prof, gapPenalty);
                                C[j][i] = col_inner;
                                int start_2 = r.getComponent(r.firstAlongCircle(i));
                                int i_2;
                                if (start_2 < r.seqLength())  {  i_2 = start_2;  }
                                else                          {  i_2 = start_2 / r.seqLength() - 1;  }
                                if (i_2 != 0) {
                                    int start_3 = c.getComponent(c.firstAlongCircle(j));
                                    int j_2;
                                    if (start_3 < c.seqLength())  {  j_2 = start_3;  }
                                    else                          {  j_2 = start_3 / c.seqLength() - 1;  }
                                    col_inner += (j_component - j_2) * gapPenalty;
                                }
                                for (int n = 0; n < saved.length; n++)
                                    A[n + first_row][j] = saved[n];
                            }
                            double row_sum = 0.0;
                            for (int k = prev_i + 1; k <= i; k++)
                                row_sum += prof.getScore("-", k);
                            double row_gap = row_sum + A[prev_i][j];
                            int paired = c.getPairedBase(j_component);
                            double col_gap = A[i][prev_j] + (paired - j_component + 1) * gapPenalty;
                            A[i][j] = Math.max(aligned_score, Math.max(row_gap, Math.max(col_gap, Math.max(row_inner, col_inner))));
                            if (aligned_score >= row_gap && aligned_score >= col_gap && aligned_score >= row_inner && aligned_score >= col_inner)
                                trA[i][j] = 1;
                            else if (row_inner >= row_gap && row_inner >= col_gap && row_inner >= col_inner)
                                trA[i][j] = 4;
                            else if (col_inner >= row_gap && col_inner >= col_gap)
                                trA[i][j] = 5;
                            else if (row_gap >= col_gap)
                                trA[i][j] = 2;
                            else
                                trA[i][j] = 3;
                        }
                        starting_j_value = start_j % c.seqLength();
                    }
                    prev_j = j;
                    j = c.nextAlongCircle(j);
                    if (j != -1) {
                        start_j = c.getComponent(j);
                        if (start_j < c.seqLength())  {  j_component = start_j;  }
                        else                          {  j_component = start_j / c.seqLength() - 1;  }
                    }
                    if (j == -1 || j > col_end) {
                        starting_i_value = start_i % r.seqLength();
                        break;
                    }
                }
            }

            prev_i = i;
            i = r.nextAlongCircle(i);
            if(i != -1)
            {
                start_i = r.getComponent(i);
                if (start_i < r.seqLength())
                {     i_component = start_i;  }
                else
                {     i_component =  start_i / r.seqLength() - 1;   }
            }
        }while(i != -1 && i <= row_end);

        return A[row_end][col_end];
    }



   //////////////////////////////////////////////////////////////////////////////
   // Local Alignment Methods
   //////////////////////////////////////////////////////////////////////////////

   // Local alignment of start1..end1 of seq1 against start2..end2 of seq2;
   // the byte arrays record the choices made, for backtracking
   private static double localAligner(RNA_2 seq1, int start1, int end1,
                                      RNA_2 seq2, int start2, int end2,
                                      double[][] scoreA,
                                      double[][] scoreB, double[][] scoreC,
                                      double[][] maxScore, double[][] scoreD,
                                      byte[][] trackA, byte[][] trackB,
                                      byte[][] trackC, byte[][] trackD,
                                      byte[][] trackE, byte[][] trackF,
                                      byte[][] trackG, boolean determine,
                                      Matcher match, double g) {
      // max first serves as the count of '*' in the conserved annotation (seq1's, else seq2's,
      // unless seq1.flag is 1), not as a score.
      double max = 0.0;
      int previousI1;
      int previousJ2;
      int i1 = start1, j2;
      int i1_component, j2_component;
      int i1_u, j2_u, i1_u_, j2_u_;
      double temp;
      double conserved_factor;
      String temp_conserved = null;

      previousI1 = start1;
      double lengthOfSequence1 = seq1.seqLength();

      if ((seq1.conserved != null) && (seq1.flag != 1)) {
         temp = seq1.conserved.length();
         temp_conserved = seq1.conserved;
         int counter = 0;
         for (int i = 0; i < temp; i++) {
            if (temp_conserved.substring(i, i + 1).equals("*")) {
               counter = counter + 1;
            }
         }
         max = counter;
         temp_conserved = seq1.conserved;
      } else if ((seq2.conserved != null) && (seq1.flag != 1)) {
         temp = seq2.conserved.length();
         temp_conserved = seq2.conserved;
         int counter = 0;
         for (int i = 0; i < temp; i++) {
            if (temp_conserved.substring(i, i + 1).equals("*")) {
               counter = counter + 1;
            }
         }
         max = counter;
         temp_conserved = seq2.conserved;
      }

      // fraction of conserved positions relative to the length of seq1
      conserved_factor = max / lengthOfSequence1;

      if (start1 == end1 && seq1.beforeAlongCircle(start1) != -1) {
         previousI1 = seq1.beforeAlongCircle(start1);
      }

      // a component below seqLength is a single base; otherwise it encodes a base pair
      i1_component = seq1.getComponent(i1);
      if (i1_component < seq1.seqLength()) {
         i1_u = i1_component;
         i1_u_ = i1_component;
      } else {
         i1_u = i1_component % seq1.seqLength();
         i1_u_ = i1_component / seq1.seqLength() - 1;
      }

      do {
         if (i1_component < seq1.seqLength()) {
            // i1 is a single base of seq1
            j2 = start2;
            previousJ2 = j2;
            if (start2 == end2 && seq2.beforeAlongCircle(start2) != -1) {
               previousJ2 = seq2.beforeAlongCircle(start2);
            }
            j2_component = seq2.getComponent(j2);
            if (j2_component < seq2.seqLength()) {
               j2_u = j2_component;
               j2_u_ = j2_component;
            } else {
               j2_u = j2_component % seq2.seqLength();
               j2_u_ = j2_component / seq2.seqLength() - 1;
            }

            while (true) {
               if (j2_component < seq2.seqLength()) {
                  // base against base
                  double baseMatch1;
                  if (match == null) {
                     baseMatch1 = baseMatch(seq1.getBaseBond(i1), seq2.getBaseBond(j2));
                     // Printed for every such cell when no Matcher is given.
                     System.out.println("match is null");
                  } else {
                     int component_seq1 = seq1.getComponent(i1);
                     int component_seq1_u_;
                     int component_seq1_i;
                     if (component_seq1 < seq1.sequence.length()) {
                        component_seq1_u_ = component_seq1;
                        component_seq1_i = -1;
                     } else {
                        component_seq1_u_ = component_seq1 / seq1.seqLength() - 1;
                        component_seq1_i = component_seq1 % seq1.seqLength();
                     }
                     baseMatch1 = match.baseMatch2(seq1.flag, seq1.getBaseBond(i1), seq2.getBaseBond(j2),
                           component_seq1_u_, component_seq1_i, temp_conserved, conserved_factor,
                           seq1.factors_for_conserved);
                  }

                  double matchLocal;
                  double matchScore;
                  // Boundary cell. The local score restarts at the bare match, while the global
                  // score also charges every base before this component on both circles. Example:
                  // components 3 and 2 bases into their circles with g = -1 give matchScore =
                  // baseMatch1 - 5.
                  if (previousI1 == start1 && start1 == end1 || previousJ2 == start2 && start2 == end2
                        || start1 == i1 && start1 != end1 || start2 == j2 && start2 != end2) {
                     matchLocal = baseMatch1;
                     int trueJ1Use = seq1.getComponent(seq1.firstAlongCircle(i1));
                     int k1;
                     if (trueJ1Use < seq1.seqLength()) {
                        k1 = trueJ1Use;
                     } else {
                        k1 = trueJ1Use / seq1.seqLength() - 1;
                     }
                     int trueJ2Use = seq2.getComponent(seq2.firstAlongCircle(j2));
                     int k2;
                     if (trueJ2Use < seq2.seqLength()) {
                        k2 = trueJ2Use;
                     } else {
                        k2 = trueJ2Use / seq2.seqLength() - 1;
                     }
                     matchScore = (i1_u_ - k1) * g + (j2_u_ - k2) * g + baseMatch1;
                  } else {
                     matchLocal = maxScore[previousI1][previousJ2] + baseMatch1;
                     matchScore = scoreA[previousI1][previousJ2] + baseMatch1;
                  }

                  double leftLocal;
                  double left;
                  // At the column boundary the local option restarts at 0, while the global option
                  // charges the row circle up to this base plus one gap.
                  if (previousJ2 == start2 && start2 == end2 || start2 == j2 && start2 != end2) {
                     leftLocal = 0.0;
                     int firstComponent = seq1.getComponent(seq1.firstAlongCircle(i1));
                     int first;
                     if (firstComponent < seq1.seqLength()) {
                        first = firstComponent;
                     } else {
                        first = firstComponent / seq1.seqLength() - 1;
                     }
                     left = (seq1.getComponent(i1) - first + 1) * g + g;
                  } else {
                     leftLocal = maxScore[i1][previousJ2] + g;
                     left = scoreA[i1][previousJ2] + g;
                  }

                  double downLocal;
                  double down;
                  if (previousI1 == start1 && start1 == end1 || start1 == i1 && start1 != end1) {
                     downLocal = 0.0;
                     int firstComponent = seq2.getComponent(seq2.firstAlongCircle(j2));
                     int first;
                     if (firstComponent < seq2.seqLength()) {
                        first = firstComponent;
                     } else {
                        first = firstComponent / seq2.seqLength() - 1;
                     }
                     down = (seq2.getComponent(j2) - first + 1) * g + g;
                  } else {
                     downLocal = maxScore[previousI1][j2] + g;
                     down = scoreA[previousI1][j2] + g;
                  }

                  // The 0 floor lets a local alignment begin at any cell; scoreA carries the same
                  // recurrence without the floor.
                  maxScore[i1][j2] = Math.max(0.0, Math.max(matchLocal, Math.max(leftLocal, downLocal)));
                  scoreA[i1][j2] = Math.max(matchScore, Math.max(left, down));
                  // trackA records the global choice and trackB the local one: 1 is the match, 2
                  // the column step, 3 the row step.
                  if (matchScore >= left && matchScore >= down) {
                     trackA[i1][j2] = 1;
                  } else if (left >= down) {
                     trackA[i1][j2] = 2;
                  } else {
                     trackA[i1][j2] = 3;
                  }
                  if (matchLocal >= leftLocal && matchLocal >= downLocal) {
                     trackB[i1][j2] = 1;
                  } else if (leftLocal >= downLocal) {
                     trackB[i1][j2] = 2;
                  } else {
                     trackB[i1][j2] = 3;
                  }
                  j2_u = j2_component;
               } else {
                  // base against base pair
                  if (j2_u_ != j2_u + 1 && (end2 != start2 || determine)) {
                     seq1.getComponent(i1);
                     int componentLastInLine = seq2.getPairedBase(j2_u_);
                     double paired;
                     if (end2 == start2 && determine) {
                        previousJ2 = j2 - 1;
                        if (i1 == start1) {
                           paired = (componentLastInLine - j2_u_ + 1) * g + g;
                        } else {
                           paired = scoreC[j2][previousI1] + g;
                        }
                     } else if (previousI1 == start1 && start1 == end1 || i1 == start1 && start1 != end1) {
                        paired = (componentLastInLine - j2_u_ + 2) * g;
                     } else {
                        paired = scoreC[j2][previousI1] + g;
                     }
                     double extend = scoreA[i1][previousJ2] + 2.0 * g;
                     scoreA[i1][j2] = Math.max(extend, paired);
                     scoreC[j2][i1] = scoreA[i1][j2];
                     maxScore[i1][j2] = Math.max(0.0, scoreA[i1][j2]);
                     if (paired >= extend) {
                        trackG[j2][i1] = 12;
                     } else {
                        trackG[j2][i1] = 11;
                     }
                     if (paired >= extend) {
                        trackE[j2][i1] = 12;
                     } else {
                        trackE[j2][i1] = 11;
                     }
                  } else {
                     // Column pair that follows its previous component. The inside score comes
                     // from scoreC or from a recursive call on the same tables with the column
                     // swapped in and restored afterwards.
                     if (end2 == start2 && !determine) {
                        previousJ2 = seq2.beforeAlongCircle(j2);
                     }
                     double innerLocal;
                     double innerScore;
                     if (end2 == start2 && !determine) {
                        innerLocal = scoreC[j2][i1];
                        if (innerLocal < 0.0) {
                           innerLocal = 0.0;
                        }
                        int firstComponent = seq2.getComponent(seq2.firstAlongCircle(j2));
                        int first;
                        if (firstComponent < seq2.seqLength()) {
                           first = firstComponent;
                        } else {
                           first = firstComponent / seq2.seqLength() - 1;
                        }
                        innerScore = scoreC[j2][i1] + (j2_u_ - first) * g;
                     } else {
                        int rangeStart = start1;
                        if (start1 == end1) {
                           rangeStart = seq1.firstAlongCircle(i1);
                        }
                        // temporarily replace the column by the inside scores, then restore it
                        double[] savedLocal = new double[i1 - rangeStart + 1];
                        double[] savedScore = new double[i1 - rangeStart + 1];
                        for (int k = 0; k < savedLocal.length; k++) {
                           savedLocal[k] = maxScore[k + rangeStart][j2];
                           maxScore[k + rangeStart][j2] = scoreC[j2][k + rangeStart];
                           savedScore[k] = scoreA[k + rangeStart][j2];
                           scoreA[k + rangeStart][j2] = scoreC[j2][k + rangeStart];
                        }
                        innerLocal = localAligner(seq1, i1, i1, seq2, previousJ2 + 1, j2, scoreA, scoreB, scoreC,
                              maxScore, scoreD, trackA, trackB, trackC, trackD, trackE, trackF, trackG, determine,
                              match, g);
                        int firstComponent = seq2.getComponent(seq2.firstAlongCircle(j2));
                        int first;
                        if (firstComponent < seq2.seqLength()) {
                           first = firstComponent;
                        } else {
                           first = firstComponent / seq2.seqLength() - 1;
                        }
                        innerScore = scoreC[j2][i1] + (j2_u_ - first) * g;
                        for (int k = 0; k < savedLocal.length; k++) {
                           maxScore[k + rangeStart][j2] = savedLocal[k];
                           scoreA[k + rangeStart][j2] = savedScore[k];
                        }
                     }
                     int componentLastInLine = seq2.getPairedBase(j2_u_);
                     double pairLocal = maxScore[i1][previousJ2] + (componentLastInLine - j2_u_ + 1) * g;
                     double pairScore = scoreA[i1][previousJ2] + (componentLastInLine - j2_u_ + 1) * g;
                     seq1.getComponent(i1);
                     double downLocal;
                     double down;
                     if (previousI1 == start1 && start1 == end1 || start1 == i1 && start1 != end1) {
                        downLocal = 0.0;
                        int firstComponent = seq2.getComponent(seq2.firstAlongCircle(j2));
                        int first;
                        if (firstComponent < seq2.seqLength()) {
                           first = firstComponent;
                        } else {
                           first = firstComponent / seq2.seqLength() - 1;
                        }
                        down = (componentLastInLine - first + 1) * g + g;
                     } else {
                        downLocal = maxScore[previousI1][j2] + g;
                        down = scoreA[previousI1][j2] + g;
                     }
                     // Codes: 3 is the inside, 2 the row step, 1 the column step, kept separately
                     // for global (trackA) and local (trackB).
                     double best = Math.max(pairScore, Math.max(down, innerScore));
                     double bestLocal = Math.max(0.0, Math.max(pairLocal, Math.max(downLocal, innerLocal)));
                     scoreA[i1][j2] = best;
                     maxScore[i1][j2] = bestLocal;
                     if (innerScore >= pairScore && innerScore >= down) {
                        trackA[i1][j2] = 3;
                     } else if (down >= pairScore) {
                        trackA[i1][j2] = 2;
                     } else {
                        trackA[i1][j2] = 1;
                     }
                     if (innerLocal >= pairLocal && innerLocal >= downLocal) {
                        trackB[i1][j2] = 3;
                     } else if (downLocal >= pairLocal) {
                        trackB[i1][j2] = 2;
                     } else {
                        trackB[i1][j2] = 1;
                     }
                  }
                  j2_u = j2_component % seq2.seqLength();
               }

               previousJ2 = j2;
               j2 = seq2.nextAlongCircle(j2);
               if (j2 != -1) {
                  j2_component = seq2.getComponent(j2);
                  if (j2_component < seq2.seqLength()) {
                     j2_u_ = j2_component;
                  } else {
                     j2_u_ = j2_component / seq2.seqLength() - 1;
                  }
               }
               if (j2 == -1 || j2 > end2) {
                  i1_u = i1_component;
                  break;
               }
            }
         } else {
            // i1 is a base pair of seq1
            j2 = start2;
            previousJ2 = j2;
            if (end2 == start2 && seq2.beforeAlongCircle(start2) != -1) {
               previousJ2 = seq2.beforeAlongCircle(start2);
            }
            j2_component = seq2.getComponent(j2);
            if (j2_component < seq2.seqLength()) {
               j2_u = j2_component;
               j2_u_ = j2_component;
            } else {
               j2_u = j2_component % seq2.seqLength();
               j2_u_ = j2_component / seq2.seqLength() - 1;
            }

            while (true) {
               if (j2_component < seq2.seqLength()) {
                  // base pair against base
                  if (i1_u_ != i1_u + 1 && (end1 != start1 || determine)) {
                     int pairedInLine = seq1.getPairedBase(i1_u_);
                     seq2.getComponent(j2);
                     previousI1 = i1 - 1;
                     double paired;
                     if (end1 == start1 && determine) {
                        if (j2 == start2) {
                           paired = (pairedInLine - i1_u_ + 2) * g;
                        } else {
                           paired = scoreB[i1][previousJ2] + g;
                        }
                     } else if (start2 == previousJ2 && start2 == end2 || j2 == start2 && start2 != end2) {
                        paired = (pairedInLine - i1_u_ + 2) * g;
                     } else {
                        paired = scoreB[i1][previousJ2] + g;
                     }
                     double extend = scoreA[previousI1][j2] + 2.0 * g;
                     double best = Math.max(extend, paired);
                     double bestLocal = Math.max(0.0, best);
                     maxScore[i1][j2] = bestLocal;
                     scoreB[i1][j2] = best;
                     scoreA[i1][j2] = best;
                     if (paired >= extend) {
                        trackF[i1][j2] = 12;
                     } else {
                        trackF[i1][j2] = 11;
                     }
                     if (paired >= extend) {
                        trackD[i1][j2] = 12;
                     } else {
                        trackD[i1][j2] = 11;
                     }
                  } else {
                     // Row pair that follows its previous component. The inside score comes from
                     // scoreB or a recursive call with row i1 swapped in, then the column-step and
                     // helix-skip options compete.
                     if (end1 == start1 && !determine) {
                        previousI1 = seq1.beforeAlongCircle(i1);
                     }
                     double innerLocal;
                     double innerScore;
                     if (end1 == start1 && !determine) {
                        innerLocal = scoreB[i1][j2];
                        if (innerLocal < 0.0) {
                           innerLocal = 0.0;
                        }
                        int firstComponent = seq1.getComponent(seq1.firstAlongCircle(i1));
                        int first;
                        if (firstComponent < seq1.seqLength()) {
                           first = firstComponent;
                        } else {
                           first = firstComponent / seq1.seqLength() - 1;
                        }
                        innerScore = scoreB[i1][j2] + (i1_u_ - first) * g;
                     } else {
                        int rangeStart = start2;
                        if (start2 == end2) {
                           rangeStart = seq2.firstAlongCircle(rangeStart);
                        }
                        // temporarily replace the row by the inside scores, then restore it
                        double[] savedLocal = new double[j2 - rangeStart + 1];
                        double[] savedScore = new double[j2 - rangeStart + 1];
                        for (int k = 0; k < savedLocal.length; k++) {
                           savedLocal[k] = maxScore[i1][k + rangeStart];
                           maxScore[i1][k + rangeStart] = scoreB[i1][k + rangeStart];
                           savedScore[k] = scoreA[i1][k + rangeStart];
                           scoreA[i1][k + rangeStart] = scoreB[i1][k + rangeStart];
                        }
                        innerLocal = localAligner(seq1, previousI1 + 1, i1, seq2, j2, j2, scoreA, scoreB, scoreC,
                              maxScore, scoreD, trackA, trackB, trackC, trackD, trackE, trackF, trackG, determine,
                              match, g);
                        int firstComponent = seq1.getComponent(seq1.firstAlongCircle(i1));
                        int first;
                        if (firstComponent < seq1.seqLength()) {
                           first = firstComponent;
                        } else {
                           first = firstComponent / seq1.seqLength() - 1;
                        }
                        innerScore = scoreB[i1][j2] + (i1_u_ - first) * g;
                        for (int k = 0; k < savedLocal.length; k++) {
                           maxScore[i1][k + rangeStart] = savedLocal[k];
                           scoreA[i1][k + rangeStart] = savedScore[k];
                        }
                     }
                     seq2.getComponent(j2);
                     int pairedInLine = seq1.getPairedBase(i1_u_);
                     double pairLocal = maxScore[previousI1][j2] + (pairedInLine - i1_u_ + 1) * g;
                     double pairScore = scoreA[previousI1][j2] + (pairedInLine - i1_u_ + 1) * g;
                     double leftLocal;
                     double left;
                     if (previousJ2 == start2 && start2 == end2 || j2 == start2 && start2 != end2) {
                        leftLocal = 0.0;
                        int firstComponent = seq1.getComponent(seq1.firstAlongCircle(i1));
                        int first;
                        if (firstComponent < seq1.seqLength()) {
                           first = firstComponent;
                        } else {
                           first = firstComponent / seq1.seqLength() - 1;
                        }
                        left = (pairedInLine - first + 2) * g;
                     } else {
                        leftLocal = maxScore[i1][previousJ2] + g;
                        left = scoreA[i1][previousJ2] + g;
                     }
                     double best = Math.max(pairScore, Math.max(left, innerScore));
                     double bestLocal = Math.max(0.0, Math.max(pairLocal, Math.max(leftLocal, innerLocal)));
                     scoreA[i1][j2] = best;
                     maxScore[i1][j2] = bestLocal;
                     if (innerScore >= pairScore && innerScore >= left) {
                        trackA[i1][j2] = 3;
                     } else if (left >= pairScore) {
                        trackA[i1][j2] = 2;
                     } else {
                        trackA[i1][j2] = 1;
                     }
                     if (innerLocal >= pairLocal && innerLocal >= leftLocal) {
                        trackB[i1][j2] = 3;
                     } else if (leftLocal >= pairLocal) {
                        trackB[i1][j2] = 2;
                     } else {
                        trackB[i1][j2] = 1;
                     }
                  }
                  j2_u = j2_component;
               } else {
                  // base pair against base pair
                  if (i1_u_ != i1_u + 1 && (start1 != end1 || determine)
                        || j2_u_ != j2_u + 1 && (start2 != end2 || determine)) {
                     if (i1_u_ != i1_u + 1 && (end1 != start1 || determine)) {
                        if (j2_u_ != j2_u + 1 && (end2 != start2 || determine)) {
                           double baseMatch1;
                           if (match == null) {
                              baseMatch1 = baseMatch(seq1.getBaseBond(i1), seq2.getBaseBond(j2));
                              System.out.println("Match is Null");
                           } else {
                              int component_seq1 = seq1.getComponent(i1);
                              int component_seq1_u_;
                              int component_seq1_i;
                              if (component_seq1 < seq1.sequence.length()) {
                                 component_seq1_u_ = component_seq1;
                                 component_seq1_i = -1;
                              } else {
                                 component_seq1_u_ = component_seq1 / seq1.seqLength() - 1;
                                 component_seq1_i = component_seq1 % seq1.seqLength();
                              }
                              baseMatch1 = match.baseMatch2(seq1.flag, seq1.getBaseBond(i1),
                                    seq2.getBaseBond(j2), component_seq1_u_, component_seq1_i, temp_conserved,
                                    conserved_factor, seq1.factors_for_conserved);
                           }
                           // Both pairs close their circles. The pair strings are matched on the
                           // diagonal, or one side is closed with two gaps. scoreD keeps the
                           // value, and so does scoreC or scoreB when a side has no predecessor.
                           if (end1 == start1 && determine) {
                              previousI1 = i1 - 1;
                           }
                           if (end2 == start2 && determine) {
                              previousJ2 = j2 - 1;
                           }
                           double matchScore = scoreA[previousI1][previousJ2] + baseMatch1;
                           double closeI = scoreC[j2][previousI1] + 2.0 * g;
                           double closeJ = scoreB[i1][previousJ2] + 2.0 * g;
                           double best = Math.max(matchScore, Math.max(closeI, closeJ));
                           scoreA[i1][j2] = best;
                           maxScore[i1][j2] = Math.max(best, 0.0);
                           scoreD[i1][j2] = best;
                           if (seq1.beforeAlongCircle(i1) == -1) {
                              scoreC[j2][i1] = best;
                           }
                           if (seq2.beforeAlongCircle(j2) == -1) {
                              scoreB[i1][j2] = best;
                           }
                           if (matchScore >= closeI && matchScore >= closeJ) {
                              trackC[i1][j2] = 1;
                           } else if (closeI >= closeJ) {
                              trackC[i1][j2] = 2;
                           } else {
                              trackC[i1][j2] = 3;
                           }
                        } else {
                           // Row closes, column follows. The column helix's inside is aligned
                           // against this row, with trackF and trackD codes 1 for the inside, 3
                           // for the row step and 2 for the column step.
                           if (start1 == end1 && determine) {
                              previousI1 = start1 - 1;
                           }
                           if (end2 == start2 && !determine) {
                              previousJ2 = seq2.beforeAlongCircle(j2);
                           }
                           double innerLocal;
                           double innerScore;
                           if (end2 == start2 && !determine) {
                              innerLocal = scoreD[i1][j2];
                              if (innerLocal < 0.0) {
                                 innerLocal = 0.0;
                              }
                              int firstComponent = seq2.getComponent(seq2.firstAlongCircle(j2));
                              int first;
                              if (firstComponent < seq2.seqLength()) {
                                 first = firstComponent;
                              } else {
                                 first = firstComponent / seq2.seqLength() - 1;
                              }
                              innerScore = scoreD[i1][j2] + (j2_u_ - first) * g;
                           } else {
                              int rangeStart = start1;
                              if (start1 == end1) {
                                 rangeStart = seq1.firstAlongCircle(start1 - 1);
                              }
                              double[] savedLocal = new double[i1 - rangeStart + 1];
                              double[] savedScore = new double[i1 - rangeStart + 1];
                              for (int k = 0; k < savedScore.length; k++) {
                                 savedLocal[k] = maxScore[k + rangeStart][j2];
                                 maxScore[k + rangeStart][j2] = scoreC[j2][k + rangeStart];
                                 savedScore[k] = scoreA[k + rangeStart][j2];
                                 scoreA[k + rangeStart][j2] = scoreC[j2][k + rangeStart];
                              }
                              innerLocal = localAligner(seq1, i1, i1, seq2, previousJ2 + 1, j2, scoreA, scoreB,
                                    scoreC, maxScore, scoreD, trackA, trackB, trackC, trackD, trackE, trackF, trackG,
                                    true, match, g);
                              int firstComponent = seq2.getComponent(seq2.firstAlongCircle(j2));
                              int first;
                              if (firstComponent < seq2.seqLength()) {
                                 first = firstComponent;
                              } else {
                                 first = firstComponent / seq2.seqLength() - 1;
                              }
                              innerScore = scoreD[i1][j2] + (j2_u_ - first) * g;
                              for (int k = 0; k < savedLocal.length; k++) {
                                 maxScore[k + rangeStart][j2] = savedLocal[k];
                                 scoreA[k + rangeStart][j2] = savedScore[k];
                              }
                           }
                           int componentLastInLine = seq2.getPairedBase(j2_u_);
                           double pairLocal = maxScore[i1][previousJ2] + (componentLastInLine - j2_u_ + 1) * g;
                           double pairScore = scoreA[i1][previousJ2] + (componentLastInLine - j2_u_ + 1) * g;
                           double closeLocal = scoreA[previousI1][j2] + 2.0 * g;
                           double close = scoreA[previousI1][j2] + 2.0 * g;
                           double best = Math.max(innerScore, Math.max(pairScore, close));
                           double bestLocal = Math.max(0.0, Math.max(innerLocal, Math.max(pairLocal, closeLocal)));
                           scoreA[i1][j2] = best;
                           scoreB[i1][j2] = best;
                           maxScore[i1][j2] = bestLocal;
                           if (innerScore >= pairScore && innerScore >= close) {
                              trackF[i1][j2] = 1;
                           } else if (close >= pairScore) {
                              trackF[i1][j2] = 3;
                           } else {
                              trackF[i1][j2] = 2;
                           }
                           if (innerLocal >= pairLocal && innerLocal >= closeLocal) {
                              trackD[i1][j2] = 1;
                           } else if (closeLocal >= pairLocal) {
                              trackD[i1][j2] = 3;
                           } else {
                              trackD[i1][j2] = 2;
                           }
                        }
                     } else {
                        // Column closes, row follows. This mirrors the case above, with trackG and
                        // trackE in [column][row] order.
                        if (start2 == end2 && determine) {
                           previousJ2 = end2 - 1;
                        }
                        double innerLocal;
                        double innerScore;
                        if (end1 == start1 && !determine) {
                           previousI1 = seq1.beforeAlongCircle(i1);
                           int firstComponent = seq1.getComponent(seq1.firstAlongCircle(i1));
                           int first;
                           if (firstComponent < seq1.seqLength()) {
                              first = firstComponent;
                           } else {
                              first = firstComponent / seq1.seqLength() - 1;
                           }
                           innerLocal = scoreD[i1][j2];
                           if (innerLocal < 0.0) {
                              innerLocal = 0.0;
                           }
                           innerScore = scoreD[i1][j2] + (i1_u_ - first) * g;
                        } else {
                           int rangeStart = start2;
                           if (start2 == end2) {
                              rangeStart = seq2.firstAlongCircle(start2 - 1);
                           }
                           double[] savedLocal = new double[j2 - rangeStart + 1];
                           double[] savedScore = new double[j2 - rangeStart + 1];
                           for (int k = 0; k < savedLocal.length; k++) {
                              savedLocal[k] = maxScore[i1][k + rangeStart];
                              maxScore[i1][k + rangeStart] = scoreB[i1][k + rangeStart];
                              savedScore[k] = scoreA[i1][k + rangeStart];
                              scoreA[i1][k + rangeStart] = scoreB[i1][k + rangeStart];
                           }
                           innerLocal = localAligner(seq1, previousI1 + 1, i1, seq2, j2, j2, scoreA, scoreB, scoreC,
                                 maxScore, scoreD, trackA, trackB, trackC, trackD, trackE, trackF, trackG, true,
                                 match, g);
                           int firstComponent = seq1.getComponent(seq1.firstAlongCircle(i1));
                           int first;
                           if (firstComponent < seq1.seqLength()) {
                              first = firstComponent;
                           } else {
                              first = firstComponent / seq1.seqLength() - 1;
                           }
                           innerScore = scoreD[i1][j2] + (i1_u_ - first) * g;
                           for (int k = 0; k < savedLocal.length; k++) {
                              maxScore[i1][k + rangeStart] = savedLocal[k];
                              scoreA[i1][k + rangeStart] = savedScore[k];
                           }
                        }
                        int pairedInLine = seq1.getPairedBase(i1_u_);
                        double pairLocal = maxScore[previousI1][j2] + (pairedInLine - i1_u_ + 1) * g;
                        double pairScore = scoreA[previousI1][j2] + (pairedInLine - i1_u_ + 1) * g;
                        double closeLocal = scoreA[i1][previousJ2] + 2.0 * g;
                        double close = scoreA[i1][previousJ2] + 2.0 * g;
                        double best = Math.max(innerScore, Math.max(pairScore, close));
                        double bestLocal = Math.max(0.0, Math.max(innerLocal, Math.max(pairLocal, closeLocal)));
                        scoreA[i1][j2] = best;
                        scoreC[j2][i1] = best;
                        maxScore[i1][j2] = bestLocal;
                        if (innerScore >= pairScore && innerScore >= close) {
                           trackG[j2][i1] = 1;
                        } else if (close >= pairScore) {
                           trackG[j2][i1] = 3;
                        } else {
                           trackG[j2][i1] = 2;
                        }
                        if (innerLocal >= pairLocal && innerLocal >= closeLocal) {
                           trackE[j2][i1] = 1;
                        } else if (closeLocal >= pairLocal) {
                           trackE[j2][i1] = 3;
                        } else {
                           trackE[j2][i1] = 2;
                        }
                     }
                  } else {
                     // Both pairs follow their previous components. Five options compete: 1 is the
                     // matched helices, 4 and 5 the one-sided insides, 2 skips the row helix, 3
                     // skips the column helix.
                     double pairedInside;
                     if (start1 == end1 && !determine || start2 == end2 && !determine) {
                        pairedInside = scoreD[i1][j2];
                        if (start1 == end1 && !determine) {
                           previousI1 = seq1.beforeAlongCircle(i1);
                        }
                        if (start2 == end2 && !determine) {
                           previousJ2 = seq2.beforeAlongCircle(j2);
                        }
                     } else {
                        // align the insides of both pairs, with row and column temporarily replaced
                        double[] savedRowLocal = new double[j2 - previousJ2];
                        double[] savedRowScore = new double[j2 - previousJ2];
                        for (int k = 0; k < savedRowLocal.length; k++) {
                           savedRowLocal[k] = maxScore[i1][k + (previousJ2 + 1)];
                           maxScore[i1][k + (previousJ2 + 1)] = scoreB[i1][k + (previousJ2 + 1)];
                           savedRowScore[k] = scoreA[i1][k + (previousJ2 + 1)];
                           scoreA[i1][k + (previousJ2 + 1)] = scoreB[i1][k + (previousJ2 + 1)];
                        }
                        double[] savedColumnLocal = new double[i1 - previousI1];
                        double[] savedColumnScore = new double[i1 - previousI1];
                        for (int k = 0; k < savedColumnLocal.length; k++) {
                           savedColumnLocal[k] = maxScore[k + (previousI1 + 1)][j2];
                           maxScore[k + (previousI1 + 1)][j2] = scoreC[j2][k + (previousI1 + 1)];
                           savedColumnScore[k] = scoreA[k + (previousI1 + 1)][j2];
                           scoreA[k + (previousI1 + 1)][j2] = scoreC[j2][k + (previousI1 + 1)];
                        }
                        localAligner(seq1, previousI1 + 1, i1, seq2, previousJ2 + 1, j2, scoreA, scoreB, scoreC,
                              maxScore, scoreD, trackA, trackB, trackC, trackD, trackE, trackF, trackG, determine,
                              match, g);
                        pairedInside = scoreD[i1][j2];
                        for (int k = 0; k < savedRowLocal.length; k++) {
                           maxScore[i1][k + (previousJ2 + 1)] = savedRowLocal[k];
                           scoreA[i1][k + (previousJ2 + 1)] = savedRowScore[k];
                        }
                        for (int k = 0; k < savedColumnLocal.length; k++) {
                           maxScore[k + (previousI1 + 1)][j2] = savedColumnLocal[k];
                           scoreA[k + (previousI1 + 1)][j2] = savedColumnScore[k];
                        }
                     }
                     double matchLocal = maxScore[previousI1][previousJ2] + pairedInside;
                     double matchScore = scoreA[previousI1][previousJ2] + pairedInside;

                     double innerLocal1;
                     double innerScore1;
                     if (start1 == end1 && !determine) {
                        innerLocal1 = scoreB[i1][j2];
                        if (innerLocal1 < 0.0) {
                           innerLocal1 = 0.0;
                        }
                        int firstComponent = seq1.getComponent(seq1.firstAlongCircle(i1));
                        int first;
                        if (firstComponent < seq1.seqLength()) {
                           first = firstComponent;
                        } else {
                           first = firstComponent / seq1.seqLength() - 1;
                        }
                        innerScore1 = scoreB[i1][j2] + (i1_u_ - first) * g;
                     } else {
                        int rangeStart = start2;
                        if (start2 == end2) {
                           rangeStart = seq2.firstAlongCircle(start2);
                        }
                        double[] savedLocal = new double[previousJ2 - rangeStart + 1];
                        double[] savedScore = new double[previousJ2 - rangeStart + 1];
                        for (int k = 0; k < savedLocal.length; k++) {
                           savedLocal[k] = maxScore[i1][k + rangeStart];
                           maxScore[i1][k + rangeStart] = scoreB[i1][k + rangeStart];
                           savedScore[k] = scoreA[i1][k + rangeStart];
                           scoreA[i1][k + rangeStart] = scoreB[i1][k + rangeStart];
                        }
                        innerLocal1 = localAligner(seq1, previousI1 + 1, i1, seq2, j2, j2, scoreA, scoreB, scoreC,
                              maxScore, scoreD, trackA, trackB, trackC, trackD, trackE, trackF, trackG, false,
                              match, g);
                        int firstComponent = seq1.getComponent(seq1.firstAlongCircle(i1));
                        int first;
                        if (firstComponent < seq1.seqLength()) {
                           first = firstComponent;
                        } else {
                           first = firstComponent / seq1.seqLength() - 1;
                        }
                        innerScore1 = scoreB[i1][j2] + (i1_u_ - first) * g;
                        for (int k = 0; k < savedLocal.length; k++) {
                           maxScore[i1][k + rangeStart] = savedLocal[k];
                           scoreA[i1][k + rangeStart] = savedScore[k];
                        }
                     }

                     double innerLocal2;
                     double innerScore2;
                     if (start2 == end2 && !determine) {
                        innerLocal2 = scoreC[j2][i1];
                        if (innerLocal2 < 0.0) {
                           innerLocal2 = 0.0;
                        }
                        int firstComponent = seq2.getComponent(seq2.firstAlongCircle(j2));
                        int first;
                        if (firstComponent < seq2.seqLength()) {
                           first = firstComponent;
                        } else {
                           first = firstComponent / seq2.seqLength() - 1;
                        }
                        innerScore2 = scoreC[j2][i1] + (j2_u_ - first) * g;
                     } else {
                        int rangeStart = start1;
                        if (start1 == end1) {
                           rangeStart = seq1.firstAlongCircle(start1);
                        }
                        double[] savedLocal = new double[previousI1 - rangeStart + 1];
                        double[] savedScore = new double[previousI1 - rangeStart + 1];
                        for (int k = 0; k < savedLocal.length; k++) {
                           savedLocal[k] = maxScore[k + rangeStart][j2];
                           maxScore[k + rangeStart][j2] = scoreC[j2][k + rangeStart];
                           savedScore[k] = scoreA[k + rangeStart][j2];
                           scoreA[k + rangeStart][j2] = scoreC[j2][k + rangeStart];
                        }
                        innerLocal2 = localAligner(seq1, i1, i1, seq2, previousJ2 + 1, j2, scoreA, scoreB, scoreC,
                              maxScore, scoreD, trackA, trackB, trackC, trackD, trackE, trackF, trackG, false,
                              match, g);
                        int firstComponent = seq2.getComponent(seq2.firstAlongCircle(j2));
                        int first;
                        if (firstComponent < seq2.seqLength()) {
                           first = firstComponent;
                        } else {
                           first = firstComponent / seq2.seqLength() - 1;
                        }
                        innerScore2 = scoreC[j2][i1] + (j2_u_ - first) * g;
                        for (int k = 0; k < savedLocal.length; k++) {
                           maxScore[k + rangeStart][j2] = savedLocal[k];
                           scoreA[k + rangeStart][j2] = savedScore[k];
                        }
                     }

                     int pairedInLine = seq1.getPairedBase(i1_u_);
                     int componentLastInLine = seq2.getPairedBase(j2_u_);
                     double downLocal = maxScore[previousI1][j2] + (pairedInLine - i1_u_ + 1) * g;
                     double down = scoreA[previousI1][j2] + (pairedInLine - i1_u_ + 1) * g;
                     double leftLocal = maxScore[i1][previousJ2] + (componentLastInLine - j2_u_ + 1) * g;
                     double left = scoreA[i1][previousJ2] + (componentLastInLine - j2_u_ + 1) * g;
                     double best = Math.max(matchScore, Math.max(down, Math.max(left,
                           Math.max(innerScore1, innerScore2))));
                     double bestLocal = Math.max(0.0, Math.max(matchLocal, Math.max(downLocal,
                           Math.max(leftLocal, Math.max(innerLocal1, innerLocal2)))));
                     scoreA[i1][j2] = best;
                     maxScore[i1][j2] = bestLocal;
                     if (matchScore >= down && matchScore >= left && matchScore >= innerScore1
                           && matchScore >= innerScore2) {
                        trackA[i1][j2] = 1;
                     } else if (innerScore1 >= down && innerScore1 >= left && innerScore1 >= innerScore2) {
                        trackA[i1][j2] = 4;
                     } else if (innerScore2 >= down && innerScore2 >= left) {
                        trackA[i1][j2] = 5;
                     } else if (down >= left) {
                        trackA[i1][j2] = 2;
                     } else {
                        trackA[i1][j2] = 3;
                     }
                     if (matchLocal >= downLocal && matchLocal >= leftLocal && matchLocal >= innerLocal1
                           && matchLocal >= innerLocal2) {
                        trackB[i1][j2] = 1;
                     } else if (innerLocal1 >= downLocal && innerLocal1 >= leftLocal
                           && innerLocal1 >= innerLocal2) {
                        trackB[i1][j2] = 4;
                     } else if (innerLocal2 >= downLocal && innerLocal2 >= leftLocal) {
                        trackB[i1][j2] = 5;
                     } else if (downLocal >= leftLocal) {
                        trackB[i1][j2] = 2;
                     } else {
                        trackB[i1][j2] = 3;
                     }
                  }
                  j2_u = j2_component % seq2.seqLength();
               }

               previousJ2 = j2;
               j2 = seq2.nextAlongCircle(j2);
               if (j2 != -1) {
                  j2_component = seq2.getComponent(j2);
                  if (j2_component < seq2.seqLength()) {
                     j2_u_ = j2_component;
                  } else {
                     j2_u_ = j2_component / seq2.seqLength() - 1;
                  }
               }
               if (j2 == -1 || j2 > end2) {
                  i1_u = i1_component % seq1.seqLength();
                  break;
               }
            }
         }

         previousI1 = i1;
         i1 = seq1.nextAlongCircle(i1);
         if (i1 != -1) {
            i1_component = seq1.getComponent(i1);
            if (i1_component < seq1.seqLength()) {
               i1_u_ = i1_component;
            } else {
               i1_u_ = i1_component / seq1.seqLength() - 1;
            }
         }
      } while (i1 != -1 && i1 <= end1);

      // Local score at the range's corner. localMatch2D does not read it; localMap2D scans the
      // whole local table instead.
      return maxScore[end1][end2];
   }



	/**
	 * Picks the largest cell of the floored local table. Columns and rows are scanned downward
	 * with a strict <, so ties keep the highest column and then the highest row. An all-zero table
	 * leaves the start at the last cell, and the traceback stops at once without mapping anything.
	 */
	private static double localMap2D(RNA_2 aRNA, int[] aMap, RNA_2 bRNA, int[] bMap, byte[][] op_invariant, byte[][] op_aGap, byte[][] op_bGap, byte[][] op_inv_a_gap, byte[][] op_inv_b_gap, byte[][] op_a_b_gap, byte[][] op_inv_a_b_gap, double score[][], double[][] score_ss) {
		int j;
		int i;
		double score_helix = Double.NEGATIVE_INFINITY;
		int pos1 = 0, pos2 = 0;

		int len1 = aRNA.postOrderPairs.size();
		int len2 = bRNA.postOrderPairs.size();
		double[][] scoreIntra = score;

		// locate the highest scoring cell; the traceback starts there
		for(j = len2 - 1 ; j >= 0; j--){
			for(i = len1 - 1; i >= 0; i--){

				if (score_helix < scoreIntra[i][j]) {
					score_helix = scoreIntra[i][j];
					pos1 = i;
					pos2 = j;
				}
			}
		}

		// Bound flags as in map2D: true when the start component has a predecessor on its circle.
		boolean availBF1 = (aRNA.beforeAlongCircle(pos1) != -1);
		boolean availBF2 = (bRNA.beforeAlongCircle(pos2) != -1);
		if ((aMap != null) && (bMap != null))  {
			traceLocalMap2D(aRNA, 0, pos1, aMap, bRNA, 0, pos2, bMap, score, 
				op_invariant, op_aGap, op_bGap, op_inv_a_gap, op_inv_b_gap, op_a_b_gap, op_inv_a_b_gap, availBF1, availBF2, true);
		}
		return score_helix;
	}
		/*
		* Traces back from (maxX, maxY) towards (pos1, pos2) and records matched positions in aMap and bMap.
		* return value: 1 == done
		*               -1 == unknown traceback direction
		*/

	private static int traceLocalMap2D(RNA_2 aRNA, int pos1, int maxX, int[] aMap, RNA_2 bRNA, int pos2, int maxY, int[] bMap, double ss[][], byte[][] op_invariant, byte[][] op_aGap, byte[][] op_bGap, byte[][] op_inv_a_gap, byte[][] op_inv_b_gap, byte[][] op_a_b_gap, byte[][] op_inv_a_b_gap, boolean availBF1, boolean availBF2, boolean check) {
		// check selects the local traces (op_invariant, op_inv_a_gap, op_inv_b_gap) and the zero
		// stop rule. Once check is cleared, the global traces (op_aGap, op_a_b_gap,
		// op_inv_a_b_gap) are used and the zero stop no longer applies.
		boolean a_bf, b_bf;
		int x, y;           //////search point
        int componentX, componentY;
		int gapStart1, gapStart2;
		byte direction;
        a_bf = availBF1;
		if (aRNA.beforeAlongCircle(maxX) == -1) { a_bf = false; }
		b_bf = availBF2;
		if (bRNA.beforeAlongCircle(maxY) == -1) { b_bf = false; }
		x = maxX;
		y = maxY;
		
		do {
			// Local stop: a cell whose floored score is 0 or less is where the local alignment
			// began.
			if (check && (ss[x][y] <= 0.0)) { break; }

			componentX = aRNA.getComponent(x);
			componentY = bRNA.getComponent(y);

			if ((componentX < aRNA.seqLength()) && (componentY < bRNA.seqLength())) { // both are single bases
				if (check) { direction = op_invariant[x][y]; }
				else { direction = op_aGap[x][y]; }

				// 1 records the match, 1-based, and steps both sides; 2 steps bRNA; 3 steps aRNA.
				if (direction == 1) {
					aMap[componentX] = componentY + 1;
					bMap[componentY] = componentX + 1;
					x = aRNA.beforeAlongCircle(x);
					y = bRNA.beforeAlongCircle(y);
					a_bf = (aRNA.beforeAlongCircle(x) != -1);
					b_bf = (bRNA.beforeAlongCircle(y) != -1);
				} 
				else if (direction == 2) {
					y = bRNA.beforeAlongCircle(y);
					b_bf = (bRNA.beforeAlongCircle(y) != -1);
				} 
				else if (direction == 3) {
		    	    x = aRNA.beforeAlongCircle(x);
					a_bf = (aRNA.beforeAlongCircle(x) != -1);
				}
				else {
					return -1;
				}
			}
			
			else if ((componentX < aRNA.seqLength())) { // x is a single base, y is a base pair
				if (b_bf) {
					if (check) { direction = op_invariant[x][y]; }
					else { direction = op_aGap[x][y]; }
					
					if (direction == 1) {
						y = bRNA.beforeAlongCircle(y);
						b_bf = (bRNA.beforeAlongCircle(y) != -1);
					} 
					else if (direction == 2) {
		    	    	x = aRNA.beforeAlongCircle(x);
						a_bf = (aRNA.beforeAlongCircle(x) != -1);
					} 
					else if (direction == 3) {
 						// Entering the bRNA helix switches to global traces (check false) and
 						// passes null for the local tables, which that call then never reads.
 						traceLocalMap2D(aRNA, pos1, x, aMap, bRNA, (bRNA.beforeAlongCircle(y)+1), y, bMap, ss,
							null, op_aGap, op_bGap, null, null, op_a_b_gap, op_inv_a_b_gap, a_bf, false, false);
						return 1;
					}
					else {
						return -1;
					}
				} 
				else if (!b_bf) {
					// Unbound pair: 11 moves bRNA one post-order step and switches to global
					// traces from then on, and 12 steps aRNA.
					if (check) { direction = op_inv_b_gap[y][x]; }
					else { direction = op_inv_a_b_gap[y][x]; }
					
					if (direction == 11) {
						y -= 1;
						b_bf = (bRNA.beforeAlongCircle(y) != -1);
						check = false;
					}
					
					else if (direction == 12) {
						x = aRNA.beforeAlongCircle(x);
						a_bf = (aRNA.beforeAlongCircle(x) != -1);
					} 
					else {
						return -1;
					}
				}
			}
			else if (componentY < bRNA.seqLength()) { // x is a base pair, y is a single base
				if (a_bf) {
					if (check) { direction = op_invariant[x][y]; }
					else { direction = op_aGap[x][y]; }
					
					if (direction == 1) {
						x = aRNA.beforeAlongCircle(x);
						a_bf = (aRNA.beforeAlongCircle(x) != -1);
					} 
					
					else if (direction == 2) {
						y = bRNA.beforeAlongCircle(y);
						b_bf = (bRNA.beforeAlongCircle(y) != -1);
					} 
					else if (direction == 3) {
 						traceLocalMap2D(aRNA, (aRNA.beforeAlongCircle(x)+1), x, aMap, bRNA, pos2, y, bMap, ss,
							null, op_aGap, op_bGap, null, null, op_a_b_gap, op_inv_a_b_gap, false, b_bf, false);
						return 1;
					}
					else {
						return -1;
					}
				} 
				else if (!a_bf) {
					if (check) { direction = op_inv_a_gap[x][y]; }
					else { direction = op_a_b_gap[x][y]; }
					
					if (direction == 11) {
						x -= 1;
						a_bf = (aRNA.beforeAlongCircle(x) != -1);
						check = false;
					} 
					else if (direction == 12) {
						y = bRNA.beforeAlongCircle(y);
						b_bf = (bRNA.beforeAlongCircle(y) != -1);
					} 
					else {
						return -1;
					}
				}
			}
			else if (a_bf && b_bf) { // x and y are both base pairs
				// gapStart marks where each helix's part of the circle begins. Code 1 traces the
				// prefix before both helices in the current mode, then the helices themselves with
				// global traces.
				gapStart1 = aRNA.beforeAlongCircle(x)+1;
				gapStart2 = bRNA.beforeAlongCircle(y)+1;
				if (check) { direction = op_invariant[x][y]; }
				else { direction = op_aGap[x][y]; }
				if (direction == 2) {
					x = aRNA.beforeAlongCircle(x);
					a_bf = (aRNA.beforeAlongCircle(x) != -1);
				} 
				else if (direction == 3) {
					y = bRNA.beforeAlongCircle(y);
					b_bf = (bRNA.beforeAlongCircle(y) != -1);
				} 
				else if (direction == 1) {
 					traceLocalMap2D(aRNA, pos1, gapStart1-1, aMap, bRNA, pos2, gapStart2-1, bMap, ss,
						op_invariant, op_aGap, op_bGap, op_inv_a_gap, op_inv_b_gap, op_a_b_gap, op_inv_a_b_gap, aRNA.beforeAlongCircle(gapStart1-1) != -1, bRNA.beforeAlongCircle(gapStart2-1) != -1, check);
 					traceLocalMap2D(aRNA, gapStart1, x, aMap, bRNA, gapStart2, y, bMap, null, null, op_aGap, op_bGap, null, null, op_a_b_gap, op_inv_a_b_gap, false, false, false);
					return 1;
				} 
				else if (direction == 5) {
 					traceLocalMap2D(aRNA, pos1, x, aMap, bRNA, gapStart2, y, bMap, ss,
											  op_invariant, op_aGap, op_bGap, op_inv_a_gap, op_inv_b_gap, op_a_b_gap, op_inv_a_b_gap, a_bf, false, check);
					return 1;
				} 
				else if (direction == 4) {
 					traceLocalMap2D(aRNA, gapStart1, x, aMap, bRNA, pos2, y, bMap, ss,
											  op_invariant, op_aGap, op_bGap, op_inv_a_gap, op_inv_b_gap, op_a_b_gap, op_inv_a_b_gap, false, a_bf, check);
					return 1;
				}
				else {
					return -1;
				}
			}
			else if (a_bf) {
				// Only aRNA bound: 1 enters the aRNA helix, 2 continues before it, and 3 moves
				// bRNA one post-order step in global mode.
				gapStart1 = aRNA.beforeAlongCircle(x)+1;
				if (check) { direction = op_inv_b_gap[y][x]; }
				else { direction = op_inv_a_b_gap[y][x]; }
				if (direction == 1) {
 					traceLocalMap2D(aRNA, gapStart1, x, aMap, bRNA, pos2, y, bMap, ss,
						null, op_aGap, op_bGap, null, null, op_a_b_gap, op_inv_a_b_gap, false, false, false);
					return 1;
				}
				else if (direction == 2) {
 					traceLocalMap2D(aRNA, pos1, gapStart1-1, aMap, bRNA, pos2, y, bMap, ss,
						op_invariant, op_aGap, op_bGap, op_inv_a_gap, op_inv_b_gap, op_a_b_gap, op_inv_a_b_gap, aRNA.beforeAlongCircle(gapStart1-1) != -1, false, check);
					return 1;
				}
				else if (direction == 3) {
					y -= 1;
					b_bf = (bRNA.beforeAlongCircle(y) != -1);
					check = false;
				}
				else {
					return -1;
				}
			}
			else if (b_bf) {
				// Only bRNA bound, mirroring the case above with the two RNAs' roles exchanged.
				gapStart2 = bRNA.beforeAlongCircle(y)+1;
				if (check) { direction = op_inv_a_gap[x][y]; }
				else { direction = op_a_b_gap[x][y]; }
				if (direction == 1) {
 					traceLocalMap2D(aRNA, pos1, x, aMap, bRNA, gapStart2, y, bMap, null,
						null, op_aGap, op_bGap, null, null, op_a_b_gap, op_inv_a_b_gap, false, false, false);
					return 1;
				}
				else if (direction == 2) {
 					traceLocalMap2D(aRNA, pos1, x, aMap, bRNA, pos2, gapStart2-1, bMap, ss,
						op_invariant, op_aGap, op_bGap, op_inv_a_gap, op_inv_b_gap, op_a_b_gap, op_inv_a_b_gap, false, bRNA.beforeAlongCircle(gapStart2-1) != -1, check);
					return 1;
				}
				else if (direction == 3) {
					x -= 1;
					a_bf = (aRNA.beforeAlongCircle(x) != -1);
					check = false;
				}
				else {
					return -1;
				}
			}
			else if (!a_bf && !b_bf) {
				// Both unbound: always global traces. 3 and 2 move one side, and 1 maps both ends
				// of both pairs.
				direction = op_bGap[x][y];
				check = false;
				if (direction == 3) {
					y -= 1;
					b_bf = (bRNA.beforeAlongCircle(y) != -1);
				}
				else if (direction == 2) {
					x -= 1;
					a_bf = (aRNA.beforeAlongCircle(x) != -1);
				}
				else if (direction == 1) {
					// a pair component encodes its two bases as (first + 1) * seqLength + second
					int aFirst = componentX / aRNA.seqLength() - 1;
					int aSecond = componentX % aRNA.seqLength();
					int bFirst = componentY / bRNA.seqLength() - 1;
					int bSecond = componentY % bRNA.seqLength();
					aMap[aFirst] = bFirst + 1;
					aMap[aSecond] = bSecond + 1;
					bMap[bFirst] = aFirst + 1;
					bMap[bSecond] = aSecond + 1;
					x -= 1;
					y -= 1;
					a_bf = (aRNA.beforeAlongCircle(x) != -1);
					b_bf = (bRNA.beforeAlongCircle(y) != -1);
				}
				else {
					return -1;
				}
			}
			
		} while ((x >= pos1) && (y >= pos2));
		return 1;
	}
	
    /**
     * Aligns two RNA sequences
     * @param aRNA RNA 1
     * @param aMap for each position of RNA 1, the matched position of RNA 2 plus one, or -1
     * @param bRNA RNA 2
     * @param bMap for each position of RNA 2, the matched position of RNA 1 plus one, or -1
     * @return summary and formatted alignment, or null if an aligned region is empty
     */
    public static String alignMatch(RNA_2 aRNA, int[] aMap, RNA_2 bRNA, int[] bMap) {
    	return alignMatch(aRNA, aMap, bRNA, bMap, null);
    }

	/**
	 * Walks both RNAs together from the start of their aligned regions and prints blocks of at
	 * most 200 steps until either side passes its end, then puts a summary of counts and
	 * percentages in front.
	 */
	public static String alignMatch(RNA_2 aRNA, int[] aMap, RNA_2 bRNA, int[] bMap, Matcher m) {
		int pos1, end1, pos2, end2;
		int nbox = 0, num = 0, ssCount = 0, dsCount = 0, identicalSS_ns = 0, identicalDS_ns = 0, ss_gap = 0, ds_gap = 0, 
				  ss_mismatch = 0, ds_mismatch = 0, s_identical = 0;
		String aName, bName;
		String summary, output = null;
		aName = aRNA.getName();
		bName = bRNA.getName();
		// Maximum number of steps per printed block.
		int threshold = 200;
		// HomoUtil supplies each aligned region as 0-based [start, end]. The bounds are stored
		// into Start_pos and End_pos of both RNAs before the emptiness check.
		int[] aRegion = HomoUtil.getAlignedRegion(aRNA, aMap);
		pos1 = aRegion[0];
		end1 = aRegion[1];
		int[] bRegion = HomoUtil.getAlignedRegion(bRNA, bMap);
		pos2 = bRegion[0];
		end2 = bRegion[1];
		aRNA.setStart_pos(pos1);
		aRNA.setEnd_pos(end1);
		bRNA.setStart_pos(pos2);
		bRNA.setEnd_pos(end2);
		
 		// A region of one base or fewer counts as empty and gives null.
 		if ((pos1 >= end1) || (pos2 >= end2)) {  return null;  }
		StringBuffer sb = new StringBuffer();
		StringBuffer sb_a_innerBP = new StringBuffer();
		StringBuffer sb_b_innerBP = new StringBuffer();
		StringBuffer sb_a_seg = new StringBuffer();
		StringBuffer sb_b_seg = new StringBuffer();
		StringBuffer sb_match = new StringBuffer();
		boolean s_e_check;
		s_e_check = false;
		while (s_e_check != true) {
			int length1, length2, length3;
 			length1 = aName.length(); length2 = bName.length(); 
			// Both header prefixes are padded to equal width twice, once after the names and once
			// after the 1-based start numbers, so the sequence columns line up.
			if (length1 >= length2) { length3 = length1; } else { length3 = length2; }
			sb_a_seg.append(aName + ": ");
			sb_b_seg.append(bName + ": ");
			if (length3 > length1) {  for (int k = 0; k < (length3 - length1); k++) { sb_a_seg.append(" "); } }
			if (length3 > length2) {  for (int k = 0; k < (length3 - length2); k++) { sb_b_seg.append(" "); } }
			sb_a_seg.append(" " + (pos1 + 1) + " "); sb_b_seg.append(" " + (pos2 + 1) + " ");
			length1 = sb_a_seg.length(); length2 = sb_b_seg.length();
			if (length1 >= length2) { length3 = length1; } else { length3 = length2; }
			if (length3 > length1) {  for (int k = 0; k < (length3 - length1); k++) { sb_a_seg.append(" "); } }
			if (length3 > length2) {  for (int k = 0; k < (length3 - length2); k++) { sb_b_seg.append(" "); } }
			// indent the structure and match rows to where the sequence rows start
			for (int k = 0; k < length3; k++) { sb_a_innerBP.append(" "); sb_b_innerBP.append(" "); }
			length2 = sb_b_seg.length();
			for (int k = 0; k < length2; k++) { sb_match.append(" "); }

			for (int k = 0; k < threshold; k++) { 
				// aligned bases
				if (aMap[pos1] == (pos2+1)) { 
					nbox++; num++;
					if (aRNA.getBase(pos1).equals("n")) { sb_a_seg.append("n"); }
					else { sb_a_seg.append(aRNA.getBase(pos1)); }
					if (bRNA.getBase(pos2).equals("n")) { sb_b_seg.append("n"); }
					else { sb_b_seg.append(bRNA.getBase(pos2)); }
					// Counted by aRNA's structure only: an unpaired base adds to ssCount, a paired
					// one to dsCount.
					if (aRNA.getPairedBase(pos1) == -1) {
						ssCount++;
						sb_a_innerBP.append(".");
 						sb_b_innerBP.append(".");
						if (m == null) {
							sb_match.append("|");
							// Without a Matcher every aligned column shows '|', and identity means
							// equal letters at this position.
							if (aRNA.getBase(pos1).equals(bRNA.getBase(pos2))) {
								identicalSS_ns++;
							}
							else { ss_mismatch++; }
						} 
						else {
 							// With a Matcher the mark grades the score: ' ' for negative, '.' for
 							// zero, ':' for positive but below getMaxSingle(), and '|' at or above
 							// it, which alone counts as identical.
 							double ss = m.baseMatch(aRNA.getBase(pos1), bRNA.getBase(pos2));
							if (ss < 0.0) { sb_match.append(" "); ss_mismatch++; }
							else if (ss == 0.0) { sb_match.append("."); ss_mismatch++; }
							else if (ss < m.getMaxSingle()) { sb_match.append(":"); ss_mismatch++; }
							else {
								sb_match.append("|");  identicalSS_ns++;
							}
						}
					}
					else if ((aRNA.getPairedBase(pos1) > pos1)) {
						sb_a_innerBP.append("(");
						sb_b_innerBP.append("(");
						dsCount++;
						// Pair columns are scored as two-letter strings, opening letter first on
						// both sides, and graded against getMaxPair().
						String bp_a = aRNA.getBase(pos1) + aRNA.getBase(aRNA.getPairedBase(pos1));
						String bp_b = bRNA.getBase(pos2) + bRNA.getBase(bRNA.getPairedBase(pos2));
						if (m == null) {
							sb_match.append("|");
							if (aRNA.getBase(pos1).equals(bRNA.getBase(pos2))) {
								identicalDS_ns++;
							}
							else { ds_mismatch++; }
						}
						else {
							double ss = m.baseMatch(bp_a, bp_b);
							if (ss < 0.0) { sb_match.append(" "); ds_mismatch++; }
							else if (ss <= 0.0) { sb_match.append("."); ds_mismatch++; }
							else if (ss < m.getMaxPair()) { sb_match.append(":"); ds_mismatch++; }
							else { sb_match.append("|"); identicalDS_ns++; }
						}
					}
					else  {
						sb_a_innerBP.append(")");
						sb_b_innerBP.append(")");
						dsCount++;
						// At a closing base the pair string is rebuilt from the opening partner,
						// so both ends of a helix are scored as the same pair.
						String bp_a = aRNA.getBase(aRNA.getPairedBase(pos1)) + aRNA.getBase(pos1);
						String bp_b = bRNA.getBase(bRNA.getPairedBase(pos2)) + bRNA.getBase(pos2);
						if (m == null) {
							sb_match.append("|");
							if (aRNA.getBase(pos1).equals(bRNA.getBase(pos2))) {
								identicalDS_ns++;
							}
							else { ds_mismatch++; }
						}
						else {
							double ss = m.baseMatch(bp_a, bp_b);
							if (ss < 0.0) { sb_match.append(" "); ds_mismatch++; }
							else if (ss <= 0.0) { sb_match.append("."); ds_mismatch++; }
							else if (ss < m.getMaxPair()) { sb_match.append(":"); ds_mismatch++; }
							else { sb_match.append("|"); identicalDS_ns++; }
						}
					}
					pos1++;
					pos2++;
				}
				
				else if ((aMap[pos1] == -1) && (bMap[pos2] == -1)) { // neither position is mapped
					nbox++;
					// 'n' letters are stepped over without output. Otherwise aRNA's base is
					// printed against a gap and only pos1 advances.
					if (aRNA.getBase(pos1) .equals("n")) { pos1++; }
					else if (bRNA.getBase(pos2) .equals("n")) { pos2++; }
					else {
						if (aRNA.getPairedBase(pos1) == -1) {
							sb_a_innerBP.append(".");
							sb_b_innerBP.append(" ");
							ssCount++;
						} else {
							if (aRNA.getPairedBase(pos1) > pos1) {
								sb_a_innerBP.append("(");
								sb_b_innerBP.append(" ");
							} else {
								sb_a_innerBP.append(")");
								sb_b_innerBP.append(" ");
							}
							dsCount++;
						}
						sb_match.append(" ");
						sb_a_seg.append(aRNA.getBase(pos1));
						sb_b_seg.append("-");
						pos1++;
					}
				}
				
				else {   // gap on one side only
					// aMap[pos1] > pos2 + 1 means aRNA's current base maps further along bRNA, so
					// bRNA's base is printed against a gap. bMap[pos2] > pos1 + 1 is the mirror
					// case.
					if (pos1 <= pos2) {
						if (aMap[pos1] > pos2+1) { // gap in aRNA
							nbox++;
							
							if (bRNA.getBase(pos2) .equals("n")) { pos2++; } 
							else {
								sb_a_innerBP.append(" ");
								if (bRNA.getPairedBase(pos2) == -1) {
									sb_b_innerBP.append(".");
									ss_gap++;
								} 
								else {
									if (bRNA.getPairedBase(pos2) > pos2) {
										sb_b_innerBP.append("(");
									} 
									else {
										sb_b_innerBP.append(")");
									}
									ds_gap++;
								}
								sb_a_seg.append("-");
								sb_b_seg.append(bRNA.getBase(pos2));
								sb_match.append(" ");
								pos2++;
							}
						}
						else if (bMap[pos2] > pos1+1) { // gap in bRNA
							nbox++;
							if (aRNA.getBase(pos1) .equals("n")) {  pos1++;}
							else {	
								if (aRNA.getPairedBase(pos1) == -1) {
									sb_a_innerBP.append(".");
								} 
								else if (aRNA.getPairedBase(pos1) > pos1) {
									sb_a_innerBP.append("(");
								} else {
									sb_a_innerBP.append(")");
								}
								// Gapped aRNA bases still count toward ssCount or dsCount, while
								// gapped bRNA bases count as ss_gap or ds_gap.
								if (aRNA.getPairedBase(pos1) == -1) { ssCount++; } else { dsCount++; }
								sb_b_innerBP.append(" ");
								sb_a_seg.append(aRNA.getBase(pos1));
								sb_b_seg.append("-");
								sb_match.append(" ");
								pos1++;
							}
						}
					}
					
					else if (pos1 > pos2) {
						if (bMap[pos2] > pos1+1) { // gap in bRNA
							nbox++;
							if (aRNA.getBase(pos1) .equals("n")) { pos1++; }
							else {
								if (aRNA.getPairedBase(pos1) == -1) {
									sb_a_innerBP.append(".");
								} 
								else if (aRNA.getPairedBase(pos1) > pos1) {
									sb_a_innerBP.append("(");
								} else {
									sb_a_innerBP.append(")");
								}
								if (aRNA.getPairedBase(pos1) == -1) { ssCount++; } else { dsCount++; }
								sb_b_innerBP.append(" ");
								sb_a_seg.append(aRNA.getBase(pos1));
								sb_b_seg.append("-");
								sb_match.append(" ");
								pos1++;
							}}
						else if (aMap[pos1] > pos2+1) { // gap in aRNA
							nbox++;
							if (bRNA.getBase(pos2) .equals("n")) { pos2++; }
							else {
								sb_a_innerBP.append(" ");
								if (bRNA.getPairedBase(pos2) == -1) {
									sb_b_innerBP.append(".");
									ss_gap++;
								} 
								else {
									if (bRNA.getPairedBase(pos2) > pos2) { sb_b_innerBP.append("("); } 
									else { sb_b_innerBP.append(")"); }
									ds_gap++;
								}
								sb_a_seg.append("-");
								sb_b_seg.append(bRNA.getBase(pos2));
								sb_match.append(" ");
								pos2++;
							}
						}
					}
					
					else {
						// No case applied: the state is printed, and pos1 is set to end1 so the
						// walk can finish.
						System.out.print("\n\nNone of the cases are getting satisfied!");
						System.out.print("\npos1= " + pos1 + " pos2 = " + pos2);
						System.out.print("\naMap[pos1] = " + aMap[pos1]);
						System.out.print("\nbMap[pos2] = " + bMap[pos2]);
						pos1 = end1;
					}
				}
				
				// The block and the walk end once either side moves past its region end.
				if ((pos1 > end1) || (pos2 > end2)) { break; }
			}
			sb_a_innerBP.append("\n");	sb_b_innerBP.append("\n");
			// The trailing number is pos after the last step. When that side advanced last, it
			// equals the 1-based position of the last base printed, so a block ending at 0-based
			// base 49 shows 50.
			sb_match.append("\n");	sb_a_seg.append( " " + pos1 + "\n");
			sb_b_seg.append( " " + pos2 + "\n");
			sb.append(sb_a_innerBP); sb.append(sb_b_innerBP); sb.append(sb_a_seg);
			sb.append(sb_match); sb.append(sb_b_seg); sb.append("\n");

			sb_a_innerBP.delete(0, sb_a_innerBP.length());	sb_b_innerBP.delete(0, sb_b_innerBP.length());
			sb_match.delete(0, sb_match.length());	sb_a_seg.delete(0, sb_a_seg.length());
			sb_b_seg.delete(0, sb_b_seg.length());
			if ((pos1 > end1) || (pos2 > end2)) { s_e_check = true; }
		}
		
		s_identical = identicalSS_ns + identicalDS_ns;
		// The query counts include aRNA bases that were aligned as well as those set against gaps.
		summary = "   Query: " + (ssCount + dsCount) + " (ss:" + ssCount + "," + "ds:" + dsCount + ")" + "\n";
		summary += "Identity: ";
		// Integer percentages, rounded down. str is aligned columns over all columns; seq is
		// identical aligned columns over ssCount + dsCount, with 0 shown when a count is 0.
		// Example: 45 aligned columns out of 50 give "str: 90%".
		summary += "str: " + ((100 * num) / nbox) + "%; ";
		summary += "seq:" + (ssCount + dsCount == 0 ? 0 : ((100 * (s_identical)) / (ssCount + dsCount))) +
			 "% (ss:" + (ssCount == 0 ? 0 : ((100 * identicalSS_ns) / ssCount)) + "%, " +
			 "ds:" + (dsCount == 0 ? 0 : ((100 * identicalDS_ns) / dsCount)) + "%)" + "\n";
		summary += "Gap: " + (ss_gap + ds_gap) + " (ss:" + ss_gap + ", " + "ds:" + ds_gap + ")" + "  ";
		summary += "Mismatch: " + (ss_mismatch + ds_mismatch) + " (ss:" + 
		ss_mismatch + ", " + "ds:" + ds_mismatch + ")" + "\n";
		output = sb.toString();
 		// The summary comes first, then the blocks, each made of two structure rows, the aRNA row,
 		// the match row and the bRNA row.
 		output = summary + output;
 		return(output);
	}

}
