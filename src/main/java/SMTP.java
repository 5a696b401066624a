/*
 * Sends one plain-text email through an SMTP exchange on port 25, using Client's open, send, recv
 * and close. It flattens the header values to single lines and dot-stuffs the body, then sends
 * HELO, MAIL FROM, RCPT TO and DATA in that fixed order, reading one reply after each. Only the
 * reply to the message body decides success, and any exception gives false.
 */
import java.util.Calendar;

final class SMTP extends Client {
	// indexed by Calendar.MONTH (0 = January)
	static final public String[] month = { "JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG", "SEP", "OCT", "NOV", "DEC"};

	public SMTP(String server) {
		super(server);
	}
	
	public boolean sendMail(String name, String from, String to, String subject, String message) {
		try {
			name = singleLine(name);
			from = singleLine(from);
			to = singleLine(to);
			subject = singleLine(subject);
			message = dotStuff(message);
			
			open("socket://" + server + ":25");
			
			String header = "";
			
			// Reads the server greeting so that each later recv pairs with its own command.
			recv();

			send("HELO " + server + "\r\n");
			recv();
			
			send("MAIL FROM:" + from + "\r\n");
			recv();
			
			send("RCPT TO:" + to + "\r\n");
			recv();
			
			send("DATA\r\n");
			recv();
		
			header += "Date: " + date() + "\r\n";
	
			header += "From: " + "\"" + name + "\"" + " <" + from + ">" + "\r\n";
			
			header += "Subject: " + subject + "\r\n";
			
			header += "To: <" + to + ">" + "\r\n";			
			
			
			// A blank line separates headers from body, and a lone "." line ends DATA.
			send(header + "\r\n" + message + "\r\n" + "." + "\r\n");
			boolean sent = recv().startsWith("250");
			
			send("QUIT\r\n");
			recv();
			
			close();
			return sent;
		} catch(Exception e) { }
		return false;
	}
	
	/**
	 * Turning CR and LF into spaces keeps each value from starting a new header line or command.
	 */
	private static String singleLine(String s) {
		return (s == null) ? null : s.replace('\r', ' ').replace('\n', ' ');
	}
	
	/**
	 * Doubles the leading dot of each line so no body line looks like the terminator: ".a\n.b"
	 * becomes "..a\n..b".
	 */
	private static String dotStuff(String s) {
		if (s == null) return null;
		if (s.startsWith(".")) s = "." + s;
		return s.replace("\n.", "\n..");
	}
	
	// "DD MON YY hh:mm:ss"
	public String date() {
		String out = "";
		Calendar current_date = Calendar.getInstance();
		
		int date = current_date.get(Calendar.DAY_OF_MONTH);
		out += (date < 10) ? "0" + date + " " : date + " ";
		out += month[current_date.get(Calendar.MONTH)] + " ";
		
		// Keeps the last two digits and zero-pads values below 10.
		int year = current_date.get(Calendar.YEAR) % 100;
		out += (year < 10) ? "0" + year + " " : year + " ";
		
		int hour = current_date.get(Calendar.HOUR_OF_DAY);
		out += (hour < 10) ? "0" + hour + ":" : hour + ":";
		
		int minute = current_date.get(Calendar.MINUTE);
		out += (minute < 10) ? "0" + minute + ":" : minute + ":";
		
		int second = current_date.get(Calendar.SECOND);
		out += (second < 10) ? "0" + second : second + "";
		
		return out;
	}
	
}
