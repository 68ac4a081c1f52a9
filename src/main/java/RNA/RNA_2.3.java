package RNA;

/**
 * Holds a sequence, an optional conserved-position string and a flag. Aligns two such structures
 * with a dynamic program over elements visited along a circle.
 */
public class RNA_2 {
	private String sequence;
	public String conserved;
	/**
	 * This is fixed at 1000 entries and is passed to the terminal matcher together with the
	 * conserved string.
	 */
	public double[] factors_for_conserved=new double[1000];
	public int flag;
	
	/**
	 * Follows the trace tables back from j and l, recording paired positions of rna in bond_map
	 * and positions of the other side in bond_scr.
	 */
	private static void MatchOneByOne(RNA_2 rna, int i, int j, int k, int l, int[][][] trace, int[][][] trace_scr, int[] bond_map, int[] bond_scr)
	{
		// The walk continues until the range i..j or k..l is used up.
		while (i<=j && (l-k)>=0)
		{
			int component=rna.getComponent(j);
			int tp=trace[j][k][l];
			if (component<rna.seqLength()) //seq
			{
				if (tp==1)
					j=rna.beforeAlongCircle(j);
				else if (tp==2)
					l--;
				else if (tp==3)
				{
					// Both maps store 1-based positions, so position 0 is written as 1.
					bond_map[component]=l+1;
					bond_scr[l]=component+1;
					j=rna.beforeAlongCircle(j);
					l--;
				}
			}
			else if (component>rna.seqLength()) //bond
			{
				int before=rna.beforeAlongCircle(j);
				// Once j has no predecessor inside the range, trace_scr decides the step instead
				// of trace.
				if (before<i) //no more chars
				{
					int tp_scr=trace_scr[j][k][l];
					if (tp_scr==1)
						k++;
					else if (tp_scr==2)
						l--;
					else if (tp_scr==3)
						j--;
					else
					{
						// Bond components encode both ends as (dst+1)*seqLength()+src. With
						// seqLength() 10, the value 47 gives dst 3 and src 7.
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
						// A negative trace value -s means the inner part matched against the
						// second structure starts at s. The inner range before+1..j is traced
						// first with s as its k, then the outer walk resumes with l at s-1.
						MatchOneByOne(rna, before+1, j, tp*-1, l, trace, trace_scr, bond_map, bond_scr);
						j=before;
						l=tp*-1-1;
					}
				}
			}
		}
	}
	
	
	/**
	 * Fills score for element range i..j of rna against k..l of rna2 and returns score[j][l]. Bond
	 * elements recurse into inner ranges, and all tables are shared across recursion levels.
	 */
	private static short globalMatch2D(RNA_2 rna, int i, int j, RNA_2 rna2, int k, int l, short[][] score, short[][] seq_score, short[][] seq_score2, short[][] seq_score3, byte[][] trace, byte[][] trace_seq, byte[][] trace_seq2, byte[][] trace_seq3, boolean local, Matcher terminal_matcher)
	{
		int curr_i=i;
		int bef_i=curr_i;
		double num_cons=0;
		String curr_conserved = null;
		// rna's conserved string takes priority, and rna2's is used only when rna has none.
		if (rna.conserved!=null && rna.flag!=1)
		{
			double len=rna.conserved.length();
			curr_conserved=rna.conserved;
			
			String splc=null;
			for (int v=0; v<len; v++)
			{
				splc=curr_conserved.substring(v, v+1);
				if (splc.equals("*"))
					num_cons++;
			}
		}
		else if (rna2.conserved!=null && rna.flag!=1)
		{
			double len=rna2.conserved.length();
			curr_conserved=rna2.conserved;
			String splc=null;
			for (int v=0; v<len; v++)
			{
				splc=curr_conserved.substring(v, v+1);
				if (splc.equals("*"))
					num_cons++;
			}
		}
		
		// This is the share of '*' characters in the chosen conserved string relative to rna's
		// length: 3 stars over length 12 gives 0.25. The count stays 0 when rna.flag is 1 or
		// neither string is set.
		double ratio_cons=num_cons/rna.seqLength();
		
		// For a one-element range, the predecessor along the circle supplies the row to extend
		// from. At the first element, bef_i stays equal to i.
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
			// This is the same decoding as in the trace walk: with seqLength() 10, component 47
			// gives src 7 and dst 3.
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
							int compI2=rna.getComponent(curr_i);
							
							int compI_src2, compI_dst2;
							if (compI2<rna.sequence.length())
							{
								compI_src2=compI2;
								compI_dst2=-1;
							}
							else
							{
								// Here the quotient part goes to src2 and the remainder to dst2. A
								// plain sequence element passes -1 as dst2.
								compI_src2=compI2/rna.seqLength()-1;
								compI_dst2=compI2%rna.seqLength();
							}
							
							m=(short)terminal_matcher.baseMatch2(rna.flag,
									rna.getBaseBond(curr_i), rna2.getBaseBond(curr_k), 
									compI_src2, 
									compI_dst2, curr_conserved, ratio_cons, rna.factors_for_conserved);
						}
						short match_scr;
						// At the first element of either range there is no earlier cell, so the
						// match scores alone and both gaps start from 0.
						if ((bef_i==i && i==j) || (bef_k==k && k==l) || (i==curr_i && i!=j) || (k==curr_k && k!=l))
							match_scr=m;
						else
							match_scr=(short)(score[bef_i][bef_k]+m); //inner scr
						
						short gap_k;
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
						
						// Ties prefer 2 (step back in k), then 3 (step back in i), then 1 (match).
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
						// This compares this element's dst with the previous element's src plus
						// one. When they differ and the range is not a single non-local element,
						// the bond is scored as a gap run without recursing.
						if (compK_dst!=compK_src+1 && (l!=k || local)) //no circle around
						{
							short gap_scr;
							if (l==k && local)
							{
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
							// seq_score2 is indexed [k][i], transposed relative to score.
							seq_score2[curr_k][curr_i]=best;
							if (gap_scr>=track) //padding in the structure
								trace_seq3[curr_k][curr_i]=12;
							else
								trace_seq3[curr_k][curr_i]=11;
						}
						else //circle around
						{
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
					// The walk ends when the circle has no next element (-1) or moves past l.
					if (curr_k==-1 || curr_k>l)
					{
						compI_src=compI;
						break;
					}
				}
			}
			else //i is a structure sequence
			{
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
						if ((compI_dst!=compI_src+1 && (i!=j || local)) || (compK_dst!=compK_src+1 && (k!=l || local)))
						{
							if (compI_dst!=compI_src+1 && (j!=i || local))
							{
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
									// At the first element along the circle, the value is also
									// stored in seq_score2 or seq_score, which later swaps copy
									// into score before recursing.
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
							
							// Matching both bonds adds the inner score to the cell before both of
							// them.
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
								// These cross terms always run non-local and cache their results
								// in seq_score and seq_score2, which the one-element non-local
								// paths read back.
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
							
							// Codes 4 and 5 mark the cross terms gap_scr2 and gap_scr3. Ties
							// prefer 2, 3, 4, 5, then 1.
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
			
			if (curr_i==-1 || curr_i>j)
				break;
		}
		
		// The result is the cell for the last elements of both ranges.
		return score[j][l];
		
	}
	

}
