/*
 * Tests RNA_2 alone: dot-bracket parsing in both directions, loop and single-strand extraction,
 * shuffling that keeps the structure, the printed alignment, and self-alignment under global,
 * local, motif and profile scoring. Base maps hold -1 for an unmapped base and otherwise a 1-based
 * partner position, as unmapped and assertMapsToItself expect.
 */
package RNA;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

/** RNA_2 on its own: bracket parsing, regions, shuffling and the alignment display. */
public class StructureTest {

	@Test
	public void loopsAndSingleStrandedRegionsOfANestedHelix() {
		// With 0-based positions, bases 1 and 7 (C-G) and bases 2 and 6 (G-C) form the helix.
		RNA_2 r = new RNA_2("x", "ACGAAACGU", ".((...)).", "");
		ArrayList loops = new ArrayList();
		RNA_2.extractAllLoops(r, loops);
		// AAAGC is the hairpin loop AAA with its closing G and C, GCCG comes from the two stacked
		// pairs, and ACGU is the outer loop of positions 0, 1, 7 and 8.
		assertEquals(Arrays.asList("AAAGC", "GCCG", "ACGU"), loops);
		ArrayList singles = new ArrayList();
		RNA_2.extractSingleRegions(r, singles);
		// The unpaired runs are AAA inside the hairpin and the outer A and U.
		assertEquals(Arrays.asList("AAA", "AU"), singles);
	}

	@Test
	public void alignMatchCountsQueryBasesShownAgainstAGap() {
		RNA_2 a = new RNA_2("a", "ACGUACGU", "........", "");
		RNA_2 b = new RNA_2("b", "ACGACGU", ".......", "");
		int[] m1 = new int[8], m2 = new int[7];
		Arrays.fill(m1, -1);
		Arrays.fill(m2, -1);
		// b lacks the fourth base of a, so the alignment shows one gap in b.
		RNA_2.match2D(a, b, m1, m2);
		String out = RNA_2.alignMatch(a, m1, b, m2);
		// 7 of the 8 query bases match, 87.5 percent, printed as 87.
		assertTrue(out, out.startsWith("   Query: 8 (ss:8,ds:0)\nIdentity: str: 87%; seq:87% (ss:87%, ds:0%)"));
		assertTrue(out, out.contains("a:  1 ACGUACGU 8\n      ||| ||||\nb:  1 ACG-ACGU 7"));
	}

	static RNA_2 query() {
		return new RNAReader("examples/query.fa").getNextRNA();
	}

	static int[] unmapped(int n) {
		int[] map = new int[n];
		Arrays.fill(map, -1);
		return map;
	}

	/**
	 * The partner of base i must be i + 1, the 1-based position of that same base.
	 */
	static void assertMapsToItself(int[] map) {
		for (int i = 0; i < map.length; i++)
			assertEquals(i + 1, map[i]);
	}

	@Test
	public void bracketsParseIntoPairsAndBack() throws Exception {
		// '<' and '>' pair like round brackets, while 'x' and ':' read as unpaired; getPairedBase
		// uses 0-based positions.
		RNA_2 r = new RNA_2("b", "GGAAACCUU", "(<...>)x:", "");
		assertEquals(6, r.getPairedBase(0));
		assertEquals(5, r.getPairedBase(1));
		assertEquals(1, r.getPairedBase(5));
		assertEquals(-1, r.getPairedBase(7));
		assertEquals("((...))..", r.getStructLine());
		assertEquals("((...))..", new RNA_2("p", "GGAAACCUU", new int[] { 6, 5, -1, -1, -1, 1, 0, 9, -1 }).getStructLine());

		File bad = File.createTempFile("open", ".fa", new File("target"));
		Files.write(bad.toPath(), ">bad\nGGGAAAC\n((...).\n".getBytes());
		// An unclosed '(' and a surplus ')' each end the program with exit code 1, so both run in
		// a child JVM.
		String out = ProgramsTest.child("RNAmatcher", "-d", "examples/db.fa", "-q", bad.getPath());
		assertTrue(out, out.startsWith("1:Processing bad\nFatal Error: some opening pair not closed!"));
		Files.write(bad.toPath(), ">bad\nGGGAAAC\n(.)..).\n".getBytes());
		out = ProgramsTest.child("RNAmatcher", "-d", "examples/db.fa", "-q", bad.getPath());
		assertTrue(out, out.startsWith("1:Fatal Error of bad\nPremature closing pair!"));
	}

	@Test
	public void randomizeShufflesBasesAndKeepsTheStructure() {
		RNA_2 r = query();
		RNA_2 shuffled = r.randomize();
		assertEquals(r.getName(), shuffled.getName());
		assertEquals("randomized", shuffled.getAnnotate());
		assertEquals(r.getStructLine(), shuffled.getStructLine());
		// Gathers the original unpaired bases into one string and each pair as two letters and a
		// space, so a shuffled pair can be looked up with contains.
		String pairs = "", singles = "";
		for (int i = 0; i < r.seqLength(); i++) {
			int j = r.getPairedBase(i);
			if (j == -1)
				singles += r.getBase(i);
			else if (j > i)
				pairs += r.getBase(i) + r.getBase(j) + " ";
		}
		// Each unpaired base of the shuffled copy must occur among the original unpaired bases,
		// and each of its pairs among the original pairs.
		for (int i = 0; i < r.seqLength(); i++) {
			int j = shuffled.getPairedBase(i);
			if (j == -1)
				assertTrue(singles.contains(shuffled.getBase(i)));
			else if (j > i)
				assertTrue(pairs.contains(shuffled.getBase(i) + shuffled.getBase(j)));
		}
	}

	@Test
	public void selfAlignmentGivesTheFullScoreAndMapsEveryBaseToItself() {
		Matcher m = new Matcher("codeTable.properties", "scoreMat.structure");
		RNA_2 r = query();
		int n = r.seqLength();
		int[] a = unmapped(n), b = unmapped(n);
		// 17 unpaired bases at 2 and 9 pairs at 5
		assertEquals(79, RNA_2.match2D(r, r, a, b, m));
		assertMapsToItself(a);
		assertMapsToItself(b);
		a = unmapped(n);
		b = unmapped(n);
		assertEquals(79.0, RNA_2.localMatch2D(r, r, a, b, m, -6), 0);
		assertMapsToItself(a);
		assertMapsToItself(b);
		a = unmapped(n);
		b = unmapped(n);
		assertEquals(79.0, RNA_2.motifMatch2D(r, r, a, b, m), 0);
		assertMapsToItself(a);
		assertMapsToItself(b);

		// a profile of two identical rows: 1 for each single column, (2 + 0.1) / 2 for each pair
		int[] same = new int[n];
		for (int i = 0; i < n; i++)
			same[i] = i + 1;
		MultiAlignment twins = new MultiAlignment(r, same, new RNA_2("twin", r.getSequence(), r.getStructLine(), ""), same);
		RNA_2 profile = twins.getProfileRNA();
		a = unmapped(n);
		b = unmapped(n);
		assertEquals(17 + 9 * 1.05, RNA_2.profileMatch2D(profile, r, a, b, new ProfileMatcher(twins), -0.5), 1e-9);
		assertMapsToItself(a);
		assertMapsToItself(b);
	}
}
