/*
 * Runs the four command-line programs as users do, from the repository root, on the files under
 * examples. Most tests call main in this JVM through run, which appends -o and a temporary file
 * and returns that file's text. Paths that end in System.exit go through child instead, which
 * starts a separate JVM and returns its exit code and console output. hitNames reduces a ranked
 * hit table to its names, so an expected order fits in one string. The file and
 * dbWithOneBaseRecord helpers write inputs under target, and ScoringTest and ReaderTest reuse
 * these helpers.
 */
package RNA;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The four programs started as their users start them, from the repository root on the example
 * data, with their output files read back.
 */
public class ProgramsTest {

	/**
	 * args[0] is the program's class name and the rest are its options; for run("RNAmatcher",
	 * "-d", "x") the array handed to main is {"-d", "x", "-o", path}. The output file is read as
	 * soon as main returns, so main must have written it by then.
	 */
	static String run(String... args) throws Exception {
		File out = File.createTempFile("rna", ".out", new File("target"));
		String[] all = new String[args.length + 1];
		System.arraycopy(args, 1, all, 0, args.length - 1);
		all[args.length - 1] = "-o";
		all[args.length] = out.getPath();
		// The cast to Object passes the array as main's single argument instead of spreading it
		// over the varargs of invoke.
		Class.forName("RNA." + args[0]).getMethod("main", String[].class).invoke(null, (Object) all);
		return new String(Files.readAllBytes(out.toPath()));
	}

	/** the names of a ranked hit table, in order */
	static String hitNames(String out) {
		// A row counts when it starts with a rank, then a score that may be negative or
		// fractional, then at least two more fields; the fourth field is the name, so "1     79
		// 1-35     up     1-35    high" yields up.
		StringBuffer names = new StringBuffer();
		for (String line : out.split("\n"))
			if (line.matches("\\d+\\s+-?[\\d.]+\\s+\\S+\\s+\\S+.*"))
				names.append(line.trim().split("\\s+")[3]).append(' ');
		return names.toString().trim();
	}

	/** a program in a child JVM, since its error paths end with System.exit */
	static String child(String program, String... args) throws Exception {
		// Four leading entries: the java launcher of the running JVM, -cp, this JVM's class path,
		// and the qualified main class; the program's options follow from index 4.
		String[] cmd = new String[args.length + 4];
		cmd[0] = System.getProperty("java.home") + "/bin/java";
		cmd[1] = "-cp";
		cmd[2] = System.getProperty("java.class.path");
		cmd[3] = "RNA." + program;
		System.arraycopy(args, 0, cmd, 4, args.length);
		// Error output is merged into standard output, so expected messages can be checked
		// whichever stream the program writes them to.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		// All output is read to its end before waitFor, so the child cannot stall on a full pipe
		// while this thread waits for it to exit.
		String out = new String(p.getInputStream().readAllBytes());
		// The result reads like "1:Fatal Error...", with the exit code before the colon.
		return p.waitFor() + ":" + out;
	}

	/** a file under target/ with the given text */
	static String file(String suffix, String text) throws Exception {
		File f = File.createTempFile("rna", suffix, new File("target"));
		Files.write(f.toPath(), text.getBytes());
		return f.getPath();
	}

	/** the example database and a record of one base, whose alignment to anything is at most one base long */
	static String dbWithOneBaseRecord() throws Exception {
		return file(".fa", new String(Files.readAllBytes(new File("examples/db.fa").toPath())) + ">tiny_x one base\nC\n.\n");
	}

	static final String A_FAMILY = "human_mirA:1-35 fly_mirA:1-35 mouse_mirA:1-35 worm_mirA:1-35";

	@Test
	public void localSearchRanksTheHairpinFamilyFirst() throws Exception {
		// The table is checked for at least five names although -n is 4; ScoringTest shows that
		// hits with equal scores share a rank.
		String out = run("RNAmatcher", "-d", "examples/db.fa", "-q", "examples/query.fa", "-n", "4");
		assertTrue(hitNames(out).startsWith(A_FAMILY + " human_mirB:1-35"));
		// 79 is the query's full self score, 17 unpaired bases at 2 plus 9 pairs at 5, so the top
		// hit matches every query base.
		assertTrue(out.contains("Rank: 1  Score: 79   p-value: 78E-04   Query: 35 (ss:17,ds:18)"));
		assertTrue(out.contains("The score distribution is"));
		assertTrue(out.contains("AU   5   2   2   2   2   2"));
		assertTrue(out.contains("Gap penalty is set as: -6.0"));
		out = run("RNAmatcher", "-d", dbWithOneBaseRecord(), "-q", "examples/query.fa", "-n", "20");
		// Asked for 20 hits, the one-base record still appears, at rank 9 with score 2, its
		// alignment covering only query base 34.
		assertTrue(out.contains("\n9     2       34-34    tiny_x "));
	}

