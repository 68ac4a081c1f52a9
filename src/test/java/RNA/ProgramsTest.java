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

	static String run(String... args) throws Exception {
		File out = File.createTempFile("rna", ".out", new File("target"));
		String[] all = new String[args.length + 1];
		System.arraycopy(args, 1, all, 0, args.length - 1);
		all[args.length - 1] = "-o";
		all[args.length] = out.getPath();
		Class.forName("RNA." + args[0]).getMethod("main", String[].class).invoke(null, (Object) all);
		return new String(Files.readAllBytes(out.toPath()));
	}

	static String hitNames(String out) {
		StringBuffer names = new StringBuffer();
		for (String line : out.split("\n"))
			if (line.matches("\\d+\\s+-?[\\d.]+\\s+\\S+\\s+\\S+.*"))
				names.append(line.trim().split("\\s+")[3]).append(' ');
		return names.toString().trim();
	}

	@Test
	public void localSearchRanksTheHairpinFamilyFirst() throws Exception {
		String out = run("RNAmatcher", "-d", "examples/db.fa", "-q", "examples/query.fa", "-n", "4");
		assertTrue(hitNames(out).startsWith("human_mirA:1-35 fly_mirA:1-35 mouse_mirA:1-35 worm_mirA:1-35"));
		assertTrue(out.contains("Rank: 1  Score: 79   p-value:"));
		assertTrue(out.contains("The score distribution is"));
		assertTrue(out.contains("AU   5   2   2   2   2   2"));
	}

	@Test
	public void conservedSelectionWritesTheSharedHairpinOfEachSequence() throws Exception {
		String out = run("RNAmatcher", "-c", "-d", "examples/csfs.fa", "-r", "examples/csfs.conserved");
		String hairpin = ".....(((((((((.......))))))))).....\n";
		assertEquals(">seq1 candidate 1\nAACUAGCGGCAUCCUUCGAAAGGAUGCCGCUAGCA\n" + hairpin
				+ ">seq2 candidate 2\nAACUGGCGGCAUCCUUCGGAAGGAUGCUGCUAGCU\n" + hairpin
				+ ">seq3 candidate 1\nUACUAGCGGCAUCGUUCGAAACGAUGCCGCUAGGA\n" + hairpin, out);
	}
}
