// Stand-in for android.net.http.AndroidHttpClient (gone from the platform after API 22), for
// this project's build: hands every request on to an Apache HttpClient 4.5 with the user agent.
package android.net.http;

import java.io.IOException;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

@SuppressWarnings("deprecation")
public final class AndroidHttpClient extends CloseableHttpClient {
	private final CloseableHttpClient delegate;

	private AndroidHttpClient(CloseableHttpClient delegate) {
		this.delegate = delegate;
	}

	public static AndroidHttpClient newInstance(String userAgent) {
		// Only the user agent is set; the platform client also had sixty-second timeouts and did
		// not follow redirects.
		return new AndroidHttpClient(HttpClients.custom().setUserAgent(userAgent).build());
	}

	@Override
	protected CloseableHttpResponse doExecute(HttpHost target, HttpRequest request, HttpContext context)
			throws IOException {
		return delegate.execute(target, request, context);
	}

	@Override
	public void close() throws IOException {
		delegate.close();
	}

	@Override
	public HttpParams getParams() {
		return delegate.getParams();
	}

	@Override
	public ClientConnectionManager getConnectionManager() {
		return delegate.getConnectionManager();
	}
}
