package com.melbelor.reporting.drReport.tableReport.tableGenerator;

import com.melbelor.chemistry.depict.DepictHelper;
import com.melbelor.io.BinaryURLContent;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;
import javax.servlet.ServletOutputStream;

/**
 * Class to output a website with all its images in the same http conversation.
 */
public class MHTMLOutputter implements OutputterInterface {

	private final ServletOutputStream out;
	private final ExecutorService executor;
	private final ExecutorCompletionService<BodyPart> completionService;
	private final String exportName;
	private final String serverBase;
	private final String generatorBaseUrl;
	private final String generatorUrl;

	private final StringBuilder htmlBuffer=new StringBuilder(5000);
	/**
	 * Reused by every parseForReferences call and cleared at its start. It is a StringBuffer
	 * because Matcher.appendReplacement takes one.
	 */
	private final StringBuffer sb=new StringBuffer(200);
	/**
	 * The next attachment name. Names are 0, 1, 2… in submission order, and close() uses the final
	 * value to size its array and indexes it by the parsed name.
	 */
	private int fileCounter=0;
	
	/**
	 * Group 1 is everything up to the opening quote of the href, group 2 the URL and group 3 the
	 * rest. parseForReferences relies on these same three groups for every pattern it is given.
	 * This pattern only matches single-quoted hrefs followed directly by rel='stylesheet'.
	 */
	private static final Pattern CSSPattern=Pattern.compile("(<link\\s+href=')([^']+)('\\s+rel='stylesheet')");

	public MHTMLOutputter(ServletOutputStream servletOutputStream, String exportName, String serverBase, String generatorBaseUrl, String generatorUrl) {
		this.out=servletOutputStream;
		this.exportName=exportName;
		// At least two fetch threads, even on a single-processor machine.
		this.executor=Executors.newFixedThreadPool(Math.max(2, Runtime.getRuntime().availableProcessors()));
		this.completionService= new ExecutorCompletionService<BodyPart>(executor);
		this.serverBase=serverBase;
		this.generatorBaseUrl=generatorBaseUrl;
		this.generatorUrl=generatorUrl;
	}

	@Override
	public void print(String txt) throws IOException {
		// Passes run in this order, and each sees the text already rewritten by the previous one.
		txt= parseForReferences(CSSPattern, txt);				// replace css
		txt= parseForReferences(DepictHelper.EXCELImgPattern, txt);		// replace excel image references
		txt= parseForReferences(DepictHelper.IMGPattern, txt);		// replace image references
		htmlBuffer.append(txt);
	}

	@Override
	public void print(int i) throws IOException {			
		print(Integer.toString(i));
	}

	@Override
	public void println(String txt) throws IOException {
		print(txt);
		htmlBuffer.append('\n');
	}

	@Override
	public void flush() throws IOException {
	}

	/**
	 * Replaces a reference in html by the name of an internal mime attachment and submits the creation of this
	 * attachment to a threadpool
	 * @param pat the pattern to search for
	 * @param txt the html in which to search
	 */
	private String parseForReferences(Pattern pat, String txt) {
		// Lets the input be returned as is when nothing matched, skipping the copy.
		boolean found=false;
		sb.setLength(0);
		Matcher matcher=pat.matcher(txt);
		while(matcher.find()) {
			found=true;
			String urlStrg= matcher.group(2);
			final String fName=Integer.toString(fileCounter++);
			// fName holds only digits, so the replacement needs no escaping of '$' or '\'. For
			// example, href='/css/a.css' becomes href='3'.
			matcher.appendReplacement(sb, "$1"+fName+"$3");
			// "/x" becomes serverBase+"/x", "?q=1" becomes generatorUrl+"?q=1", "img.png" becomes
			// generatorBaseUrl+"img.png", and http: or https: URLs stay unchanged.
			if(urlStrg.startsWith("/")) {				// relative to the server root
				urlStrg= serverBase+urlStrg;
			} else {									// relative to servlet context or absolute url
				if(!urlStrg.startsWith("http:") && !urlStrg.startsWith("https:")) {
					if(urlStrg.startsWith("?"))
						urlStrg= generatorUrl+urlStrg;			 // create webservice queries	
					else
						urlStrg= generatorBaseUrl+urlStrg;		// relative to the generator base url
				}
			}
			final URL url;
			try {
				url = new URL(urlStrg);
			} catch (MalformedURLException e) {
				// A reference that cannot form a URL aborts the whole export.
				throw new Error(e);
			}
			submitFileFetching(url, fName);
		}
		if(!found)						// return original string if not changed
			return txt;
		matcher.appendTail(sb);
		return sb.toString();
	}

