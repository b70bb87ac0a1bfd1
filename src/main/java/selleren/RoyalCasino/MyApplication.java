/*
 * Application subclass whose onCreate adds nothing beyond the platform's default startup.
 */
package selleren.RoyalCasino;

import android.app.Application;

public class MyApplication extends Application{

@Override
public void onCreate() {
    super.onCreate();
}

}
