package com.melbelor.chemistry.depict;

/**
 * Implementations are created by DepictHelper from the class named in Settings.CHEM_DEPICT_HELPER
 * and need a public no-argument constructor. For DepictServlet to serve them, element URLs must
 * follow /context/sImg/name_width_height_id.ext. The query name must contain no underscore. Smiles
 * need backslash and slash replaced by '_' and '^' before URL encoding, because the servlet
 * reverses exactly that for the 'smi' query. getMolfile, getSmiles and getDepictQueryNames resolve
 * names against the servlet's configured queries.
 */
public interface DepictHelperInterface {

	/**Retrieves a image element (&#060;img&#062;) that can be embedded into a 
	 * HTML view using a id and query mechanism.
	 * @param queryName see queryNames in {@link molImageQueries.xml}
	 * @param width in Px
	 * @param height in Px
	 * @param type see {@link ImageType}
	 * @param id molecule identifier, for smiles depiction the identifier is 'smi'
	 * @return the HTML image element
	 */
	String getImageElement(String queryName,int width, int height,
			ImageType type, String id, String sessionId);

	/**Retrieves a image element (&#060;img&#062;) that can be embedded into a 
	 * HTML view using a smiles string.
	 * @param width in Px
	 * @param height in Px
	 * @param type see {@link ImageType}
	 * @param smiles the smiles string to depict
	 * @return the HTML element
	 */
	String getSmilesImageElement(int width, int height, ImageType type,
			String smiles, String sessionId);

	/**Retrieves a image element that can be publically embedded into a 
	 * HTML view and provides depictions for smiles. Use this method carefully to
	 * avoid resource waste.
	 * @param width in Px
	 * @param height in Px
	 * @param type see {@link ImageType}
	 * @param smiles the smiles string to depict
	 * @return the HTML element
	 */
	String getPublicSmilesImageElement(int width, int height, ImageType type,
			String smiles);

	/**Creates a HTML element that embeds an image into an EXCEL view using a
	 * smiles string.
	 * @param baseUrl the protocol, host and port element, for example:
	 * "http://localhost:8080"
	 * @param width in Px
	 * @param height in Px
	 * @param type see {@link ImageType}
	 * @param smiles the smiles string to depict
	 * @return the HTML element
	 */
	String getExcelSmilesImageElement(String baseUrl, int width, int height,
			ImageType type, String smiles, String sessionId);

	/**Retrieves a image element that can be embedded into a HTML view using a
	 * molfile string.
	 * @param width in Px
	 * @param height in Px
	 * @param type see {@link ImageType}
	 * @param molfile the molfile to depict
	 * @return the HTML element
	 */
	String getMolfileImageElement(int width, int height, ImageType type,
			String molfile, String sessionId);

	/**Creates a HTML element that embeds an image into an EXCEL view.
	 * @param baseUrl the protocol, host and port element, for example:
	 * "http://localhost:8080"
	 * @param queryName see queryNames in {@link molImageQueries.xml}
	 * @param width in Px
	 * @param height in Px
	 * @param id molecule identifier
	 * @return the HTML element
	 */
	String getExcelImageElement(String baseUrl, String queryName, int width,
			int height, String id, String sessionId);

	/**Retrieves a mol file for the molecule with the given id from the database
	 * @param queryName see queryNames in {@link molImageQueries.xml}
	 * @param id molecule identifier
	 * @return molfile string
	 */
	String getMolfile(String queryName, String id);

	/**Retrieves smiles for the molecule with the given id from the database
	 * @param queryName see queryNames in {@link molImageQueries.xml}  
	 * @param id molecule identifier
	 * @return smiles string
	 */
	String getSmiles(String queryName, String id);

	/**Provides all queries which must minimally provide 
	 * an image by using the id return.
	 * See queryNames in {@link molImageQueries.xml}
	 */
	String[] getDepictQueryNames();

}
