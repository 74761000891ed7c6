package com.melbelor.utility;

import com.melbelor.Settings;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

public class Mail {
	/**
	 * Send mail.
	 *
	 * @param emailAddress the e-mailaddress it is sent to
	 * @param subject the subject
	 * @param mailText the text of the mail
	 * @param mimeType the mime type of the text (text/plain, text/html...)
	 * @throws AddressException if an email is invalid
	 * @throws MessagingException an exception occurred while excecuting the method
	 */
	public static void sendMail(String emailAddress, String subject, String mailText, String mimeType) throws AddressException, MessagingException {
		sendMailWithFromAddress(emailAddress, Settings.MAILInfoEMail, subject, mailText, mimeType);
	}

	/**
	 * Send mail.
	 *
	 * @param emailAddress the e-mailaddress it is sent to
	 * @param fromAddress the from-mailaddress this mail is from
	 * @param subject the subject
	 * @param mailText the text of the mail
	 * @param mimeType the mime type of the text (text/plain, text/html...)
	 * @throws AddressException if an email is invalid
	 * @throws MessagingException an exception occurred while excecuting the method
	 */
	public static void sendMailWithFromAddress(String emailAddress,String fromAddress, String subject, String mailText, String mimeType) throws AddressException, MessagingException {
		// The five characters cut off are "text/"; setText takes only the subtype, so "text/html"
		// becomes "html". The check runs only when assertions are enabled with -ea.
		assert mimeType.startsWith("text"):"only text mime types are allowed\n";
		mimeType = mimeType.substring(5);
		// Define where the mail server is
		Properties props = new Properties();
		props.put("mail.smtp.host", Settings.MAILServer);

		// Mail Session
		Session session = Session.getDefaultInstance(props, null);

		// Set various attributes of the mail
		MimeMessage mailMsg = new MimeMessage(session);
		// Trimming first stops surrounding spaces from adding empty entries. Runs of commas,
		// semicolons and spaces count as one separator, so "a@x; b@y" gives two recipients.
		String[] eAdress=emailAddress.trim().split("[,; ]+"); //split next email address
		for(String e:eAdress) {
			// Every address is parsed before sending, so one invalid address throws
			// AddressException and no mail goes out.
			mailMsg.addRecipient(javax.mail.Message.RecipientType.TO, new InternetAddress(e.trim()));
		}
		mailMsg.addFrom(new InternetAddress[] {new InternetAddress(fromAddress)});
		mailMsg.setSubject(subject);
		mailMsg.setText(mailText, MimeUtility.getDefaultJavaCharset(), mimeType);
			
		// Send it!
		Transport.send(mailMsg);
	}

	/**
	 * Send mail.
	 *
	 * @param emailAddress the e-mailaddress it is sent to
	 * @param subject the subject
	 * @param mailText the text of the mail
	 * @param mimeType the mime type of the text (text/plain, text/html...)
	 * @param filename the filename of the attachement
	 * @throws AddressException if an email is invalid
	 * @throws MessagingException an exception occurred while excecuting the method
	 */
	public static void sendMail(String emailAddress, String subject, String mailText,String mimeType, String filename) throws AddressException, MessagingException {
		sendMailWithFromAddress(emailAddress, Settings.MAILInfoEMail, subject, mailText, mimeType, filename);
	}

	/**
	 * Send mail.
	 *
	 * @param emailAddress the e-mailaddress it is sent to
	 * @param fromAddress the from-mailaddress this mail is from
	 * @param subject the subject
	 * @param mailText the text of the mail
	 * @param mimeType the mime type of the text (text/plain, text/html...)
	 * @param filename the filename of the attachement
	 * @throws AddressException if an email is invalid
	 * @throws MessagingException an exception occurred while excecuting the method
	 */
	public static void sendMailWithFromAddress(String emailAddress,String fromAddress, String subject, String mailText,String mimeType, String filename) throws AddressException, MessagingException {
		// Define where the mail server is
		Properties props = new Properties();
		props.put("mail.smtp.host", Settings.MAILServer);

		// Mail Session
		Session session = Session.getDefaultInstance(props, null);

		// The greedy match removes everything up to the last slash or backslash, so
		// "c:\\home\\img\\information.png" becomes "information.png".
		String fMainName=filename.replaceAll(".*[\\\\/]", "");

		// Set various attributes of the mail
		MimeMessage mailMsg = new MimeMessage(session);
		String[] eAdress=emailAddress.trim().split("[,; ]+"); //split next email address
		for(String e:eAdress) {
			// Unlike the variant without an attachment, a bare name such as "info" gets "@" and
			// Settings.MAILDomain appended.
			if(!e.contains("@"))
				e=e+"@"+Settings.MAILDomain;
			mailMsg.addRecipient(javax.mail.Message.RecipientType.TO, new InternetAddress(e.trim()));
		}
		mailMsg.addFrom(new InternetAddress[] {new InternetAddress(fromAddress)});
		mailMsg.setSubject(subject);
		// The argument is the multipart subtype, which makes the content type "multipart/mpart".
		MimeMultipart messageBodyPart = new MimeMultipart("mpart");
		// The text part comes first and the file part second. Here mimeType is used whole, such as
		// "text/html", and is not cut down to its subtype.
		messageBodyPart.addBodyPart(bodyPart(new StringSource(mimeType, "msgs", mailText),"body"));
		// FileDataSource reads the file only when the message is written, so a missing file shows
		// up as an error from Transport.send.
		messageBodyPart.addBodyPart(bodyPart(new FileDataSource(filename),fMainName));
		mailMsg.setContent(messageBodyPart);

		// Send it!
		Transport.send(mailMsg);

	}

	/**
	 * Builds an inline part whose name serves as both its file name and its Content-Location
	 * header.
	 */
	private static BodyPart bodyPart(DataSource ds,String name) throws MessagingException {
		MimeBodyPart body = new MimeBodyPart();
		DataHandler dh=new DataHandler(ds);
		body.setDisposition("inline");
		body.setDataHandler(dh);
		body.setFileName(name);
		body.addHeader("Content-Location", name);
		System.err.printf("%s-%s-%s\n", body.getContentType(),body.getDisposition(),dh.getContentType());
		return body;
	}

	/**
	 * A read-only DataSource over text encoded once, in the platform default charset. Each
	 * getInputStream call returns a fresh stream, so the content can be read more than once.
	 */
	static final class StringSource implements DataSource{
		private final String contentType;
		private final String name;
		private final byte data[];
		public StringSource(String contentType, String name, String data) {
			super();
			this.contentType = contentType;
			this.data=data.getBytes();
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
		public String getName() {
			return name;
		}

	}

	/**
	 * The main method to test different sendMail methods.
	 *
	 * @param s the command line arguments (unused)
	 * @throws AddressException if an email is invalid
	 * @throws MessagingException an exception occurred while excecuting the method
	 */
	public static void main(String[] s) throws AddressException, MessagingException {		
		// These calls send real mail through Settings.MAILServer.
		sendMail("test.user@mail.example;other.user@company.example", "testjava", "javamaill", "text/plain");
		sendMail("test.user@mail.example", "testjava2", "<html><body><h1>head</h1>test</body></html>", "text/html");
		sendMail("test.user@mail.example", "testjava3", "<html><body><h1>head</h1>test</body></html>", "text/html","c:\\home\\user\\Melbelor\\webRoot\\img\\information.png");
	}
}
