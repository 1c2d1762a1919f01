// Stand-in for the pelmerio platform, the plug-ins' host.
package com.pelmerio.commons.httpclnt;

public class HttpClientService {

	public HttpClient createHttpClient(String url) {
		return createHttpClient(url, null);
	}

	public HttpClient createHttpClient(String url, HttpClient.Authenticator auth) {
		return new HttpClient(url, auth);
	}
}
