/*
 * Checks Matcher scores for bases, pairs and IUPAC codes under three setups, a full matrix file,
 * no matrix file and a matrix of single letters only, then the ranking of RNAmatcher hit tables
 * and DBSearcher.getTopN, and TextHistogram p-values.
 */
package RNA;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** Scores and the ranking rules of the hit lists. */
public class ScoringTest {

	@Test
	public void matcherScoresFromTheMatrixAndThroughIupacCodes() throws Exception {
		Matcher m = new Matcher("codeTable.properties", "scoreMat.structure");
		// From the matrix: a matching base scores 2, a mismatch -1, and an AU pair against AU
		// scores 5.
		assertEquals(2, m.baseMatch("A", "A"), 0);
		assertEquals(-1, m.baseMatch("A", "C"), 0);
		// R is A or G, Y is C or U: the best expansion counts
		assertEquals(2, m.baseMatch("R", "G"), 0);
		assertEquals(-1, m.baseMatch("Y", "G"), 0);
		assertEquals(5, m.baseMatch("AU", "AU"), 0);
		assertEquals(2, m.baseMatch("AU", "GC"), 0);
		assertEquals(5, m.baseMatch("RU", "AU"), 0);
		// A single base against a pair scores 0.
		assertEquals(0, m.baseMatch("A", "AU"), 0);
		// With the extra true argument a mismatch scores negative infinity instead of -1.
		assertEquals(Double.NEGATIVE_INFINITY, m.baseMatch("A", "C", true), 0);
		assertEquals(2, m.getMaxSingle(), 0);
		assertEquals(5, m.getMaxPair(), 0);
		// starred pattern positions weigh 1 + pat_weight each; mode 1 adds the per-position weights
		assertEquals(3, m.baseMatch2(0, "A", "A", 0, 1, "*.", 0.5, null), 0);
		assertEquals(6, m.baseMatch2(0, "A", "A", 0, 0, "*.", 0.5, null), 0);
		// Position 1 is '.', so the plain A-A score of 2 is kept.
		assertEquals(2, m.baseMatch2(0, "A", "A", 1, -1, "*.", 0.5, null), 0);
		assertEquals(3, m.baseMatch2(1, "A", "A", 0, 1, null, 0, new double[] { 0.2, 0.3 }), 0);

		Matcher plain = new Matcher("codeTable.properties");
		// With no matrix file, N matches C for 1, A against C scores 0, a matching pair scores 2,
		// and getScoreMatrices returns an empty string.
		assertEquals(1, plain.baseMatch("N", "C"), 0);
		assertEquals(0, plain.baseMatch("A", "C"), 0);
		assertEquals(2, plain.baseMatch("GC", "GC"), 0);
		assertEquals("", plain.getScoreMatrices());

		// a matrix of single letters alone: pairs score as with no matrix
		Matcher singles = new Matcher("codeTable.properties", ProgramsTest.file(".mat",
				"> singles\nA C G U\nA 2 -1 -1 -1\nC -1 2 -1 -1\nG -1 -1 2 -1\nU -1 -1 -1 2\n"));
		assertEquals(2, singles.baseMatch("A", "A"), 0);
		assertEquals(2, singles.baseMatch("AU", "AU"), 0);
		assertEquals(0, singles.baseMatch("AU", "GC"), 0);
	}

	@Test
	public void hitListsShareRanksOnTiesAndKeepEachNameOnceWithItsBestScore() throws Exception {
		String high = "AACUAGCGGCAUCCUUCGAAAGGAUGCCGCUAGCA\n.....(((((((((.......))))))))).....\n";
		String low = "AACUAGCGGCAUCCUUCGAAAGGAUGCCGCUAGGU\n.....(((((((((.......))))))))).....\n";
		File db = File.createTempFile("ranks", ".fa", new File("target"));
		// up has a low copy then a high one, down a high copy then a low one, late one high copy;
		// other is an unrelated record that scores far lower.
		Files.write(db.toPath(), (">up low\n" + low + ">up high\n" + high + ">down high\n" + high + ">down low\n" + low
				+ ">late high\n" + high + ">other unrelated\nACGUACGUAAGCUUGCAUGCAUCAGUCAGAUC\n...........((((....)))).........\n").getBytes());

		// a later copy of a name takes its slot only when it scores higher
		String out = ProgramsTest.run("RNAmatcher", "-d", db.getPath(), "-q", "examples/query.fa", "-n", "3");
		// With -n 3 the three names at 79 share rank 1 and other still follows at rank 4, so the
		// table holds four names.
		assertEquals("up down late other", ProgramsTest.hitNames(out));
		assertTrue(out.contains("1     79      1-35     up                     1-35    high"));
		assertTrue(out.contains("\n1     79      1-35     down                   1-35    high"));
		assertTrue(out.contains("\n1     79      1-35     late "));
		assertTrue(out.contains("\n4     8       "));
		// No low copy is listed: up's is replaced by its high copy, and down's scores below the
		// high copy already kept.
		assertFalse(out.contains("low"));
		// with every slot taken, a score equal to the lowest kept one is turned away
		out = ProgramsTest.run("RNAmatcher", "-d", db.getPath(), "-q", "examples/query.fa", "-n", "1");
		assertEquals("up down", ProgramsTest.hitNames(out));

		RNA_2 query = new RNAReader("examples/query.fa").getNextRNA();
		// Five slots: the four distinct names fill four, best first, and the fifth stays null.
		RNA_2[] top = new DBSearcher(query).getTopN(db.getPath(), 5, "scoreMat.structure", -6);
		assertEquals("up high down high late high other unrelated", top[0].getName() + " " + top[0].getAnnotate() + " "
				+ top[1].getName() + " " + top[1].getAnnotate() + " " + top[2].getName() + " " + top[2].getAnnotate()
				+ " " + top[3].getName() + " " + top[3].getAnnotate());
		assertNull(top[4]);
		// Two slots: up and down fill them; late scores the same 79, does not beat the lowest
		// slot, and is left out.
		top = new DBSearcher(query).getTopN(db.getPath(), 2, "scoreMat.structure", -6);
		assertEquals("up down", top[0].getName() + " " + top[1].getName());
	}

	@Test
	public void pValueIsTheShareOfScoresAtOrAboveAValue() {
		TextHistogram h = new TextHistogram(new int[] { 3, 2, 2, 1, 2, 2 });
		// The scores are 3, 2, 2, 1, 2, 2: five of six are at least 2, only the 3 is at least 2.5
		// or 3, all are at least 1 or 0, and none reach 4.
		assertEquals(5 / 6.0, h.getPValue(2), 0);
		assertEquals(1 / 6.0, h.getPValue(2.5), 0);
		assertEquals(1 / 6.0, h.getPValue(3), 0);
		assertEquals(1.0, h.getPValue(1), 0);
		assertEquals(1.0, h.getPValue(0), 0);
		assertEquals(0.0, h.getPValue(4), 0);
	}
}