	@Test
	public void globalSearchScoresWholeStructuresWithoutPValues() throws Exception {
		// -b switches to global scoring; no p-values are expected in its table.
		String out = run("RNAmatcher", "-d", "examples/db.fa", "-q", "examples/query.fa", "-n", "3", "-b");
		assertTrue(hitNames(out).startsWith(A_FAMILY));
		assertTrue(out.contains("2     72      1-35     fly_mirA:1-35"));
		// mouse_mirA and worm_mirA both score 70 and share rank 3, though one aligns query bases
		// 1-34 and the other 1-35.
		assertTrue(out.contains("\n3     70      1-34     mouse_mirA:1-35"));
		assertTrue(out.contains("\n3     70      1-35     worm_mirA:1-35"));
		assertFalse(out.contains("p-value"));
	}

	@Test
	public void motifSearchUsesGapMinusThreeUnlessGiven() throws Exception {
		// -m 1 selects motif search; with no -g the printed gap penalty is -3, and -g -5 overrides
		// it.
		String out = run("RNAmatcher", "-d", "examples/db.fa", "-q", "examples/query.fa", "-n", "2", "-m", "1");
		assertTrue(hitNames(out).startsWith("human_mirA:1-35 fly_mirA:1-35"));
		assertTrue(out.startsWith("#==== The Query Motif ====# "));
		assertTrue(out.contains("Gap penalty is set as: -3.0"));
		out = run("RNAmatcher", "-d", "examples/db.fa", "-q", "examples/query.fa", "-n", "2", "-g", "-5", "-m", "1");
		assertTrue(out.contains("Gap penalty is set as: -5.0"));
	}

	@Test
	public void accessibilityFileWeightsTheQuery() throws Exception {
		// -f names an accessibility file for the query; the same names lead the table, but the top
		// score rises from 79 to 118.6.
		String out = run("RNAmatcher", "-d", "examples/db.fa", "-q", "examples/query.fa", "-n", "4",
				"-f", "examples/query.acc");
		assertTrue(hitNames(out).startsWith(A_FAMILY + " human_mirB:1-35"));
		assertTrue(out.contains("Rank: 1  Score: 118.6"));
	}

	@Test
	public void clusterMatrixIsTabSeparatedAndSymmetric() throws Exception {
		// -l writes a tab-separated table of scores between all database records: a header row and
		// then one row per record, nine lines for eight records.
		String[] rows = run("RNAmatcher", "-l", "-d", "examples/db.fa").split("\n");
		assertEquals(9, rows.length);
		assertTrue(rows[0].startsWith("\thuman_mirA:1-35\tmouse_mirA:1-35\t"));
		// Each row starts with the name and ends with a tab; human_mirA against itself, 79.0, is
		// the first value.
		assertEquals("human_mirA:1-35\t79.0\t70.0\t44.0\t44.0\t72.0\t70.0\t33.0\t30.0\t", rows[1]);
		// Index 0 of each split row is the name, so both loops start at 1 and compare entry j of
		// row i with entry i of row j.
		for (int i = 1; i < 9; i++)
			for (int j = 1; j < 9; j++)
				assertEquals(rows[i].split("\t")[j], rows[j].split("\t")[i]);
	}

	@Test
	public void conservedSelectionWritesTheSharedHairpinOfEachSequence() throws Exception {
		// Headers are written without their two leading numbers, as the next test shows with ">1 1
		// s1 a" becoming ">s1 a".
		String out = run("RNAmatcher", "-c", "-d", "examples/csfs.fa", "-r", "examples/csfs.conserved");
		String hairpin = ".....(((((((((.......))))))))).....\n";
		assertEquals(">seq1 candidate 1\nAACUAGCGGCAUCCUUCGAAAGGAUGCCGCUAGCA\n" + hairpin
				+ ">seq2 candidate 2\nAACUGGCGGCAUCCUUCGGAAGGAUGCUGCUAGCU\n" + hairpin
				+ ">seq3 candidate 1\nUACUAGCGGCAUCGUUCGAAACGAUGCCGCUAGGA\n" + hairpin, out);
	}

