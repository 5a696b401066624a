/*
 * Speaks POP3 through the connection helpers inherited from Client, opening a new connection to
 * port 110 in each public method, logging in with USER and PASS, running one command and closing
 * with QUIT. Each recv result is handled as one CRLF-terminated line, and the replies to USER and
 * PASS are read but not checked. On any exception checkMail returns null, getMail returns whatever
 * it had parsed and delMail simply returns.
 */
import java.util.Hashtable;
import java.util.Vector;

final class POP
    extends Client
{
    public POP(String s)
    {
        super(s);
    }


    public void delMail(String user, String pass, int n)
    {
        try {
            open("socket://" + server + ":110");
            String r = "";
            r = recv();
            send("USER " + user + "\r\n");
            r = recv();
            send("PASS " + pass + "\r\n");
            r = recv();
            // POP3 message numbers start at 1, so the 0 that doMail leaves for no selection names
            // no message.
            send("DELE " + n + "\r\n");
            r = recv();
            send("QUIT\r\n");
            r = recv();
            close();
        } catch (Exception m) {
        }
    }


    public String[] checkMail(String user, String pass)
    {
        String[] mails = null;
        try {
            open("socket://" + server + ":110");
            String r = "";
            r = recv();
            send("USER " + user + "\r\n");
            r = recv();
            send("PASS " + pass + "\r\n");
            r = recv();
            send("LIST\r\n");
            r = recv();
            Vector v = new Vector();
            // After the LIST status line, reads listing lines until the lone "." line, each
            // stripped of CRLF, for example "2 845"; a status starting with -ERR skips the loop.
            while (!r.startsWith("-ERR") && (r = recv()).equals(".\r\n") == false) {
                v.addElement(r.substring(0, r.length() - 2));
            }
            send("QUIT\r\n");
            r = recv();
            close();
            mails = new String[v.size()];
            for (int i = 0; i < v.size(); i++) {
                mails[i] = (String)v.elementAt(i);
            }
        } catch (Exception e) {
        }
        return mails;
    }


    public Hashtable getMail(String user, String pass, int n)
    {
        Hashtable h = new Hashtable();
        try {
            open("socket://" + server + ":110");
            String r = "";
            r = recv();
            send("USER " + user + "\r\n");
            r = recv();
            send("PASS " + pass + "\r\n");
            r = recv();
            send("RETR " + n + "\r\n");
            // state 0: headers, 1: body, 2: terminated
            int state = 0;
            String body = "";
            do {
                r = recv();
                // The first blank line ends the headers, and later blank lines are kept in the
                // body.
                if (r.equals("\r\n")) {
                    if (state == 0)
                        state = 1;
                    else if (state == 1)
                        body += r;
                }
                else if (r.equals(".\r\n")) {
                    if (state == 1)
                        state = 2;
                }
                else {
                    if (state == 0) {
                        // "Subject: Hi\r\n" is stored with key "Subject:" and value "Hi\r\n",
                        // skipping the colon and one space; lines without a colon are dropped.
                        int s = r.indexOf(':');
                        if (s != -1) {
                            h.put(r.substring(0, s + 1), r.substring(s + 2, r.length()));
                        }
                    }
                    else if (state == 1)
                        body += r;
                }
            } while (!r.equals(".\r\n") && !(state == 0 && r.startsWith("-ERR")));
            h.put("Mail:", body);
            send("QUIT\r\n");
            r = recv();
            close();
        } catch (Exception e) {
        }
        return h;
    }
}
