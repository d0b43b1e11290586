package start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.internal.FacebookInitProvider;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import api.RestApiManager;
import global.GlobalVariable;

/**
 * The host's part of starting the app under Robolectric (shared by StartApp and the tests): the
 * stand-in server, the content provider the manifest declares, running the main looper (and the
 * held background tasks) while the app's background work finishes, following started activities,
 * and reading what a screen shows.
 */
public final class AppHost {
    private static PausedExecutorService background;

    private AppHost() {
    }

    /** Starts the stand-in server (serverUp), sets up the content providers and resets the app's statics. */
    public static void setUp() throws IOException {
        serverUp();
        Robolectric.setupContentProvider(PicassoProvider.class);
        Robolectric.setupContentProvider(FacebookInitProvider.class);
        // Frames wait for the clock (waitUntil moves it a frame at a time): the sign-in screen asks
        // for a new layout on every layout, which would otherwise keep one idle() busy for ever.
        ShadowChoreographer.setPaused(true);
        // A device grants the manifest's install-time permissions; Robolectric grants none by itself.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.SET_WALLPAPER);
        background = null;
        // The app keeps its session in static fields, which outlive one test's application.
        GlobalVariable.mainContext = null;
        GlobalVariable._pixivUsername = null;
        GlobalVariable._pixivPassword = null;
        GlobalVariable._pixivEmail = null;
        GlobalVariable._pixivDeviceToken = null;
        GlobalVariable._pixivUsernameChanged = true;
        RestApiManager.removePixivAccessToken();
        // So are the Picasso instances, which are bound to an earlier test's main looper.
        try {
            for (Field field : new Field[]{RestApiManager.class.getDeclaredField("_feedPicasso"), RestApiManager.class.getDeclaredField("_pixivPicasso"), Picasso.class.getDeclaredField("singleton")}) {
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the stand-in server on the port of -Dstandin.server unless something listens there. */
    public static void serverUp() throws IOException {
        URI server = URI.create(System.getProperty("standin.server", "http://127.0.0.1:18080"));
        if (!listening(server))
            standin.StandInServer.start(server.getPort());
    }

    /** Stops the stand-in server, so that every request of the app fails as with no connection, until serverUp. */
    public static void serverDown() {
        standin.StandInServer.stop();
    }

    private static boolean listening(URI server) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(server.getHost(), server.getPort()), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * From now on AsyncTasks run only inside waitUntil: a device starts an activity in one go, so
     * no task's result can arrive between its onCreate and onResume.
     */
    public static void holdBackgroundTasks() {
        background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    /** Opens the activity the manifest names as the launcher, as the host would. */
    public static Activity launch() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(launcher, intent).setup().get();
    }

    /** Runs the main looper until the condition holds (background tasks and requests run meanwhile). */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            if (background != null)
                background.runAll();
            shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The next activity the given one started, created and shown; fails if it started none of that class. */
    public static <T extends Activity> T next(Activity from, Class<T> activityClass) {
        Intent intent = nextIntent(from, activityClass);
        if (intent == null)
            throw new AssertionError(activityClass.getSimpleName() + " was not started");
        return Robolectric.buildActivity(activityClass, intent).setup().get();
    }

    /** The next intent the activity started for the given class, skipping others; null if none. */
    public static Intent nextIntent(Activity from, Class<? extends Activity> activityClass) {
        Intent intent;
        while ((intent = shadowOf(from).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(activityClass.getName()))
                return intent;
        }
        return null;
    }

    /** The dialog shown last, if it still shows. */
    public static Dialog showingDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Texts of the TextViews under root that are on screen (an empty EditText gives its hint in brackets). */
    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && view.getGlobalVisibleRect(new Rect())) {
            TextView textView = (TextView) view;
            if (textView.getText().length() > 0)
                texts.add(textView.getText().toString());
            else if (view instanceof EditText && textView.getHint() != null)
                texts.add("[" + textView.getHint() + "]");
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), texts);
    }

    /** Draws the view into a PNG file. */
    public static void screenshot(View view, File file) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
