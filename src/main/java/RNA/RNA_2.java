package RNA;

import java.util.ArrayList;
import java.util.Arrays;

public class RNA_2 {
	private String RNAName;
	private String sequence;
	private String remark;

	// the basic information of the RNA is stored in basePairs, which is an
	// array of integers, with the same length of the sequence.
	// ( : index of corresponding closing base
	// ) : index of corresponding opening base
	// other : -1

	private int[] basePairs; // the array storing all pairings

	private ArrayList postOrderPairs;
	private ArrayList singleCompo;
	private ArrayList pairCompo;

	public int seq_no;
	public int str_no;
	public String conserved;
	public double[] factors_for_conserved = new double[1000];
	public int flag; // 1 when conserved factors are supplied, 0 otherwise
	
	//used to store local positions
	public int Start_pos;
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

		// All bases start unpaired (-1).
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
		remark = new String(r);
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
		// The bracket string is parsed with posPairs doubling as a stack. While a base is still
		// open, its slot holds the index of the previous open base. On closing, both slots are
		// overwritten with each other's index. For "(())" the result is [3,2,1,0], and any other
		// character gives -1.
		int[] posPairs = new int[struct.length()];

		int lastPair = -1; // index of last opening base
		String ch;
		int temp;
		flag=0;//here we do not consider about conserved
		for (int i = 0; i < posPairs.length; i++) {
			ch = struct.substring(i, i + 1); // the current character
			if (ch.equals("(") || ch.equals("<")) {
				// This links the new open base to the one below it, so the close branch can pop
				// back to that base through this slot.
				posPairs[i] = lastPair;
				lastPair = i;
			} else if (ch.equals(")") || ch.equals(">")) {
				if (lastPair == -1) {
					System.out.println("Fatal Error of " + name);
					System.out.println("Premature closing pair!  Check it!");
					// An unmatched closing bracket ends the whole JVM rather than throwing.
					System.exit(1);
				}
				// Read the link before overwriting it, or the enclosing open base is lost. '(' and
				// '<' are interchangeable here, so "(>" forms a pair too.
				temp = posPairs[lastPair];
				posPairs[lastPair] = i;
				posPairs[i] = lastPair;
				lastPair = temp;
			} else {
				posPairs[i] = -1;
			}
		}
		// Any open base still on the stack means unbalanced input, and the JVM is ended here as
		// well.
		if (lastPair != -1) {
			System.out.println("Processing "+name);
			System.out.println("Fatal Error: some opening pair not closed! Check it now!");
			System.exit(1);
		}

