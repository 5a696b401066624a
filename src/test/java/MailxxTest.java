/*
 * Checks the Mail++ screens that work without a server: main menu, Options, Address Book, Compose
 * and Exit. Stored state is read back from the record stores "xprof" and "xaddr" through
 * RecordStore in the same process that runs the MIDlet. Phone.start(true) begins from wiped
 * stores, and start(false) restarts on the stores left behind, which is how the tests check that
 * data persists.
 */
import java.util.Arrays;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import org.microemu.MIDletBridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

// The jobs of Mail++ that need no mail server.
public class MailxxTest
{
    // The records of a store, sorted, as the store's order is the device's.
    static String[] records(String store) throws Exception
    {
        // Opening with create true makes an empty store if none exists, so a store never written
        // gives an empty array.
        RecordStore rs = RecordStore.openRecordStore(store, true);
        String[] r = new String[rs.getNumRecords()];
        // With no filter and no comparator every record is listed, and keepUpdated false takes a
        // snapshot.
        RecordEnumeration e = rs.enumerateRecords(null, null, false);
        for (int i = 0; i < r.length; i++)
            r[i] = new String(e.nextRecord());
        Arrays.sort(r);
        return r;
    }

    /**
     * The values are checked in Phone.OPTIONS order, and the protocol is read from the choice at
     * form index 4.
     */
    static void assertOptions(Phone p, String[] values, int protocol)
    {
        p.select("Options");
        p.screen("Options");
        for (int i = 0; i < Phone.OPTIONS.length; i++)
            assertEquals(values[i], p.field(Phone.OPTIONS[i]).getString());
        assertEquals(protocol, ((ChoiceGroup)((Form)p.current()).get(4)).getSelectedIndex());
    }

    @Test
    public void startShowsTheMainMenu() throws Exception
    {
        Phone p = Phone.start(true);
        List l = (List)p.current();
        assertArrayEquals(new String[] { "Inbox", "Compose", "Address Book", "Options", "Exit" }, p.entries());
        for (int i = 0; i < l.size(); i++)
            assertNotNull(l.getImage(i));
        // Only the highlight is set here, so OK must act on the entry that is highlighted.
        l.setSelectedIndex(1, true);
        p.command("OK");
        p.screen("Compose");
    }

    @Test
    public void optionsAreStoredByOkAndShownAgain() throws Exception
    {
        Phone p = Phone.start(true);
        String[] values = { "Ann", "ann@localhost", "smtp.localhost", "imap.localhost", "ann", "secret" };
        p.options(values, 1);
        // The protocol is stored as its own record, name and value split by a TAB, like the
        // address entries.
        assertTrue(Arrays.asList(records("xprof")).contains("prot\tIMAP"));
        assertOptions(p, values, 1);
        // A restart without wiping must show the same options and protocol again.
        assertOptions(Phone.start(false), values, 1);
    }

    @Test
    public void optionsBackLeavesWithoutStoring() throws Exception
    {
        Phone p = Phone.start(true);
        p.select("Options");
        p.screen("Options");
        p.field("Name:").setString("Ann");
        p.command("Back");
        p.screen("Mail++");
        // Back stores nothing, so the reopened form shows empty fields and POP.
        assertEquals(0, records("xprof").length);
        assertOptions(p, new String[] { "", "", "", "", "", "" }, 0);
    }

    @Test
    public void addressBookAddsListsAndDeletes() throws Exception
    {
        Phone p = Phone.start(true);
        p.select("Address Book");
        p.screen("Address Book");
        String[][] people = { { "Ann", "ann@localhost" }, { "Bob", "bob@localhost" } };
        for (int i = 0; i < people.length; i++) {
            p.command("Add");
            p.screen("Address");
            p.field("Name:").setString(people[i][0]);
            p.field("Email:").setString(people[i][1]);
            p.command("OK");
            p.screen("Address Book");
        }
        // The list keeps the store's order, so Ann's index is looked up in the unsorted entries.
        String[] listed = p.entries();
        ((List)p.current()).setSelectedIndex(Arrays.asList(listed).indexOf("Ann"), true);
        Arrays.sort(listed);
        assertArrayEquals(new String[] { "Ann", "Bob" }, listed);
        // Each address is stored as one record of name TAB email.
        assertArrayEquals(new String[] { "Ann\tann@localhost", "Bob\tbob@localhost" }, records("xaddr"));
        // Delete removes the highlighted Ann from both the list and the store.
        p.command("Delete");
        assertArrayEquals(new String[] { "Bob" }, p.entries());
        assertArrayEquals(new String[] { "Bob\tbob@localhost" }, records("xaddr"));
        // Send on the list opens Compose addressed to the selected entry, here Bob, the only one
        // left.
        p.command("Send");
        p.screen("Compose");
        assertEquals("bob@localhost", p.field("To:").getString());
        p.command("Back");
        p.screen("Mail++");
        p.select("Address Book");
        p.screen("Address Book");
        // Selecting an entry directly opens Compose in the same way.
        p.select("Bob");
        p.screen("Compose");
        assertEquals("bob@localhost", p.field("To:").getString());
    }

    @Test
    public void composeOpensEmptyAndBackReturnsToTheMenu() throws Exception
    {
        Phone p = Phone.start(true);
        p.select("Compose");
        p.screen("Compose");
        String[] fields = { "To:", "Subject:", "Mail:" };
        for (int i = 0; i < fields.length; i++)
            p.field(fields[i]).setString("x@y");
        p.command("Back");
        p.screen("Mail++");
        p.select("Compose");
        p.screen("Compose");
        // Compose opens with empty fields each time, so text left by Back is dropped.
        for (int i = 0; i < fields.length; i++)
            assertEquals("", p.field(fields[i]).getString());
        p.command("Back");
        p.screen("Mail++");
    }

    @Test
    public void exitEndsTheMidlet() throws Exception
    {
        Phone p = Phone.start(true);
        p.select("Exit");
        // Exit from the menu ends the MIDlet, so the bridge no longer reports it as current.
        assertNotSame(p.midlet, MIDletBridge.getCurrentMIDlet());
        p = Phone.start(false);
        assertSame(p.midlet, MIDletBridge.getCurrentMIDlet());
        // The Exit command on the menu screen must end it in the same way.
        p.command("Exit");
        assertNotSame(p.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
