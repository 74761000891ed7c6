package com.melbelor.chemistry.depict;

import com.melbelor.Settings;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.net.URLEncoder;
import java.util.regex.Pattern;

/**Provides functionality to create molecule images from different molecular
 * representations.<br>
 * MELBELORDepictHelper must always be available, while all other (Instances of
 * DepictHelperInterface) can be determined by Settings.CHEM_DEPICT_HELPER, 
 * which contains class name of alternative DepictHelper.
 * 
 */
public class DepictHelper implements DepictHelperInterface{
	public static DepictHelperInterface DEFAULT;
	public static DepictHelperInterface MELBELORDepictHelper;
	/**
	 * Matches the single-quoted src attribute that getImageElement writes; group 2 holds the URL.
	 */
	public final static Pattern IMGPattern = Pattern.compile("(<img src=\')([^\']+)(\')");
	/**for EXCEL view*/
	public final static Pattern EXCELImgPattern = Pattern.compile("(<v:image src=\")([^\"]+)(\")");
	
	static{
		// With no configured class, one DepictHelper instance serves as both DEFAULT and
		// MELBELORDepictHelper.
		if(Settings.CHEM_DEPICT_HELPER == null){//default case
			DEFAULT = new DepictHelper();
			MELBELORDepictHelper = DEFAULT;
		}else{
			// The configured class needs a public no-argument constructor and must implement
			// DepictHelperInterface; any failure aborts class initialization with an Error.
			try {
				Class<?> dhClass = Class.forName(Settings.CHEM_DEPICT_HELPER);
				Constructor<?> constructor = dhClass.getConstructor();
				DEFAULT = (DepictHelperInterface)constructor.newInstance();
				
			}  catch (Exception e) {
				throw new Error(e);
			}
			// MELBELORDepictHelper stays a plain DepictHelper, so it is available beside any
			// configured DEFAULT.
			MELBELORDepictHelper = new DepictHelper();
		}
	}

	
	/**Retrieves a image element that can be embedded into a HTML view.
	 * @param queryName see queryNames in {@link molImageQueries.xml}
	 * @param height in Px
	 * @param width in Px
	 * @param type see {@link ImageType}
	 * @param id molecule identifier, for smiles depicition the identifier is 'smi'
	 * @return the HTML element
	 */
	@Override
	public   String getImageElement(String queryName,int width, int height,
			ImageType type, String id, String sessionId){
		String w = Integer.toString(width);
		String h = Integer.toString(height);
		StringBuilder sb = new StringBuilder(100);
		// The path is /context/sImg/query_w_h_id.ext. DepictServlet splits the name on underscores
		// with a limit of four, so queryName must hold no underscore while id may, e.g.
		// cpd_100_80_A_7 gives cpd, 100, 80, A_7.
		sb.append("<img src='/").append(Settings.SERVLET_CONTEXT).append("/sImg/")
		.append(queryName).append('_').append(w).append('_').append(h)
		.append('_').append(id).append('.').append(type.getFileExtension());
		// The session id is added as a path parameter only when it is non-null and non-empty.
		if(sessionId != null && ! "".equals(sessionId)){
			sb.append(";jsessionid=").append(sessionId);
		}
		//ONDBLCLICK Opens mol file
		sb.append("' border='0' width='").append(w).append("px' height='")
		.append(h).append("px' ondblclick='window.open(\"/")
		.append(Settings.SERVLET_CONTEXT).append("/sImg/").append(queryName)
		.append('_').append(id).append('.').append(ImageType.MOL.getFileExtension())
		.append("\")'/>");		
		return sb.toString();
	}
	
