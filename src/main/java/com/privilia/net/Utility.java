/*
 * Builds one pooled HttpClient that all requests share. It is created lazily on first use and
 * applies the same connect and socket timeouts to every request through the default RequestConfig.
 */
package com.privilia.net;

import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

/**
 * 共享的 HttpClient。调用者可关闭并置空 mClient，下次请求时重新创建。
 */
public class Utility {

	/**
	 * The value is in milliseconds and is used for both the connect timeout and the socket read
	 * timeout, so a stalled request fails after about 20 s.
	 */
	public static final int TIMEOUT = 20000;

	public static HttpClient mClient;

	/**
	 * 返回共享的客户端，为空时新建；它遵从系统代理设置 http.proxyHost / http.proxyPort。
	 * 服务器只用 http，连接管理器只注册 http，不加载 SSL 工厂。
	 */
	public static synchronized HttpClient getClient() {
		// The null check and the creation both run inside the synchronized method, so two threads
		// making their first call at once still build only one client.
		if (mClient == null) {
			RequestConfig config = RequestConfig.custom().setConnectTimeout(TIMEOUT)
					.setSocketTimeout(TIMEOUT).build();
			PoolingHttpClientConnectionManager manager = new PoolingHttpClientConnectionManager(
					RegistryBuilder.<ConnectionSocketFactory> create()
							.register("http", PlainConnectionSocketFactory.getSocketFactory()).build());
			mClient = HttpClientBuilder.create().useSystemProperties().setConnectionManager(manager)
					.setDefaultRequestConfig(config).build();
		}
		return mClient;
	}
}
