/*
 * Wraps a Commons HttpClient that talks to a cell-node web service. Each public method builds one
 * POST (or, for firmware download, a GET) to a base address plus a command name, sends it, and
 * returns the response body, a parsed result, or nothing. The two-argument constructor must run
 * first: it derives the base address and SSL flag from TorleTro.serverURL and applies proxy
 * settings, and every later request reuses that client and base. Requests start from a shared set
 * of fields built by two helpers, one for multipart bodies and one for form-encoded bodies.
 * Non-200 replies go to throwError, which turns them into ServiceException or Exception.
 */
package torletro;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.ByteArrayPartSource;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;
import org.apache.commons.httpclient.protocol.SSLProtocolSocketFactory;

public class TorleTroClient {
	private UIHandler uiHandler;

	/**
	 * Sent as cellNodeID in every request and used to pick the User-Agent cntype; set only by the
	 * two-argument constructor.
	 */
	private String cellNodeID;
	/**
	 * Copied from TorleTro.account once at construction, so later changes to that static are not
	 * seen; when null the catalog field is left out of requests.
	 */
	private String account;
	private String serverAddress;

	/**
	 * Created only by the two-argument constructor; on an instance from the no-arg constructor,
	 * any method that sends a request or closes connections throws NullPointerException.
	 */
	private HttpClient client;
	/**
	 * Written as a side effect of getServerAddress and getFirmwareUpgradeServerAddress; the
	 * constructor reads it right after calling the first of these.
	 */
	private boolean isSSL;
	
	
	
	/**
	 * Leaves every field unset; afterward only getCurrentServerAddress and setCurrentServerAddress
	 * are usable.
	 */
	public TorleTroClient() {
		
	}
	
	public String getCurrentServerAddress() {
		return serverAddress;	
	}
		
	/**
	 * Replaces the base used by most requests; the value must end with '/' because command names
	 * are appended without a separator. getEventRequest and getLockListRequestCommand strip a
	 * FW_Upgrade/ segment from it before use.
	 */
	public void setCurrentServerAddress(final String addr) {
		serverAddress = addr;	
	}
	
	public void closeIdleConnection() {
		// An idle time of 0 ms closes every connection the manager currently holds idle.
		client.getHttpConnectionManager().closeIdleConnections(0);
	}
	
	public TorleTroClient(UIHandler uiHandler, String linkID) {
		this.uiHandler = uiHandler;
		cellNodeID = linkID;

		account = TorleTro.account;

		// The SunJCE provider is loaded by reflection; if it cannot be loaded, the error is shown
		// through uiHandler and construction carries on without it.
		try {
			String secProviderName = "com.sun.crypto.provider.SunJCE";
			Provider secProvider = (Provider) Class.forName(secProviderName).newInstance();
			Security.addProvider(secProvider);
		} catch (Exception e) {
			uiHandler.postError(AppRenderer.instance.render("proxy.error.ssl") + " " + e);
		}

		// Must run before the isSSL test below, because getServerAddress is what sets isSSL from
		// the URL scheme.
		serverAddress = getServerAddress();

		if (isSSL) {
			// Protocol.registerProtocol is global, so this https handler with default port 443
			// applies to every HttpClient in the JVM, not only this one.
			Protocol https = new Protocol("https", (ProtocolSocketFactory) new SSLProtocolSocketFactory(), 443);
			Protocol.registerProtocol("https", https);

			client = new HttpClient();
		} else {
			client = new HttpClient();

		}

		// A proxy is used only when TorleTro.proxyHost is set and proxyPort is nonzero;
		// credentials are added only when both proxy user name and password are set.
		if (isProxyRequired()) {
			HostConfiguration HConf = client.getHostConfiguration();
			HConf.setProxy(TorleTro.proxyHost, TorleTro.proxyPort);

			if (isCertRequired()) {
				Credentials defaultcreds = new UsernamePasswordCredentials(TorleTro.proxyUserName, TorleTro.proxyPassword);

				client.getState()
						.setProxyCredentials(
								new AuthScope(TorleTro.proxyHost, TorleTro.proxyPort, AuthScope.ANY_REALM), defaultcreds);
				// Preemptive authentication sends the proxy credentials with the first request
				// instead of waiting for a 407 challenge.
				client.getParams().setAuthenticationPreemptive(true);
			}
		}
	}

	/**
	 * Maps the first character of cellNodeID to the cntype sent as User-Agent: V gives 1, v gives
	 * 3, Z gives 6, anything else gives 5. The test is case-sensitive, so 'v12' yields cntype=3
	 * and 'z12' yields cntype=5. Only some requests call this.
	 */
	private void setUserAgentHeader(PostMethod method) {
		int type;
		if (cellNodeID.startsWith("V")) {
			type = 1;
		} else if (cellNodeID.startsWith("Z")) {
			type = 6;
		} else if (cellNodeID.startsWith("v")) {
			type = 3;
		} else {
			type = 5;
		}
		method.addRequestHeader(new Header("User-Agent", "cntype=" + type));
	}

