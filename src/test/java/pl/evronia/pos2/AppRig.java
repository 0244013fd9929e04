package pl.evronia.pos2;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.fenvevo.backend.MerchantServer;
import com.fenvevo.merchant.Models.FirmwareUpdateInfoModel;
import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.merchant.cardreader.ReaderLibManager;
import com.fenvevo.merchant.ui.Activities.LoginActivity;

import java.net.BindException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Shared setup of the job tests: the merchant-server stand-in on the port of the host's url_production_api
 * setting with one merchant, location granted and known, and the host app's launcher open.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppRig {

    static final String EMAIL = "anna@shop.example", PASSWORD = "Secret-123", COUNTRY = "PL";

    protected MerchantServer server;
    protected MerchantServer.Merchant merchant;
    protected Activity launcher;
    private Intent request;

    @Before
    public void startApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.2297);
        here.setLongitude(21.0122);
        here.setAccuracy(10);
        here.setTime(System.currentTimeMillis());
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        MerchantServer standIn = new MerchantServer(Uri.parse(app.getString(R.string.url_production_api)).getPort());
        for (long end = System.currentTimeMillis() + 60000; ; Thread.sleep(500)) {
            try {
                standIn.start();
                break;
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
            }
        }
        server = standIn;
        merchant = server.addMerchant(EMAIL, PASSWORD, COUNTRY);
        launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
    }

    /**
     * Also ends the reader library and the order model (with the screens listening to it), which live as long as the
     * process, as the end of the process would.
     */
    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
        ReaderLibManager.destroy();
        OrderModel.reset();
        FirmwareUpdateInfoModel.reset();
    }

    /** Clicks the view and runs what the main thread has queued. */
    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Clicks the shown view showing the text and runs what the main thread has queued. */
    protected static void click(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        assertTrue("no " + text + " in " + texts(activity), view != null);
        view.performClick();
        idle();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.isShown()) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Logs in with e-mail and password from the launcher's button. */
    protected LoginActivity login() throws Exception {
        click(launcher, R.id.login);
        LoginActivity login = follow(launcher);
        type(login, com.fenvevo.merchant.R.id.email, EMAIL);
        type(login, com.fenvevo.merchant.R.id.password, PASSWORD);
        click(login, com.fenvevo.merchant.R.id.btn_log_in);
        await("the login", login::isFinishing);
        return login;
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Builds and shows the activity that the given one started last, with the intent it was started with. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T follow(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started by " + from, intent);
        if (from == launcher) {
            request = intent;
        }
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        // The launcher's calls ask for a result; FLAG_ACTIVITY_FORWARD_RESULT hands the caller on.
        if (from == launcher || (intent.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0 && from.getCallingActivity() != null) {
            shadowOf(controller.get()).setCallingActivity(launcher.getComponentName());
        }
        T activity = controller.setup().get();
        idle();
        return activity;
    }

    /** Runs the main thread, with its clock going at real speed, until the condition holds (at most 20 s). */
    protected static void await(String what, BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands the finished activity's result to the launcher's last request and returns what the launcher shows. */
    protected String result(Activity finished) {
        shadowOf(launcher).receiveResult(request, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        return text(launcher, R.id.result);
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The texts a user sees in the view tree: text, or the hint of an empty field. */
    protected static List<String> texts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView) {
            TextView t = (TextView) view;
            CharSequence s = t.getText().length() > 0 ? t.getText() : t.getHint();
            if (s != null && s.length() > 0) {
                out.add(s.toString());
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    protected static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView(), new ArrayList<>());
    }
}
