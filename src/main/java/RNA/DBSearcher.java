package RNA;

/**
 * Searches a database file with one query structure and keeps the best local hits.
 */
public class DBSearcher
{
	private RNA_2 query;

	public DBSearcher(RNA_2 query)
	{
		this.query = query;
	}

	/**
	 * Returns the n best records of dbFile by local score against the query, best first. Slots
	 * are left null when the database holds fewer. As in RNAmatcher.searchDBRaw, a new score takes
	 * the lowest slot only when it beats it, and a name is kept once, with its better score.
	 */
	public RNA_2[] getTopN(String dbFile, int n, String matrixFile, int penalty)
	{
		Matcher matcher = new Matcher("codeTable.properties", matrixFile);
		RNA_2[] hits = new RNA_2[n];
		double[] scores = new double[n];
		for(int i=0; i<n; i++)
			scores[i] = Double.NEGATIVE_INFINITY;

		RNAReader db = new RNAReader(dbFile);
		for(RNA_2 rna=db.getNextRNA(); rna!=null; rna=db.getNextRNA())
		{
			double score = RNA_2.localMatch2D(query, rna, null, null, matcher, penalty);
			// the lowest slot, the earliest on ties
			int slot = 0;
			for(int i=1; i<n; i++)
				if(scores[i] < scores[slot])
					slot = i;
			if(!(scores[slot] < score))
				continue;
			for(int i=0; i<n; i++)
			{
				if(i==slot || hits[i]==null || !hits[i].getName().equals(rna.getName()))
					continue;
				slot = (score > scores[i]) ? i : -1;
				break;
			}
			if(slot == -1)
				continue;
			scores[slot] = score;
			hits[slot] = rna;
		}

		// best first; the earliest slot wins a tie
		RNA_2[] top = new RNA_2[n];
		for(int k=0; k<n; k++)
		{
			int best = 0;
			for(int i=1; i<n; i++)
				if(scores[i] > scores[best])
					best = i;
			if(scores[best] <= Double.NEGATIVE_INFINITY)
				break;
			top[k] = hits[best];
			scores[best] = Double.NEGATIVE_INFINITY;
		}
		return top;
	}
}
