package email;

import com.zenvenor.lifelineProj.log;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.MimeMessage;

/**
 * Sends plain-text mail through the SMTP server that JavaMail's standard session properties name,
 * taken from the system properties (mail.smtp.host, mail.smtp.port, mail.from).
 */
public class Mail {

	public static void sendMail(String subject, String body, String to) {
		try {
			MimeMessage message = new MimeMessage(Session.getInstance(System.getProperties()));
			// With no argument the sender comes from the mail.from property of the session.
			message.setFrom();
			message.setRecipients(Message.RecipientType.TO, to);
			message.setSubject(subject, "UTF-8");
			message.setText(body, "UTF-8");
			Transport.send(message);
		} catch (MessagingException e) {
			// A failed send is only logged, so the caller cannot tell whether the mail went out.
			log.error("邮件发送失败: " + e);
		}
	}
}