	/**
	 * Builds the fields every multipart request starts with; the list is mutable so callers append
	 * their own parts. If the local address cannot be resolved, IPAddress is omitted rather than
	 * failing the request.
	 */
	private List<Part> getCommonReqParts() {
		String IP = null;
		try {
			IP = InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException ex) {
		}

		ArrayList<Part> parts = new ArrayList<Part>();
		parts.add(new StringPart("cellNodeID", cellNodeID));
		if (account != null) {
			parts.add(new StringPart("catalog", account));
		}
		if (IP != null) {
			parts.add(new StringPart("IPAddress", IP));
		}
		return parts;
	}

	/**
	 * Same fields as getCommonReqParts, as name/value pairs for the form-encoded POST bodies used
	 * by requests that send only strings.
	 */
	private List<NameValuePair> getCommonReqParams() {
		String IP = null;
		try {
			IP = InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException ex) {
		}

		ArrayList<NameValuePair> pairs = new ArrayList<NameValuePair>();
		pairs.add(new NameValuePair("cellNodeID", cellNodeID));
		if (account != null) {
			pairs.add(new NameValuePair("catalog", account));
		}
		if (IP != null) {
			pairs.add(new NameValuePair("IPAddress", IP));
		}
		return pairs;
	}

	/**
	 * Generic multipart POST for the map-based requests; map entries are appended after the common
	 * parts in the map's iteration order.
	 */
	private byte[] doPost(String command, Map<String, Object> params) throws IOException, Exception {

		PostMethod method = new PostMethod(serverAddress + command);

		if (isCertRequired()) {
			method.setDoAuthentication(true);
		}

		setUserAgentHeader(method);

		List<Part> parts = getCommonReqParts();
		for (Map.Entry<String, Object> e : params.entrySet()) {
			String paramName = e.getKey();
			Object value = e.getValue();

			// A null value drops the field entirely, so an optional parameter such as newPIN is
			// simply absent from the request.
			if (value == null) {
				// skip
			} else if (value instanceof byte[]) {
				// Byte arrays go as file parts named after the parameter; everything else is sent
				// as text via toString, e.g. Integer 42 becomes "42".
				parts.add(new FilePart(paramName, new ByteArrayPartSource(paramName, (byte[]) value)));
			} else {
				parts.add(new StringPart(paramName, value.toString()));

			}
		}

		method.setRequestEntity(new MultipartRequestEntity(parts.toArray(new Part[parts.size()]), method.getParams()));

		try {
			client.executeMethod(method);

			// throwError returns normally only for status 299; in that case the caller gets null
			// instead of a body.
			if (method.getStatusCode() != HttpStatus.SC_OK) {
				throwError(method);
				return null;
			} else {
				return method.getResponseBody();
			}
		} finally {
			// Runs even when throwError throws, so the connection always goes back to the manager.
			method.releaseConnection();
		}
	}

	/**
	 * Returns true only when the reply is 200 and the body is exactly the string 1; any other 200
	 * body, such as "0" or "1" followed by a newline, gives false.
	 */
	public boolean issueKey(String issueNumber, byte[] status, String keySerial, byte[] GMInfo) throws Exception {

		PostMethod method = new PostMethod(serverAddress + "issueKey.do");
		if (isCertRequired()) {
			method.setDoAuthentication(true);
		}

		List<Part> parts = getCommonReqParts();

		// The value -1 means no number, so the issueNumber field is left out.
		if (!"-1".equals(issueNumber)) {
			parts.add(new StringPart("issueNumber", issueNumber));
		}
		parts.add(new StringPart("keySerial", keySerial));
		parts.add(new FilePart("statusData", new ByteArrayPartSource("statusData", status)));

		if (GMInfo != null) {
			parts.add(new FilePart("GMInfo", new ByteArrayPartSource("GMInfo", GMInfo)));
		}

		method.setRequestEntity(new MultipartRequestEntity(parts.toArray(new Part[0]), method.getParams()));

		try {
			client.executeMethod(method);

			if (method.getStatusCode() != HttpStatus.SC_OK) {
				// Reached only when throwError does not throw (status 299), making the result
				// false.
				throwError(method);
				return false;
			} else {
				return method.getResponseBodyAsString().equals("1");
			}
		} finally {
			method.releaseConnection();
		}

	}

	/**
	 * Reports its outcome through the static TorleTro.needsDedicatedKeyForVault rather than a
	 * return value.
	 */
	public void confirmStatus(byte[] status) throws Exception {
		PostMethod method = new PostMethod(serverAddress + "checkLinkExists.do");
		if (isCertRequired()) {
			method.setDoAuthentication(true);
		}

		List<Part> parts = getCommonReqParts();
		parts.add(new FilePart("statusData", new ByteArrayPartSource("statusData", status)));

		method.setRequestEntity(new MultipartRequestEntity(parts.toArray(new Part[0]), method.getParams()));

		try {
			client.executeMethod(method);
			// Reset before the status is examined, so 200, 241 and 299 all leave false and only
			// 242 sets true; other statuses throw with the flag already false. If executeMethod
			// itself throws, the flag keeps its previous value.
			TorleTro.needsDedicatedKeyForVault = false;
			if (method.getStatusCode() != HttpStatus.SC_OK) {
				if (method.getStatusCode() == 241) {
					TorleTro.needsDedicatedKeyForVault = false;
				} else if (method.getStatusCode() == 242) {
					TorleTro.needsDedicatedKeyForVault = true;
				} else {
					throwError(method);
				}

			}
		} finally {
			method.releaseConnection();
		}
	}

