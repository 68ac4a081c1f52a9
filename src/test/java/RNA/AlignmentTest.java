/*
 * Tests MultiAlignment built three ways: read from Stockholm files, made from two structures and
 * the base maps of a local alignment, and joined by merge. Each test prints the alignment in
 * Stockholm form and checks single rows through row, which ignores how wide the padding between
 * fields is.
 */
package RNA;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** MultiAlignment: Stockholm input, alignments built from two structures, and merging. */
public class AlignmentTest {

	/**
	 * Wraps body in a Stockholm header and the closing "//" line, so a test supplies only member
	 * rows and the SS_cons line; the temporary file goes under target, which must already exist.
	 */
	static MultiAlignment sto(String body) throws Exception {
		File f = File.createTempFile("seed", ".sto", new File("target"));
		Files.write(f.toPath(), ("# STOCKHOLM 1.0\n\n" + body + "//\n").getBytes());
		return new MultiAlignment(f.getPath());
	}

	/**
	 * Returns the first line starting with name, with each run of whitespace shrunk to one space,
	 * or null when none does; a name that is a prefix of another would also match that other row.
	 */
	static String row(String sto, String name) {
		for (String line : sto.split("\n"))
			if (line.startsWith(name))
				return line.replaceAll("\\s+", " ");
		return null;
	}

	@Test
	public void twoBlockStockholmSeedJoinsTheBlocksAndPrintsEachRowsEnd() throws Exception {
		MultiAlignment seed = new MultiAlignment("examples/seed.sto");
		assertEquals(2, seed.getRow());
		assertEquals(35, seed.getCol());
		// a gap under '.' is no residue; a structured column always holds one
		assertEquals("-", seed.getBase(1, 0));
		assertEquals("A", seed.getBase(1, 34));
		String out = seed.getStoAlignment();
		assertEquals("fly_mirA:1-35 1 UACUAGCGGCAUCGUUCGAAACGAUGCCGCUAGGA 35", row(out, "fly_mirA"));
		// The worm row holds five gaps, so its end position is 35 - 5 = 30.
		assertEquals("worm_mirA:1-35 1 ---UAGCAGCAUCCUUCG--AGGAUGCUGCUUGCA 30", row(out, "worm_mirA"));
		assertEquals("#=GC SS_cons .....(((((((((.......))))))))).....", row(out, "#=GC"));

		// a column of gaps only has no base to weigh
		MultiAlignment gapped = sto("sA GG.CC\nsB GG-CC\n#=GC SS_cons ((.))\n");
		// Each column lists four percentages in the order A, C, G, U: the G columns put 100 in
		// third place, the C columns in second, and the middle column, a '.' and a '-', is all
		// zeros.
		assertEquals("{(0,0,100,0),(0,0,100,0),(0,0,0,0),(0,100,0,0)\n,(0,100,0,0)}", gapped.getPatWeight());
	}

	@Test
	public void alignmentOfTwoStructuresPrintsTheirAlignedRegions() throws Exception {
		RNAReader db = new RNAReader("examples/db.fa");
		RNA_2 human = db.getNextRNA(), mouse = db.getNextRNA();
		int[] m1 = new int[human.seqLength()], m2 = new int[mouse.seqLength()];
		// -1 marks a base with no partner; localMatch2D writes the partners of the aligned bases
		// into m1 and m2.
		java.util.Arrays.fill(m1, -1);
		java.util.Arrays.fill(m2, -1);
		RNA_2.localMatch2D(human, mouse, m1, m2, new Matcher("codeTable.properties", "scoreMat.structure"), -6);
		String out = new MultiAlignment(human, m1, mouse, m2).getStoAlignment();
		assertEquals("human_mirA:1-35 1 AACUAGCGGCAUCCUUCGAAAGGAUGCCGCUAGC 34", row(out, "human_mirA"));
		assertEquals("mouse_mirA:1-35 1 AACUGGCGGCAUCCUUCGGAAGGAUGCUGCUAGC 34", row(out, "mouse_mirA"));
	}

	@Test
	public void mergeDropsAllGapColumnsFromTheStructureLineToo() throws Exception {
		MultiAlignment first = sto("sA GGGCAAAGCCC\nsB GGGCAAAGCCC\n#=GC SS_cons (((.....)))\n");
		MultiAlignment second = sto("sB GGGCAAAGUUUUCCC\nsC GGGCAAAG----CCC\n#=GC SS_cons (((.........)))\n");
		// sB is in both alignments; the expected result has three rows, with sC joined through sB,
		// and both the SS_cons line and the sC row stay at 11 columns.
		first.merge(second, "scoreMat.structure", -6);
		String out = first.getStoAlignment();
		assertEquals(3, first.getRow());
		assertEquals("#=GC SS_cons (((.....)))", row(out, "#=GC"));
		assertEquals("sC 1 GGGCAAAGCCC 11", row(out, "sC"));
	}
}