	/**
	 * Submits a task to the threadpool that retrieves the data from the website and creates an email attachment
	 * @param url the url to retrieve
	 * @param fName the name of the attachment
	 */
	private void submitFileFetching(final URL url, final String fName) {
		// The fetch runs in the pool while printing continues. Results are collected only in
		// close().
		completionService.submit(new Callable<BodyPart>() {
			public BodyPart call() {
				BodyPart body = null;
				try {
					final BinaryURLContent buc=new BinaryURLContent(url);
					assert buc.getType()!=null;
					ByteArrayDataSource ds = new ByteArrayDataSource(buc.getData(), buc.getType());
					ds.setName(fName);
					DataHandler dh = new DataHandler(ds);
					body= getMultiPartFile(dh,  fName);
				} catch (IOException e) {
					e.printStackTrace();
				}
				return body;
			}
		});
	}

	/**
	 * Creates an inline attachment body part for the data being retrieved
	 * @param dh the data handler holding the content
	 * @param fName the name of the attachment
	 */
	private static BodyPart getMultiPartFile(DataHandler dh, final String fName) {
		MimeBodyPart body = new MimeBodyPart();
		try {
			// The inline disposition and a Content-Location equal to the name let the rewritten
			// reference in the html resolve to this part.
			body.setDisposition("inline");
			body.setDataHandler(dh );
			body.setFileName(fName);
			body.addHeader("Content-Location", fName);			
		} catch (MessagingException e) {
			throw new Error(e);
		}
		return body;
	}

	/**
	 * Second construction of the mime message when everything is set
	 */
	@Override
	public void close() throws IOException {
		try {
			Properties props=new Properties();
			props.put("mail.debug", true);	 					
			Session session = Session.getInstance(props, null);
			final MimeMessage message = new MimeMessage(session);			

			// "related" keeps the html and its resources together as one document.
			MimeMultipart mpart = new MimeMultipart("related");			

			ByteArrayDataSource ss = new ByteArrayDataSource(htmlBuffer.toString().getBytes(), "text/html");
			ss.setName(exportName);
			DataHandler dh = new DataHandler(ss);				
			// The html part is added first, so it is the root of the related multipart.
			mpart.addBodyPart(getMultiPartFile( dh, exportName));

			// Indexed by attachment name, so parts keep submission order whatever order the
			// fetches finish in.
			BodyPart [] parts= new BodyPart[fileCounter];
			Future<BodyPart> fbody;
			try {			//and now retrieve the data from the threadpool until everything is collected
				// Takes exactly as many results as were submitted. Each take blocks until a fetch
				// finishes.
				while(fileCounter--> 0) {
					try {
						fbody= completionService.take();								// waits until a fetch has finished
						BodyPart bodyPart= fbody.get();
						parts[Integer.parseInt(bodyPart.getFileName())] =bodyPart;
					} catch (NullPointerException e) {
						System.err.println("No file saved for file. Caused by webservice not returning image?");
						e.printStackTrace();
					}
				}
			} catch (InterruptedException e) {
				// Restores the interrupt flag. Parts collected so far are still written.
				Thread.currentThread().interrupt();
			} catch (ExecutionException e) {
				throw new Error(e);
			} catch (MessagingException e) {
				throw new Error(e);
			}
			fileCounter=0;
			// Appends the parts in name order and skips empty slots.
			while(fileCounter< parts.length) {
				if(parts[fileCounter]!=null)
					mpart.addBodyPart(parts[fileCounter]);
				fileCounter++;
			}
			message.setContent(mpart);
			message.saveChanges();
			message.writeTo(out);
			out.close();
		} catch (MessagingException e) {
			throw new IOException(e);
		} finally {
			// Stops any fetches still running, also when writing failed.
			executor.shutdownNow();
		}

	}	

	/**
	 * Read-only data source: getOutputStream always throws. The String constructor encodes with
	 * the platform default charset.
	 */
	static final class InMemorySource implements DataSource {
		private final String contentType;
		private final String name;
		private final byte[] data;

		public InMemorySource(String contentType, String name, String data) {
			this.contentType = contentType;
			this.data=data.getBytes();
			this.name=name;
		}
		public InMemorySource(String contentType, String name, byte[] data) {
			this.contentType = contentType;
			this.data=data;
			this.name=name;
		}

		public String getContentType() {
			return contentType;
		}

		public OutputStream getOutputStream() throws IOException {
			throw new IOException();
		}

		public InputStream getInputStream() throws IOException {
			return new ByteArrayInputStream(data);
		}

		public String getName() {return name;}
	}
}
