package stubs;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.io.FileWriter;
import java.io.Writer;
import java.util.Properties;

/**
 * Stand-in for an SMTP mail server: GreenMail (com.icegreen:greenmail) on 127.0.0.1:<smtpPort of
 * hsyco.ini> (default 8025), any sender, recipient and login. Each mail it receives is appended to
 * mails.txt in the home: "from=<from> to=<to> subject=<subject>", a line "file=<name> bytes=<size>"
 * per attachment, the text lines, then an empty line.
 */
public class MailServer
{
public static GreenMail mail;

public static void start(Properties hsycoIni) throws Exception
{
mail=new GreenMail(new ServerSetup(Integer.parseInt(hsycoIni.getProperty("smtpPort","8025").trim()),"127.0.0.1",ServerSetup.PROTOCOL_SMTP)).withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
mail.start();
Thread t=new Thread(()->
	{
	for(int n=0;;)
		{
		MimeMessage[] m=mail.getReceivedMessages();
		n=Math.min(n,m.length); // purged
		try(Writer w=new FileWriter("mails.txt",true))
			{
			for(;n<m.length;n++)
				{
				w.write("from="+InternetAddress.toString(m[n].getFrom())+" to="+InternetAddress.toString(m[n].getAllRecipients())+" subject="+m[n].getSubject()+"\n");
				list(m[n],w);
				w.write("\n");
				}
			Thread.sleep(500);
			}
		catch(InterruptedException e)
			{
			return;
			}
		catch(Exception e)
			{
			n++;
			}
		}
	});
t.setDaemon(true);
t.start();
}

private static void list(Part p,Writer w) throws Exception
{
if(p.getFileName()!=null) w.write("file="+p.getFileName()+" bytes="+p.getInputStream().readAllBytes().length+"\n");
else if(p.getContent() instanceof Multipart mp) for(int i=0;i<mp.getCount();i++) list(mp.getBodyPart(i),w);
else if(p.isMimeType("text/*")) w.write(p.getContent().toString().trim()+"\n");
}
}
