// Stand-in for the Weibo SDK (not the real SDK): sinaweibo.WeiboException as the app uses it.
// PriviLiaInfo throws it too: status 5502 means "log in first", any other status is an R.string id.
package sinaweibo;

public class WeiboException extends Exception {

	private static final long serialVersionUID = 1L;

	private int mStatusCode;

	public WeiboException(int statusCode) {
		super();
		mStatusCode = statusCode;
	}

	public WeiboException(String message, int statusCode) {
		super(message);
		mStatusCode = statusCode;
	}

	public int getStatusCode() {
		return mStatusCode;
	}
}
