/*
 * Filters the parent hit stream by sphere exclusion. For each parent hit, it fetches that hit's
 * fingerprint rows with searchSpaceSQLStmt and compares them by Tanimoto similarity with the
 * fingerprints of hits already accepted. The hit passes only if no comparison exceeds the exclSim
 * threshold. Accepted fingerprints build up in hitFP, so which hits pass depends on the order in
 * which the parent delivers them.
 */
package com.melbelor.reporting.filter.engine;

import com.melbelor.reporting.HitIteratorInterface;
import com.melbelor.reporting.filter.Filter;
import com.melbelor.utility.DataFormat;
import com.melbelor.utility.exception.IncorrectInputException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class SphereExclusionEngine extends Engine {
	private final int dbColCount;
	private final double exclusionSimilarity;
	private List<long[]> hitFP = new ArrayList<long[]>();

	public SphereExclusionEngine(HitIteratorInterface parentHits, Filter filter)
			throws IncorrectInputException {
		super(parentHits, filter);

		String colCount = filter.getInformation("dbColCount");
		assert (DataFormat.isInteger(colCount)) : "Should not happened.";
		dbColCount = Integer.parseInt(colCount);

		assert (filterOptionValues.size() == 1) : "Not in compliant with the Sphere Exclusoin filter description.";
		assert (filterOptionValues.get(0).getName().equals("exclSim")) : "Not in compliant with the Sphere Exclusoin filter description.";
		exclusionSimilarity = Double.parseDouble(filterOptionValues.get(0)
				.getValue());
	}

	@Override
	public boolean hasNextHit() throws SQLException, InterruptedException {
		// Long.MIN_VALUE means no hit is pending; a pending hit is reported again without reading
		// the parent.
		if (currentHitId != Long.MIN_VALUE)
			return true;

		long[] candidateFP = new long[dbColCount];
		try {
			while (parentHits.hasNextHit()) {
				long parentHitId = parentHits.nextHit();

				searchSpaceSQLStmt.setLong(1, parentHitId);
				ResultSet rset = searchSpaceSQLStmt.executeQuery();
				// A parent hit whose query returns no rows keeps isHit true and is accepted.
				boolean isHit = true;
				while (rset.next()) {
					for (int i = 0; i < dbColCount; i++) {
						// JDBC columns are 1-based, and the fingerprint words start at column 2.
						candidateFP[i] = rset.getLong(i + 2);
					}
					for (int i = 0; i < hitFP.size(); i++) {
						double tani = calculateTanimoto(candidateFP,
								hitFP.get(i));
						// The test is strictly greater, so a similarity equal to the threshold
						// keeps the candidate.
						if (tani > exclusionSimilarity) {
							isHit = false;
							break;
						}
					}
					if (!isHit)
						break;
				}
				rset.close();

				if (isHit) {
					hitFP.add(candidateFP);
					currentHitId = parentHitId;
					return true;
				}
			}
		} catch (InterruptedException e) {
			// Local resources are released before the interruption is passed on; SQLException is
			// not caught here.
			freeLocalResources();
			throw e;
		}
		return false;
	}

	private double calculateTanimoto(long[] fp_1, long[] fp_2) {
		int andBitCount = 0;
		int orBitCount = 0;
		// Tanimoto is shared bits over union bits across all words. For example, 1011 and 0110
		// share 1 of 4 bits, giving 0.25. If both are all zero, 0/0 gives NaN, which never exceeds
		// the threshold.
		for (int i = 0; i < fp_1.length; i++) {
			andBitCount += Long.bitCount(fp_1[i] & fp_2[i]);
			orBitCount += Long.bitCount(fp_1[i] | fp_2[i]);
		}
		return (double) andBitCount / orBitCount;
	}

	@Override
	public void setFetchSize(int size) {

	}

	@Override
	public void close() {
		freeLocalResources();
		parentHits.close();
	}

	@Override
	protected void freeLocalResources() {
		super.freeLocalResources();

		// The null check lets this run more than once, from close and from the interrupt path.
		if (hitFP != null) {
			hitFP.clear();
			hitFP = null;
		}
	}

	@Override
	public void terminate() {
		parentHits.terminate();
	}
}
