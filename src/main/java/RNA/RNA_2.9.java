package RNA;

import java.util.ArrayList;

public class RNA_2 {
    private ArrayList postOrderPairs;

	/**
	 * Finds the highest cell of score over len1 x len2 and returns its value. score must be at
	 * least that size. With len1 or len2 zero it returns negative infinity and traces back from
	 * (0, 0). The traceback runs only when both maps are given.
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

				// Strict comparison keeps the first maximum visited. Ties therefore go to the
				// largest j, then the largest i.
				if (score_helix < scoreIntra[i][j]) {
					score_helix = scoreIntra[i][j];
					pos1 = i;
					pos2 = j;
				}
			}
		}

		// These flags record whether a position has a predecessor along the circle. Every step
		// recomputes them.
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
		// With check false, ss, op_invariant, op_inv_a_gap and op_inv_b_gap are never read. That
		// is why the inner calls may pass null for them. With check true, all of them must be
		// present.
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
			// With check set, the trace stops at the first cell scoring zero or less. This is the
			// other end of the local alignment.
			if (check && (ss[x][y] <= 0.0)) { break; }

			componentX = aRNA.getComponent(x);
			componentY = bRNA.getComponent(y);

			if ((componentX < aRNA.seqLength()) && (componentY < bRNA.seqLength())) { // both are single bases
				if (check) { direction = op_invariant[x][y]; }
				else { direction = op_aGap[x][y]; }

				if (direction == 1) {
					// Maps hold the partner's index plus one.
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
 						// The b side is limited to y's own interval. Results of inner calls are
 						// ignored, so a -1 from inside still returns 1 here.
 						traceLocalMap2D(aRNA, pos1, x, aMap, bRNA, (bRNA.beforeAlongCircle(y)+1), y, bMap, ss,
							null, op_aGap, op_bGap, null, null, op_a_b_gap, op_inv_a_b_gap, a_bf, false, false);
						return 1;
					}
					else {
						return -1;
					}
				} 
				else if (!b_bf) {
					// The op_inv_b_gap and op_inv_a_b_gap tables are indexed with the bRNA
					// position first.
					if (check) { direction = op_inv_b_gap[y][x]; }
					else { direction = op_inv_a_b_gap[y][x]; }
					
					// This steps y by one index, not along the circle. It also clears check, so
					// the rest of this call uses the non-check tables.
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
 					// The part before the pair's interval is traced first, keeping the current
 					// check. The interval from gapStart to x is then traced with check off, so it
 					// never stops on a non-positive cell.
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
	 * With m null, every aligned column is marked '|'. Identity then comes from plain base
	 * equality.
	 */
	public static String alignMatch(RNA_2 aRNA, int[] aMap, RNA_2 bRNA, int[] bMap, Matcher m) {
		int pos1, end1, pos2, end2;
		int nbox = 0, num = 0, ssCount = 0, dsCount = 0, identicalSS_ns = 0, identicalDS_ns = 0, ss_gap = 0, ds_gap = 0, 
				  ss_mismatch = 0, ds_mismatch = 0, s_identical = 0;
		String aName, bName;
		String summary, output = null;
		aName = aRNA.getName();
		bName = bRNA.getName();
		// This caps loop iterations per block, not printed columns. Skipped 'n' bases use up
		// iterations, so a block can be narrower.
		int threshold = 200;
		int[] aRegion = HomoUtil.getAlignedRegion(aRNA, aMap);
		pos1 = aRegion[0];
		end1 = aRegion[1];
		int[] bRegion = HomoUtil.getAlignedRegion(bRNA, bMap);
		pos2 = bRegion[0];
		end2 = bRegion[1];
		// Start and end are stored on both RNAs even when null is returned below.
		aRNA.setStart_pos(pos1);
		aRNA.setEnd_pos(end1);
		bRNA.setStart_pos(pos2);
		bRNA.setEnd_pos(end2);
		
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
			if (length1 >= length2) { length3 = length1; } else { length3 = length2; }
			sb_a_seg.append(aName + ": ");
			sb_b_seg.append(bName + ": ");
			if (length3 > length1) {  for (int k = 0; k < (length3 - length1); k++) { sb_a_seg.append(" "); } }
			if (length3 > length2) {  for (int k = 0; k < (length3 - length2); k++) { sb_b_seg.append(" "); } }
			// Start positions are printed 1-based.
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
					if (aRNA.getPairedBase(pos1) == -1) {
						ssCount++;
						sb_a_innerBP.append(".");
 						sb_b_innerBP.append(".");
						if (m == null) {
							sb_match.append("|");
							if (aRNA.getBase(pos1).equals(bRNA.getBase(pos2))) {
								identicalSS_ns++;
							}
							else { ss_mismatch++; }
						} 
						else {
 							// A score below zero prints ' ', exactly zero prints '.', and below
 							// the maximum prints ':'. Only a maximal score counts as identical.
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
						String bp_a = aRNA.getBase(pos1) + aRNA.getBase(aRNA.getPairedBase(pos1));
						String bp_b = bRNA.getBase(pos2) + bRNA.getBase(bRNA.getPairedBase(pos2));
						if (m == null) {
							sb_match.append("|");
							// Without a matcher, a paired column compares only the base at this
							// position, not its partner.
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
						// The partner comes first here, so both sides give the pair in
						// open-to-close order, as in the '(' case.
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
					// Whichever index is smaller decides which side's gap is tested first.
					// aMap[pos1] > pos2 + 1 means aRNA's partner lies further right, so bRNA's
					// base is shown against '-'.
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
						System.out.print("\n\nNone of the cases are getting satisfied!");
						System.out.print("\npos1= " + pos1 + " pos2 = " + pos2);
						System.out.print("\naMap[pos1] = " + aMap[pos1]);
						System.out.print("\nbMap[pos2] = " + bMap[pos2]);
						pos1 = end1;
					}
				}
				
				// end1 and end2 are inclusive. The loop stops only after passing them.
				if ((pos1 > end1) || (pos2 > end2)) { break; }
			}
			sb_a_innerBP.append("\n");	sb_b_innerBP.append("\n");
			// After the last increment, pos1 equals the 1-based number of the last consumed
			// position.
			sb_match.append("\n");	sb_a_seg.append( " " + pos1 + "\n");
			sb_b_seg.append( " " + pos2 + "\n");
			sb.append(sb_a_innerBP); sb.append(sb_b_innerBP); sb.append(sb_a_seg);
			sb.append(sb_match); sb.append(sb_b_seg); sb.append("\n");

			sb_a_innerBP.delete(0, sb_a_innerBP.length());	sb_b_innerBP.delete(0, sb_b_innerBP.length());
			sb_match.delete(0, sb_match.length());	sb_a_seg.delete(0, sb_a_seg.length());
			sb_b_seg.delete(0, sb_b_seg.length());
			// Another block is built only if neither sequence has passed its end.
			if ((pos1 > end1) || (pos2 > end2)) { s_e_check = true; }
		}
		
