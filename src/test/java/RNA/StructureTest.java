package RNA;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

/** RNA_2 on its own: bracket parsing, regions, shuffling and the alignment display. */
public class StructureTest {

	@Test
	public void loopsAndSingleStrandedRegionsOfANestedHelix() {
		RNA_2 r = new RNA_2("x", "ACGAAACGU", ".((...)).", "");
		ArrayList loops = new ArrayList();
		RNA_2.extractAllLoops(r, loops);
		assertEquals(Arrays.asList("AAAGC", "GCCG", "ACGU"), loops);
		ArrayList singles = new ArrayList();
		RNA_2.extractSingleRegions(r, singles);
		assertEquals(Arrays.asList("AAA", "AU"), singles);
	}

	@Test
	public void alignMatchCountsQueryBasesShownAgainstAGap() {
		RNA_2 a = new RNA_2("a", "ACGUACGU", "........", "");
		RNA_2 b = new RNA_2("b", "ACGACGU", ".......", "");
		int[] m1 = new int[8], m2 = new int[7];
		Arrays.fill(m1, -1);
		Arrays.fill(m2, -1);
		RNA_2.match2D(a, b, m1, m2);
		String out = RNA_2.alignMatch(a, m1, b, m2);
		assertTrue(out, out.startsWith("   Query: 8 (ss:8,ds:0)\nIdentity: str: 87%; seq:87% (ss:87%, ds:0%)"));
		assertTrue(out, out.contains("a:  1 ACGUACGU 8\n      ||| ||||\nb:  1 ACG-ACGU 7"));
	}
}