	/**
	 * Issues using a numeric issue number; unlike the password overload, this one also sends the
	 * User-Agent cntype header.
	 */
	public void issueStation(Integer issueNumber, byte[] status) throws Exception {

		PostMethod method = new PostMethod(serverAddress + "issueStation.do");
		if (isCertRequired()) {
			method.setDoAuthentication(true);
		}

		setUserAgentHeader(method);

		List<Part> parts = getCommonReqParts();
		parts.add(new StringPart("issueNumber", issueNumber.toString()));
		parts.add(new FilePart("statusData", new ByteArrayPartSource("statusData", status)));

		method.setRequestEntity(new MultipartRequestEntity(parts.toArray(new Part[0]), method.getParams()));

		try {
			client.executeMethod(method);

			if (method.getStatusCode() != HttpStatus.SC_OK) {
				throwError(method);
			}
		} finally {
			method.releaseConnection();
		}
	}

	/**
	 * Password variant posting to the same issueStation.do command, without the User-Agent header.
	 */
	public void issueStation(String issuePassword, byte[] statusData) throws Exception {
		PostMethod method = new PostMethod(serverAddress + "issueStation.do");
		if (isCertRequired()) {
			method.setDoAuthentication(true);
		}

		List<Part> parts = getCommonReqParts();
		parts.add(new StringPart("issuePassword", issuePassword));
		parts.add(new FilePart("statusData", new ByteArrayPartSource("statusData", statusData)));

		method.setRequestEntity(new MultipartRequestEntity(parts.toArray(new Part[0]), method.getParams()));

		try {
			client.executeMethod(method);

			if (method.getStatusCode() != HttpStatus.SC_OK) {
				throwError(method);
			}
		} finally {
			method.releaseConnection();
		}
	}

	/**
	 * Uploads the scanned card bytes as one file part; returns silently on 200 or 299 and throws
	 * through throwError otherwise.
	 */
	public void issueRFIdCard(byte[] cardScanBytes) throws Exception {
		PostMethod method = new PostMethod(serverAddress + "issueCard.do");
		if (isCertRequired()) {
			method.setDoAuthentication(true);
		}

		List<Part> parts = getCommonReqParts();
		parts.add(new FilePart("cardScanBytes", new ByteArrayPartSource("cardScanBytes", cardScanBytes)));
		method.setRequestEntity(new MultipartRequestEntity(parts.toArray(new Part[0]), method.getParams()));

		try {
			client.executeMethod(method);

			if (method.getStatusCode() != HttpStatus.SC_OK) {
				throwError(method);
			}
		} finally {
			method.releaseConnection();
		}
	}

	/**
	 * Issues this cell node using an issue password.
	 * 
	 * @param issuePassword
	 * @param statusData
	 * @throws Exception
	 */
	public void issueCellNode(String issuePassword, byte[] statusData) throws Exception {

		PostMethod method = new PostMethod(serverAddress + "issue.do");
		if (isCertRequired()) {
			method.setDoAuthentication(true);
		}

		// The type is chosen from the decoded status with encoder checked first, then station, USB
		// key and vault; if none is set the default 1 stays. For example, a status with both
		// isStation and isVault true yields 3.
		KeyStatus KS = new KeyStatus(statusData);
		String type = "1"; // encoder
		if (KS.isEncoder) {
			type = "1";
		} else if (KS.isStation) {
			type = "3"; // WebStation
		} else if (KS.isUSBKey) {
			type = "6";
		} else if (KS.isVault) {
			type = "5";
		}

		// Falls back to the user.name system property when the lookup fails or returns an empty
		// name.
		String hostName;
		try {
			hostName = (InetAddress.getLocalHost()).getHostName();
			if (hostName == null || hostName.length() == 0) {
				hostName = System.getProperty("user.name");
			}
		} catch (UnknownHostException ex) {
			hostName = System.getProperty("user.name");
		}

		List<Part> parts = getCommonReqParts();
		parts.add(new StringPart("hostName", hostName));
		parts.add(new StringPart("issuePassword", issuePassword));
		parts.add(new StringPart("type", type));

		parts.add(new FilePart("statusData", new ByteArrayPartSource("statusData", statusData)));

		method.setRequestEntity(new MultipartRequestEntity(parts.toArray(new Part[0]), method.getParams()));

		try {
			client.executeMethod(method);

			if (method.getStatusCode() != HttpStatus.SC_OK) {
				throwError(method);
			}
		} finally {
			method.releaseConnection();
		}
	}

