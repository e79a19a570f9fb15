/*
 * Starts either a subscription screen or the game, once per process. startApp reads the
 * Subscription-URL descriptor property; if present, it builds a SubscriptionCanvas, gives it a
 * query URL assembled from other descriptor properties and shows it, otherwise it falls back to
 * the parent's startGame.
 */
import javax.microedition.lcdui.Display;

public class mrcMIDlet extends MainMidlet {

	public SubscriptionCanvas canvas = null;

	public static mrcMIDlet instance2 = null;
	private static boolean started2 = true;

	public void startApp() {
		String url = getAppProperty("Subscription-URL");
		// started2 is cleared after the first pass, so later startApp calls return at once.
		if (!started2) {
			return;
		}

		if (url == null || url.length() < 1) {// invalid subscription url
			fallback();
		} else {// continue with the subscription app
			try {
				canvas = new SubscriptionCanvas();
				canvas.setFullScreenMode(true);
				buildSubscriptionUrl();
				canvas.start();

			} catch (Exception exc) {
				// ignored
			}
			instance2 = this;
			Display.getDisplay(this).setCurrent(canvas);
		}
		started2 = false;
	}

	public void buildSubscriptionUrl() {
		String value;
		StringBuffer buf = new StringBuffer();
		// Always append the subscription url from the app descriptor
		value = "";
		// Properties are appended as read; a missing one shows up as the text null, since
		// StringBuffer appends null that way.
		buf.append(value = getAppProperty("Subscription-URL"));
		buf.append("?");

		value = getAppProperty("Mserver-SKU-Id");
		buf.append("&p=").append(value);
		value = getAppProperty("Mserver-Carrier-Id");
		buf.append("&c=").append(value);
		value = getAppProperty("HOM_arSource");
		buf.append("&source=").append(value);
		value = getAppProperty("HOM_arPrefix");
		// uuid is HOM_arPrefix followed directly by CarrierDeviceId.
		buf.append("&uuid=").append(value)
				.append(getAppProperty("CarrierDeviceId"));

		value = getAppProperty("Mserver-User-Id");
		buf.append("&msisdn=").append(value);
		value = getAppProperty("CarrierDeviceId");
		buf.append("&subid=").append(value);
		canvas.subscriptionUrl = buf.toString();
		canvas.screenWidth = 240;
		canvas.screenHeight = 320;
		canvas.exitKey = -7;
	}

	public void fallback() {
		try {
			super.startGame();
		} catch (Exception exc) {
			// ignored
		}
	}

	public void quit() {
		super.notifyDestroyed();
	}

}
