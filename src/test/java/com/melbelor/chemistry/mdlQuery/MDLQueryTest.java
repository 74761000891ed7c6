/*
 * Checks that MDLQuery splits a molfile with two disconnected fragments into one molfile per
 * fragment, each with renumbered atoms and bonds.
 */
package com.melbelor.chemistry.mdlQuery;

import static org.testng.Assert.assertEquals;

import org.testng.annotations.Test;

public class MDLQueryTest {

	/** Methanol and an ammonium ion, their atoms interleaved: each part renumbered, the charge kept with its atom. */
	@Test
	public void splitsTwoFragments() {
		String head = "query\n  JME\n\n";
		String c = "    0.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n";
		String n = "    2.0000    0.0000    0.0000 N   0  0  0  0  0  0  0  0  0  0  0  0\n";
		String o = "    1.0000    0.0000    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0\n";
		// Atoms are C (1), N (2) and O (3); the only bond joins atoms 1 and 3, so N stands alone,
		// and the charge line puts +1 on atom 2.
		MDLQuery q = new MDLQuery(head + "  3  1  0  0  0  0  0  0  0  0999 V2000\n" + c + n + o
				+ "  1  3  1  0  0  0  0\nM  CHG  1   2   1\nM  END\n");
		assertEquals(q.assignParts(), 2);
		// Part 0 keeps C and O, renumbered 1 and 2, so the bond becomes 1–2; part 1 holds only N,
		// so its charge moves to atom 1.
		assertEquals(q.getPart(0), head + "  2  1  0  0  0  0  0  0  0  0999 V2000\n" + c + o + "  1  2  1  0  0  0  0\nM  END\n");
		assertEquals(q.getPart(1), head + "  1  0  0  0  0  0  0  0  0  0999 V2000\n" + n + "M  CHG  1   1   1\nM  END\n");
	}
}
