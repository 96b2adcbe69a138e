/*
 * Speaks a small binary protocol to a notification server on port 17295 of the local host. Each
 * message is a type byte (a messageType ordinal), then a four-byte big-endian payload length, then
 * the payload. Each send method writes through sendMessage and reads a one-byte reply, where 0
 * means accepted. The constructor connects at once and asks TorleTro to shut down if it cannot.
 * sendKeyIn stores the key id that sendKeyOut later reports, and sendPromptRequest consults the
 * handler given to setSessionHandler.
 */
package torletro;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.swing.JOptionPane;

/**
 * Sends notification messages to a local notification server over a socket.
 *
 */
public class NotificationManager {
	
	/**
	 * connectToServer replaces this, and sendMessage calls it after each failed write.
	 */
	private Socket sock;
	private DataInputStream  in;
	private DataOutputStream out;
	
	private byte [] sizeBytes;
	/**
	 * Holds the id of the key last reported in; sendKeyOut sends it and then zeroes it.
	 */
	private byte [] keyBytes;
	
	private KeySessionHandler sessionHandler;
	
	private TorleTro torleTro;
	
	/**
	 * Type of message sent to the notification server.
	 */
	private enum messageType { STARTED, SHUT_DOWN, KEY_IN, KEY_OUT, PROMPT, VERIFY }
	
	/**
	 * As with messageType, these ordinals go on the wire: USER is 0, PROG is 1 and GM is 2, so
	 * reordering changes the protocol.
	 */
	private enum keyType { USER, PROG, GM };
	
	/**
	 * The ordinal is sent as the prompt byte; INVALID is 4.
	 */
	public enum promptType { JOBADMIN, CELLISSUE, KEYMISSIONISSUE, PIN, INVALID };
	
	public NotificationManager( TorleTro cl ) {
		torleTro = cl;
		connectToServer();
		sizeBytes = new byte[4];
		keyBytes  = new byte[8];
	}
	
	private void connectToServer() {
		try {
			// The earlier socket is closed first so that a reconnect does not leave it open.
			if ( sock != null ) {
				sock.close();
			}
			sock = new Socket( InetAddress.getLocalHost(), 17295 );
			in   = new DataInputStream( sock.getInputStream());
			out = new DataOutputStream( sock.getOutputStream());
		}catch( UnknownHostException ex ) {
			System.out.println( "unable to locate host to make connection" );
			JOptionPane.showMessageDialog(torleTro.getFrameRef(), 
											AppRenderer.instance.render("nm.message.no.host"), 
											AppRenderer.instance.render("nm.message.title"), 
											JOptionPane.INFORMATION_MESSAGE);
			// The failure is not rethrown, and in and out keep their earlier values, which are
			// null on the first attempt.
			torleTro.shutdown();
		}catch( IOException ex ) {
			System.out.println("There was a problem with establishing a notification socket");
			JOptionPane.showMessageDialog(torleTro.getFrameRef(), 
											AppRenderer.instance.render("nm.message.bad.socket"), 
											AppRenderer.instance.render("nm.message.title"),
											JOptionPane.INFORMATION_MESSAGE);
			torleTro.shutdown();
		}
	}
	
	public void setSessionHandler( KeySessionHandler handler ) {
		sessionHandler = handler;
	}
	
	public void sendStartUp(){
		int response = 0;
		byte [] message = new byte[5];
		message[0] = (byte) messageType.STARTED.ordinal();
		for ( int k=0; k<4; k++ ){
			message[k+1] = 0;
		}
		try{
			System.out.println("sending start up message");
			sendMessage( message );
			byte temp = in.readByte();
			// Converts the signed reply to 0..255, so a byte of -1 becomes 255.
			if ( temp < 0 ) {
				response = 256 + temp; 
			}else {
				response = temp;
			}
			if ( response == 0 ) {
				System.out.println("start was sent sucessfully");
			}else {
				System.out.println("start got a different response than 0 " + response );
			}
			out.flush();
		}catch( IOException ex ) {
			System.out.println("There was a problem sending a start message.");
		}
	}
	
	public void sendShutdown() {
		int response = 0;
		byte [] message = new byte[5];
		message[0] = (byte) messageType.SHUT_DOWN.ordinal();
		for ( int k=0; k<4; k++ ){
			message[k+1] = 0;
		}
		try{
			System.out.println("sending shut down message");
			sendMessage( message );
			byte temp = in.readByte();
			if ( temp < 0 ) {
				response = 256 + temp; 
			}else {
				response = temp;
			}
			if ( response == 0 ) {
				System.out.println("shut down was sent sucessfully");
			}else {
				System.out.println("shut down got a different response than 0 " + response );
			}
			out.flush();
		}catch( IOException ex ) {
			System.out.println("There was a problem sending a shut down message. " + ex );
		}
	}
	
