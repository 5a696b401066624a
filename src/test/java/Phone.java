import java.io.File;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

// Drives Mail++ under MicroEmulator's headless device as a user does:
// it fills the screen shown and gives the MIDlet one of that screen's commands.
class Phone
{
    static final String[] OPTIONS = { "Name:", "Email:", "Outgoing Server:", "Ingoing Server:", "User:", "Password:" };

    MIDlet midlet;

    // Starts Mail++ with its record stores in the tests' own home folder;
    // fresh wipes them first.
    static Phone start(boolean fresh)
    {
        // Removing the emulator folder under the home folder deletes every record store.
        if (fresh)
            wipe(new File(System.getProperty("user.home"), ".microemulator"));
        // Each call launches a new MIDlet. "--rms file" keeps record stores as files, so they
        // outlast a restart when fresh is false.
        Headless.main(new String[] { "--rms", "file", "Mailxx" });
        Phone p = new Phone();
        p.midlet = MIDletBridge.getCurrentMIDlet();
        p.screen("Mail++");
        return p;
    }

    static void wipe(File f)
    {
        // listFiles gives null for a plain file, which ends the recursion there.
        File[] fs = f.listFiles();
        for (int i = 0; fs != null && i < fs.length; i++)
            wipe(fs[i]);
        f.delete();
    }

    Displayable current()
    {
        return Display.getDisplay(midlet).getCurrent();
    }

    // Waits for the screen titled title to be shown.
    Displayable screen(String title)
    {
        // Polls every 20 ms for at most 500 rounds, so about 10 seconds.
        for (int n = 0; n < 500; n++) {
            Displayable d = current();
            if (d != null && title.equals(d.getTitle()))
                return d;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
            }
        }
        fail("screen " + title + " not shown; shown: " + current().getTitle());
        return null;
    }

    void command(String label) throws Exception
    {
        Displayable s = current();
        // getCommands is reached by reflection to read the commands added to the screen.
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        Vector cs = (Vector)m.invoke(s);
        for (int i = 0; i < cs.size(); i++) {
            Command c = (Command)cs.elementAt(i);
            if (c.getLabel().equals(label)) {
                ((CommandListener)midlet).commandAction(c, s);
                return;
            }
        }
        fail("no command " + label + " on " + s.getTitle());
    }

    // Selects the entry of the list shown, as the select key does.
    void select(String entry)
    {
        List l = (List)current();
        for (int i = 0; i < l.size(); i++) {
            if (l.getString(i).equals(entry)) {
                l.setSelectedIndex(i, true);
                ((CommandListener)midlet).commandAction(List.SELECT_COMMAND, l);
                return;
            }
        }
        fail("no entry " + entry + " in " + l.getTitle());
    }

    // Fills Options with values and protocol (0 POP, 1 IMAP) and stores them by OK.
    Phone options(String[] values, int protocol) throws Exception
    {
        select("Options");
        screen("Options");
        for (int i = 0; i < OPTIONS.length; i++)
            field(OPTIONS[i]).setString(values[i]);
        ((ChoiceGroup)((Form)current()).get(4)).setSelectedIndex(protocol, true);
        command("OK");
        screen("Mail++");
        return this;
    }

    String[] entries()
    {
        List l = (List)current();
        String[] e = new String[l.size()];
        for (int i = 0; i < e.length; i++)
            e[i] = l.getString(i);
        return e;
    }

    TextField field(String label)
    {
        Form f = (Form)current();
        for (int i = 0; i < f.size(); i++) {
            // Items without a label never match, since the label is compared against null.
            if (label.equals(f.get(i).getLabel()))
                return (TextField)f.get(i);
        }
        fail("no field " + label + " on " + f.getTitle());
        return null;
    }
}
