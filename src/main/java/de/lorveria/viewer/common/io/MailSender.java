/*
 * Sends a plain-text email with optional file attachments over an authenticated SMTP connection,
 * and checks address syntax. sendMail opens the transport first, builds the message on the same
 * session, sends it, and closes the transport in a finally block. Any failure is logged and then
 * rethrown to the caller.
 */
package de.lorveria.viewer.common.io;

import de.lorveria.viewer.common.log.LogDispatcher;
import de.lorveria.viewer.common.log.LogDispatcher.LogLevel;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class MailSender {

	/**
	 * The login doubles as the From address. aRecipients is a comma-separated list that is parsed
	 * into both the To header and the list the transport sends to.
	 */
	public void sendMail(final String aSMTP, final int aPort,
			final String aLogin, final String aPassword,
			final String aSubject, final String aContent,
			final String aRecipients, final ArrayList<File> aAttachments,
			final Properties aProperties) throws Exception {

		final Session session = Session.getDefaultInstance(aProperties);

		try {
			// Send message
			// Opening the commection:
			final Transport transport = session.getTransport("smtp");
			// Connecting before the message is built means bad credentials or an unreachable host
			// fail before any address parsing.
			transport.connect(aSMTP, aPort, aLogin, aPassword);
			try {
			final InternetAddress[] recipients = InternetAddress
					.parse(aRecipients);
			final Message msg = new MimeMessage(session);
			// Set the from address:
			msg.setFrom(new InternetAddress(aLogin));
			// And the recipients:
			msg.setRecipients(Message.RecipientType.TO, recipients);
			// And the subject:
			msg.setSubject(aSubject);

			final Multipart body = new MimeMultipart();
			msg.setContent(body);

			// Adding message text
			final MimeBodyPart messageTextPart = new MimeBodyPart();
			// A null body becomes empty text, so the multipart always starts with one text part,
			// followed by one part per attachment.
			if (aContent != null) {
				messageTextPart.setText(aContent);
			} else {
				messageTextPart.setText("");
			}
			body.addBodyPart(messageTextPart);

			// Adding attachments:
			if (aAttachments != null) {
				for (int i = 0; i < aAttachments.size(); i++) {
					final MimeBodyPart messageAttachmentPart = new MimeBodyPart();
					final FileDataSource fileDataSource = new FileDataSource(
							aAttachments.get(i));
					messageAttachmentPart.setDataHandler(new DataHandler(
							fileDataSource));
					// Only the file's own name, without its directory, is shown to the recipient.
					messageAttachmentPart.setFileName(aAttachments.get(i)
							.getName());

					body.addBodyPart(messageAttachmentPart);
				}
			}
			// And finally send the message:
			transport.sendMessage(msg, recipients);
			} finally {
			// Closing the communication:
			transport.close();
			}

			// Logged only after the transport has closed without error.
			LogDispatcher.getInstance().log(
					"Sending email to: " + aRecipients, LogLevel.INFO); //$NON-NLS-1$
		} catch (final Exception aEx) {
			LogDispatcher.getInstance()
					.log("Sending email: " + aEx.getMessage(), LogLevel.ERROR); //$NON-NLS-1$

			throw aEx;
		}
	}

	/**
	 * Parses the address in strict mode and then validates it; any AddressException makes the
	 * result false.
	 */
	public static boolean isValidAddress(final String aAddress) {

		boolean result = true;

		try {
			final InternetAddress emailAddr = new InternetAddress(aAddress,
					true);
			emailAddr.validate();
		} catch (final AddressException ex) {
			result = false;
		}

		return result;
	}
}
