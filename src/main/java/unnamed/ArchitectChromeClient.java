package unnamed;

import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.evvivo.architect.ArchitectCallbackListener;

/**
 * specific WebChromeClient for forwarding JavaScript alerts to the architect listener
 *
 */
public final class ArchitectChromeClient extends WebChromeClient {
	
	/** listener to inform on JavaScript alerts */
	private final ArchitectCallbackListener architectListener;
	
	/**
	 * constructor 
	 * @param listener listener to provide capturing JS per JS-event-callbacks
	 */
	public ArchitectChromeClient(final ArchitectCallbackListener listener) {
		this.architectListener	= listener;
	}
	
	@Override
	public void onConsoleMessage(String message, int lineNumber,
			String sourceID) {
		super.onConsoleMessage(message, lineNumber, sourceID);
	}

	@Override
	public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
		// With a listener, every alert is confirmed at once, and returning true suppresses the
		// WebView's own dialog.
		if (architectListener != null) {
			
			/* inform listener for JS-callback event */
			architectListener.onJsAlert(message);
			
			/* always confirm JS-alerts */
			result.confirm();
			
			return true;
		}
		
		/* listener not available: default handling */
		return super.onJsAlert(view, url, message, result);
	}

	@Override
	public boolean onJsTimeout() {
		return super.onJsTimeout();
	}
}
