/*
 * Turns a multiple alignment into a score table over the components of its profile RNA structure;
 * a component covers either one column or two bonded columns. The constructor counts, per
 * component, how often each nucleotide (5 codes) or nucleotide pair (17 codes) occurs across the
 * rows. It divides the counts by the row count and replaces non-positive entries with a negative
 * penalty. getScore looks up a nucleotide or pair through the same code tables, and dispMatrix
 * prints the table with one column per component.
 */
package RNA;

import java.text.NumberFormat;
import java.util.Hashtable;

public class ProfileMatcher{
	private double[][] profileMatrix;
	private RNA_2 profileStruct;
	
	private Hashtable SScode;  // code table for single unit match
	private Hashtable DScode;  // code table for double units bonded  match
	/**
	 * These sizes equal the number of distinct indices in SScode (0-4) and DScode (0-16), so they
	 * must change together with the tables.
	 */
	private final int SScodeSize = 5;
	private final int DScodeSize = 17;

	
	public ProfileMatcher(MultiAlignment maln){
		setupCode();
		profileStruct = maln.getProfileRNA();


		int numOfComponent = profileStruct.getNumberOfComponent();
		int nrOfSeq = maln.getRow();

		profileMatrix = new double[numOfComponent][];
		
		for(int i=0; i<numOfComponent; i++){
			int[] els = profileStruct.getComponentPos(i);
			// A one-column component gets 5 slots indexed by SScode, all starting at zero.
			if(els.length==1){  // single
					profileMatrix[i] = new double[SScodeSize];
				
				for(int j=0; j<profileMatrix[i].length; j++){
					profileMatrix[i][j] = 0;
				}				
					
				for(int r=0; r<nrOfSeq; r++){
					String nuc = maln.getBase(r, els[0]);
					String value = (String)SScode.get(nuc);
					if(value==null){
					  System.out.println("\nFatal Error when constructing scoring matrix!");
					  System.out.println("Illegal code '"+nuc+"' appears in "+(r+1)+"th member of the multi-alignment!\n");
					  System.exit(1);
					}
					int pos = Integer.parseInt(value);
					profileMatrix[i][pos] += 1.0;
				}
			}
			else if(els.length==2){  // double
					profileMatrix[i] = new double[DScodeSize];
				
				// Pair slots start at a pseudocount of 0.1, except the last (gap) slot, which
				// starts at zero. An unseen base pair therefore keeps a small positive score,
				// while an unseen gap slot ends up penalised.
				for(int j=0; j<profileMatrix[i].length-1; j++){
					profileMatrix[i][j] = 0.1;
				}
				profileMatrix[i][profileMatrix[i].length-1] = 0;
				
				for(int r=0; r<nrOfSeq; r++){
					String nuc1 = maln.getBase(r, els[0]);
					String nuc2 = maln.getBase(r, els[1]);
					// The two bases are concatenated for the lookup, so a pair mixing a gap with a
					// base, such as "A-", has no entry and ends the program.
					String value = (String)DScode.get(nuc1+nuc2);
					if(value==null ||value.equals("null")) {
						System.out.println("\nFatal Error when constructing scoring matrix!");
						System.out.println("Illegal code '"+nuc1+"-"+nuc2+"' appears in "+(r+1)+"th member of the multi-alignment!\n");
						System.exit(1);
					}
					int pos = Integer.parseInt(value);
					profileMatrix[i][pos] += 1.0;
				}
			}
		}

		// Example with 4 rows: a single slot counted 3 times becomes 0.75 and an uncounted one
		// becomes -1. A pair slot counted once becomes (0.1+1)/4 = 0.275, an uncounted pair 0.025,
		// and an unused gap slot -2.
		for(int i=0; i<numOfComponent; i++){
			for(int k=0; k<profileMatrix[i].length; k++){
				profileMatrix[i][k] = profileMatrix[i][k]/nrOfSeq;

				if(profileMatrix[i][k]<=0){
					if(profileMatrix[i].length==SScodeSize){
						profileMatrix[i][k] = -1;
					}
					else{
						profileMatrix[i][k] = -2;
					}
				}
			}
		}
	}


