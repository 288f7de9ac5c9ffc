/*
 * Application subclass that adds nothing to Android's default Application.
 */
package xin.XBM_Browser;

import android.app.Application;

public class KeepLiveApp extends Application {
}
