import java.util.Hashtable;

final class IMAP extends Client {
    public IMAP(String server) {
        super(server);
    }

    // Returns an Array of Strings, one of which is an i.d.
    // for each message in the inbox.
    public String[] checkMail(String username, String passwd) {
        String evalBuf = "";
		String[] msg = null;
        try {
            // Port 143 is the plain-text IMAP port. Each call opens its own connection and logs in
            // again.
            open("socket://" + server + ":143");
            int evalChar = '0';
            int i = 0;
            recv();
            // Login.
            send(i + " LOGIN " + username + " " + passwd + "\r\n");
            evalBuf = recv();
            // Tags are the single digits 0-9, so the first character identifies the tagged reply
            // to command i. Untagged server lines start with '*' instead.
            while(evalBuf.charAt(0) != i + evalChar) {
                evalBuf = recv();
            }
            // Wrapping modulo 10 keeps the tag to one character, which the charAt(0) checks rely
            // on.
            i = (i + 1) % 10;

            String numMessBuf = "";
            int numMess = 0;
            int recent = 0;
            String recentBuf = "";

            // Select the inbox.
            send(i + " SELECT INBOX\r\n");
            while(true) {
                evalBuf = recv();
                // Parse the number of messages output from server.
                int messInd = evalBuf.indexOf("EXISTS");
                if(messInd != -1)
                {
                   try{
                    // For "* 12 EXISTS\r\n", messInd is 5 and substring(2, 4) gives "12": the
                    // count sits between "* " and the space before the keyword.
                    numMessBuf = evalBuf.substring(2, (messInd - 1));
                    numMess = Integer.parseInt(numMessBuf);
                   }
                   catch(Exception e)
                   {

                   }
                }

                // Parse the number of recent messages output from server.
                int recentInd = evalBuf.indexOf("RECENT");
                if(recentInd != -1)
                {
                    try {
                        recentBuf = evalBuf.substring(2, (recentInd - 1));
                        recent = Integer.parseInt(recentBuf);
                    }
                    catch(Exception e)
                    {

                    }
                }
                // Untagged lines are parsed until the SELECT completion. If several EXISTS lines
                // arrive, the last one wins.
                if(evalBuf.charAt(0) == i + evalChar) {
                    break;
                }
            }

            i = (i + 1) % 10;
            // Logout.
            send(i + " LOGOUT\r\n");
            // evalBuf still holds the SELECT completion, whose tag differs from the new tag, so
            // this reads on to the LOGOUT reply.
            while(evalBuf.charAt(0) != i + evalChar) {
                evalBuf = recv();
            }
            i = (i + 1) % 10;
            close();

			// The returned IDs are the sequence numbers 1..numMess. If no EXISTS line parsed, the
			// array is empty; msg is null only if an exception came earlier.
			msg = new String[numMess];
           for(int j=0; j<numMess; j++)
		   {
				msg[j] = "" + (j+1);  
		   }
		   
		   return msg;
        } catch(Exception e) {}

        return msg;
    }

    // Deletes a message e-mail from the server with ID.
    public void delMail(String username, String passwd, int id) {

        try {
            open("socket://" + server + ":143");
            int evalChar = '0';
            int i = 0;
            recv();
            // Login.
            send(i + " LOGIN " + username + " " + passwd + "\r\n");
            while(recv().charAt(0) != i + evalChar) {}
            i = (i + 1) % 10;

            // Select the inbox.
            send(i + " SELECT INBOX\r\n");
            while(recv().charAt(0) != i + evalChar) {}
            i = (i + 1) % 10;

            // Mark the message as deleted.
            send(i + " STORE " + id + ":" + id + " +FLAGS (\\Deleted)\r\n");
            // Will Return the value of the Stored message in the mailbox.
            while(recv().charAt(0) != i + evalChar) {}
            i = (i + 1) % 10;

            //Expunge the messages marked as deleted.
            send(i + " EXPUNGE\r\n");
            while(recv().charAt(0) != i + evalChar) {}
            i = (i + 1) % 10;

            // Logout.
            send(i + " LOGOUT\r\n");
            while(recv().charAt(0) != i + evalChar) {}
            i = (i + 1) % 10;
            close();
        } catch(Exception e) {}
    }

    // Retrieves an e-mail from the server with ID as a Hashtable.
    public Hashtable getMail(String username, String passwd, int id) {
        Hashtable email = new Hashtable();
      try{
        open("socket://" + server + ":143");
        int evalChar = '0';
        int i = 0;
        recv();
        // Login.
        send(i + " LOGIN " + username + " " + passwd + "\r\n");
        while(recv().charAt(0) != i + evalChar) {}
        i = (i + 1) % 10;

        // Select the inbox.
        send(i + " SELECT INBOX\r\n");
        
        /*message count will be sent
        // plus any message status update*/
        while(recv().charAt(0) != i + evalChar) {}
        i = (i + 1) % 10;
      
           //fetching the header of the message
        send(i + " FETCH " + id + ":" + id + " RFC822.HEADER\r\n");
        String part = "";
        String temp;
        do {
           temp = recv();
           //find the boundary between key and value
           int conInd = temp.indexOf(':');
           if(conInd != -1)
           {
             //everything up to and including the separator is the key
             String key = temp.substring(0, conInd+1); 
           
             //value is rest of the string.
             part = temp.substring(conInd+2, temp.length());
             email.put(key,part);
           }
         }
      while(!temp.startsWith(i + " "));  
      
        // increment i to get new control string tag
        i = (i+1) % 10;

        int size = 0;
         // fetch email body size from the Fetch
        send(i + " FETCH " + id + ":" + id + " RFC822.TEXT\r\n");
         // getting body return value
        temp = recv();
        int openBrace = temp.indexOf('{');
        try   {               
          // extract length of data from the {} braces
          size = Integer.parseInt(temp.substring(openBrace+1, temp.indexOf('}')));
         }   catch(Exception e)      {      }        String body = "";
        // the tagged reply ends the fetch once the body literal is read
        while (size > 0 || temp.charAt(0) != i + evalChar)   {
          temp = recv();
          int lnTemp = temp.length();
          //if you still haven't found all, collect body of mail
          if(size > 0)
          {
            body += temp;
            // The count drops by whole lines including CRLF. With size 10, the lines "hello\r\n"
            // (7) and "hi\r\n" (4) leave -1, so collecting stops.
            size = size - lnTemp;
          }
        }
        i = (i + 1) % 10;       

        email.put("Mail:",body);

        // Logout.
        send(i + " LOGOUT\r\n");
        while(recv().charAt(0) != i + evalChar) {}
        i = (i + 1) % 10;
        close();
        }
        catch(Exception e){}
        return email;
    }
}