	/** Issues this cell node using an issue number. */
	public void issueCellNode(Integer issueNumber, byte[] statusData) throws Exception {
		// Same flow as the password overload, but sends issueNumber instead of issuePassword and
		// adds the User-Agent cntype header.
		PostMethod method = new PostMethod(serverAddress + "issue.do");
		if (isCertRequired()) {
			method.setDoAuthentication(true);
		}

		KeyStatus KS = new KeyStatus(statusData);
		String type = "1"; // encoder

		if (KS.isEncoder) {
			type = "1";
		} else if (KS.isStation) {
			type = "3"; // WebStation
		} else if (KS.isUSBKey) {
			type = "6";
		} else if (KS.isVault) {
			type = "5";
		}

		String hostName;
		try {
			hostName = (InetAddress.getLocalHost()).getHostName();
			if (hostName == null || hostName.length() == 0) {
				hostName = System.getProperty("user.name");
			}
		} catch (UnknownHostException ex) {
			hostName = System.getProperty("user.name");
		}

		setUserAgentHeader(method);
		List<Part> parts = getCommonReqParts();
		parts.add(new StringPart("hostName", hostName));
		parts.add(new StringPart("issueNumber", issueNumber.toString()));
		parts.add(new StringPart("type", type));

		parts.add(new FilePart("statusData", new ByteArrayPartSource("statusData", statusData)));

		method.setRequestEntity(new MultipartRequestEntity(parts.toArray(new Part[0]), method.getParams()));

		try {
			client.executeMethod(method);

			if (method.getStatusCode() != HttpStatus.SC_OK) {
				throwError(method);
			}
		} finally {
			method.releaseConnection();
		}
	}

	/**
	 * Form-encoded rather than multipart, since every field is a string; event_type is sent as
	 * decimal text, e.g. 7 becomes "7".
	 */
	public byte[] addCellnodeEvent(String keySerial, int event_type) throws Exception {
		PostMethod method = new PostMethod(serverAddress + "addCellnodeEvent.do");
		if (isCertRequired()) {
			method.setDoAuthentication(true);
		}

		setUserAgentHeader(method);

		List<NameValuePair> params = getCommonReqParams();
		params.add(new NameValuePair("keySerial", keySerial));
		params.add(new NameValuePair("event_type", Integer.toString(event_type)));

		method.setRequestBody(params.toArray(new NameValuePair[0]));

		try {
			client.executeMethod(method);

			if (method.getStatusCode() != HttpStatus.SC_OK) {
				throwError(method);
				return null;
			} else {
				return method.getResponseBody();
			}
		} finally {
			method.releaseConnection();
		}
	}

	/**
	 * Returns the raw configuration body for the given station, or null when the server answers
	 * 299.
	 */
	public byte[] getWebStationConfig(String stationID) throws Exception {
		PostMethod method = new PostMethod(serverAddress + "getWebStationConfig.do");
		if (isCertRequired()) {
			method.setDoAuthentication(true);
		}

		setUserAgentHeader(method);

		List<NameValuePair> params = getCommonReqParams();
		params.add(new NameValuePair("stationID", stationID));

		method.setRequestBody(params.toArray(new NameValuePair[0]));

		try {
			client.executeMethod(method);

			if (method.getStatusCode() != HttpStatus.SC_OK) {
				throwError(method);
				return null;
			} else {
				return method.getResponseBody();
			}
		} finally {
			method.releaseConnection();
		}
	}

	/**
	 * Multipart confirmation carrying the station ID and the event file bytes; nothing is
	 * returned.
	 */
	public void sendWebStationConfigConfirm(String stationID, byte[] eventFile) throws Exception {
		PostMethod method = new PostMethod(serverAddress + "confirmWebStationConfig.do");
		if (isCertRequired()) {
			method.setDoAuthentication(true);
		}

		List<Part> parts = getCommonReqParts();
		parts.add(new StringPart("stationID", stationID));
		parts.add(new FilePart("eventFile", new ByteArrayPartSource("eventFile", eventFile)));

		method.setRequestEntity(new MultipartRequestEntity(parts.toArray(new Part[0]), method.getParams()));

		try {
			client.executeMethod(method);

			if (method.getStatusCode() != HttpStatus.SC_OK) {
				throwError(method);
			}
		} finally {
			method.releaseConnection();
		}
	}

	public byte[] getEventRequest(String keySerial, byte[] status) throws Exception {

		// Removes a FW_Upgrade/ segment if the current base carries one, so this request goes to
		// the plain service path even after setCurrentServerAddress pointed at the upgrade path.
		String localServerAddress = fixFirmwareUpgradeURLIfPresent(serverAddress);

		PostMethod method = new PostMethod(localServerAddress + "getEventRequest.do");
		if (isCertRequired()) {
			method.setDoAuthentication(true);
		}

		setUserAgentHeader(method);

		List<Part> parts = getCommonReqParts();
		parts.add(new StringPart("keySerial", keySerial));
		parts.add(new StringPart("USB", "USB"));

		parts.add(new FilePart("statusData", new ByteArrayPartSource("statusData", status)));

		method.setRequestEntity(new MultipartRequestEntity(parts.toArray(new Part[0]), method.getParams()));

		try {
			client.executeMethod(method);

			if (method.getStatusCode() != HttpStatus.SC_OK) {
				throwError(method);
				return null;
			} else {
				return method.getResponseBody();
			}
		} finally {
			method.releaseConnection();
		}
	}

