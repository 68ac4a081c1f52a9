package RNA;

import java.util.ArrayList;
import java.util.Random;

public class RNA_2 {

    private String RNAName;
    private String sequence;
    // A 0-based array containing positions of valances on each
    // base.  If a base is unpaired, then its value in the array is
    // -1.  If a base is paired to base j, then its value in the array
    // is j.
    private int[] basePairs;
    // an arraylist that contains postorder information.  The arraylist
    // corresponds to the post order.  Each element of the arraylist is
    // an Integer that encodes the position in the sequence or bond.  If
    // base i is paired to base j, and j < i, then the integer is
    // (j+1)*size(sequence)+i.  If base i is unpaired, then the integer
    // is i.  The elements are in order along the strand.
    private ArrayList postOrderPairs;
    private ArrayList singleCompo;
    private ArrayList pairCompo;

    public RNA_2 randomize(){

	int [] pos;

	if(singleCompo==null||pairCompo==null){
	    getComponents();
	}

	StringBuffer newSequence=new StringBuffer(sequence);
	// An unseeded Random, so repeated calls give different sequences.
	Random rand=new Random();
	int r;
	String match;
	for(int i=0;i<postOrderPairs.size();i++){

	    pos=getComponentPos(i);

	    if(pos.length==2){
		//this is a bond:

		r=rand.nextInt(pairCompo.size());
		match=(String)pairCompo.get(r);

		// The pair string's first character goes to the lower base, since getComponentPos returns
		// the smaller position first.
		newSequence.replace(pos[0],pos[0]+1,match.substring(0,1));
		newSequence.replace(pos[1],pos[1]+1,match.substring(1,2));

	    }else{
		//this is a single base

		r=rand.nextInt(singleCompo.size());
		match=(String)singleCompo.get(r);

		newSequence.replace(pos[0],pos[0]+1,match.substring(0,1));
	    }
	}

	//create the new RNA:

	RNA_2 result=new RNA_2(RNAName,newSequence.toString(),getStructLine(),"randomized");

	return result;

    }

    //return every single stranded region 
    public static void extractSingleRegions(RNA_2 rna,ArrayList motifs){
	// The post-order list is built lazily on first use.
	if(rna.postOrderPairs==null){
	    rna._constructPostOrderPairs();
	}

	allSingleRegions(rna,0,rna.postOrderPairs.size(),motifs);

    }

