/*
 * Runs Mail++ through Phone against the mailboxes of alice and bob and checks both the screens
 * shown and the files in their Maildirs. Before each test, clear empties both mailboxes, and put
 * writes mails straight into alice's new folder, so filling an Inbox needs no delivery. Sending is
 * checked by polling the recipient's Maildir in delivered. Most jobs run once with POP and once
 * with IMAP, because Phone.options stores the protocol and each start(true) begins from wiped
 * record stores.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

// The mail jobs of Mail++, against the local Postfix and Dovecot that servers/start.sh
// sets up with the users alice and bob; messages are put into and read from their Maildirs.
public class MailTest
{
    /**
     * These are the indexes that Phone.options selects in the protocol choice of the Options form.
     */
    static final int POP = 0;
    static final int IMAP = 1;
    /**
     * Every mail that put writes gets this same Date header, so Get, Reply and Forward can be
     * compared with an exact text.
     */
    static final String DATE = "Tue, 1 Dec 2026 10:00:00 +0000";

    static File maildir(String user, String sub)
    {
        return new File("/home/" + user + "/Maildir/" + sub);
    }

    // The files of user's mailbox, new and seen.
    static Vector files(String user)
    {
        // listFiles gives null for a missing folder, and Arrays.asList then throws, so new and cur
        // must both exist.
        Vector v = new Vector(Arrays.asList(maildir(user, "new").listFiles()));
        // cur is counted as well, so a mail the server has moved out of new still counts.
        v.addAll(Arrays.asList(maildir(user, "cur").listFiles()));
        return v;
    }

    /**
     * Each file is read whole with the platform charset, in the order that files returns, new
     * before cur.
     */
    static String[] messages(String user) throws Exception
    {
        Vector v = files(user);
        String[] m = new String[v.size()];
        for (int i = 0; i < m.length; i++)
            m[i] = new String(Files.readAllBytes(((File)v.elementAt(i)).toPath()));
        return m;
    }

    // Waits for Postfix to deliver one message to user.
    static String delivered(String user) throws Exception
    {
        // This polls up to 300 times, 100 ms apart, for about 30 s in all, and stops as soon as
        // any file appears.
        for (int n = 0; n < 300 && messages(user).length == 0; n++)
            Thread.sleep(100);
        // Exactly one file is required, so a second mail or none at all fails the test.
        assertEquals(1, messages(user).length);
        return messages(user)[0];
    }

    // Puts message n from bob to alice into alice's mailbox.
    static void put(int n, String subject, String body) throws Exception
    {
        // The file n.mailxx goes straight into new, and a second put with the same n replaces it.
        FileOutputStream out = new FileOutputStream(maildir("alice", "new/" + n + ".mailxx"));
        // Lines end with a bare \n, a blank line ends the header and a final \n ends the body;
        // put(2, "Two", "second") is later shown by Get as "second\r\n".
        out.write(("From: \"Bob\" <bob@localhost>\nTo: <alice@localhost>\nDate: " + DATE + "\nSubject: "
            + subject + "\n\n" + body + "\n").getBytes());
        out.close();
    }

    /**
     * The six values follow Phone.OPTIONS: display name, user@localhost, both servers localhost,
     * login and password; any user other than "bob" gets the name Alice.
     */
    static Phone start(int protocol, String user, String pass) throws Exception
    {
        String name = user.equals("bob") ? "Bob" : "Alice";
        return Phone.start(true).options(new String[] { name, user + "@localhost", "localhost", "localhost", user, pass }, protocol);
    }

    // Puts two mails into alice's mailbox and opens her Inbox over POP.
    static Phone twoMails() throws Exception
    {
        // The first body spans two lines, so Get must keep the line break.
        put(1, "One", "3 days\nago");
        put(2, "Two", "second");
        return inbox(start(POP, "alice", "alice-pw"));
    }

    static Phone inbox(Phone p)
    {
        p.select("Inbox");
        p.screen("Inbox");
        return p;
    }

    /**
     * This only highlights entry i without firing SELECT, so the next command acts on it;
     * select(p, 1) picks the second mail.
     */
    static void select(Phone p, int i)
    {
        ((List)p.current()).setSelectedIndex(i, true);
    }

    /**
     * Only the files are deleted, which keeps the new and cur folders that files needs.
     */
    @Before
    public void clear()
    {
        Vector v = files("alice");
        v.addAll(files("bob"));
        for (int i = 0; i < v.size(); i++)
            ((File)v.elementAt(i)).delete();
    }

    // Writes a mail to alice and sends it.
    static void send(Phone p) throws Exception
    {
        p.select("Compose");
        p.screen("Compose");
        p.field("To:").setString("alice@localhost");
        p.field("Subject:").setString("Hello");
        p.field("Mail:").setString("Hi Alice");
        p.command("Send");
    }

    @Test
    public void sendDeliversTheMail() throws Exception
    {
        // The outgoing server name cannot resolve, so this Send has to fail.
        Phone p = Phone.start(true).options(new String[] { "Bob", "bob@localhost", "nowhere.invalid", "localhost", "bob", "bob-pw" }, POP);
        send(p);
        Thread.sleep(200);
        // After a failed Send, Compose stays shown and keeps the text typed.
        assertEquals("Compose", p.current().getTitle());
        assertEquals("Hi Alice", p.field("Mail:").getString());
        p = start(POP, "bob", "bob-pw");
        send(p);
        p.screen("Mail++");
        String m = delivered("alice");
        // Date, From, Subject and To must come in this order, and Date must be two digits, three
        // capitals, two digits and a time; any lines between To and the blank line are allowed.
        assertTrue(m, m.matches("(?s).*\nDate: \\d\\d [A-Z]{3} \\d\\d \\d\\d:\\d\\d:\\d\\d\n"
            + "From: \"Bob\" <bob@localhost>\nSubject: Hello\nTo: <alice@localhost>\n.*\n\nHi Alice\n"));
    }

    @Test
    public void inboxListsOneLinePerMessage() throws Exception
    {
        String[] l = twoMails().entries();
        assertEquals(2, l.length);
        // POP entries are "number size", as in "1 1234"; the IMAP entries below are the bare
        // numbers.
        assertTrue(l[0].matches("1 \\d+") && l[1].matches("2 \\d+"));
        Phone p = start(IMAP, "alice", "alice-pw");
        assertArrayEquals(new String[] { "1", "2" }, inbox(p).entries());
    }

    @Test
    public void getShowsTheSelectedMail() throws Exception
    {
        Phone p = twoMails();
        select(p, 1);
        p.command("Get");
        // Get shows sender, date, subject, a blank line and the body, with CRLF line ends.
        String head = "\"Bob\" <bob@localhost>\r\n" + DATE + "\r\n";
        assertEquals(head + "Two\r\n\r\nsecond\r\n", ((TextBox)p.screen("Mail")).getString());
        p = inbox(start(IMAP, "alice", "alice-pw"));
        // Under IMAP, selecting an entry opens the mail with no Get command.
        p.select("1");
        assertEquals(head + "One\r\n\r\n3 days\r\nago\r\n", ((TextBox)p.screen("Mail")).getString());
    }

    // A mail deleted from the server after the Inbox was listed.
    @Test(timeout = 30000)
    public void getOfAMailGoneFromTheServerReturns() throws Exception
    {
        Phone p = twoMails();
        // The mails are removed after the list was built, so Get asks for one the server no longer
        // has; the 30 s timeout fails the test if the Mail screen never comes.
        clear();
        select(p, 1);
        p.command("Get");
        p.screen("Mail");
        twoMails();
        p = inbox(start(IMAP, "alice", "alice-pw"));
        clear();
        p.select("2");
        p.screen("Mail");
    }

    @Test
    public void getAndReplyCutALongMailToTheirFields() throws Exception
    {
        // Each line is 70 characters, so 80 lines make a body of 5680 characters with newlines,
        // longer than each of the limits checked below.
        String line = "0123456789012345678901234567890123456789012345678901234567890123456789";
        String body = "";
        for (int i = 0; i < 80; i++)
            body += line + "\n";
        put(1, line, body);
        Phone p = inbox(start(POP, "alice", "alice-pw"));
        select(p, 0);
        p.command("Get");
        assertEquals(4096, ((TextBox)p.screen("Mail")).getString().length());
        p.command("Reply");
        p.screen("Compose");
        assertEquals("Re: " + line.substring(0, 60), p.field("Subject:").getString());
        // The reply subject is "Re: " plus the first 60 characters of the subject, and the Mail
        // field is cut to 1024 characters.
        assertEquals(1024, p.field("Mail:").getString().length());
    }

    @Test
    public void deleteRemovesTheMailFromTheServer() throws Exception
    {
        Phone p = twoMails();
        select(p, 0);
        p.command("Delete");
        // Under POP, Delete works from the Inbox list and removes the highlighted first mail.
        assertEquals(1, p.entries().length);
        assertEquals(1, messages("alice").length);
        assertTrue(messages("alice")[0].endsWith("\n\nsecond\n"));
        p = inbox(start(IMAP, "alice", "alice-pw"));
        p.select("1");
        p.screen("Mail");
        // Under IMAP, Delete is given on the Mail screen and goes back to the Inbox.
        p.command("Delete");
        p.screen("Inbox");
        assertEquals(0, p.entries().length);
        assertEquals(0, messages("alice").length);
    }

    // Opens a mail from bob, then answers it with Reply or Forward.
    static Phone answer(String command, String to, String subject) throws Exception
    {
        put(1, "Lunch", "At noon?\n\nOr later?");
        Phone p = inbox(start(POP, "alice", "alice-pw"));
        select(p, 0);
        p.command("Get");
        p.screen("Mail");
        p.command(command);
        p.screen("Compose");
        assertEquals(to, p.field("To:").getString());
        assertEquals(subject, p.field("Subject:").getString());
        // Body "At noon?\n\nOr later?\n" splits into "At noon?", "", "Or later?" and a last empty
        // line, and each gets ">", so the quote ends with a lone ">".
        assertEquals("\r\n-Org Msg-\r\nFrom: \"Bob\" <bob@localhost>\r\nTo: <alice@localhost>\r\nSent: " + DATE
            + "\r\nSubject: Lunch\r\n\r\n>At noon?\r\n>\r\n>Or later?\r\n>", p.field("Mail:").getString());
        return p;
    }

    @Test
    public void replyQuotesTheMailAndReachesTheSender() throws Exception
    {
        Phone p = answer("Reply", "bob@localhost", "Re: Lunch");
        p.command("Send");
        p.screen("Mail++");
        String m = delivered("bob");
        assertTrue(m, m.indexOf("From: \"Alice\" <alice@localhost>\nSubject: Re: Lunch\n") != -1);
        // The quote lines arrive in bob's file with bare \n line ends.
        assertTrue(m, m.indexOf("\n>At noon?\n>\n>Or later?\n") != -1);
    }

    @Test
    public void forwardQuotesTheMail() throws Exception
    {
        answer("Forward", "", "Fw: Lunch");
    }

    @Test(timeout = 30000)
    public void wrongPasswordLeavesTheInboxEmpty() throws Exception
    {
        put(1, "One", "first");
        // With the wrong password, both protocols must show an empty Inbox, and Get on it must
        // leave the Inbox shown.
        for (int protocol = POP; protocol <= IMAP; protocol++) {
            Phone p = inbox(start(protocol, "alice", "wrong"));
            assertEquals(0, p.entries().length);
            p.command("Get");
            Thread.sleep(200);
            assertEquals("Inbox", p.current().getTitle());
        }
    }
}
