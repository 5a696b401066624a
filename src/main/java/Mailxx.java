/*
 * Runs a mobile mail client: a main menu list leads to inbox, compose, address book and options
 * screens, all built once in startApp and all handled by the single commandAction listener.
 * Profile settings persist as key, tab, value records in the "xprof" record store; rInfo loads
 * them into the option fields and wInfo writes them back. Address book entries are name, tab,
 * email records in "xaddr". Inbox work goes through doMail, which picks POP or IMAP from the
 * protocol choice and reads the server and login fields. Sending passes the option and compose
 * fields to SMTP, and the last fetched message stays in mail for reply and forward.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class Mailxx
    extends MIDlet
    implements CommandListener
{

    /**
     * Record store names: PROF holds the profile settings and ADDR holds the address book entries.
     */
    public final String PROF = "xprof";
    public final String ADDR = "xaddr";

    private Display display;
    private List scrMain;
    public static final String CMD_INBOX = "Inbox";
    public static final String CMD_COMPOSE = "Compose";
    public static final String CMD_ADDRESS = "Address Book";
    public static final String CMD_OPTIONS = "Options";
    public static final String CMD_EXIT = "Exit";

    /**
     * Operation codes passed to doMail to choose check, fetch or delete on the incoming server.
     */
    private static final int MAIL_CHECK = 1;
    private static final int MAIL_GET = 2;
    private static final int MAIL_DELETE = 3;

    private Command cmdExit;
    private Command cmdOK;

    private Form scrComp;
    private TextField txfTo;
    private TextField txfSubj;
    private TextField txfMail;
    private Command cmdSend;

    private List scrInbox;
    private Command cmdGet;
    private Command cmdRe;
    private Command cmdFw;

    private Form scrOpt;
    private TextField txfName;
    private TextField txfAddr;
    private TextField txfInS;
    private TextField txfInU;
    private TextField txfInP;
    private TextField txfOutS;
    private ChoiceGroup chgSv;

    private List scrAddr;

    private Form scrAddrProp;
    private TextField txfAddrName;
    private TextField txfAddrMail;
    private Command cmdAdd;
    private Command cmdDel;

    private TextBox scrMail;
    private Command cmdBack;

    /**
     * Addr entries kept index for index with the items of scrAddr, so a list selection index also
     * picks the matching entry; showAddr rebuilds both together.
     */
    Vector         addr;

    /**
     * Profile record keys, index-aligned with the field arrays in rInfo and wInfo; the last key,
     * "prot", maps to the protocol ChoiceGroup rather than a text field.
     */
    public static final String[] header = { "name", "addr", "outgo", "ingo", "user", "pass", "prot"};
    /**
     * Headers of the last fetched message, keyed by header name with its colon, plus the body
     * under "Mail:"; stays null until getMail runs.
     */
    Hashtable mail;


    protected void startApp()
    {
        display = Display.getDisplay(this);
        scrMain = new List("Mail++", List.IMPLICIT);
        display.setCurrent(scrMain);

        // Icons load from the jar root; rImg yields null for a missing image, so that item shows
        // text only.
        scrMain.append(CMD_INBOX, rImg("/u.png"));
        scrMain.append(CMD_COMPOSE, rImg("/c.png"));
        scrMain.append(CMD_ADDRESS, rImg("/a.png"));
        scrMain.append(CMD_OPTIONS, rImg("/o.png"));
        scrMain.append(CMD_EXIT, rImg("/x.png"));
        // cmdOK is shared by the main, options and address entry screens, so commandAction tells
        // them apart by the displayable.
        cmdOK = new Command("OK", Command.OK, 1);
        cmdExit = new Command("Exit", Command.EXIT, 1);
        scrMain.addCommand(cmdOK);
        scrMain.addCommand(cmdExit);
        scrMain.setCommandListener(this);

        cmdBack = new Command("Back", Command.BACK, 1);
        cmdSend = new Command("Send", Command.SCREEN, 1);
        cmdRe = new Command("Reply", Command.SCREEN, 1);
        cmdFw = new Command("Forward", Command.SCREEN, 1);

        scrComp = new Form("Compose");
        txfTo = new TextField("To:", "", 64, TextField.EMAILADDR);
        txfSubj = new TextField("Subject:", "", 64, TextField.ANY);
        txfMail = new TextField("Mail:", "", 1024, TextField.ANY);
        scrComp.append(txfTo);
        scrComp.append(txfSubj);
        scrComp.append(txfMail);
        scrComp.addCommand(cmdSend);
        scrComp.addCommand(cmdBack);
        scrComp.setCommandListener(this);

        scrOpt = new Form("Options");
        txfName = new TextField("Name:", "", 64, TextField.ANY);
        txfAddr = new TextField("Email:", "", 64, TextField.EMAILADDR);
        txfOutS = new TextField("Outgoing Server:", "", 64, TextField.URL);
        txfInS = new TextField("Ingoing Server:", "", 64, TextField.URL);
        chgSv = new ChoiceGroup("Protocol:", ChoiceGroup.EXCLUSIVE);
        txfInU = new TextField("User:", "", 64, TextField.ANY);
        txfInP = new TextField("Password:", "", 64, TextField.PASSWORD);
        chgSv.append("POP", null);
        chgSv.append("IMAP", null);
        scrOpt.append(txfName);
        scrOpt.append(txfAddr);
        scrOpt.append(txfOutS);
        scrOpt.append(txfInS);
        scrOpt.append(chgSv);
        scrOpt.append(txfInU);
        scrOpt.append(txfInP);
        scrOpt.addCommand(cmdBack);
        scrOpt.addCommand(cmdOK);
        scrOpt.setCommandListener(this);

        scrInbox = new List("Inbox", List.IMPLICIT);
        cmdGet = new Command("Get", Command.SCREEN, 1);
        cmdDel = new Command("Delete", Command.SCREEN, 1);
        scrInbox.addCommand(cmdGet);
        scrInbox.addCommand(cmdDel);
        scrInbox.addCommand(cmdBack);
        scrInbox.setCommandListener(this);

        // Constraint 0 is TextField.ANY; the 4096 capacity is also the limit getMail cuts the
        // message text to.
        scrMail = new TextBox("Mail", "", 4096, 0);
        // cmdDel is shared by the mail view, inbox and address book; commandAction branches on
        // which screen sent it.
        scrMail.addCommand(cmdDel);
        scrMail.addCommand(cmdRe);
        scrMail.addCommand(cmdFw);
        scrMail.addCommand(cmdBack);
        scrMail.setCommandListener(this);

        scrAddr = new List("Address Book", List.IMPLICIT);
        cmdAdd = new Command("Add", Command.SCREEN, 1);
        scrAddr.addCommand(cmdAdd);
        scrAddr.addCommand(cmdDel);
        // Send on the address book puts the chosen entry's address into the compose To field.
        scrAddr.addCommand(cmdSend);
        scrAddr.addCommand(cmdBack);
        scrAddr.setCommandListener(this);

        scrAddrProp = new Form("Address");
        txfAddrName = new TextField("Name:", "", 64, TextField.ANY);
        txfAddrMail = new TextField("Email:", "", 64, TextField.EMAILADDR);
        scrAddrProp.append(txfAddrName);
        scrAddrProp.append(txfAddrMail);

        scrAddrProp.addCommand(cmdBack);
        scrAddrProp.addCommand(cmdOK);
        scrAddrProp.setCommandListener(this);

        addr = new Vector();

        mail = null;
        // Loads the stored profile at start, so doMail and SMTP see saved settings before the
        // options screen is ever opened.
        rInfo();
    }


    private void showInbox()
    {
        // Deletes from the end so the indices still to be deleted stay valid.
        for (int i = scrInbox.size(); i > 0; i--)
            scrInbox.delete(i - 1);
        // The inbox is shown before the fetch, and the network call then runs inside this handler.
        display.setCurrent(scrInbox);
        // A null result leaves the inbox empty; with POP each line is one LIST reply line such as
        // "3 1520".
        String[] mails = (String[])doMail(MAIL_CHECK);
        if (mails != null) {
            for (int i = 0; i < mails.length; i++)
                scrInbox.append(mails[i], null);
        }
    }


    private void showAddr()
    {
        for (int i = scrAddr.size(); i > 0; i--)
            scrAddr.delete(i - 1);
        // Cleared together with the list so that list index i and addr element i keep naming the
        // same entry.
        addr.removeAllElements();
        try {
            RecordStore recordStore = RecordStore.openRecordStore(ADDR, true);
            RecordEnumeration recordEnum = recordStore.enumerateRecords(null, null, false);
            while (recordEnum.hasNextElement()) {
                int id = recordEnum.nextRecordId();
                String rs = new String(recordStore.getRecord(id));
                // Text before the first tab is the name and the rest is the address; a record with
                // no tab throws at substring, and the catch then skips all later records, though
                // the screen is still shown.
                int tab = rs.indexOf('\t');
                String n = rs.substring(0, tab);
                String a = rs.substring(tab + 1, rs.length());
                // The record id is kept so a later Delete can remove this exact record.
                addr.addElement(new Addr(n, a, id));
                scrAddr.append(n, null);
            }
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
        display.setCurrent(scrAddr);
    }


    private void rInfo()
    {
        try {
            // Fields are cleared first so that keys missing from the store leave empty fields
            // rather than values from an earlier load.
            TextField[] tx =
                new TextField[] { txfName, txfAddr, txfOutS, txfInS, txfInU, txfInP };
            for (int i = 0; i < tx.length; i++)
                tx[i].setString("");
            RecordStore recordStore = RecordStore.openRecordStore(PROF, true);
            RecordEnumeration recordEnum = recordStore.enumerateRecords(null, null, false);
            while (recordEnum.hasNextElement()) {
                int id = recordEnum.nextRecordId();
                String rs = new String(recordStore.getRecord(id));
                int tab = rs.indexOf('\t');
                // Records without a tab are skipped.
                if (tab != -1) {
                    String k = rs.substring(0, tab);
                    // Finds the key's index in header; for example "user\tbob" matches index 4 and
                    // sets txfInU to "bob".
                    for (int i = 0; i < header.length; i++) {
                        if (k.equals(header[i])) {
                            String v = rs.substring(tab + 1, rs.length());
                            if (k.equals("prot")) {
                                // Any value other than "IMAP" selects POP, index 0.
                                if (v.equals("IMAP"))
                                    chgSv.setSelectedIndex(1, true);
                                else
                                    chgSv.setSelectedIndex(0, true);
                            }
                            else
                                tx[i].setString(v);
                        }
                    }
                }
            }
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
    }


    private void wInfo()
    {
        try {
            // Collects the current field values by header key, then updates the matching records
            // in place and adds records only for keys not yet stored.
            Hashtable ht = new Hashtable();
            // Same order as header, so index 6 is the protocol choice.
            Item[] tx =
                new Item[] { txfName, txfAddr, txfOutS, txfInS, txfInU, txfInP, chgSv };
            for (int i = 0; i < header.length; i++) {
                if (tx[i] instanceof TextField) {
                    TextField t = (TextField)tx[i];
                    ht.put(header[i], t.getString());
                }
                if (tx[i] instanceof ChoiceGroup) {
                    ChoiceGroup c = (ChoiceGroup)tx[i];
                    // Stores the choice text, "POP" or "IMAP", which is the value rInfo tests for.
                    ht.put(header[i], c.getString(c.getSelectedIndex()));
                }
            }
            RecordStore recordStore = RecordStore.openRecordStore(PROF, true);
            RecordEnumeration recordEnum = recordStore.enumerateRecords(null, null, false);
            while (recordEnum.hasNextElement()) {
                int id = recordEnum.nextRecordId();
                String rs = new String(recordStore.getRecord(id));
                // A record without a tab throws here, and the catch then ends the whole save.
                String k = rs.substring(0, rs.indexOf('\t'));
                String sv = (String)ht.get(k);
                if (sv != null) {
                    byte[] b = (k + '\t' + sv).getBytes();
                    recordStore.setRecord(id, b, 0, b.length);
                    // Removing the key means a later record with the same key is left as it is,
                    // and the key is not added again below.
                    ht.remove(k);
                }
            }
            // Keys still left had no record, so each becomes a new record.
            for (Enumeration e = ht.keys(); e.hasMoreElements(); ) {
                String k = (String)e.nextElement();
                String sv = (String)ht.get(k);
                if (sv != null) {
                    byte[] b = (k + '\t' + sv).getBytes();
                    recordStore.addRecord(b, 0, b.length);
                    ht.remove(k);
                }
            }
            recordStore.closeRecordStore();
        } catch (Exception m) {
        }
    }


    // s, cut to the max characters that a text field holds
    private static String cut(String s, int max)
    {
        // For example cut("abcdef", 4) returns "abcd"; shorter strings come back unchanged.
        return s.length() > max ? s.substring(0, max) : s;
    }


    private Image rImg(String fn)
    {
        try {
            // Any failure, such as a missing resource, yields null, which List.append accepts as
            // no image.
            return Image.createImage(fn);
        } catch (Exception m) {
            return null;
        }
    }


    private void cmdMain()
    {
        int i = scrMain.getSelectedIndex();
        // Dispatch uses the item text, so the labels appended in startApp must match the CMD_
        // constants.
        String sel = scrMain.getString(i);
        if (sel.equals(CMD_INBOX))
            showInbox();
        else if (sel.equals(CMD_COMPOSE)) {
            // Compose from the menu always starts blank.
            txfTo.setString("");
            txfSubj.setString("");
            txfMail.setString("");
            display.setCurrent(scrComp);
        }
        else if (sel.equals(CMD_EXIT))
            notifyDestroyed();
        else if (sel.equals(CMD_OPTIONS)) {
            // Reloads from the store, so edits left with Back instead of OK are dropped.
            rInfo();
            display.setCurrent(scrOpt);
        }
        else if (sel.equals(CMD_ADDRESS)) {
            showAddr();
        }
    }


    private void getMail()
    {
        int i = scrInbox.getSelectedIndex();
        if (i != -1) {
            // With POP each header value keeps its trailing CRLF, so each one appended below
            // starts a new line.
            mail = (Hashtable)doMail(MAIL_GET);
            String m = (String)mail.get("From:");
            m += mail.get("Date:");
            m += mail.get("Subject:");
            m += "\r\n";
            m += mail.get("Mail:");
            // The text is cut to the TextBox capacity because setString throws if the text is
            // longer.
            scrMail.setString(cut(m, scrMail.getMaxSize()));
            display.setCurrent(scrMail);
        }
    }


    private Object doMail(int cmd)
    {
        Object o = null;
        // The protocol is read on every call and a new client is built each time, so every
        // operation makes a fresh connection.
        String sv = chgSv.getString(chgSv.getSelectedIndex());
        // mn stays 0 when nothing is selected or the line has no leading digits, since
        // parseInt("") throws and is caught; for example "12 3400" gives n = "12" and mn = 12.
        int mn = 0;
        // the message number is the leading digits of the selected inbox line
        try {
            String m = scrInbox.getString(scrInbox.getSelectedIndex());
            String n = "";
            for (int i = 0; i < m.length(); i++) {
                char c = m.charAt(i);
                if (c >= '0' && c <= '9')
                    n += c;
                else
                    break;
            }
            mn = Integer.parseInt(n);
        } catch (Exception e) {
        }
        // Any choice other than "IMAP" goes to POP.
        if (sv.equals("IMAP")) {
            IMAP m = new IMAP(txfInS.getString());
            switch (cmd) {
                case MAIL_CHECK:
                    o = m.checkMail(txfInU.getString(), txfInP.getString());
                    break;
                case MAIL_GET:
                    o = m.getMail(txfInU.getString(), txfInP.getString(), mn);
                    break;
                case MAIL_DELETE:
                    m.delMail(txfInU.getString(), txfInP.getString(), mn);
                    break;
            }
        }
        else {
            POP m = new POP(txfInS.getString());
            switch (cmd) {
                case MAIL_CHECK:
                    o = m.checkMail(txfInU.getString(), txfInP.getString());
                    break;
                case MAIL_GET:
                    o = m.getMail(txfInU.getString(), txfInP.getString(), mn);
                    break;
                case MAIL_DELETE:
                    m.delMail(txfInU.getString(), txfInP.getString(), mn);
                    break;
            }
        }
        // Null for MAIL_DELETE, and null or partial when the client fails.
        return o;
    }


    public void commandAction(Command c, Displayable s)
    {
        // OK, BACK and EXIT are told apart by command type; SCREEN commands are then told apart by
        // identity and screen.
        switch (c.getCommandType()) {
            case Command.OK:
                if (s == scrMain)
                    cmdMain();
                else if (s == scrOpt) {
                    // Options are saved only on OK, then the main menu is shown.
                    wInfo();
                    display.setCurrent(scrMain);
                }
                else if (s == scrAddrProp) {
                    try {
                        // Saved in the name, tab, email form that showAddr splits on the first
                        // tab.
                        byte[] b = (txfAddrName.getString() + '\t' + txfAddrMail.getString()).getBytes();
                        RecordStore recordStore = RecordStore.openRecordStore(ADDR, true);
                        recordStore.addRecord(b, 0, b.length);
                        recordStore.closeRecordStore();
                    } catch (Exception e) {
                    }
                    // Rebuilds the list from the store so the new entry and its record id appear.
                    showAddr();
                }
                break;
            case Command.EXIT:
                notifyDestroyed();
                break;
            case Command.BACK:
                // Back from a message fetches the inbox again over the network.
                if (s == scrMail)
                    showInbox();
                else if (s == scrAddrProp)
                    showAddr();
                else
                    display.setCurrent(scrMain);
                break;
            case Command.SCREEN:
                // Selecting an item in an IMPLICIT list delivers List.SELECT_COMMAND, whose type
                // is SCREEN, so menu selection arrives here.
                if (s == scrMain)
                    cmdMain();
                else if (c == cmdSend) {
                    if (s == scrComp) {
                        // The compose screen stays open when sendMail returns false, so the typed
                        // text is kept.
                        if (new SMTP(txfOutS.getString()).sendMail(txfName.getString(), txfAddr.getString(), txfTo.getString(), txfSubj.getString(),
                            txfMail.getString()))
                            display.setCurrent(scrMain);
                    }
                    else if (s == scrAddr && scrAddr.getSelectedIndex() != -1) {
                        // Only To is filled; the subject and body keep whatever was there.
                        int i = scrAddr.getSelectedIndex();
                        Addr a = (Addr)addr.elementAt(i);
                        txfTo.setString(a.addr);
                        display.setCurrent(scrComp);
                    }
                }
                else if (c == cmdAdd) {
                    txfAddrName.setString("");
                    txfAddrMail.setString("");
                    display.setCurrent(scrAddrProp);
                }
                else if (c == cmdDel) {
                    if (s == scrAddr && scrAddr.getSelectedIndex() != -1) {
                        int i = scrAddr.getSelectedIndex();
                        // The list item goes first, and the same index still picks the right Addr
                        // because addr is not changed until below.
                        scrAddr.delete(i);
                        Addr a = (Addr)addr.elementAt(i);
                        try {
                            RecordStore recordStore = RecordStore.openRecordStore(ADDR, true);
                            // Uses the record id saved by showAddr.
                            recordStore.deleteRecord(a.id);
                            recordStore.closeRecordStore();
                        } catch (Exception e) {
                        }
                        // Keeps addr aligned with the list after the list item was removed.
                        addr.removeElement(a);
                    }
                    else if (s == scrInbox
                            || s == scrMail) {
                        // Deletes the message numbered by the selected inbox line; from the mail
                        // view that is still the line getMail used.
                        doMail(MAIL_DELETE);
                        showInbox();
                    }
                }
                else if (s == scrAddr && scrAddr.getSelectedIndex() != -1) {
                    int i = scrAddr.getSelectedIndex();
                    Addr a = (Addr)addr.elementAt(i);
                    txfTo.setString(a.addr);
                    display.setCurrent(scrComp);
                }
                else if (c == cmdGet
                        || s == scrInbox)
                    getMail();
                else if (c == cmdRe
                        || c == cmdFw) {
                    // With no fetched message, compose opens with its current contents.
                    if (mail != null) {
                        String from = (String)mail.get("From:");
                        String m1 = (String)mail.get("Subject:");
                        // Drops the last two characters, the CRLF that POP header values keep.
                        from = from.substring(0, from.length() - 2);
                        m1 = m1.substring(0, m1.length() - 2);
                        String to = "";
                        String subj = "";
                        if (c == cmdRe) {
                            subj = "Re: ";
                            // take the address inside <...>, ignoring quoted text
                            boolean a = false;
                            boolean q = false;
                            for (int i = 0; i < from.length(); i++) {
                                char cr = from.charAt(i);
                                if (!q && a) {
                                    // The append happens before the switch, so the opening '<' is
                                    // never kept and the closing '>' is skipped here.
                                    if (!(cr == '>'))
                                        to += cr;
                                }
                                switch (cr) {
                                    case '"':
                                        q = !q;
                                        break;
                                    case '<':
                                        if (!a)
                                            a = true;
                                        break;
                                    case '>':
                                        if (a)
                                            a = false;
                                        break;
                                }
                            }
                        }
                        else if (c == cmdFw) {
                            // Forward leaves the recipient empty for the user to fill in.
                            subj = "Fw: ";
                            to = "";
                        }
                        subj += m1;
                        txfTo.setString(to);
                        // Cut to the subject field's 64-character capacity.
                        txfSubj.setString(cut(subj, txfSubj.getMaxSize()));
                        String m = "\r\n-Org Msg-\r\n";
                        m += "From: " + from + "\r\n";
                        // To and Date values are appended with their own line endings, as fetched.
                        m += "To: " + mail.get("To:");
                        m += "Sent: " + mail.get("Date:");
                        m += "Subject: " + m1 + "\r\n";
                        m += "\r\n";
                        // The first body line gets '>' here and every '\n' adds one for the next
                        // line, so "hi\r\nyo" becomes ">hi\r\n>yo".
                        m += ">";
                        m1 = (String)mail.get("Mail:");
                        for (int i = 0; i < m1.length(); i++) {
                            m += m1.charAt(i);
                            if (m1.charAt(i) == '\n')
                                m += '>';
                        }
                        // Cut to the 1024-character capacity of the body field.
                        txfMail.setString(cut(m, txfMail.getMaxSize()));
                    }
                    display.setCurrent(scrComp);
                }
                break;
        }
    }


    protected void pauseApp() {}


    protected void destroyApp(boolean unconditional) {}
}
