package pl.evronia.pos2;

import android.app.Application;

import com.fenvevo.merchant.CoreState;

/**
 * The host app: sets the embedded payment SDK going.
 */
public class PosApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        CoreState.init(this);
    }
}
