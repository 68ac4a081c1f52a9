/*
 * Calls the library directly rather than through main: homologous alignment of two groups, pattern
 * search with and without printed output, locality finding, the profile score matrix, and the
 * Statistic and TextHistogram helpers. Expected values come from the files under examples scored
 * with the structure matrix.
 */
package RNA;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** The library calls that callers make from Java. */
public class LibraryTest {

	static String row(String sto, String name) {
		return AlignmentTest.row(sto, name);
	}

	@Test
	public void homologousMotifHitsMergeIntoOneMultipleAlignment() {
		// Both groups are read from the same file; the merged result is expected to hold six rows,
		// worm_mirA among them.
		HomoAligner aligner = new HomoAligner("human", "examples/db.fa", "mouse", "examples/db.fa", "scoreMat.structure", -6);
		MultiAlignment ma = aligner.getMultiAlignment();
		assertEquals(6, ma.getRow());
		String out = ma.getStoAlignment();
		assertTrue(row(out, "human_mirB:1-35").contains(" CCAGUGAGGGAAUACUCCUCACUGG-AG "));
		assertTrue(row(out, "mouse_mirB:1-35").contains(" CCAGUGAGGGAAUUCUCCUCACUGG-AG "));
		assertTrue(row(out, "worm_mirA:1-35").contains(" GCAGCAUCCUUCGCAAGGAUGCUGCUUG "));
		assertEquals("#=GC SS_cons (((((((((.......)))))))))...", row(out, "#=GC"));
	}

	@Test
	public void patternSearchFindsTheBestWindowAndTheNBest() {
		Matcher m = new Matcher("codeTable.properties", "scoreMat.structure");
		RNA_2 pattern = new RNA_2("pat", "GCGGAAACCGC", "(((.....)))", "");
		RNA_2 target = new RNA_2("long", "AUAUAUAUAUGCGGAAACCGCAUAUAUAUAUAUUUCCCGAAAGGGUUAUAUAU");
		int[] p1 = new int[11], p2 = new int[target.seqLength()];
		assertEquals(25.0, RNA_2.patternSearcher(pattern, target, p1, p2, m, -3), 0);
		// The target starts with ten AU bases, so the pattern lies at 1-based target positions 11
		// to 21: pattern base i maps to 11 + i, and target index 10 + i maps back to pattern
		// position i + 1.
		for (int i = 0; i < 11; i++) {
			assertEquals(11 + i, p1[i]);
			assertEquals(i + 1, p2[10 + i]);
		}

		// The overload that takes a count prints its hits to System.out, so the stream is swapped
		// for a buffer and restored in finally; a failure cannot leave later tests writing into
		// the buffer.
		PrintStream stdout = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf));
		try {
			RNA_2.patternSearcher(pattern, target, 2, m, -3);
		} finally {
			System.setOut(stdout);
		}
		String out = buf.toString();
		// The best window, score 25 at base 11, must be printed before the second hit, which
		// scores 22.
		assertTrue(out.indexOf("Score: 25.0\nAlignment: \nstart base: 11\n") < out.indexOf("Score: 22.0"));
		assertTrue(out.contains("long:  11 GCGGAAACCGC 21"));
	}

	@Test
	public void localityIsTheBestPairCutToItsAlignedRegion() {
		// The last argument names human_mirB; the expected best pair is the mirA one, with each
		// record cut to the 34 bases of its aligned region.
		RNA_2[] best = HomoUtil.findLocality("examples/db.fa", "human", "examples/db.fa", "mouse",
				new String[] { "human_mirB:1-35" });
		assertEquals("human_mirA:1-35", best[0].getName());
		assertEquals("AACUAGCGGCAUCCUUCGAAAGGAUGCCGCUAGC", best[0].getSequence());
		assertEquals(".....(((((((((.......)))))))))....", best[0].getStructLine());
		assertEquals("mouse_mirA:1-35", best[1].getName());
		assertEquals("miR-A precursor, mouse", best[1].getAnnotate());
		// The file holds no rat records, so no pair is found and null comes back.
		assertNull(HomoUtil.findLocality("examples/db.fa", "human", "examples/db.fa", "rat", null));
	}

	@Test
	public void profileScoreMatrixOfTheSeed() {
		String[] lines = new ProfileMatcher(new MultiAlignment("examples/seed.sto")).dispMatrix().split("\n");
		assertEquals(23, lines.length);
		assertTrue(lines[0].startsWith("       1     2     3     4     5    15"));
		assertTrue(lines[0].contains(" 14-22 13-23 "));
		assertTrue(lines[4].startsWith(" U   0.5    -1    -1     1    -1     1"));
		assertTrue(lines[5].startsWith(" -   0.5   0.5   0.5    -1"));
		assertTrue(lines[9].contains("-  0.05  0.05  0.05  1.05  0.05  0.05  0.55  0.05  0.05     -"));
		assertTrue(lines[22].startsWith("--     -"));
	}

	@Test
	public void summaryStatisticsAndTextHistogram() {
		assertEquals(2.0, Statistic.getMean(new double[] { 1, 2, 3 }), 0);
		// getVar divides by n - 1: the mean of 1, 2, 3 is 2, the squared deviations sum to 2, and
		// 2 / 2 gives 1.
		assertEquals(1.0, Statistic.getVar(new int[] { 1, 2, 3 }), 0);
		assertEquals(1.0, Statistic.getSTD(new double[] { 1, 2, 3 }), 0);
		assertEquals(5, Statistic.getMax(new int[] { 1, 5, 3 }));
		// On a tie the first index wins: 5 sits at indices 1 and 2, and 1 is returned.
		assertEquals(1, Statistic.getIndexOfMax(new double[] { 1, 5, 5 }));
		assertEquals(-2.0, Statistic.getMin(new double[] { 1, -2, 3 }), 0);

		TextHistogram h = new TextHistogram(new double[] { 10, 2, 1, 3, 2 });
		// With five values, 40 percent is two of them; the two largest are 10 and 3, so the cut is
		// 3.
		assertEquals(3.0, h.getTopPercentValue(40), 0);
		assertEquals(10.0, h.getTopPercentValue(10), 0);
		assertEquals("Max: 10    Min: 1\n  score distribution:   one '=' equals 1\n\n"
				+ "< 6.0               |====   [4]\n6.0<-->7.0          |\n7.0<-->8.0          |\n"
				+ "8.0<-->9.0          |\n>9                  |=   [1]\n", h.display(5));
	}
}
