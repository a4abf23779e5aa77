// Stand-in for the Weibo SDK (not the real SDK): the listener Weibo.authorize reports to, on the UI thread.
package sinaweibo;

import android.os.Bundle;

public interface WeiboDialogListener {

	void onComplete(Bundle values);

	void onError(DialogError e);

	void onCancel();

	void onWeiboException(WeiboException e);
}
