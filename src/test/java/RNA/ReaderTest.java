/*
 * Reads structures through RNAReader: the PLAIN and MATRIX text formats of getRNA, a database file
 * read record by record with getNextRNA, and query readers with and without an accessibility file.
 * Inputs are built in memory or written to temporary files under target.
 */
package RNA;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;

import org.junit.Test;

/** Reading structures: the database format, and the PLAIN and MATRIX formats of RNAReader.getRNA. */
public class ReaderTest {

	static BufferedReader text(String s) {
		return new BufferedReader(new StringReader(s));
	}

	static RNAReader db(String s) throws Exception {
		File f = File.createTempFile("rnadb", ".fa", new File("target"));
		Files.write(f.toPath(), s.getBytes());
		return new RNAReader(f.getPath());
	}

	/**
	 * Scores a structure globally against itself, so two reads of one record can be compared by a
	 * single number.
	 */
	static int globalSelfScore(RNA_2 r) {
		return RNA_2.match2D(r, r, new int[r.seqLength()], new int[r.seqLength()],
				new Matcher("codeTable.properties", "scoreMat.structure"));
	}

	@Test
	public void plainFormatReadsHelicesAndStripsTheHeaderMark() {
		RNA_2 r = RNAReader.getRNA(text(">seq1 some text\n>\nGGGAAACCC\n>\n1 9 3\n"), RNAReader.PLAIN);
		assertEquals("seq1", r.getName());
		assertEquals("some text", r.getAnnotate());
		assertEquals("(((...)))", r.getStructLine());
	}

	@Test
	public void matrixFormatKeepsItsPlaceAfterZeroValues() {
		// Each base row lists 0 or 1 for every earlier base: the third base has 1 under the second
		// and the fourth has 1 under the first, so pairs 2-3 and 1-4 give "(())".
		RNA_2 r = RNAReader.getRNA(text("z1\tGG\tCC\nG\t\nG\t0\nC\t0\t1\nC\t1\t0\t0\n"), RNAReader.MATRIX);
		assertEquals("GGCC", r.getSequence());
		assertEquals("(())", r.getStructLine());
	}

	@Test
	public void nextRecordHeaderIsNotThisRecordsConservedLine() throws Exception {
		String rec = ">r1 first\nGGGCAAAGCCCAAA\n(((.....)))...\n";
		RNAReader alone = db(rec);
		// The second record's header is all asterisks; equal self scores show that the first
		// record reads the same with and without it following.
		RNAReader followed = db(rec + ">r2 **********\nACGUACGUAC\n..........\n");
		RNA_2 first = followed.getNextRNA();
		assertEquals(globalSelfScore(alone.getNextRNA()), globalSelfScore(first));
		assertEquals("r2", followed.getNextRNA().getName());
		assertNull(followed.getNextRNA());
	}

	@Test
	public void queryReadersLeaveTheNextHeaderAndTakeAnyLength() throws Exception {
		String two = ">r1 first\nGGGCAAAGCCC\n(((.....)))\n>r2 second\nACGUACGUAC\n..........\n";
		BufferedReader in = text(two);
		assertEquals("r1", RNAReader.getRNA(in).getName());
		assertEquals("r2", RNAReader.getRNA(in).getName());

		String acc = ProgramsTest.file(".acc", "0.5\n0.25\n");
		in = text(two);
		// With an accessibility file the record's conserved field is null, and reading resumes at
		// the next header.
		assertNull(RNAReader.getRNA(in, acc).conserved);
		assertEquals("r2", RNAReader.getRNA(in, acc).getName());

		StringBuffer seq = new StringBuffer(), dots = new StringBuffer();
		for (int i = 0; i < 1001; i++) {
			seq.append('A');
			dots.append('.');
		}
		// The file gives two values while the record has 1001 bases; the second value is expected
		// at index 1.
		RNA_2 longer = RNAReader.getRNA(text(">long\n" + seq + "\n" + dots + "\n"), acc);
		assertEquals(1001, longer.seqLength());
		assertEquals(0.25, longer.factors_for_conserved[1], 0);
	}
}
