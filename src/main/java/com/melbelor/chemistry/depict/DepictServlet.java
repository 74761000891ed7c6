/*
 * Serves molecule images and molfiles for request paths of the form /name_w_h_id.ext or
 * /name_id.ext. When the class loads, it reads query definitions from molImageQueries.xml and
 * registers one depicter per query under its name. It then adds a "smi" depicter that draws the
 * SMILES carried in the id itself. doPost splits the path, picks the depicter by its first part,
 * and either streams a molfile or renders an image in memory before sending it. Depicter calls run
 * on a SmiTalk borrowed from SmiTalkPool and handed back afterwards, reset first if the call
 * threw. getMolFile and getSmiles offer the same lookups to DepictHelper.
 */
package com.melbelor.chemistry.depict;

import com.melbelor.Settings;
import com.melbelor.chemistry.Constants;
import com.melbelor.general.User;
import com.melbelor.io.IOUtil;
import com.melbelor.io.XMLUtil;
import com.melbelor.io.dataAccess.SQLStatement;
import com.melbelor.servlet.ServletBase;
import com.melbelor.utility.LogHelper;
import com.melbelor.utility.Message;
import com.melbelor.utility.exception.IncorrectInputException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jdom.Element;

/**Returns an image as an answer to a HTTP get request. When using 
 * {@link DepictHelper} the servlet will be called if compounds are embedded
 * as images.
 */
