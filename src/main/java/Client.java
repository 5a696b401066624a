/*
 * Opens a stream connection to a URL through Connector, writes strings to it one byte per
 * character and reads back CRLF-terminated lines. open must run before send, recv or close, since
 * all three use the shared stream and connection fields it sets. Any exception in these methods is
 * caught and dropped.
 */
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

// A simple client implementation.
class Client {
    public StreamConnection sc;
    public OutputStream os;
    public InputStream is;
    /**
     * open takes its own url argument and does not read server.
     */
    public String server;
    
    public Client(String mailServerUrl) {
        server = mailServerUrl;
    }

    public void open(String url) {
        try {
            sc = (StreamConnection)
                    Connector.open(url);
            is = sc.openInputStream();
            os = sc.openOutputStream();
        } catch(Exception e) {}
    }

    // Closes the streams, then the connection: an open stream holds the connection open.
    public void close() {
        try {
            is.close();
            os.close();
            sc.close();
        } catch(Exception e) {}
    }

    
    public void send(String s) {
        try {
            for(int i = 0, l = s.length(); i < l; i++) {
                // The cast keeps only the low eight bits of each char; 'A' (65) is sent as 65.
                os.write((byte)s.charAt(i));
            }
            os.flush();
        } catch(Exception e) {}
    }

    // Returns the next line in the dialogue.
    public String recv() {
        String buf = "";
        int b = 0;
        boolean cr = false;
        boolean crlf = false;
        try {
            while(!crlf) {
                b = is.read();
                // End of stream: stop instead of looping forever.
                if(b == -1) {
                    break;
                }
                switch(b) {
                    case '\r':
                    cr = true;
                    break;

                    // There is no break here, so this case falls through into default and clears
                    // cr; a lone '\n' does not end the line.
                    case '\n':
                    if(cr) {
                        crlf = true;
                    }

                    default:
                    cr = false;
                }
                // The terminators are kept in the result, so a reply "OK\r\n" comes back with all
                // four characters.
                buf += (char)b;
            }
        } catch(Exception e) {}
        return buf;
    }
}
