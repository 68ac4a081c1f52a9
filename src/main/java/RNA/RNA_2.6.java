package RNA;

import java.util.ArrayList;

public class RNA_2 {

	// variables
	private ArrayList postOrderPairs;

	// private methods
	/* motifMap2D is used to align two secondary structures, as done in motif maps
	 * returns the best score found in the last row of score
	 * trace, circleTrace, semiTrace1 and semiTrace2 are the traceback matrices
	 * if pairs1 and pairs2 are not null, then motifMap2D also does the backtracing, and fills the pairs1 & pairs2 arrays with the aligned partners (1-based).
	 */
	private static double motifMap2D(RNA_2 rna1,int[] pairs1, RNA_2 rna2,int[] pairs2,byte[][] trace,byte[][] circleTrace, byte[][] semiTrace1,byte[][] semiTrace2, double[][] score, double[][] score1) {
		
		double bestScore=Double.NEGATIVE_INFINITY;
		int start2=0;
		int N1=rna1.postOrderPairs.size();
		int N2=rna2.postOrderPairs.size();
		// Scans downward with a strict comparison, so on equal scores the highest j wins. If N2 is
		// 0 or every score is negative infinity, start2 stays 0. N1 of 0 makes score[N1-1] throw.
		for(int j=N2-1;j>=0;j--) {
			if(score[N1-1][j]>bestScore) {
				bestScore=score[N1-1][j];
				start2=j;
			}
		}
				
		// Tells the trace whether each start node has a predecessor along its circle.
		boolean result1=(rna1.beforeAlongCircle(N1-1)!=-1)?true:false;
		boolean result2=(rna2.beforeAlongCircle(start2)!=-1)?true:false;
		// Traceback runs only when both arrays are given; otherwise only the score is returned.
		if(pairs1!=null && pairs2!=null)
			traceMotifMap2D(rna1,0,N1-1,pairs1,rna2,0,start2,pairs2,trace,circleTrace,semiTrace1,semiTrace2,result1,result2);

		return bestScore;
	}
	private static void traceMotifMap2D(RNA_2 rna1, int s1, int l1, int[] pairs1, RNA_2 rna2, int s2, int l2, int[] pairs2,
			byte[][] trace, byte[][] circleTrace, byte[][] semiTrace1, byte[][] semiTrace2, boolean flag1, boolean flag2) {
		boolean singleFlag1, singleFlag2, pairFlag1, pairFlag2;

		// singleFlag means the current node has a predecessor along its circle; the caller's flag
		// is cleared when it has none.
		singleFlag1=flag1;
		if(rna1.beforeAlongCircle(l1)==-1)
			singleFlag1=false;
		singleFlag2=flag2;
		if(rna2.beforeAlongCircle(l2)==-1)
			singleFlag2=false;

		int component1, component2;
		int lastHead1=0, lastTail1=0, lastHead2=0, lastTail2=0;
		while(true) {
			
			component1=rna1.getComponent(l1);
			component2=rna2.getComponent(l2);
			// A component below seqLength is a single position used directly as an index into
			// pairs; larger values carry both ends of a pair, decoded in the last branch.
			pairFlag1=(component1<rna1.seqLength())?true:false;
			pairFlag2=(component2<rna2.seqLength())?true:false;
			
			if(pairFlag1&&pairFlag2) {// pair&pair
				// Code 1 aligns both nodes, 3 skips the rna1 node and 2 skips the rna2 node. The
				// other branches give these codes other meanings.
				if(trace[l1][l2]==1) {
					
					// Partners are stored one above their 0-based index, so pairs1 needs at least
					// seqLength entries.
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
					// Any code not handled here prints the state and ends the program.
					System.out.println("!!!!!!   ERROR !!!!!!!!");
					System.out.println("single1 : "+pairFlag1 +"  single2:"+pairFlag2);
					System.out.println("flag1 : "+singleFlag1 +"  flag2:"+singleFlag2);
					System.out.println("trace["+l1+"]["+l2+"]: "+trace[l1][l2]);
					System.exit(0);
				}				
			}
			else if(pairFlag1) {//pair&&single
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
						
						// Hands the rest of this range to a call that starts rna2 just after l2's
						// predecessor along its circle; the current walk ends here.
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
					// semiTrace2 is indexed [rna2 node][rna1 node], the reverse of trace.
					if(semiTrace2[l2][l1]==11) {
						// With no predecessor along the circle, rna2 steps to the previous index
						// rather than along the circle.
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
					// preStart1-1 is the node before l1 along its circle. The earlier part is
					// traced first, then the segment preStart..l with both flags cleared.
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
					System.out.println("semiTrace2["+l2+"]["+l1+"]: "+semiTrace1[l2][l1]);
					System.exit(0);
				}
			}
			else if(singleFlag2) {
				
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
				// circleTrace is read only when neither node has a predecessor along its circle.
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
					// With seqLength 10 and component1 34, head1 is 34/10-1=2 and tail1 is
					// 34%10=4; both ends are stored as the partner position plus one.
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
			// The range test runs after the step, so one step is always taken. Once either side
			// passes its start, the other side's remaining nodes leave their pairs entries as the
			// caller set them.
			if(s1>l1 || s2>l2)
				break;
		}
		
		return;
	}
	
}