		remark = r;
		this.conserved = conserved;
		setup(name, s, posPairs);

	}
	//to store motif info into RNA
	public RNA_2(double[] factors_for_conserved,String name, String s, String struct, String r, String conserved) {
		int[] posPairs = new int[struct.length()];

		int lastPair = -1; // index of last opening base
		String ch;
		int temp;
		// Only this constructor sets flag to 1; the others leave it at its default 0.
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
		// The caller's array is kept by reference, replacing the default 1000-slot array.
		this.factors_for_conserved = factors_for_conserved;
		setup(name, s, posPairs);

	}

	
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
		// seq_no and str_no are assigned after setup, so setup cannot see them.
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

		int m1 = r1.seqLength();
		
		// Bases written "n" in r1 are counted so that hits may be shorter than r1 by that many
		// bases. With m1=10 and two 'n', the shortest window end offset is 7, which is 8 bases.
		int n_number=0;
		for(int i=0;i<m1;i++) {
			if(r1.getBase(i).equals("n")) {
				n_number=n_number+1;
			}
		}
		
		int m2 = r1.postOrderPairs.size();

		// the most far length <-> the max of r2
		int m3 = r2.seqLength();

		// r1 is source, r2 is target
		// m2 is the # of base pairings in r1
		if (m3 > m1 + (int) (m1 * 0.5)) {
			m3 = m1 + (int) (m1 * 0.5);
		}

		// These tables are m2*m3*m3 each, so memory grows with the cube of the window size.
		double[][][] f1 = new double[m2][m3][m3];
		double[][][] f3 = new double[m2][m3][m3];
		// here we initialize the array we need

		int[][][] f1_trace = new int[m2][m3][m3];
		int[][][] f3_trace = new int[m2][m3][m3];
		// we may need a trace for f1[][][] and f3[][][]

		int startpos = 0;// the startpos of orient

		// If no window was long enough, -infinity is returned and the best window stays at its
		// initial [0, m3-1].
		double max = Double.NEGATIVE_INFINITY;
		// max initialised to negative infinity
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

			// each time we fill in the array
			ComputeInnerCircleDist(r1, 0, m1 - 1, Sequence.substring(startpos,
					startpos + m3), 0, m3 - 1, f1, f3, f1_trace, f3_trace, m,
					threshhold, previous_exceed);

			// if m3 goes to the end point of r2, we only want to check the partially filled array 
			// which means if r1 is 5 long, but only start at the 3rd 4th 5th without beginning at 1, 2
			// which is like " ((....)))", where the right side ")))" is not included
			if (startpos + m3 >= r2.seqLength()) {
				int end_after_exceed = r2.seqLength() - 1;
				for (int i = 0; (end_after_exceed-(startpos+i)+1) >= m1-n_number; i++) {
					// do a rough offset here
					// suppose the whole part is partitioned into two parts
					// m1-n_number part are full length ("((...))" part)
					// the other right side ( ")))" part) is going to be computed

					// iterate all sub string it can have
					for (int j = m1 - n_number - 1 + i; j < m3; j++) {
						// only to check the reachable position of 
						if (f1[m2 - 1][i][j] > max) {
							max = f1[m2 - 1][i][j];
							max_store = startpos + i;
							max_end = startpos + j;
						}
					}
				}
				startpos++; // shift one base to the right side

			}
			else {
				// In an inner window only start offset 0 is scored. Later offsets are scored as
				// their own windows once startpos advances.
				for (int i = m1 - n_number - 1; i < m3; i++) {
					// do not abandon the local results
					if (f1[m2 - 1][0][i] > max) {
						max = f1[m2 - 1][0][i];
						max_store = startpos;
						max_end = startpos + i;
					}
				}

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
			for (s = 0; s < pos1.length; s++) {
				// pos1 holds 1-based positions, and 0 or less means unmatched. With max_store=100,
				// pos1[3]=5 becomes 105, and then pos2[104]=4.
				if (pos1[s] > 0) {
					pos1[s] += max_store;
					// with the correction factor
					pos2[pos1[s] - 1] = s + 1;
				}
			}
		}
		return max;

	}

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
		int[] pos2 = new int[r2.seqLength()];
		// pos for source, pos for target

		StringBuffer[] d = new StringBuffer[n];
		// negated scores of the n best alignments, in ascending order
		double[] max_d = new double[n];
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

			ComputeInnerCircleDist(r1, 0, m1 - 1, Sequence.substring(startpos,
					startpos + m3), 0, m3 - 1, f1, f3, f1_trace, f3_trace, m,
					threshhold, previous_exceed);

			double max_for_r2 = Double.NEGATIVE_INFINITY;

			// first go through the whole line to get the max value
			// check the max of the new line
			if (startpos + m3 >= r2.seqLength()) {
				int end_after_exceed = r2.seqLength() - 1;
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
			if ( check_score< max_d[n - 1]) {

				int loc = Arrays.binarySearch(max_d, check_score);
				if (loc < 0) {
					// A missing key gives -(insertion point)-1, which is turned back into the
					// insertion point. An equal score reuses the found index.
					loc = -(loc + 1); // where to insert the new element
				}

				// Shifting down from n-2 drops the current worst entry to make room at loc.
				for (int i = n - 2; i >= loc; i--) {
					max_d[i + 1] = max_d[i];
				}
				// insert the element

				max_d[loc] = check_score;

				// The best window of this step is filled again to trace its alignment, which
				// overwrites the scan tables.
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
				d[loc] = new StringBuffer(alignMatch(r1, pos1, r2, pos2));
				// The start base is printed 1-based.
				d[loc].insert(0, "start base: " + (max_store + 1) + "\n");

			}

		} while (startpos + m3 <= r2.seqLength());

		// output the result d[]

		for (int i = 0; i < max_d.length; i++) {
			// A +infinity slot means fewer than n hits were found, so printing stops there.
			if (max_d[i] >= Double.POSITIVE_INFINITY)
				break;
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
		int score = 0;
		if (r1.postOrderPairs == null)
			r1._constructPostOrderPairs();
		if (r2.postOrderPairs == null)
			r2._constructPostOrderPairs();

		int m1, m2; // the number of base pairings in r1, r2

		m1 = r1.postOrderPairs.size();
		m2 = r2.postOrderPairs.size();

		short[][] I_table = new short[m1][m2];
		short[][] J_table = new short[m1][m2];
		// T_table and M_trace are indexed [m2][m1], the transpose of the other tables.
		short[][] T_table = new short[m2][m1];
		short[][] M_table = new short[m1][m2];
		byte[][] I_trace = new byte[m1][m2];
		byte[][] J_trace = new byte[m1][m2];
		byte[][] T_trace = new byte[m1][m2];
		byte[][] M_trace = new byte[m2][m1];

		// for traceback usage of M
		short a = globalMatch2D(r1, 0, m1 - 1, r2, 0, m2 - 1, I_table, J_table,
				T_table, M_table, I_trace, J_trace, T_trace, M_trace, false, m);

		// concentrate on the trace here
		boolean circle_source = r1.beforeAlongCircle(m1 - 1) != -1;
		boolean circle_target = r2.beforeAlongCircle(m2 - 1) != -1;

		if (pos1 != null && pos2 != null) {
			map2D(r1, 0, m1 - 1, pos1, r2, 0, m2 - 1, pos2, I_trace, J_trace,
					T_trace, M_trace, circle_source, circle_target, m);
		}
		// The score is computed in short and widened to int.
		return a;

	}

	public static int match2D(RNA_2 r1, RNA_2 r2, int[] pos1, int[] pos2) {
		// A null Matcher is passed through.
		return match2D(r1, r2, pos1, pos2, null);
	}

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

		profileDetector(r1, 0, m1 - 1, r2, 0, m2 - 1, I_table,
				J_table, T_table, M_table, I_trace, J_trace, T_trace, M_trace,
				false, pm, threshold);

		// now to retrace
		return motifMap2D(r1, pos1, r2, pos2, I_trace, J_trace, T_trace,
				M_trace, I_table, M_table);

	}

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

		motifDetector(r1, 0, m1 - 1, r2, 0, m2 - 1, I_table,
				J_table, T_table, M_table, I_trace, J_trace, T_trace, M_trace,
				false, pm, threshold);

		// now to retrace
		return motifMap2D(r1, pos1, r2, pos2, I_trace, J_trace, T_trace,
				M_trace, I_table, M_table);
	}

	public static double motifMatch2D(RNA_2 r1, RNA_2 r2, int[] pos1,
			int[] pos2, Matcher pm) {
		// -3.0 is the threshold used when none is given.
		return motifMatch2D(r1, r2, pos1, pos2, pm, -3.0);
	}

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
		int start = 0;
		int end = 0;
		int len = seqLength();
		// Blocks are 50 bases, numbered 1-based at both ends. The start number is padded to width
		// 4, so 951 becomes "951 ". Numbers of five or more digits get no padding and shift the
		// bases.
		while (start < len) {
			end = start + 50;
			if (end > len) {
				end = len;
			}

			str.append("    ").append(getStructLine().substring(start, end))
					.append("\n");

			seq.append(start + 1);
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
		// Sequences shorter than 10 bases are shown whole; longer ones are cut to their first 10
		// plus "...".
		if (sequence.length() < 10)
			return "RNA(" + RNAName + ")" + "[(" + seqLength()
					+ ")sequence= " + sequence + "]";
		else
			return "RNA(" + RNAName + ")" + "[(" + seqLength()
					+ ")sequence= " + sequence.substring(0, 10) + "..." + "]";
	}

	/**
	 * Every entry in postOrderPairs gives one component. A two-character bond goes to pairCompo
	 * and any other length goes to singleCompo.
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
			bond = getBaseBond(i);
			if (bond.length() == 2)
				pairCompo.add(new String(bond));
			else
				singleCompo.add(new String(bond));
		}
	}
}
