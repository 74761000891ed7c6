package com.melbelor;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.Store;

import java.net.Socket;
import java.util.Properties;

/**
 * The mail server that com.melbelor.utility.Mail sends to (mail.smtp.server, port 25): GreenMail in-process, unless one
 * answers on port 25 already (the GreenMail of scripts/services.sh). The mail is read from either over POP3 (localhost:3110).
 */
public class MailTestHelper
{
	/** Starts GreenMail in-process (SMTP on 25, POP3 on 3110, any password) if no server answers on port 25. */
	public static synchronized void start()
	{
		// A connection that succeeds means a server already listens on port 25, so nothing is
		// started.
		try (Socket s = new Socket("localhost", 25)) {
			return;
		} catch (Exception e) {
			GreenMail greenMail = new GreenMail(new ServerSetup[] { new ServerSetup(25, "127.0.0.1", ServerSetup.PROTOCOL_SMTP), ServerSetupTest.POP3 });
			greenMail.withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
			greenMail.start();
		}
	}

	/** @return the body of the last mail to the address, or null if none came */
	public static String lastMail(String address) throws Exception
	{
		Store store = Session.getInstance(new Properties()).getStore("pop3");
		// The address is both user name and password, which works because authentication is
		// disabled.
		store.connect("localhost", ServerSetupTest.POP3.getPort(), address, address);
		try {
			Folder inbox = store.getFolder("INBOX");
			inbox.open(Folder.READ_ONLY);
			Message[] mails = inbox.getMessages();
			// The last message of the inbox is taken; an empty inbox gives null.
			return mails.length == 0 ? null : GreenMailUtil.getBody(mails[mails.length - 1]);
		} finally {
			store.close();
		}
	}
}
