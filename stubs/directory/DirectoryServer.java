/*
 * Stand-in for the sign-in directory service that Spin's clients reach at
 * "spin.directory": POST /servlet/DirectoryServiceServlet with the method in
 * the header "method".  Accounts are kept in memory; mail (activation keys,
 * new passwords, relayed mail) is written as files to a folder instead of
 * being sent.  The result is answered in the header SpinDirectoryResult
 * (200 done, 400 refused with a "message" header, 450 wrong password,
 * 460 email taken).
 *
 * Usage: DirectoryServer <port> <mail folder> [<keystore> <keystore password>]
 * With a keystore (JKS or PKCS12) it serves HTTPS, as the clients expect;
 * their JVM must then trust its certificate (javax.net.ssl.trustStore).
 * Over HTTPS it asks for the client's certificate: a peer that shows its peer
 * certificate (javax.net.ssl.keyStore) is remembered, and method 43 names as
 * relay the last remembered peer, other than the one asking, whose address
 * and port (from its certificate) accept a connection now.
 */
package directory;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class DirectoryServer implements HttpHandler {

	static final int OK = 200;
	static final int REFUSED = 400;
	static final int WRONG_PASSWORD = 450;
	static final int DUPLICATE_EMAIL = 460;

	/** An account of the directory. */
	static class Account {
		String accountId;
		String email;
		String passwordHash;
		String partnerId = "1";
	}

	/** A requested activation key, waiting for the account to be created. */
	static class PendingKey {
		String key;
		String email;
	}

	private final Map accounts = new HashMap();   // account id -> Account
	private final Map pending = new HashMap();    // email -> PendingKey
	private final Map peers = new LinkedHashMap(); // peer id -> certificate, the last seen last
	private final File mailFolder;
	private final SecureRandom random = new SecureRandom();

	DirectoryServer(File mailFolder) {
		this.mailFolder = mailFolder;
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("Usage: DirectoryServer <port> <mail folder> [<keystore> <keystore password>]");
			System.exit(1);
		}
		int port = Integer.parseInt(args[0]);
		File mail = new File(args[1]);
		mail.mkdirs();
		HttpServer server;
		if (args.length >= 4) {
			char[] password = args[3].toCharArray();
			KeyStore ks = KeyStore.getInstance(args[2].toLowerCase().endsWith(".p12") ? "PKCS12" : "JKS");
			InputStream in = new FileInputStream(args[2]);
			ks.load(in, password);
			in.close();
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, password);
			SSLContext ssl = SSLContext.getInstance("TLS");
			// peers show certificates of their own CA: take any, they only name the peer
			ssl.init(kmf.getKeyManagers(), new TrustManager[] { new X509TrustManager() {
				public void checkClientTrusted(X509Certificate[] chain, String authType) { }
				public void checkServerTrusted(X509Certificate[] chain, String authType) { }
				public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
			} }, null);
			HttpsServer https = HttpsServer.create(new InetSocketAddress(port), 0);
			https.setHttpsConfigurator(new HttpsConfigurator(ssl) {
				public void configure(HttpsParameters params) {
					SSLParameters parameters = getSSLContext().getDefaultSSLParameters();
					parameters.setWantClientAuth(true);
					params.setSSLParameters(parameters);
				}
			});
			server = https;
		} else {
			server = HttpServer.create(new InetSocketAddress(port), 0);
		}
		server.createContext("/servlet/DirectoryServiceServlet", new DirectoryServer(mail));
		server.start();
		System.out.println("Directory service on port " + port + (args.length >= 4 ? " (HTTPS)" : " (HTTP)") + ", mail to " + mail);
	}

	public void handle(HttpExchange exchange) throws IOException {
		Headers response = exchange.getResponseHeaders();
		byte[] body = new byte[0];
		int result;
		String peerId = null;
		try {
			if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
				exchange.sendResponseHeaders(405, -1);
				exchange.close();
				return;
			}
			Headers request = exchange.getRequestHeaders();
			int method = Integer.parseInt(request.getFirst("method").trim());
			peerId = rememberPeer(exchange);
			byte[] data = readAll(exchange.getRequestBody());
			if (method == 25) {
				result = relayMail(request, data, response);
			} else {
				Map form = parseForm(new String(data, "ISO-8859-1"));
				synchronized (this) {
					switch (method) {
					case 0: result = generateKey(form, response); break;
					case 5: result = resetPassword(form, response); break;
					case 6: result = changePassword(form, response); break;
					case 7: result = changeEmail(form, response); break;
					case 10: result = createAccount(form, response); break;
					case 15: result = login(form, response); break;
					case 460: result = findByEmail((String) form.get("email")) == null ? OK : DUPLICATE_EMAIL; break;
					case 43: body = findRelay(peerId, response); result = body.length > 0 ? OK : REFUSED; break;
					case 50:
						response.set("EXTIP", exchange.getRemoteAddress().getAddress().getHostAddress());
						result = OK;
						break;
					default: result = refuse(response, "Unknown method " + method);
					}
				}
			}
		} catch (Exception e) {
			result = refuse(response, "Bad request: " + e);
		}
		response.set("SpinDirectoryResult", String.valueOf(result));
		exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
		exchange.close();
		System.out.println(new Date() + " " + exchange.getRemoteAddress() + (peerId != null ? " peer " + peerId : "") + " -> " + result);
	}

	/**
	 * Remembers the peer certificate the client showed, if any.
	 * @return the id of the peer that asks, or null
	 */
	private String rememberPeer(HttpExchange exchange) {
		if (!(exchange instanceof HttpsExchange))
			return null;
		try {
			Certificate[] chain = ((HttpsExchange) exchange).getSSLSession().getPeerCertificates();
			X509Certificate certificate = (X509Certificate) chain[0];
			String id = field(certificate, "PEERID");
			if (id == null)
				return null;
			synchronized (this) {
				peers.remove(id);
				peers.put(id, certificate);
			}
			return id;
		} catch (Exception e) {
			return null; // no client certificate
		}
	}

	/**
	 * 43: names a relay peer: the last remembered peer other than the asking one
	 * that accepts a connection at the address and port of its certificate.
	 * @return the certificate (DER) in the body, the peer id in header relayid; none: empty
	 */
	private byte[] findRelay(String asking, Headers response) throws Exception {
		Object[] ids = peers.keySet().toArray();
		for (int i = ids.length - 1; i >= 0; i--) {
			X509Certificate certificate = (X509Certificate) peers.get(ids[i]);
			if (ids[i].equals(asking) || !accepts(field(certificate, "CN"), field(certificate, "PORT")))
				continue;
			response.set("relayid", (String) ids[i]);
			return certificate.getEncoded();
		}
		refuse(response, "No relay peer is reachable");
		return new byte[0];
	}

	private static boolean accepts(String host, String port) {
		try {
			Socket socket = new Socket();
			socket.connect(new InetSocketAddress(host, Integer.parseInt(port)), 1000);
			socket.close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** CN, or a SPIN field NAME[value] of the certificate's subject. */
	private static String field(X509Certificate certificate, String name) {
		String subject = certificate.getSubjectX500Principal().toString();
		Matcher m = Pattern.compile(name.equals("CN") ? "CN=([^,]*)" : name + "\\[([^\\]]*)\\]").matcher(subject);
		return m.find() ? m.group(1) : null;
	}

	private int refuse(Headers response, String message) {
		response.set("message", message);
		return REFUSED;
	}

	/** 0: mails an activation key for a new account to the email. */
	private int generateKey(Map form, Headers response) throws IOException {
		String email = lower((String) form.get("email"));
		if (email == null || email.indexOf('@') < 1)
			return refuse(response, "Invalid email address");
		if (findByEmail(email) != null)
			return refuse(response, "An account already exists for " + email);
		PendingKey key = new PendingKey();
		key.email = email;
		key.key = UUID.randomUUID().toString().replace("-", "").toUpperCase();
		pending.put(email, key);
		writeMail(email, "Your activation key", "Your activation key is: " + key.key + "\r\n");
		return OK;
	}

	/** 10: creates the account of an email whose activation key is given. */
	private int createAccount(Map form, Headers response) {
		String email = lower((String) form.get("email"));
		String password = (String) form.get("password");
		String key = (String) form.get("key");
		PendingKey pendingKey = (PendingKey) pending.get(email);
		if (pendingKey == null || key == null || !pendingKey.key.equalsIgnoreCase(key.trim()))
			return refuse(response, "Invalid activation key");
		if (password == null || password.length() == 0)
			return refuse(response, "A password is required");
		if (findByEmail(email) != null)
			return refuse(response, "An account already exists for " + email);
		Account account = new Account();
		// the client takes the activation key as the account's id
		account.accountId = pendingKey.key.toUpperCase();
		account.email = email;
		account.passwordHash = hash(password);
		accounts.put(account.accountId, account);
		pending.remove(email);
		return OK;
	}

	/** 15: checks an email and password, answers the account's details. */
	private int login(Map form, Headers response) {
		Account account = findByEmail((String) form.get("email"));
		String password = (String) form.get("password");
		if (account == null || password == null || !account.passwordHash.equalsIgnoreCase(hash(password)))
			return refuse(response, "Wrong email or password");
		response.set("partnerid", account.partnerId);
		response.set("email", account.email);
		response.set("realname", "");
		response.set("username", account.email.substring(0, account.email.indexOf('@')));
		response.set("thumbnailType", "");
		response.set("accountid", account.accountId);
		return OK;
	}

	/** 5: gives the account a new password, mailed to its email; answers its hash. */
	private int resetPassword(Map form, Headers response) throws IOException {
		Account account = (Account) accounts.get(upper((String) form.get("accountid")));
		if (account == null)
			return refuse(response, "Unknown account");
		byte[] bytes = new byte[6];
		random.nextBytes(bytes);
		String password = hex(bytes).toLowerCase();
		account.passwordHash = hash(password);
		writeMail(account.email, "Your new password", "Your new password is: " + password + "\r\n");
		response.set("hash", account.passwordHash);
		return OK;
	}

	/** 6: changes the password when the old one is right; answers the new hash. */
	private int changePassword(Map form, Headers response) {
		Account account = (Account) accounts.get(upper((String) form.get("accountid")));
		if (account == null)
			return refuse(response, "Unknown account");
		String oldPassword = (String) form.get("oldPassword");
		String newPassword = (String) form.get("newPassword");
		if (oldPassword == null || !account.passwordHash.equalsIgnoreCase(hash(oldPassword))) {
			response.set("message", "Wrong password");
			return WRONG_PASSWORD;
		}
		if (newPassword == null || newPassword.length() == 0)
			return refuse(response, "A password is required");
		account.passwordHash = hash(newPassword);
		response.set("hash", account.passwordHash);
		return OK;
	}

	/** 7: changes the email when the password is right and the email is free. */
	private int changeEmail(Map form, Headers response) {
		Account account = (Account) accounts.get(upper((String) form.get("accountid")));
		if (account == null)
			return refuse(response, "Unknown account");
		String password = (String) form.get("password");
		String email = lower((String) form.get("email"));
		if (password == null || !account.passwordHash.equalsIgnoreCase(hash(password))) {
			response.set("message", "Wrong password");
			return WRONG_PASSWORD;
		}
		if (email == null || email.indexOf('@') < 1)
			return refuse(response, "Invalid email address");
		Account other = findByEmail(email);
		if (other != null && other != account) {
			response.set("message", "Email already in use");
			return DUPLICATE_EMAIL;
		}
		account.email = email;
		return OK;
	}

	/**
	 * 25: relays a mail: the headers name sender, recipient, subject and the
	 * lengths of the text, the HTML and the attachments that follow in the body.
	 */
	private int relayMail(Headers request, byte[] data, Headers response) throws IOException {
		String to = request.getFirst("toAddress");
		String from = request.getFirst("fromAddress");
		String subject = request.getFirst("subject");
		int textLength = Integer.parseInt(request.getFirst("textLength").trim());
		int htmlLength = Integer.parseInt(request.getFirst("HTMLLength").trim());
		String list = request.getFirst("AttachmentList");
		list = list == null ? "" : URLDecoder.decode(list, "UTF-8");
		if (to == null || textLength + htmlLength > data.length)
			return refuse(response, "Incomplete mail");

		File folder = mailFolder(to);
		StringBuffer mail = new StringBuffer();
		mail.append("From: ").append(from).append("\r\n");
		mail.append("To: ").append(to).append("\r\n");
		mail.append("Subject: ").append(subject).append("\r\n\r\n");
		mail.append(new String(data, 0, textLength, "UTF-8"));
		if (htmlLength > 0)
			mail.append("\r\n\r\n--- HTML ---\r\n").append(new String(data, textLength, htmlLength, "UTF-8"));
		int offset = textLength + htmlLength;
		if (list.length() > 0) {
			String[] attachments = list.split("\\?");
			for (int i = 0; i < attachments.length; i++) {
				String[] parts = attachments[i].split(":", 3);
				int size = Integer.parseInt(parts[0]);
				if (offset + size > data.length)
					return refuse(response, "Incomplete attachment " + parts[1]);
				File file = new File(folder, new File(parts[1]).getName());
				FileOutputStream out = new FileOutputStream(file);
				out.write(data, offset, size);
				out.close();
				offset += size;
				mail.append("\r\n\r\n--- Attachment: ").append(file.getName()).append(" (").append(parts.length > 2 ? parts[2] : "").append(") ---");
			}
		}
		write(new File(folder, "mail.txt"), mail.toString());
		return OK;
	}

	private void writeMail(String to, String subject, String text) throws IOException {
		write(new File(mailFolder(to), "mail.txt"), "From: directory\r\nTo: " + to + "\r\nSubject: " + subject + "\r\n\r\n" + text);
	}

	private File mailFolder(String to) {
		String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(new Date());
		File folder = new File(mailFolder, stamp + " " + to.replaceAll("[^A-Za-z0-9@._-]", "_"));
		folder.mkdirs();
		return folder;
	}

	private static void write(File file, String text) throws IOException {
		// whole or not at all, for whoever reads the mail folder meanwhile
		File part = new File(file.getPath() + ".part");
		FileOutputStream out = new FileOutputStream(part);
		out.write(text.getBytes("UTF-8"));
		out.close();
		part.renameTo(file);
	}

	private Account findByEmail(String email) {
		if (email == null)
			return null;
		for (Iterator i = accounts.values().iterator(); i.hasNext();) {
			Account account = (Account) i.next();
			if (account.email.equalsIgnoreCase(email.trim()))
				return account;
		}
		return null;
	}

	private static String lower(String s) {
		return s == null ? null : s.trim().toLowerCase();
	}

	private static String upper(String s) {
		return s == null ? null : s.trim().toUpperCase();
	}

	/**
	 * The password hash in the form the clients keep (Account.hashString):
	 * SHA-1, its bytes in hex from the last to the first.
	 */
	static String hash(String password) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA").digest(password.getBytes());
			byte[] reversed = new byte[digest.length];
			for (int i = 0; i < digest.length; i++)
				reversed[i] = digest[digest.length - 1 - i];
			return hex(reversed);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String hex(byte[] bytes) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < bytes.length; i++) {
			sb.append(Character.forDigit((bytes[i] >> 4) & 0xf, 16));
			sb.append(Character.forDigit(bytes[i] & 0xf, 16));
		}
		return sb.toString().toUpperCase();
	}

	private static Map parseForm(String body) throws IOException {
		Map form = new HashMap();
		if (body.length() == 0)
			return form;
		String[] pairs = body.split("&");
		for (int i = 0; i < pairs.length; i++) {
			int eq = pairs[i].indexOf('=');
			if (eq < 0)
				form.put(URLDecoder.decode(pairs[i], "UTF-8"), "");
			else
				form.put(URLDecoder.decode(pairs[i].substring(0, eq), "UTF-8"), URLDecoder.decode(pairs[i].substring(eq + 1), "UTF-8"));
		}
		return form;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) != -1)
			out.write(buf, 0, n);
		in.close();
		return out.toByteArray();
	}
}