	/**
	 * Gives a text representation of the score matrix.
	 */
	public String dispMatrix(){
		// Rows 0-4 follow SScode order and rows 5-21 follow DScode order shifted by SScodeSize, so
		// row i of a pair column shows slot i-5.
		String[] label = new String[22];
		label[0] = "A";
		label[1] = "C";
		label[2] = "G";
		label[3] = "U";
                label[4] = "-";
		label[5] = "AA";
		label[6] = "AC";
		label[7] = "AG";
		label[8] = "AU";
		label[9] = "CA";
		label[10] = "CC";
		label[11] = "CG";
		label[12] = "CU";
		label[13] = "GA";
		label[14] = "GC";
		label[15] = "GG";
		label[16] = "GU";
		label[17] = "UA";
		label[18] = "UC";
		label[19] = "UG";
		label[20] = "UU";
                label[21] = "--";

		StringBuffer firstLineBuff = new StringBuffer();
		firstLineBuff.append("  ");
		
		StringBuffer[] lineBuff = new StringBuffer[label.length];
		for(int i=0; i<lineBuff.length; i++){
			lineBuff[i] =new StringBuffer();
			lineBuff[i].append(fixedWidth(label[i],2));
		}

		RNA_2 ms = getProfileRNA();
		
		NumberFormat nfmt = NumberFormat.getInstance();
		nfmt.setMaximumFractionDigits(2);

		for(int j=0; j<profileMatrix.length; j++){

			// The header cell for each component is its bond description from getPosBond,
			// right-aligned in 6 characters.
			firstLineBuff.append(fixedWidth(ms.getPosBond(j), 6));
			
			if(profileMatrix[j].length==SScodeSize){  // singles
				for(int i=0; i<SScodeSize; i++){
				   lineBuff[i].append(fixedWidth(nfmt.format(profileMatrix[j][i]), 6));
				}
				for(int i=SScodeSize; i<label.length; i++){
					lineBuff[i].append(fixedWidth("-", 6));
				}			 
			}	
			else{
				for(int i=0; i<SScodeSize; i++){
				   lineBuff[i].append(fixedWidth("-", 6));
				}		
				for(int i=SScodeSize; i<label.length; i++){
				   lineBuff[i].append(fixedWidth(nfmt.format(profileMatrix[j][i-SScodeSize]), 6));
				}			 				
			}			   
		}
			
		StringBuffer out = new StringBuffer();
			
		out.append(firstLineBuff+"\n");
		for(int i=0; i<lineBuff.length; i++){
			out.append(lineBuff[i]+"\n");
		}

		return new String(out);
	}

	/** Returns a profile RNA.*/
	public RNA_2 getProfileRNA(){
		return profileStruct;
	}

	/**
	 * Gets the score based on the match rate made by the specified component.
	 * @param nts Single or double nucleotide. A sequence of length 2 implicitly
	 * indicates a double bonded nucleotides. (Gap is counted as a single nucleotide.)
	 * For example, "AC" is an Adenine bonded to Cytosine
	 * @param component Number of component.
	 */
	public double getScore(String nts, int component){
		int[] el = profileStruct.getComponentPos(component);
		String code = null;

		if(el.length==1)
			code = (String)SScode.get(nts);
		else if(el.length==2)
			code = (String)DScode.get(nts);
		
		// A string missing from the chosen table, including a two-letter string against a single
		// component, scores 0. That value lies between the negative penalties and the positive
		// frequencies.
		if(code==null) return 0;
		
		int pos = Integer.parseInt(code);
		return profileMatrix[component][pos];
	}

	/**
	 * Sets up a code table for nucleotides. Thymine T is coded the same as
	 * U.
	 */
	private void setupCode(){
		// T shares U's index in both tables, and a lone "-" maps to the same gap slot as "--".
		SScode = new Hashtable();

		SScode.put("A", "0");    	
		SScode.put("C", "1");    	
		SScode.put("G", "2");    	
		SScode.put("T", "3");    	
		SScode.put("U", "3");
		SScode.put("-", "4"); 

		DScode = new Hashtable();
		
		DScode.put("AA", "0");    	
		DScode.put("AC", "1");    	
		DScode.put("AG", "2");    	
		DScode.put("AU", "3");    	
		DScode.put("AT", "3");    	
		DScode.put("CA", "4");    	
		DScode.put("CC", "5");    	
		DScode.put("CG", "6");    	
		DScode.put("CU", "7");    	
		DScode.put("CT", "7");    	
		DScode.put("GA", "8");    	
		DScode.put("GC", "9");    	
		DScode.put("GG", "10");    	
		DScode.put("GU", "11");    	
		DScode.put("GT", "11");    	
		DScode.put("UA", "12");    	
		DScode.put("TA", "12"); 
		DScode.put("UC", "13");    	
		DScode.put("TC", "13"); 
		DScode.put("UG", "14");    	
		DScode.put("TG", "14"); 
		DScode.put("UU", "15");    	
		DScode.put("TT", "15");	
		DScode.put("--", "16");    	
		DScode.put("-", "16");    	

	}

	/**
	 * Keeps the first width characters or left-pads with spaces: fixedWidth("AU", 6) gives "
	 * AU" and fixedWidth("GCA", 2) gives "GC".
	 */
	private String fixedWidth(String org, int width){
		StringBuffer line = new StringBuffer();
		int size = org.length();
		
		if(size>width)
			size = width;
		
		line.append(org.substring(0, size));

		for(int i=0; i<width-size; i++)
			line.insert(0, " ");
		
		return line.toString();
	}

}