    // find every loop region and put it in motifs
    public static void extractAllLoops(RNA_2 rna,ArrayList motifs){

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

	for(int i=0;i<basePairs.length;i++){
	    // '(' marks the lower base of a pair and ')' the higher. Only basePairs is read, so no
	    // post-order list is needed.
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

	RNAName=new String(name);
	sequence=new String(seq);

	basePairs=new int[sequence.length()];

	for(int i=0;i<basePairs.length;i++){
	    basePairs[i]=-1;
	}

	//copy over the pairs
	int minLength=StrictMath.min(pairs.length,sequence.length());

	for(int i=0;i<minLength;i++){
	    // Partners outside the sequence leave the base at -1. In-range values are copied as given.
	    if(pairs[i]>=0&&pairs[i]<sequence.length()){
		basePairs[i]=pairs[i];
	    }
	}

	// no construction until needed
	postOrderPairs=null;

    }

    private String dispSequence(){

	StringBuffer output=new StringBuffer();

	// 50 bases per line. Example: length 120 gives two full lines and a 20-base tail with no
	// trailing newline.
	int blockCount=seqLength()/50;
	int rem=seqLength()%50;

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
	for(int i=0;i<postOrderPairs.size();i++){
	    int comp=((Integer)postOrderPairs.get(i)).intValue();
	    int n=0;
	    int before_start=0;
	    if(comp>=seqLength()){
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
		    // A stack continues only while each next bond opens one base further out. Example:
		    // pairs 3–8, 2–9 and 1–10 come in that order and give the single line "2 11 3" for the
		    // outermost pair.
		    if( before_start!=lastbefore-1 ) break;
		}while(true);
	    }
	    if(n>0){

		comp=((Integer)postOrderPairs.get(i+n-1)).intValue();
		before_start=comp/seqLength()-1;
		int end_region=comp%seqLength();

		output.append(""+(before_start+1)+'\t'+(end_region+1)+'\t'+n+"\n");
		// Skip the bonds already reported; the loop's own i++ moves past the last of them.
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
	return ((Integer)postOrderPairs.get(i)).intValue();
    }

    // Return the positions of the structure component.
    // The length will be 1 if the component is a single base,
    // and will be 2 if the component is a bond.  In the
    // latter case, the smaller coordinate is returned first.
    public int[] getComponentPos(int i){

	int nComp=getComponent(i);

	if(nComp<sequence.length()){
	    int [] result=new int[1];

	    result[0]=nComp;

	    return result;
	}else{
	    // Example: with seqLength() 10, the value 37 decodes to after 7 and before 3-1=2.
	    int after=nComp%seqLength();
	    int before=nComp/seqLength()-1;

	    int[] result=new int[2];
	    
	    result[0]=before;
	    result[1]=after;

	    return result;
	}

    }

    public int getNumberOfComponent(){
	if(postOrderPairs == null){
	    _constructPostOrderPairs();
	}
	return postOrderPairs.size();
    }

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

	int comp = getComponent(i);

	if(comp<sequence.length()){
	    return getBase(comp);
	}else{

	    int after=comp%seqLength();
	    int before=comp/seqLength()-1;
	
	    return getBase(before)+getBase(after);
	}

    }

    private static void allRegions(RNA_2 rna,int i,int j,ArrayList motifs){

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
		// bond enclosing an inner region
		if( endPos == startPos+1 ){

		    // The bond's opening base directly follows the last base, so the walk crossed it from
		    // outside. Its interior lies between lastEnd+1 and switchPos in post-order and is
		    // collected recursively.
		    current.append(rna.getBaseBond(switchPos));
		    allRegions(rna,lastEnd+1,switchPos,motifs);

		}else{

		    // Otherwise the bond was reached through its closing base, which ends this loop. The
		    // motif is emitted and only the bond's last two characters are kept to start the next
		    // one.
		    current.append(rna.getBaseBond(switchPos));
		    motifs.add(new String(current));
		    current.delete(0,current.length()-2);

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

	if(current.length()!=0&&startPos<=endPos){
	    motifs.add(new String(current));
	}
    }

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

		    // As in allRegions, a bond entered through its opening base has its interior searched
		    // recursively. A bond reached through its closing base ends the current run.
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

	if(current.length()!=0){
	    motifs.add(new String(current));
	}

    }

    private void _constructPostOrderPairs(){

	postOrderPairs=new ArrayList();

	for(int i=0;i<seqLength();i++){
	    int bond=getPairedBase(i);
	    if(bond==-1 ){
		postOrderPairs.add(new Integer(i));
	    }else if(bond<i){
		// Each bond is stored once, at its closing base, and its opening base adds nothing.
		// Example: with seqLength() 10, the pair 2–7 is stored at base 7 as (2+1)*10+7=37. The +1
		// lifts a bond opening at base 0 to at least seqLength(), so bond values never collide
		// with single base indices.
		postOrderPairs.add(new Integer((bond+1)*seqLength()+i));
	    }
	}	

    }

    // return the position of the first component along the circle
    private int firstAlongCircle(int j){

	// Walk back until the preceding base is the enclosing bond's opening base or lies before base
	// 0.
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

	if(j<0||j>=postOrderPairs.size()) return -1;

	int neighbor=((Integer)postOrderPairs.get(j)).intValue();

	if(neighbor<seqLength()){

	    neighbor--;

	}else{

	    // the opening base of the bond
	    neighbor=neighbor/seqLength()-1;
	    // the base just before it
	    neighbor--;

	}

	// see if we should be before sequence 0;

	if(neighbor<0) return -1;

	// Only a single base or a bond closing at neighbor counts. If neighbor is the opening base of
	// the enclosing bond, nothing matches and -1 marks the start of the circle.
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

	int i=j+1;
	while(i<postOrderPairs.size()){

	    // A bond matches when it opens at neighbor, which steps over it, or when it closes at
	    // neighbor, which leaves an inner circle for its enclosing bond.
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

	if( len == b2.length() ){

	    // Example: "A" against "A" scores 1, "AU" against "AU" or "UA" scores 2, and strings of
	    // different lengths score 0.
	    if( b1.equals(b2) ){

		if(len==1) result=1;
		else if(len==2) result=2;

	    }else if(len==2&&(new String(b1.substring(1,2)+b1.substring(0,1))).equals(b2))  result=2;

	}

	return (short)result;

    }

    private static short baseMatch(String b1,String b2,boolean match){

	short pen=baseMatch(b1,b2);

	// When a match is required, a non-positive score becomes Short.MIN_VALUE so that a max() over
	// alternatives passes it over.
	if( match && pen<=0 ) pen = Short.MIN_VALUE;

	return pen;
    }

    /**
     * This returns the field itself, so writes by a caller change this RNA.
     */
    private int[] getPairs(){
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

	int j=start;
	int lastJ=start;
	int stopmax=trailingGap-leadingGap+1;
	int comp=rna.getComponent(j);
	int base2;
	int base1;
	int pairbase;

	if(comp<rna.seqLength()){
	    base2=comp;
	    base1=comp;
	    pairbase=comp;
	}else{
	    base2=comp%rna.seqLength();
	    base1=comp/rna.seqLength()-1;
	    pairbase=base2;
	}

	// Walk this circle in post-order until a component's only or closing base passes stop.
	while(pairbase<=stop&&j<rna.postOrderPairs.size()){
	    int min=leadingGap;
	    // On the last call only the end position trailingGap is filled, with every start down to
	    // leadingGap.
	    if(last) min=trailingGap;
	    for(int i = min;i<=trailingGap;i++){
		for(int startpos=0;
		    i-startpos>=leadingGap;
		    startpos++){
		    if(comp<rna.seqLength()){

			// a single base

			double s1=0;
			double m1;
			if(mat!=null){
			    m1=mat.baseMatch(rna.getBase(comp),rnaseq.substring(i,i+1));
			}else{
			    m1=baseMatch(rna.getBase(comp),rnaseq.substring(i,i+1));
			}
			double ei=0;
			double multiLog=0;

			double ell =0;
			double eloop =0;
			double letter=0;
			double bell=0;
			double multi=0;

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

			    // firstAlongCircle yields the first component of this circle, so first is the
			    // circle's lowest base: a single base's position or a bond's opening base.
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

			// On ties the lowest code wins: ell (1), then eloop (2), then letter (3).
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
			double multi = 0;

			// base2 is the previous component's last base. An opening base before it means this
			// bond was reached through its closing base and encloses the components just filled,
			// the last of them at j-1.
			int count=0;
			pairbase=rna.getPairedBase(base1);
			// count the number of non-unknown bases
			for( int ind = base1; ind <= pairbase; ind++ ){
			    if(!rna.getBase(ind).equals("n")){
				count++;
			    }
			}

			// With startpos 0 or 1 there is no room for an inner region between the pair, so bell
			// is negative infinity. Only startpos > 1 can score the pair itself.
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
			    if(mat!=null){
				m2=mat.baseMatch(rna.getBase(base1)+rna.getBase(base2+1),
						 rnaseq.substring(i-startpos,i-startpos+1)+rnaseq.substring(i,i+1));
			    }else{
				m2=baseMatch(rna.getBase(base1)+rna.getBase(base2+1),
					     rnaseq.substring(i-startpos,i-startpos+1)+rnaseq.substring(i,i+1));
			    }
			    // The opening base1 and the closing base2+1 align with both ends, and the enclosed
			    // components fill the positions strictly between. Example: span 4..9 leaves 5..8
			    // for dist[j-1].
			    bell = dist[j-1][i-startpos+1][i-1]+m2;
			}

			distCircle[j][i-startpos][i]=Math.max(ell,Math.max(eloop,Math.max(letter,bell)));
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

			double ell = Double.NEGATIVE_INFINITY;
			double eloop = Double.NEGATIVE_INFINITY;

			int count=0;
			pairbase=rna.getPairedBase(base1);
			// count the number of non-unknown bases
			for( int ind = base1; ind <= pairbase; ind++ ){
			    if(!rna.getBase(ind).equals("n")){
				count++;
			    }
			}

			// This alternative gaps out every non-"n" base from base1 to its partner, skipping the
			// bond's whole circle.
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
			for( int ind = first; ind < base1; ind++ ){
			    if(!rna.getBase(ind).equals("n")){
				leading++;
			    }
			}

			int jturn = i-startpos;
			if(startpos==0){
			    eloop = distCircle[j][i][i]+leading*gap;
			}else{
			    // Try every split t: the earlier components take i-startpos..t-1 and the bond's
			    // circle takes t..i. jturn keeps the best t, which is stored negated in trace. At
			    // t == i-startpos the leading bases are all gapped instead.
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

	    // A bond value is always at least seqLength()+1 because its closing base is above its
	    // opening base, so > here acts like the >= used elsewhere.
	    if( comp > rna.seqLength() ){
		base2=rna.getPairedBase(base1);
	    }else{
		base2=comp;
	    }
	    lastJ=j;
	    j++;

	    if(j<rna.postOrderPairs.size()){

		comp=rna.getComponent(j);

		if(comp>rna.seqLength()){
		    base1=comp/rna.seqLength()-1;
		    pairbase=comp%rna.seqLength();
		    continue;
		}
		// A single base other than base2+1 means base2+1 opens a bond. The components in between
		// form an enclosed circle ending at that bond's closing base, and the recursive call fills
		// it first.
		if(comp>base2+1){
		    // the bases in between form an enclosed circle
		    ComputeInnerCircleDist(rna,
					   j,rna.getPairedBase(base2+1),
					   rnaseq,leadingGap,trailingGap,dist,
					   distCircle,trace,traceCircle,mat,gap,last);
		    // Step back to the last component before the inner circle. Its successor along the
		    // circle is the bond opening at base2+1, already filled by the recursion, and this
		    // loop now places it on the outer circle.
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

}
