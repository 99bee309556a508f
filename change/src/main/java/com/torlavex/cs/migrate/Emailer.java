package com.torlavex.cs.migrate;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.config.SystemData;
import com.torlavex.cs.util.PTUtility;

import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;

/** 
* Handles sending an email. Utility class just to keep some external dependencies 
* out of migrate session.
*/
@SuppressWarnings("nls")
@Version("@(#) %full_filespec: Emailer.java,1:java:W#1 %")
class Emailer {
	private static final Logger log = Logger.getLogger(Emailer.class);

	/** Sends an email message. Logs non-fatal error messages if the email fails. */
	void sendEmail(String toEmailAddr, String subject, String text) {
		// Every failure, including address parsing and send errors, is caught below and logged, so
		// callers never see an exception.
		try {
			SystemData systemData = PTUtility.getSystemData();
			// Without system data the method returns silently, with nothing logged.
			if (systemData == null) return;
			String smtpHost = systemData.getSMTPServer();
			String fromAddr = systemData.getFromEmailAddr();
			
			// Both the SMTP server and the from address are required; missing either only logs a
			// warning.
			if (PTUtility.isNullOrEmpty(smtpHost) || PTUtility.isNullOrEmpty(fromAddr))
			// Skip if the SMTP host or the from address is not set.
			{			
				log.warn("Could not send the email '" + subject + "' to " + toEmailAddr
					+ ". The SMTP and From Address are not set.");			
				return;
			}
			
			// Only the host is set; port and all other settings stay at JavaMail defaults.
			Properties props = new Properties();
			props.put("mail.smtp.host", smtpHost);
	
			Session session = Session.getInstance(props);
			MimeMessage message = new MimeMessage(session);
			message.setFrom(new InternetAddress(fromAddr));
			message.setRecipient(Message.RecipientType.TO, new InternetAddress(toEmailAddr));
			message.setSubject(subject);
			message.setSentDate(new Date());
			message.setText(text);
			Transport.send(message);
		} catch (Exception oh_well) {
			log.warn("Could not send the email '" + subject + "' to " + toEmailAddr + ". " + oh_well.getMessage());
		}
	}
}
