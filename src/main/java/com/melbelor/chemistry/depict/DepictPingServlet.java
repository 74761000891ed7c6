package com.melbelor.chemistry.depict;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**Returns an image as an answer to a HTTP get request, restricted to smiles
 * depiction.
 */
public class DepictPingServlet extends DepictServlet {
	private static final long serialVersionUID = 1L;

	/**Only allows smiles depiction
	 * 
	 */
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse res)
			throws IOException, ServletException {
		String name = req.getPathInfo();
		// Only the part before the first underscore is checked, and it must be 'smi'. Any other
		// query ends in an Error rather than an HTTP status.
		name = name.substring(1, name.lastIndexOf('.'));
		String[] parts = UNDERSCORE_PAT.split(name, 2);
		if(!SMILES_DEPICTION.equals(parts[0])){
			throw new Error("Only smiles depiction is supported.");
		}
		// DepictServlet.doGet calls doPost, so this check covers GET requests too.
		super.doPost(req, res);
		
	}

	
}