	/**
	 * The JUnit timeout fails the test after 60 seconds instead of letting a hang block the run.
	 */
	@Test(timeout = 60000)
	public void conservedSelectionLeavesSequencesWithoutAPositiveScoreUnchosen() throws Exception {
		// Each record is a sequence line and a structure line under a header of sequence number,
		// structure number, name and text. Sequences 1 and 2 each offer a hairpin and an open
		// form; sequence 3 offers unpaired C's in both records.
		String au = "AAAAAUUUUU\n(((....)))\n", open = "AAAAAUUUUU\n..........\n", c = "CCCCCCCCCC\n..........\n";
		String db = file(".fa", ">1 1 s1 a\n" + au + ">1 2 s1 b\n" + open + ">2 1 s2 a\n" + au + ">2 2 s2 b\n" + open
				+ ">3 1 s3 a\n" + c + ">3 2 s3 b\n" + c);
		// Only the hairpins of s1 and s2 are chosen; s3 is left out rather than given a structure.
		assertEquals(">s1 a\n" + au + ">s2 a\n" + au, run("RNAmatcher", "-c", "-d", db, "-r", "examples/csfs.conserved"));
		// the structures of one sequence are never scored against each other
		db = file(".fa", ">1 1 s1 a\n" + au + ">1 2 s1 b\n" + open);
		assertEquals("", run("RNAmatcher", "-c", "-d", db, "-r", "examples/csfs.conserved"));
		// a header may hold only the sequence and structure numbers
		db = file(".fa", ">1 1\n" + au + ">2 1\n" + au);
		// With no name in the header, "Unknown RNA" is written in its place.
		assertEquals(">Unknown RNA\n" + au + ">Unknown RNA\n" + au, run("RNAmatcher", "-c", "-d", db, "-r", "examples/csfs.conserved"));
	}

	@Test
	public void profileFromAStockholmSeedGrowsEachRound() throws Exception {
		// The starting seed holds fly_mirA and worm_mirA; after two rounds the written seed, cut
		// from its header to the "//" line, has seven lines and includes human_mirA and
		// mouse_mirA.
		String out = run("ProfileSearcher", "-d", "examples/db.fa", "-f", "examples/seed.sto", "-r", "2", "-n", "1");
		String seed = out.substring(out.indexOf("# STOCKHOLM"), out.indexOf("//"));
		assertEquals(7, seed.split("\n").length);
		assertTrue(seed.contains("\nhuman_mirA:1-35 "));
		assertTrue(seed.contains("\nmouse_mirA:1-35 "));

		// Lowercasing one U in the fly_mirA row gives a code the program rejects with exit status
		// 1, hence the child JVM.
		String lower = new String(Files.readAllBytes(new File("examples/seed.sto").toPath())).replace(" UACUAGCGG", " UACuAGCGG");
		out = child("ProfileSearcher", "-d", "examples/db.fa", "-f", file(".sto", lower), "-o", "target/lower.out");
		assertTrue(out, out.startsWith("1:") && out.contains("Illegal code 'u' appears in 1th member"));
	}

	@Test
	public void profileSeededFromAQueryAlignsItWithItsBestHomolog() throws Exception {
		// -q seeds the profile from a query structure and -r 0 runs no round; the written
		// alignment pairs the query with fly_mirA, both spanning positions 2 to 35.
		String out = run("ProfileSearcher", "-d", "examples/db.fa", "-q", "examples/query.fa", "-r", "0", "-n", "1");
		assertTrue(out.contains("query_mirA                       2        ACUAGCGGCAUCCUUCGAAAGGAUGCCGCUAGCA        35"));
		assertTrue(out.contains("fly_mirA:1-35                    2        ACUAGCGGCAUCGUUCGAAACGAUGCCGCUAGGA        35"));
	}

	@Test
	public void topHitsAgainstTheProfileSkipItsMembers() throws Exception {
		String out = run("ProfileSearcher", "-d", "examples/db.fa", "-f", "examples/seed.sto", "-r", "0", "-n", "3");
		assertTrue(out.startsWith("\nSearch for the top 3 hits using current multi-alignment:"));
		// The seed's own rows, fly_mirA and worm_mirA, are absent from the expected names.
		assertEquals("human_mirA:1-35 mouse_mirA:1-35 mouse_mirB:1-35 human_mirB:1-35", hitNames(out));
		assertTrue(out.contains("Rank: 1  Score: 21.45"));
		out = run("ProfileSearcher", "-d", dbWithOneBaseRecord(), "-f", "examples/seed.sto", "-r", "0", "-n", "20");
		// Asked for 20 hits, the one-base record appears at rank 7 with a negative score of -25.5.
		assertTrue(out.contains("\n7    -25.5  1-1     tiny_x "));
	}