	/**Retrieves a image element that can be embedded into a HTML view and 
	 * provides depictions for smiles.
	 * @param height in Px
	 * @param width in Px
	 * @param type see {@link ImageType}
	 * @param smiles the smiles string to depict
	 * @return the HTML element
	 */
	@Override
	public   String getSmilesImageElement(int width, int height,	ImageType type, String smiles, String sessionId){
		String urlSmi;
		try {
			// Backslash and slash become '_' and '^' so the smiles stays one path segment;
			// DepictServlet reverses exactly this for the 'smi' query.
			urlSmi = smiles.replace('\\', '_');
			urlSmi = urlSmi.replace('/', '^');
			urlSmi = URLEncoder.encode(urlSmi,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Java always supports UTF-8, so this branch cannot be reached.
			throw new Error(e);
		}
		return getImageElement("smi",width, height, type,urlSmi, sessionId);
		
	}
	
	/**Retrieves a image element that can be publically embedded into a 
	 * HTML view and provides depictions for smiles. Use this method carefully to
	 * avoid resource waste.
	 * @param height in Px
	 * @param width in Px
	 * @param type see {@link ImageType}
	 * @param smiles the smiles string to depict
	 * @return the HTML element
	 */
	@Override
	public   String getPublicSmilesImageElement(int width, int height,	ImageType type, String smiles){
		String urlSmi;
		try {
			urlSmi = smiles.replace('\\', '_');
			urlSmi = urlSmi.replace('/', '^');
			urlSmi = URLEncoder.encode(urlSmi,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new Error(e);
		}
		String w = Integer.toString(width);
		String h = Integer.toString(height);
		StringBuilder sb = new StringBuilder(100);
		// The image uses the public path and never appends a session id.
		sb.append("<img src='/").append(Settings.SERVLET_CONTEXT).append("/public/sImg/")
		.append("smi").append('_').append(w).append('_').append(h)
		.append('_').append(urlSmi).append('.').append(type.getFileExtension());
		//ONDBLCLICK Opens mol file
		sb.append("' border='0' width='").append(w).append("px' height='")
		.append(h).append("px' ondblclick='window.open(\"/")
		.append(Settings.SERVLET_CONTEXT).append("/sImg/").append("smi")
		.append('_').append(urlSmi).append('.').append(ImageType.MOL.getFileExtension())
		.append("\")'/>");		
		return sb.toString();
		
	}
	
	/**
	 * The type argument is not passed on; the Excel element always requests EMF.
	 */
	@Override
	public   String getExcelSmilesImageElement(String baseUrl,int width, int height,	ImageType type, String smiles, String sessionId){	
		String urlSmi;
		try {
			urlSmi = URLEncoder.encode(smiles.replace('\\', '_').replace('/', '^'),"UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new Error(e);
		}
		return getExcelImageElement(baseUrl, "smi",width, height,	urlSmi, sessionId);

	}
	
	
	@Override
	public   String getMolfileImageElement(int width, int height,	ImageType type, String molfile, String sessionId){
		// The molfile is converted to smiles first, so the image URL carries smiles rather than
		// the molfile.
		String smiles = SmiTalkPool.mol2Smi(molfile, true);
		return getSmilesImageElement(width, height, type, smiles, sessionId);
		
	}
	
	
	/**Creates a HTML element that embeds an {@link ImageType#EMF} image into
	 * an EXCEL view.
	 * @param baseUrl the protocol, host and port element, for example:
	 * "http://localhost:8080"
	 * @param queryName see queryNames in {@link molImageQueries.xml}
	 * @param height in Px
	 * @param width in Px
	 * @param id molecule identifier
	 * @return the HTML element
	 */
	@Override
	public   String getExcelImageElement(String baseUrl, String queryName,int width, int height, String id, String sessionId){
		String w = Integer.toString(width);
		String h = Integer.toString(height);
		StringBuilder sb = new StringBuilder(100);
		//spaces and new lines are tighly machted
		sb.append("<v:image src=\"/").append(Settings.SERVLET_CONTEXT).append("/sImg/")
		.append(queryName).append('_').append(w).append('_').append(h)
		.append('_').append(id).append('.').append(ImageType.EMF.getFileExtension())
		.append(";jsessionid=").append(sessionId).append("\"")
		.append(" style=\"margin-left:1px;margin-top:2px;width:").append(w).append("px;height:")
		.append(h).append("px;\" o:title=\"\">")
		.append("<o:lock position=\"true\"/>")
		.append("</v:image>");		
		return sb.toString();
	}
	
	/**Retrieves a mol file for the molecule with the given id from the database
	 * @param queryName see queryNames in {@link molImageQueries.xml}
	 * @param id molecule identifier
	 * @return molfile string
	 */
	@Override
	public final String getMolfile(String queryName, String id){
       // An unknown queryName only trips an assertion; lookup failures reach the caller as Error.
       return DepictServlet.getMolFile(queryName, id);
	}
	
	/**Retrieves smiles for the molecule with the given id from the database
	 * @param queryName see queryNames in {@link molImageQueries.xml}
	 * @param id molecule identifier
	 * @return smiles string
	 */
	@Override
	public final String getSmiles(String queryName, String id){
	       return DepictServlet.getSmiles(queryName, id);
		}
	
	/**Provides all queries which must minimally provide 
	 * an image by using the id return.
	 * See queryNames in {@link molImageQueries.xml}
	 */
	@Override
	public String[] getDepictQueryNames(){
		// The result includes 'smi', which DepictServlet registers after the configured queries.
		return DepictServlet.getDepictQueryNames();
	}
}
