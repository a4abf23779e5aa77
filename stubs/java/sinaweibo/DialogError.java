// Stand-in for the Weibo SDK (not the real SDK): the error an authorization reports to its listener.
package sinaweibo;

public class DialogError extends Throwable {

	private static final long serialVersionUID = 1L;

	// message 不可为 null：调用方直接交给 Log.d
	public DialogError(String message) {
		super(message);
	}
}