	@Test
	public void multipleAlignmentOfTheDatabaseWithItsGuideTree() throws Exception {
		// -d alone aligns every record of the database and prints the alignment followed by its
		// guide tree in bracket form, each join carrying a colon and a value.
		String out = run("MultiAligner", "-d", "examples/db.fa");
		assertTrue(out.contains("fly_mirA:1-35                    2        ACUAGCGGCAUCGUUCGAAACGAUGCCGCUAGGA        35"));
		assertTrue(out.contains("#=GC SS_cons                              ....(((((((((.......))))))))).....\n//"));
		assertTrue(out.contains("=== Guide Tree of Multiple Alignment ===\n\n((((fly_mirA:1-35, human_mirA:1-35):24.45"));
		assertTrue(out.contains("mouse_mirB:1-35):-2.02"));

		StringBuffer many = new StringBuffer();
		// 101 identical records, r0 to r100; the tree is expected to reach the last of them, r100,
		// joined with value 8.0.
		for (int i = 0; i <= 100; i++)
			many.append(">r" + i + "\nGGGCAAAGCCC\n(((.....)))\n");
		out = run("MultiAligner", "-d", file(".fa", many.toString()));
		assertTrue(out.contains("\nr100):8.0"));
	}

	@Test
	public void homologousMotifPairsBetweenTwoGroups() throws Exception {
		String out = run("HomoAligner", "-db1", "examples/db.fa", "-ho1", "human", "-ho2", "mouse");
		// Aligned pairs are separated by three blank lines; two pairs are expected, mirB first and
		// then mirA.
		String[] pairs = out.trim().split("\n\n\n\n");
		assertEquals(2, pairs.length);
		assertTrue(pairs[0].contains("human_mirB:1-35:  1 CUUAGCCAGUGAGGGAAUACUCCUCACUGGAGGUU 35"));
		assertTrue(pairs[0].contains("mouse_mirB:1-35:  1 CUCAGCCAGUGAGGGAAUUCUCCUCACUGGAGCUU 35"));
		assertTrue(pairs[1].contains("human_mirA:1-34:  1 AACUAGCGGCAUCCUUCGAAAGGAUGCCGCUAGC 34"));

		// The file has no rat records, so the program reports the fatal error and exits with
		// status 1.
		out = child("HomoAligner", "-db1", "examples/db.fa", "-ho1", "human", "-ho2", "rat", "-o", "target/rat.out");
		assertTrue(out, out.startsWith("1:") && out.endsWith("Fatal Error: Homologous region cannot be found!\n"));
	}

	@Test
	public void eachProgramPrintsItsUsageAndRefusesBadOptions() throws Exception {
		// Usage text and option errors all end with exit code 0, unlike the fatal errors in the
		// other tests, which end with 1.
		assertTrue(child("RNAmatcher").startsWith("0:Usage: \n   java RNAmatcher"));
		assertEquals("0:Illegal parameter -x\n", child("RNAmatcher", "-x"));
		assertTrue(child("RNAmatcher", "-d", "examples/db.fa").startsWith("0:ERROR! Database file or Query file NOT"));
		assertTrue(child("RNAmatcher", "-l").startsWith("0:ERROR! Database file not set properly!"));
		assertTrue(child("ProfileSearcher", "-h").startsWith("0:Usage: \n   java ProfileSearcher"));
		assertTrue(child("ProfileSearcher", "-d", "examples/db.fa").startsWith("0: parameters not set up properly!"));
		assertEquals("0:Illegal parameter -x\n", child("ProfileSearcher", "-x"));
		assertTrue(child("MultiAligner").startsWith("0:Usage: \n   java MultiAligner"));
		assertTrue(child("MultiAligner", "-d", "examples/db.fa", "-p", "2").startsWith("0:Parameter(s) not specified !"));
		assertTrue(child("HomoAligner", "-help").startsWith("0:Usage: \n   java HomoAligner"));
		assertTrue(child("HomoAligner", "-db1", "examples/db.fa", "-ho1", "human").startsWith("0: parameters not set up"));
		assertEquals("0:Illegal parameter -q\n", child("HomoAligner", "-q", "x"));
	}
}
