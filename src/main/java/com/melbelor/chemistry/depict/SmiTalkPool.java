package com.melbelor.chemistry.depict;

import com.melbelor.utility.LogHelper;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;

/**Keeps the started depiction programs ({@link SmiTalk}) for reuse.
 */
public class SmiTalkPool {
	private static final Deque<SmiTalk> POOL = new ArrayDeque<SmiTalk>();

	/**@return an idle SmiTalk, or a newly started one*/
	public static SmiTalk getSmiTalk() throws IOException {
		synchronized (POOL) {
			if (!POOL.isEmpty()) {
				return POOL.pop();
			}
		}
		return new SmiTalk();
	}

	public static void returnToPool(SmiTalk sTalk) {
		synchronized (POOL) {
			POOL.push(sTalk);
		}
	}

	/**Converts a molfile to SMILES with a pooled SmiTalk.*/
	public static String mol2Smi(String molfile, boolean isomeric) {
		SmiTalk sTalk = null;
		try {
			sTalk = getSmiTalk();
			String smi = sTalk.mol2Smi(molfile, isomeric);
			returnToPool(sTalk);
			return smi;
		} catch (IOException e) {
			LogHelper.severe(e);
			if (sTalk != null) {
				try {
					sTalk.reset();
					returnToPool(sTalk);
				} catch (IOException e2) {
					LogHelper.severe(e2);
				}
			}
			throw new Error(e);
		}
	}
}
