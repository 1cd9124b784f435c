package com.zenvenor.lifelineProj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MailTest {

	@After
	public void tearDown() {
		System.clearProperty("mail.smtp.host");
		System.clearProperty("mail.smtp.port");
		System.clearProperty("mail.from");
	}

	@Test
	public void sendMailDeliversBothFeedbackMails() throws Exception {
		System.setProperty("mail.smtp.host", "127.0.0.1");
		System.setProperty("mail.smtp.port", String.valueOf(ServerSetupTest.SMTP.getPort()));
		System.setProperty("mail.from", "game@lifeline.test");
		UnityTestActivity activity = Robolectric.buildActivity(UnityTestActivity.class).setup().get();
		GreenMail greenMail = new GreenMail(ServerSetupTest.SMTP);
		greenMail.start();
		try {
			// One call must produce two mails, in order, to two feedback addresses; the second
			// must carry the subject, the text and the account.
			activity.SendMail("acc42", "太难了");
			MimeMessage[] mails = greenMail.getReceivedMessages();
			assertEquals(2, mails.length);
			assertEquals("feedback-a@mail.example", mails[0].getRecipients(Message.RecipientType.TO)[0].toString());
			assertEquals("feedback-b@mail.example", mails[1].getRecipients(Message.RecipientType.TO)[0].toString());
			assertEquals("life建议", mails[1].getSubject());
			String body = mails[1].getContent().toString();
			assertTrue(body, body.contains("太难了") && body.contains("acc42"));
		} finally {
			greenMail.stop();
		}
		// GreenMail is stopped by now, so this send cannot connect; the test passes only if
		// SendMail returns without throwing, as Mail.sendMail catches and logs a
		// MessagingException.
		activity.SendMail("acc42", "no server listening now");
	}
}
