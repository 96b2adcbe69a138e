/*
 * Decodes a fixed 150-byte block of network settings from a raw buffer into public fields. The
 * constructor stores the buffer and the vault flag, then calls parse. parse copies the block from
 * offset 87 for a vault or offset 75 otherwise, and slices it into five four-byte addresses, three
 * padded text fields and a two-byte port. isZero, makeIPString and makeName are the field decoders
 * parse uses.
 */
package torletro;

/**
 * Reads the network settings from the binary values at the settings location
 * for a vault or a non-vault unit.
 *
 */
public class NetworkSettings {
	
	public byte [] rawBytes;
	public byte [] content;
	public boolean isVault;
	
	public String UnitIPStr;
	public String SubnetStr;
	public String GatewayStr;
	public String DNSStr;
	public String ServerIPStr;
	public String ServerName;
	public String Account;
	public String RootDir;
	
	public boolean usesDHCP;
	public int Port;
	
	public NetworkSettings( byte [] bytes, boolean isVault ) {
		this.rawBytes = bytes;
		this.isVault  = isVault;
		parse();
	}
	
	private void parse() {
		content = new byte[150];
		if ( isVault ){
			// rawBytes must hold at least 237 bytes here (87 + 150), or 225 on the other path, or
			// arraycopy throws IndexOutOfBoundsException.
			System.arraycopy( rawBytes,87, content, 0, 150 );
		}else{
			System.arraycopy( rawBytes,75, content, 0, 150 );
		}
		byte [] temp = new byte[4];
		System.arraycopy( content,0, temp, 0, 4 );
		if ( isZero( temp ) ) {
			usesDHCP = true;
		}else {
			usesDHCP = false;
		}
		UnitIPStr  = makeIPString( temp );
		System.arraycopy( content,4, temp, 0, 4 );
		SubnetStr = makeIPString( temp );
		System.arraycopy( content,8, temp, 0, 4 );
		GatewayStr = makeIPString( temp );
		System.arraycopy( content,12, temp, 0, 4 );
		DNSStr = makeIPString( temp );
		System.arraycopy( content,16, temp, 0, 4 );
		ServerIPStr = makeIPString( temp );
		
		temp = new byte[64];
		System.arraycopy( content,20, temp, 0, 64 );
		ServerName = makeName( temp );
		temp = new byte[32];
		System.arraycopy( content,84, temp, 0, 32 );
		Account = makeName( temp );
		System.arraycopy( content,116, temp, 0, 32 );
		RootDir = makeName( temp );
		
		temp = new byte[2];
		System.arraycopy( content,148, temp, 0, 2 );
		Port = Util.twoLEBytesToInt( temp );
	}
	
	private boolean isZero( byte [] bytes ) {
		for ( byte b : bytes ){
			if ( b != 0 ) {
				return false;
			}
		}
		return true;
	}
	
	private String makeIPString( byte [] bytes ) {
		int index = 0;
		StringBuilder sb = new StringBuilder();
		for ( byte b : bytes ){
			String temp = Integer.toString( b & 0xFF );// unsigned
			sb.append( temp );
			if ( index < 3 ) {
				sb.append( "." );
			}
			index++;
		}
		return sb.toString();
	}
	
	private String makeName( byte [] bytes ) {
		// The default charset decodes the bytes. trim also strips NUL padding, because it removes
		// every leading and trailing char up to U+0020.
		return new String( bytes ).trim();
	}
}