public class DepictServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	/**
	 * Key of the built-in SMILES-string depicter; DepictHelper puts the same prefix into the image
	 * URLs it builds.
	 */
	final static String SMILES_DEPICTION = "smi";
	/**
	 * Insertion order is kept, so getDepictQueryNames lists configured queries in file order with
	 * "smi" last; a configured query named "smi" would be replaced by the built-in one, since put
	 * overwrites.
	 */
	protected final static Map<String, MoleculeDepicter> DEPICTER = new 
		LinkedHashMap<String, DepictServlet.MoleculeDepicter>();
	static {
		try {
			URL qFile = IOUtil.getConfigUrl("molImageQueries.xml",
					Settings.MELBELOR_INSTALL_PATH + "/config",
					"/com/melbelor/chemistry/depict", true);
			Element root = XMLUtil.getRootElement(qFile, false);
			List<Element> queries = root.getChildren("query");
			for (Element qryEl : queries) {
				MolDepicter dep = MolDepicter.createDepicter(qryEl);
				// Queries with duplicate names overwrite each other, so the last one in the file
				// wins.
				DEPICTER.put(dep.name, dep);
			}
		}catch (Exception e) {
			// Any failure locating or parsing the query file aborts class initialisation, so the
			// servlet cannot start with a broken configuration.
			throw new Error(e);
		}
		
		//add smiles depiction capabilities
		DEPICTER.put(SMILES_DEPICTION, new SmiStrDepicter());
	}


	/**
	 * Demo SMILES list, loaded on the first demo-mode request and kept for the life of the class.
	 */
	static String[] demoSmiles = null;
	
	 final static Pattern UNDERSCORE_PAT = Pattern.compile("_");
	

	protected void doGet(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {
		doPost(req, res);
	}
	
	protected void doPost(HttpServletRequest req, HttpServletResponse res) throws IOException,
			ServletException {
		User usr = ServletBase.getRequestUser(req, res, "depict");
	
		String name = req.getPathInfo();//should be name_w_h_id.ext
		String type = name.substring(name.lastIndexOf('.') + 1);
		name = name.substring(1, name.lastIndexOf('.'));
		ImageType iType = ImageType.getByFileExtension(type);
		// The split limit keeps underscores inside the id: "q_200_150_a_b.ext" gives
		// {"q","200","150","a_b"}, and a molfile path "q_a_b" gives {"q","a_b"}.
		String[] parts = UNDERSCORE_PAT.split(name, iType == ImageType.MOL ? 2 : 4);	
		// Users with a "Demo Mode" preference get a substitute demo molecule instead of the
		// requested one.
		if (usr != null && usr.getPreference("Demo Mode") != null) {
			parts = getDemoSmiles(parts);
		}
		
		MoleculeDepicter depicter = DEPICTER.get(parts[0]);
		if (iType == ImageType.MOL) {//mol file output
			if(SMILES_DEPICTION.equals(parts[0])){
				// Reverses DepictHelper's substitution, which turned '\' into '_' and '/' into '^'
				// so that a SMILES cannot add path separators; for example, "F^C=C^F" becomes
				// "F/C=C/F" again.
				parts[1] = parts[1].replace('_', '\\');
				parts[1] = parts[1].replace('^', '/');
			}
			writeMolFile(depicter, res, parts);
			return;
		}
		if(SMILES_DEPICTION.equals(parts[0])){
			parts[3] = parts[3].replace('_', '\\');
			parts[3] = parts[3].replace('^', '/');
		}
		//depict picture
		depict(depicter, res,iType, parts);

	}
	
	/**
	 * Picks a demo SMILES from the id's hash, so the same id always shows the same molecule.
	 * Returns parts shaped like the original split but aimed at the "smi" depicter.
	 */
	private static String[] getDemoSmiles(String[] parts) {
		//first time only
		if (demoSmiles == null) {
			String tmp = IOUtil.getResource(DepictServlet.class, "randomSmiles.smi");
			// Tokens are separated by any run of whitespace, and the first token is dropped.
			String[] tmpArr = tmp.split("\\s+");
			demoSmiles = new String[tmpArr.length - 1];
			System.arraycopy(tmpArr, 1, demoSmiles, 0, demoSmiles.length);
		}
		String key = parts.length == 2 ? parts[1] : parts[3];
		// floorMod keeps the index non-negative: a hash of -7 with 5 entries gives 3, where %
		// would give -2.
		String smi = demoSmiles[Math.floorMod(key.hashCode(), demoSmiles.length)] + ".[D]";
		if (parts.length == 2) {
			return new String[] { "smi", smi };
		}
		return new String[] { "smi", parts[1], parts[2], smi };
	}
	
	/**
	 * Streams the molfile straight to the response writer as an attachment named with the current
	 * time in milliseconds; for example, id "a1" gives "a1_<millis>" plus the mol extension.
	 */
	protected static void writeMolFile(MoleculeDepicter depicter,
			HttpServletResponse res, String[] parts) throws IOException {

		assert parts.length == 2;
		assert depicter != null : "depicter not found for " + parts[0];
		String id = parts[1];
		String ext = '.' + ImageType.MOL.getFileExtension();
		long time = System.currentTimeMillis();
		ServletBase.setCache(res, 300);
		res.setContentType(ImageType.MOL.getMimeType());
		res.setHeader("Content-Disposition", "attachment; filename=" + id + '_' + time + ext);
		PrintWriter out = res.getWriter();
		SmiTalk sTalk = null;
		try {
			sTalk = SmiTalkPool.getSmiTalk();
			depicter.writeMolFile(sTalk, out, id);
			out.close();
			SmiTalkPool.returnToPool(sTalk);
		} catch (Exception e) {
			LogHelper.severe(e);
			if (sTalk != null) {
				sTalk.reset();
				SmiTalkPool.returnToPool(sTalk);
			}
			// Once output has been committed to the client the status can no longer change, so
			// only uncommitted responses are reset and turned into a 500.
			if (!res.isCommitted()) {
				res.reset();
				res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		}
		
	}

	/**
	 * Backs DepictHelper.getMolfile: failures are logged and rethrown as Error after the SmiTalk
	 * is reset and pooled. A failing reset is only logged, so the instance still goes back to the
	 * pool.
	 */
	static String getMolFile(String queryName, String id) {
		MoleculeDepicter depicter = DEPICTER.get(queryName );
		assert depicter != null : "depicter not found for " + queryName;
		SmiTalk sTalk = null;
		try {
			sTalk = SmiTalkPool.getSmiTalk();
			String mol = depicter.getMolFile(sTalk, id);
			SmiTalkPool.returnToPool(sTalk);
			return mol;
		} catch (Exception e) {
			LogHelper.severe(e);
			if (sTalk != null) {
				try {
					sTalk.reset();
				} catch (IOException e2) {
					LogHelper.severe(e2);
				}
				SmiTalkPool.returnToPool(sTalk);
			}
			throw new Error(e);
		}
		
	}
	
	
	/**
	 * Same borrow, reset and return handling as getMolFile, used by DepictHelper.getSmiles.
	 */
	static String getSmiles(String queryName, String id) {
		MoleculeDepicter depicter = DEPICTER.get(queryName );
		assert depicter != null : "depicter not found for " + queryName;
		SmiTalk sTalk = null;
		try {
			sTalk = SmiTalkPool.getSmiTalk();
			String smi = depicter.getSmiles(sTalk, id);
			SmiTalkPool.returnToPool(sTalk);
			return smi;
		} catch (Exception e) {
			LogHelper.severe(e);
			if (sTalk != null) {
				try {
					sTalk.reset();
				} catch (IOException e2) {
					LogHelper.severe(e2);
				}
				SmiTalkPool.returnToPool(sTalk);
			}
			throw new Error(e);
		}
		
	}

	/**
	 * Renders the whole image into memory first, so a failure can still become a 500, and on
	 * success the exact content length is known before any header is set.
	 */
	protected void depict(MoleculeDepicter depicter, HttpServletResponse res,ImageType iType, String[] parts) throws IOException {
		assert parts.length == 4;
		assert depicter != null : "depicter not found for " + parts[0];

		int w = Integer.parseInt(parts[1]);
		int h = Integer.parseInt(parts[2]);

		SmiTalk sTalk = null;
		ByteArrayOutputStream bout = null;
		try {
			sTalk = SmiTalkPool.getSmiTalk();
			bout = new ByteArrayOutputStream(300000);
			depicter.depict(iType, sTalk, bout, parts[3], w, h);
			bout.close();
			SmiTalkPool.returnToPool(sTalk);
		} catch (Exception e) {
			LogHelper.severe(e);
			if (sTalk != null) {
				sTalk.reset();
				SmiTalkPool.returnToPool(sTalk);
			}
			res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return;
		}

		ServletBase.setCache(res, 300);
		res.setContentType(iType.getMimeType());
		res.setBufferSize(10000);
		res.setContentLength(bout.size());
		OutputStream out = res.getOutputStream();
		out.write(bout.toByteArray());
		out.close();

	}
	
	/**Retrieves only the query names
	 */
	static String[] getDepictQueryNames(){
		return DEPICTER.keySet().toArray(new String[DEPICTER.size()]);
	}
	
	/**
	 * Resolves an id to a structure: a database key for query-based depicters, and the SMILES
	 * itself for SmiStrDepicter.
	 */
	interface MoleculeDepicter{
		void depict(ImageType imageType, SmiTalk sTalk, OutputStream bout,
				String id, int w, int h) throws IOException;

		void writeMolFile(SmiTalk talk, PrintWriter bout, String id)
				throws IOException;

		String getMolFile(SmiTalk talk, String id) throws IOException;

		String getSmiles(SmiTalk talk, String id) throws IOException;

		boolean idMatches(String id);
	}
	
	static class MolDepicter implements MoleculeDepicter{
		
		/**
		 * A type attribute of "mol" yields a MolDepicter; any other value, or none, yields a
		 * SmiDepicter that reads SMILES from the query.
		 */
		public static MolDepicter createDepicter(Element el) throws IncorrectInputException {
			if("mol".equals(el.getAttributeValue("type"))){
				return new MolDepicter(el);
			}else{
				return new SmiDepicter(el);
			}
		}
		
		final SQLStatement sql;
		final String name;
		final Pattern pat;
		
		/**
		 * Requires a non-blank name, stored trimmed, and an sql child element; the pattern is
		 * optional and blank means none. The name is checked first, so an element missing both
		 * reports the name.
		 */
		protected MolDepicter(Element el) throws IncorrectInputException {
			Element sqlEle = el.getChild("sql");
			String patStr = el.getAttributeValue("pattern");
			String nameStr = el.getAttributeValue("name");
			if (nameStr == null || nameStr.trim().length() == 0) {
				throw new IncorrectInputException(new Message("No Name given!", Message.Level.ERROR, el));
			}
			this.name = nameStr.trim();
			if (patStr == null || patStr.trim().length() == 0) {
				pat = null;
			} else {
				pat = Pattern.compile(patStr);
			}
			if(sqlEle ==null){
				throw new IncorrectInputException(new Message("Sql child element missing!",Message.Level.ERROR,el));
			}
			sql = SQLStatement.createStatment(sqlEle);
		}
		
		
		@Override
		public void depict(ImageType imageType, SmiTalk sTalk, OutputStream bout,
				String id, int w, int h) throws IOException {
			
			String mol = sql.selectSingleValue(id).getStrg();
			// An empty result is replaced by an empty molfile, so the toolkit receives a
			// well-formed structure with no atoms.
			if (mol.length() == 0) {
				mol = Constants.EMPTY_MOLFILE;
			}
			sTalk.setWidth(w);
			sTalk.setHeight(h);
			sTalk.mol2Img(mol, imageType, bout);		
		}

		@Override
		public boolean idMatches(String id) {
			// Without a pattern no id matches; with one, the whole id must match, not just a part
			// of it.
			if(pat==null)
				return false;
			return pat.matcher(id).matches();
		}


		@Override
		public void writeMolFile(SmiTalk talk, PrintWriter bout, String id)
				throws IOException {
			String mol = sql.selectSingleValue(id).getStrg();
			// The stored value is written as is; unlike depict, an empty result is not replaced.
			bout.print(mol);
		}


		@Override
		public String getMolFile(SmiTalk talk, String id) throws IOException {
			
			return sql.selectSingleValue(id).getStrg();
		}


		@Override
		public String getSmiles(SmiTalk talk, String id) throws IOException {
			String mol = sql.selectSingleValue(id).getStrg();
			return talk.mol2Smi(mol, true);
		}
		
	}
	
	/**
	 * Same configuration as MolDepicter, but the query column holds SMILES, which SmiTalk converts
	 * to a molfile where one is needed; pattern matching is inherited.
	 */
	static class SmiDepicter extends MolDepicter{

		SmiDepicter(Element el) throws IncorrectInputException {
			super(el);
		}
		
		@Override
		public void depict(ImageType imageType, SmiTalk sTalk, OutputStream bout,
				String id, int w, int h) throws IOException{
			String smi = sql.selectSingleValue(id).getStrg();
			sTalk.setWidth(w);
			sTalk.setHeight(h);
			sTalk.smi2Img(smi, imageType, bout);
		}
		
		
		@Override
		public void writeMolFile(SmiTalk talk, PrintWriter bout, String id)
				throws IOException {
			String smi = sql.selectSingleValue(id).getStrg();
			String mol = talk.smi2Mol(smi);
			bout.print(mol);
		}
		@Override
		public String getMolFile(SmiTalk talk, String id) throws IOException {
			String smi = sql.selectSingleValue(id).getStrg();
			return talk.smi2Mol(smi);
		}
		@Override
		public String getSmiles(SmiTalk talk, String id)
				throws IOException {
			return sql.selectSingleValue(id).getStrg();
		}
		
	}
	
	/**
	 * Uses the id itself as the SMILES with no database lookup, and never claims an id through
	 * idMatches.
	 */
	static class SmiStrDepicter implements MoleculeDepicter{
		
		@Override
		public void depict(ImageType imageType, SmiTalk sTalk, OutputStream bout,
				String id, int w, int h) throws IOException{
			String smi = id;
			sTalk.setWidth(w);
			sTalk.setHeight(h);
			sTalk.smi2Img(smi, imageType, bout);
		}
		
		
		@Override
		public boolean idMatches(String id) {
			return false;
		}


		@Override
		public void writeMolFile(SmiTalk talk, PrintWriter bout, String id)
				throws IOException {
			String mol = talk.smi2Mol(id);
			bout.print(mol);
		}

		@Override
		public String getMolFile(SmiTalk talk, String id) throws IOException {
			return talk.smi2Mol(id);
		}

		@Override
		public String getSmiles(SmiTalk talk, String id) throws IOException {
			return id;
		}
		
	}


	

}