	public void sendKeyIn( byte [] idBytes, String millivolts, boolean isGM, boolean isProg ) {
		// This keeps a reference to the caller's array rather than a copy, so the zeroing in
		// sendKeyOut also clears the caller's bytes.
		keyBytes = idBytes;
		int response = 0;
		byte [] message = new byte[18];
		message[0] = (byte) messageType.KEY_IN.ordinal();
		// The length is 13: eight id bytes, four voltage bytes and one key type byte. With the
		// header that makes 1 + 4 + 13 = 18 bytes in all.
		sizeBytes = Util.longToFourBEBytes( 13L );// length of the id bytes, volts string and key type
		for ( int k=0; k<4; k++ ){
			message[k+1] = sizeBytes[k];// send the size to follow, as 4 big endian byte representation
		}
		for ( int k=0; k<8; k++ ){
			message[k+1+4] = idBytes[k];// send the id bytes next
		}
		// Only the first four bytes of the text are sent. Text shorter than four bytes throws
		// ArrayIndexOutOfBoundsException, as does an idBytes array shorter than eight.
		byte [] voltBytes = millivolts.getBytes();
		for( int k=0; k<4; k++ ){     // send the voltage, 4 bytes total
			message[k+1+4+8] = voltBytes[k];
		}
		// GM takes precedence when isGM and isProg are both true.
		if ( isGM ) {
			message[17] = (byte) keyType.GM.ordinal();
		}else if ( isProg == true ){
			message[17] = (byte) keyType.PROG.ordinal();
		}else {
			message[17] = (byte) keyType.USER.ordinal();
		}
		try{
			System.out.println("sending key in message");
			sendMessage( message );
			byte temp = in.readByte();
			if ( temp < 0 ) {
				response = 256 + temp; 
			}else {
				response = temp;
			}
			if ( response == 0 ) {
				System.out.println("key_in was sent sucessfully");
			}else {
				System.out.println("key_in got a different response than 0 " + response );
			}
		}catch( IOException ex ) {
			System.out.println("There was a problem sending a key_in message." + ex);
		}
	}
	
	public void sendKeyOut() {
		int response = 0;
		byte [] message = new byte[13];
		message[0] = (byte) messageType.KEY_OUT.ordinal();
		sizeBytes = Util.longToFourBEBytes( 8L );// length of the id bytes only
		for ( int k=0; k<4; k++ ){
			message[k+1] = sizeBytes[k];// send the size to follow, as 4 big endian byte representation
		}
		for ( int k=0; k<8; k++ ){
			message[k+1+4] = keyBytes[k];// send the id bytes next
		}
		// The id is cleared after it is copied, so a second key-out with no new key-in sends eight
		// zero bytes.
		for ( int k=0; k<8; k++ ){
			keyBytes[k] = 0;
		}
		try{
			System.out.println("sending key out message");
			sendMessage( message );
			byte temp = in.readByte();
			if ( temp < 0 ) {
				response = 256 + temp; 
			}else {
				response = temp;
			}
			if ( response == 0 ) {
				System.out.println("key_out was sent sucessfully");
			}else {
				System.out.println("key_out got a different response than 0 " + response );
			}
			out.flush();
		}catch( IOException ex ) {
			System.out.println("There was a problem sending a key_out message." + ex);
		}
	}
	
	public void sendKeyVerify() {
		int response = 0;
		byte [] message = new byte[5];
		message[0] = (byte) messageType.VERIFY.ordinal();
		for ( int k=0; k<4; k++ ){
			message[k+1] = 0;
		}
		try{
			System.out.println("sending key verified message");
			sendMessage( message );
			byte temp = in.readByte();
			if ( temp < 0 ) {
				response = 256 + temp; 
			}else {
				response = temp;
			}
			if ( response == 0 ) {
				System.out.println("key verified was sent sucessfully");
			}else {
				System.out.println("key verified got a different response than 0 " + response );
			}
			out.flush();
		}catch( IOException ex ) {
			System.out.println("There was a problem sending a key verified message.");
		}
	}
	
	/**
	 * Returns -1 for reply 0, any unknown reply, a failed key check or a failed read. Reply 1
	 * returns the int that follows. Reply 2 throws. Reply 3 returns 3 once the key is gone,
	 * otherwise it resends the same request.
	 */
	public int sendPromptRequest( promptType type, boolean isInvalid ) throws InputCanceledException {
		int response = 0;
		byte [] message = new byte[6];
		message[0] = (byte) messageType.PROMPT.ordinal();
		
		sizeBytes = Util.longToFourBEBytes( 1L );// length of message
		for ( int k=0; k<4; k++ ){
			message[k+1] = sizeBytes[k];// send the size to follow, as 4 big endian byte representation
		}
		if ( isInvalid ) {
			message[5] = (byte) promptType.INVALID.ordinal();
		}else {
			message[5] = (byte) type.ordinal();
		}
		
		try{
			while( true ){
				System.out.println("sending prompt request message");
				sendMessage( message );
				// Unlike the other methods, this one keeps the reply signed, so only the values 0
				// to 3 reach the named cases.
				response = in.readByte();
				System.out.println("response was " + response );
				switch ( response ) {
				case 0:
					out.flush();
					return -1;
				case 1:// user entered something
					response = in.readInt();
					System.out.println( "returned prompt = " + response );
					out.flush();
					return response;
				case 2:// user clicked cancel
					out.flush();
					throw new InputCanceledException();
				case 3:
					try {
						System.out.println("is key gone?");
						// Any exception from the check ends the request with -1, including the one
						// thrown when no session handler has been set.
						if ( sessionHandler.isKeyGoneAskOnce() ) {
							System.out.println("yes, sending key out...");
							out.flush();
							// sendKeyOut sends its own message and reads its own reply before 3 is
							// returned.
							sendKeyOut();
							return response;
						}
						System.out.println("going around again...");
					}catch( Exception ex ) {
						out.flush();
						return -1;
					}
					// Leaving the switch lets the loop resend the same six-byte request.
					break;
				default:
					out.flush();
					return -1;
				}
				System.out.println("bottom of while loop...");
			}
		}catch( IOException ex ) {
			System.out.println("There was a problem sending a prompt request message.");
		}
		// Only reached after an IOException: no answer came, so the program asks itself.
		return -1;
	}
	
	public void sendMessage( byte [] message ) {
		// Retries until a write succeeds and reconnects after each failure, with no limit on
		// attempts.
		while ( true ){
			try{
				out.write( message );
				return;
			}catch( IOException ex ) {
				System.out.println("There was a problem sending a message, re-connecting.");
				connectToServer();
			}
		}
	}
	
}