	/**
	 * Collects the parameters in a map and hands them to doPost: ints are boxed and sent as text,
	 * byte arrays as file parts, and a null events or lockListBytes is dropped rather than sent
	 * empty.
	 */
	public byte[] getSynchronizationCmd(String keySerial, byte[] events, byte[] lockListBytes, byte[] keyStatus, int expTime,
			int programmerCode) throws Exception {

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("keySerial", keySerial);
		params.put("requestTime", Util.getVidexTime());
		params.put("expectedTime", expTime);
		params.put("progCode", programmerCode);
		params.put("status", keyStatus);
		params.put("events", events);
		params.put("locklist", lockListBytes);

		return doPost("getSynchronizationCmd.do", params);
	}

	/**
	 * The returned body is discarded, so the result is conveyed only by whether doPost throws.
	 */
	public void checkCanTouchKey(byte[] keyStatus) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("status", keyStatus);

		doPost("checkCanTouchKey.do", params);
	}

	/**
	 * GMInfo is optional and sent only when non-null; apart from the command name the request
	 * matches initializeKey.
	 */
	public byte[] getGMFactoryConfig(String keySerial, byte[] status, byte[] GMInfo) throws Exception {

		PostMethod method = new PostMethod(serverAddress + "getGMFactoryConfig.do");
		if (isCertRequired()) {
			method.setDoAuthentication(true);
		}

		List<Part> parts = getCommonReqParts();
		parts.add(new StringPart("keySerial", keySerial));
		parts.add(new FilePart("statusData", new ByteArrayPartSource("statusData", status)));

		if (GMInfo != null) {
			parts.add(new FilePart("GMInfo", new ByteArrayPartSource("GMInfo", GMInfo)));
		}

		method.setRequestEntity(new MultipartRequestEntity(parts.toArray(new Part[0]), method.getParams()));
		try {
			client.executeMethod(method);
			if (method.getStatusCode() != HttpStatus.SC_OK) {
				throwError(method);
				return null;
			} else {
				return method.getResponseBody();
			}
		} finally {
			method.releaseConnection();
		}

	}

	public byte[] initializeKey(String keySerial, byte[] status, byte[] GMInfo) throws Exception {
		PostMethod method = new PostMethod(serverAddress + "initializeKey.do");
		if (isCertRequired()) {
			method.setDoAuthentication(true);
		}

		List<Part> parts = getCommonReqParts();
		parts.add(new StringPart("keySerial", keySerial));
		parts.add(new FilePart("statusData", new ByteArrayPartSource("statusData", status)));

		if (GMInfo != null) {
			parts.add(new FilePart("GMInfo", new ByteArrayPartSource("GMInfo", GMInfo)));
		}

		method.setRequestEntity(new MultipartRequestEntity(parts.toArray(new Part[0]), method.getParams()));

		try {
			client.executeMethod(method);

			if (method.getStatusCode() != HttpStatus.SC_OK) {
				throwError(method);
				return null;
			} else {
				return method.getResponseBody();
			}
		} finally {
			method.releaseConnection();
		}
	}

	/**
	 * Sends the local encoder firmware version and reads the reply as java.util.Properties text
	 * into a ServerProperties.
	 */
	public ServerProperties getServerProperties(int myEncoderFirmwareVer) throws Exception {
		PostMethod method = new PostMethod(serverAddress + "getServerProperties.do");
		if (isCertRequired()) {
			method.setDoAuthentication(true);
		}

		setUserAgentHeader(method);

		List<NameValuePair> params = getCommonReqParams();
		params.add(new NameValuePair("myEncoderFirmwareVer", Integer.toString(myEncoderFirmwareVer)));

		method.setRequestBody(params.toArray(new NameValuePair[0]));


		try {
			// The timeout is set on the shared connection manager, so it stays in force for all
			// later requests on this client. TorleTro.timeout is in seconds, e.g. 30 gives 30000
			// ms.
			client.getHttpConnectionManager().getParams().setConnectionTimeout(TorleTro.timeout * 1000); //milliseconds!
			client.executeMethod(method);

			if (method.getStatusCode() != HttpStatus.SC_OK) {
				throwError(method);
				return null;
			} else {
				Properties props = new Properties();
				props.load(new BufferedInputStream(method.getResponseBodyAsStream(), 1024));
				ServerProperties sp = new ServerProperties();

				// productLevel falls back to the key propertylevel; if neither is present,
				// parseInt(null) throws NumberFormatException and no ServerProperties is returned.
				String tmp = props.getProperty("productLevel");
				if (tmp == null) {
					tmp = props.getProperty("propertylevel");
				}
				sp.productLevel = Integer.parseInt(tmp);

				// Every other numeric field defaults to 0 when absent, while path fields stay
				// null; a value that is present but not numeric still throws
				// NumberFormatException.
				tmp = props.getProperty("encoderFirmwareVer");
				sp.encoderFWVer = (tmp != null) ? Integer.parseInt(tmp) : 0;
				sp.encoderFWPath = props.getProperty("encoderFirmwarePath");

				tmp = props.getProperty("stationFirmwareVer");
				sp.stationFWVer = (tmp != null) ? Integer.parseInt(tmp) : 0;
				sp.stationFWPath = props.getProperty("stationFirmwarePath");

				tmp = props.getProperty("webstationFirmwareVer");
				sp.webstationFWVer = (tmp != null) ? Integer.parseInt(tmp) : 0;
				sp.webstationFWPath = props.getProperty("webstationFirmwarePath");

				tmp = props.getProperty("vaultWEBFirmwareVer"); 
				sp.vaultWEBFWVer = (tmp != null) ? Integer.parseInt(tmp) : 0;
				sp.vaultWEBFWPath = props.getProperty("vaultWEBFirmwarePath");

				tmp = props.getProperty("vaultUSBFirmwareVer"); 
				sp.vaultUSBFWVer = (tmp != null) ? Integer.parseInt(tmp) : 0;
				sp.vaultUSBFWPath = props.getProperty("vaultUSBFirmwarePath");
				
				tmp = props.getProperty("vaultRFIDFirmwareVer"); 
				sp.vaultRFIDFWVer = (tmp != null) ? Integer.parseInt(tmp) : 0;
				sp.vaultRFIDFWPath = props.getProperty("vaultRFIDFirmwarePath");


				tmp = props.getProperty("keyFirmware108Ver");
				sp.firmware_108 = (tmp != null) ? Integer.parseInt(tmp) : 0;

				tmp = props.getProperty("keyFirmware109Ver");
				sp.firmware_109 = (tmp != null) ? Integer.parseInt(tmp) : 0;

				tmp = props.getProperty("keyFirmware110Ver");
				sp.firmware_110 = (tmp != null) ? Integer.parseInt(tmp) : 0;

				tmp = props.getProperty("keyFirmware113SWVer");
				sp.software_113 = (tmp != null) ? Integer.parseInt(tmp) : 0;

				tmp = props.getProperty("keyFirmware113HWVer");
				sp.hardware_113 = (tmp != null) ? Integer.parseInt(tmp) : 0;

				tmp = props.getProperty("allowKeyUpdating");
				sp.allowKeyUpdating = (tmp != null) ? Integer.parseInt(tmp) : 0;

				tmp = props.getProperty("issueWithKey");
				sp.issueWithKey = (tmp != null) ? Integer.parseInt(tmp) : 0;

				tmp = props.getProperty("useCopyBypass");
				sp.useCopyBypass = (tmp != null) ? Integer.parseInt(tmp) : 0;

				return sp;
			}
		} finally {
			method.releaseConnection();
		}
	}

	public byte[] downloadCurrentEncoderFirmware(String path) throws Exception {
		final String req;
		if (TorleTro.serverURL.getPath().endsWith("/")) {
			req = TorleTro.serverURL.toString() + path;
		} else {
			req = TorleTro.serverURL.toString() + "/" + path;
		}
		GetMethod method = new GetMethod(req);
		if (isCertRequired()) {
			method.setDoAuthentication(true);
		}

		try {
			client.executeMethod(method);

			if (method.getStatusCode() != HttpStatus.SC_OK) {
				throwError(method);
				return null;
			} else {
				return method.getResponseBody();
			}
		} finally {
			method.releaseConnection();
		}
	}

	/**
	 * newPIN may be null, in which case doPost leaves it out of the request.
	 */
	public byte[] getKeyConfig2(byte[] keyStatus, int progCode, ConfigInfo extraInfo, final String newPIN) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("progCode", progCode);
		params.put("status", keyStatus);
		params.put("newPIN", newPIN);

		byte[] incoming = doPost("getKeyConfig2.do", params);

		// The same response bytes go to extractExtraInfo and then extractConfiguration; the config
		// ID bytes taken from extraInfo between those calls are stored in the static
		// WorkerThread.configBytesFromServer.
		extraInfo.extractExtraInfo(incoming);

		WorkerThread.configBytesFromServer = extraInfo.getConfigIDBytes();

		return extraInfo.extractConfiguration(incoming);
	}

	public byte[] getFirmware(int version, byte[] status, byte[] events, byte[] lockListData, boolean doLatestFirmware)
			throws Exception {
		String address;
		if (doLatestFirmware) {
			address = getFirmwareUpgradeServerAddress();
		} else {
			address = serverAddress;
		}
		PostMethod method = new PostMethod(address + "getFirmware.do");

		if (isCertRequired()) {
			method.setDoAuthentication(true);
		}

		List<Part> parts = getCommonReqParts();
		parts.add(new StringPart("version", Integer.toString(version)));
		if (doLatestFirmware == false) { // manual request
			parts.add(new StringPart("manual", "true"));
		}
		parts.add(new FilePart("status", new ByteArrayPartSource("status", status)));
		parts.add(new FilePart("events", new ByteArrayPartSource("events", events)));
		if (lockListData != null)
			parts.add(new FilePart("lockListData", new ByteArrayPartSource("lockListData", lockListData)));

		method.setRequestEntity(new MultipartRequestEntity(parts.toArray(new Part[0]), method.getParams()));

		// UI messages are posted before the request, so they appear even if the download then
		// fails.
		uiHandler.postOperation(AppRenderer.instance.render("message.recharge.update"));
		uiHandler.postStatus(AppRenderer.instance.render("message.recharge.getfirmware"));

		try {
			client.executeMethod(method);

			if (method.getStatusCode() != HttpStatus.SC_OK) {
				throwError(method);
				return null;
			} else {
				return method.getResponseBody();
			}
		} finally {
			method.releaseConnection();
		}
	}

	/**
	 * Form-encoded request carrying only the common fields and the key serial; a status message is
	 * posted to the UI before sending.
	 */
	public byte[] getGMBytesRequestCommand(String keySerial) throws Exception {
		PostMethod method = new PostMethod(serverAddress + "getGMBytesRequest.do");

		if (isCertRequired()) {
			method.setDoAuthentication(true);
		}

		List<NameValuePair> params = getCommonReqParams();
		params.add(new NameValuePair("keySerial", keySerial));

		method.setRequestBody(params.toArray(new NameValuePair[0]));

		uiHandler.postStatus(AppRenderer.instance.render("message.master.config"));

		try {
			client.executeMethod(method);

			if (method.getStatusCode() != HttpStatus.SC_OK) {
				throwError(method);
				return null;
			} else {
				return method.getResponseBody();
			}
		} finally {
			method.releaseConnection();
		}

	}

	/**
	 * Like getEventRequest, this targets the base without any FW_Upgrade/ segment.
	 */
	public byte[] getLockListRequestCommand(String keySerial, byte[] status) throws Exception {
		
		String localServerAddress = fixFirmwareUpgradeURLIfPresent(serverAddress);
		
		PostMethod method = new PostMethod(localServerAddress + "getLockListBytesRequest.do");

		if (isCertRequired()) {
			method.setDoAuthentication(true);
		}

		List<Part> parts = getCommonReqParts();
		parts.add(new StringPart("keySerial", keySerial));
		parts.add(new FilePart("statusData", new ByteArrayPartSource("statusData", status)));

		method.setRequestEntity(new MultipartRequestEntity(parts.toArray(new Part[0]), method.getParams()));

		uiHandler.postStatus(AppRenderer.instance.render("message.key.locklist"));

		try {
			client.executeMethod(method);


			if (method.getStatusCode() != HttpStatus.SC_OK) {
				throwError(method);
				return null;
			} else {
				return method.getResponseBody();
			}
		} finally {
			method.releaseConnection();
		}
	}

	/**
	 * Picks its address the same way as getFirmware but sends no manual flag in either case.
	 */
	public byte[] getProgConfig(byte[] status, boolean doLatestFirmware) throws Exception {
		String address;
		if (doLatestFirmware) {
			address = getFirmwareUpgradeServerAddress();
		} else {
			address = serverAddress;
		}

		PostMethod method = new PostMethod(address + "getProgConfig.do");

		if (isCertRequired()) {
			method.setDoAuthentication(true);
		}

		List<Part> parts = getCommonReqParts();
		parts.add(new FilePart("status", new ByteArrayPartSource("status", status)));
		method.setRequestEntity(new MultipartRequestEntity(parts.toArray(new Part[0]), method.getParams()));

		try {
			client.executeMethod(method);

			if (method.getStatusCode() != HttpStatus.SC_OK) {
				throwError(method);
				return null;
			} else {
				return method.getResponseBody();
			}
		} finally {
			method.releaseConnection();
		}

	}

	/**
	 * lockListData is optional; eventData is always sent as a file part.
	 */
	public void saveKeyEvents(byte[] eventData, byte[] lockListData, String keySerial) throws Exception {
		PostMethod method = new PostMethod(serverAddress + "saveKeyEvents.do");
		if (isCertRequired()) {
			method.setDoAuthentication(true);
		}

		List<Part> parts = getCommonReqParts();
		parts.add(new StringPart("keySerial", keySerial));
		parts.add(new FilePart("eventData", new ByteArrayPartSource("eventData", eventData)));
		if (lockListData != null)
			parts.add(new FilePart("lockListData", new ByteArrayPartSource("lockListData", lockListData)));

		method.setRequestEntity(new MultipartRequestEntity(parts.toArray(new Part[0]), method.getParams()));

		try {
			client.executeMethod(method);

			if (method.getStatusCode() != HttpStatus.SC_OK) {
				throwError(method);
			}
		} finally {
			method.releaseConnection();
		}
	}

	/**
	 * Returns the status code itself for 200, 240, 241 and 242 so the caller can act on it; other
	 * codes go to throwError, and the 0 return is reached only for 299.
	 */
	public int sendStatusReport(byte[] statusData) throws Exception {
		PostMethod method = new PostMethod(serverAddress + "sendStatusReport.do");
		if (isCertRequired()) {
			method.setDoAuthentication(true);
		}

		List<Part> parts = getCommonReqParts();
		// Unlike the common helpers, this lookup is not caught, so an UnknownHostException reaches
		// the caller before anything is sent.
		String hostAddr = InetAddress.getLocalHost().getHostAddress();
		parts.add(new StringPart("IPAddress", hostAddr));

		if (statusData != null) {
			parts.add(new FilePart("statusData", new ByteArrayPartSource("statusData", statusData)));
		}
		method.setRequestEntity(new MultipartRequestEntity(parts.toArray(new Part[0]), method.getParams()));

		try {
			client.executeMethod(method);
			int status = method.getStatusCode();

			switch (status) {
				case HttpStatus.SC_OK:
				case 240:
				case 241:
				case 242:
					return status;
				default:
					throwError(method);
					return 0;
			}
		} finally {
			method.releaseConnection();
		}
	}

	/**
	 * Only the transport can fail here: the status code is never checked, so any HTTP reply,
	 * including an error status, returns normally. With a null info the request carries only the
	 * common fields.
	 */
	public void sendCardData(LastCardInfo info) throws IOException {
		PostMethod method = new PostMethod(serverAddress + "sendCardData.do");
		if (isCertRequired()) {
			method.setDoAuthentication(true);
		}

		List<Part> parts = getCommonReqParts();

		if (info != null) {
			parts.add(new FilePart("cardBytes", new ByteArrayPartSource("cardBytes", info.cardIDBytes)));
		}
		method.setRequestEntity(new MultipartRequestEntity(parts.toArray(new Part[0]), method.getParams()));

		try {
			client.executeMethod(method);
		} finally {
			method.releaseConnection();
		}
	}

	/**
	 * Turns a non-200 reply into an exception; it returns normally only for 299, which is why the
	 * callers' return statements after it can be reached.
	 */
	private void throwError(HttpMethod method) throws Exception {
		// A 555 body is expected as lines: ERROR, a numeric code, one ignored line, then a message
		// for the user. For example ERROR / 3 / x / Bad input throws ServiceException with the
		// ErrorCode whose ordinal is 3 and message Bad input.
		if (method.getStatusCode() == 555) { // web service exception
			final String txt = method.getResponseBodyAsString();

			BufferedReader reader = new BufferedReader(new StringReader(txt));

			String line = reader.readLine();
			if (line != null && line.equals("ERROR")) {
				line = reader.readLine();
				if (line != null) {
					try {
						int code = Integer.parseInt(line);

						reader.readLine(); // skipped
						final String friendlyMessage = reader.readLine();

						// Codes are matched against enum ordinals, so reordering
						// ServiceException.ErrorCode changes which error each server code maps to;
						// a code with no matching ordinal throws the unrecognized-code exception,
						// which the NumberFormatException handler does not catch.
						for (ServiceException.ErrorCode ec : EnumSet.allOf(ServiceException.ErrorCode.class)) {
							if (ec.ordinal() == code) {
								throw new ServiceException(ec, friendlyMessage);
							}
						}

						throw new Exception("Unrecognized web service exception: #" + code);
					} catch (NumberFormatException ex) {
						// fall through to the generic exception below
					}
				}
			}

			// Reached when the first line is not ERROR, the code line is missing, or the code is
			// not an integer; the whole body goes into the message.
			throw new Exception("Unrecognized web service exception response: " + txt);
		} else if (method.getStatusCode() == 299) {
			// not treated as an error
		} else {
			// For a 500 HTML page, the text from the first <pre> to the last </pre> is printed to
			// standard error before the status-line exception is thrown; DOTALL lets the match
			// span lines and the greedy quantifier takes the widest span.
			if (method.getStatusCode() == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
				Header contentType = method.getResponseHeader("content-type");
				if (contentType != null && contentType.getValue().contains("text/html")) {
					String body = method.getResponseBodyAsString();

					Pattern pat = Pattern.compile("<pre>(.+)</pre>", Pattern.DOTALL | Pattern.MULTILINE);
					Matcher m = pat.matcher(body);

					if (m.find()) {
						System.err.println(method.getStatusLine().toString());
						System.err.println(m.group(1));
						System.err.println();
					}
				}
			}

			throw new Exception(method.getStatusLine().toString());
		}
	}

	/**
	 * Called only from the constructor, so later changes to the proxy statics do not reconfigure
	 * the client.
	 */
	private boolean isProxyRequired() {
		if (TorleTro.proxyHost != null && TorleTro.proxyPort != 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Read on every request, so changing the proxy credentials statics after construction changes
	 * whether setDoAuthentication is called, but not the credentials already stored in the client.
	 */
	private boolean isCertRequired() {
		if (TorleTro.proxyUserName != null && TorleTro.proxyPassword != null) {
			return true;
		} else {
			return false;
		}
	}

	private String getServerAddress() {
		String protocol = TorleTro.serverURL.getProtocol();

		if (protocol.equals("https")) {
			isSSL = true;
		} else {
			isSSL = false;
		}

		String url = TorleTro.serverURL.toString();
		if (!url.endsWith("/")) {
			return (url + "/services/cellnode/");
		}
		return (url + "services/cellnode/");
	}

	/**
	 * Same as getServerAddress but with FW_Upgrade inserted before the services path; it also
	 * rewrites isSSL, which only the constructor reads.
	 */
	private String getFirmwareUpgradeServerAddress() {
		String protocol = TorleTro.serverURL.getProtocol();

		if (protocol.equals("https")) {
			isSSL = true;
		} else {
			isSSL = false;
		}

		String url = TorleTro.serverURL.toString();
		if (!url.endsWith("/")) {
			return (url + "/FW_Upgrade/services/cellnode/");
		}
		return (url + "FW_Upgrade/services/cellnode/");
	}
	
	public static String fixFirmwareUpgradeURLIfPresent(String url){
		boolean doit = url.contains("/FW_Upgrade/");
		String retVal = url;
		if(doit){
			String[] parts = url.split("FW_Upgrade/");
			retVal = parts[0] + parts[1];
		}
		
		return retVal;
	}
}
