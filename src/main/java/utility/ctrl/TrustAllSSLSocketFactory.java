/*
 * Builds https sockets for the Apache HTTP client from a private TLS context whose one trust
 * manager accepts every certificate chain, and sets the host-name check to allow any name. Both
 * socket-creating overrides draw their sockets from that context rather than from the
 * superclass's, which was built with a null key store.
 */
package utility.ctrl;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

/** An https socket factory that accepts the cameras' self-signed certificates and any host name. */
public class TrustAllSSLSocketFactory extends SSLSocketFactory {
	private final SSLContext m_sslContext = SSLContext.getInstance("TLS");

	public TrustAllSSLSocketFactory() throws Exception {
		super((KeyStore) null);
		TrustManager trustAll = new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		};
		// No key managers are given, so the client offers no certificate of its own.
		m_sslContext.init(null, new TrustManager[] { trustAll }, new SecureRandom());
		setHostnameVerifier(ALLOW_ALL_HOSTNAME_VERIFIER);
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		return m_sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
	}

	@Override
	public Socket createSocket() throws IOException {
		return m_sslContext.getSocketFactory().createSocket();
	}
}