		s_identical = identicalSS_ns + identicalDS_ns;
		summary = "   Query: " + (ssCount + dsCount) + " (ss:" + ssCount + "," + "ds:" + dsCount + ")" + "\n";
		summary += "Identity: ";
		// Integer percent, truncated. For example, num 7 and nbox 9 give 700 / 9 = 77%.
		summary += "str: " + ((100 * num) / nbox) + "%; ";
		summary += "seq:" + (ssCount + dsCount == 0 ? 0 : ((100 * (s_identical)) / (ssCount + dsCount))) +
			 "% (ss:" + (ssCount == 0 ? 0 : ((100 * identicalSS_ns) / ssCount)) + "%, " +
			 "ds:" + (dsCount == 0 ? 0 : ((100 * identicalDS_ns) / dsCount)) + "%)" + "\n";
		// Gaps are counted only for bRNA bases shown against '-'.
		summary += "Gap: " + (ss_gap + ds_gap) + " (ss:" + ss_gap + ", " + "ds:" + ds_gap + ")" + "  ";
		summary += "Mismatch: " + (ss_mismatch + ds_mismatch) + " (ss:" + 
		ss_mismatch + ", " + "ds:" + ds_mismatch + ")" + "\n";
		output = sb.toString();
 		output = summary + output;
 		return(output);
	}

}
