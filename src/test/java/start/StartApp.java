/*
 * Starts the app through its launcher intent under Robolectric with native graphics, then prints
 * each screen it reaches with its visible texts and any showing dialog, and saves a PNG of it.
 * Background tasks are held, so every wait in the run goes through AppHost.waitUntil, which runs
 * them and moves the main looper on. When start.user and start.password are both set, it types
 * them into the sign-in screen and clicks sign in. It then shows either the feed, once the ranking
 * list's first row has its picture, or the sign-in screen again if that screen reports failure.
 */
package start;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.malinskiy.superrecyclerview.SuperRecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import zennenia.animeillustfree.R;
import zennenia.photoseekerandroid.FeedActivity;

/**
 * Starts the app the way its host would: the stand-in server, then the launcher activity. Prints
 * the texts the screen shows and saves a screenshot (target/start-*.png). With -Dstart.user and
 * -Dstart.password it then signs in and shows the feed the same way.
 * Run: mvn -q test -Dtest=StartApp [-Dstart.user=standin_user -Dstart.password=standin-pass]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost.setUp();
        // Held before launch, so from here on tasks run only when waitUntil is called and every
        // later step must wait through it.
        AppHost.holdBackgroundTasks();
        Activity activity = AppHost.launch();
        // A condition that is true at once still makes one pass: the queued background tasks run
        // and the main looper runs for one frame.
        AppHost.waitUntil(() -> true);
        show(activity);

        String user = System.getProperty("start.user");
        String password = System.getProperty("start.password");
        // Both properties are needed; with either missing the run ends after the launcher screen.
        if (user == null || password == null)
            return;
        ((EditText) activity.findViewById(R.id.usernameEditText)).setText(user);
        ((EditText) activity.findViewById(R.id.passwordEditText)).setText(password);
        activity.findViewById(R.id.signInButton).performClick();
        Activity[] feed = new Activity[1];
        // Stops at whichever comes first: a started FeedActivity, which startedFeed builds and
        // stores in feed[0], or a visible text starting with "Sign in failed". The one-element
        // array lets the lambda hand the activity out.
        AppHost.waitUntil(() -> (feed[0] = startedFeed(activity)) != null || AppHost.texts(activity.getWindow().getDecorView()).stream().anyMatch(t -> t.startsWith("Sign in failed")));
        if (feed[0] == null) {
            show(activity);
            return;
        }
        // The ranking adapter holds at least one item once its first page has arrived.
        AppHost.waitUntil(() -> {
            SuperRecyclerView ranking = (SuperRecyclerView) feed[0].findViewById(R.id.rankingRV);
            return ranking != null && ranking.getAdapter() != null && ranking.getAdapter().getItemCount() > 0;
        });
        // The first row's picture has come (its loading indicator is hidden).
        AppHost.waitUntil(() -> {
            View row = ((SuperRecyclerView) feed[0].findViewById(R.id.rankingRV)).getRecyclerView().getChildAt(0);
            return row != null && row.findViewById(R.id.loading_indicator).getVisibility() != View.VISIBLE;
        });
        show(feed[0]);
    }

    /**
     * Builds and shows the FeedActivity that from started, or gives null while none has been
     * started; each call consumes the started intents it looks at.
     */
    private static Activity startedFeed(Activity from) {
        Intent intent = AppHost.nextIntent(from, FeedActivity.class);
        return intent == null ? null : Robolectric.buildActivity(FeedActivity.class, intent).setup().get();
    }

    /**
     * Lets one looper pass run first, then prints the activity's name and texts, then the texts of
     * a dialog that still shows, and draws only the activity's own window into the PNG.
     */
    private static void show(Activity activity) throws Exception {
        AppHost.waitUntil(() -> true);
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName() + " ==");
        for (String text : AppHost.texts(root))
            System.out.println(text);
        if (AppHost.showingDialog() != null) {
            System.out.println("-- dialog --");
            for (String text : AppHost.texts(AppHost.showingDialog().getWindow().getDecorView()))
                System.out.println(text);
        }
        // The file name comes from the activity class, so each run overwrites the earlier file for
        // that screen, relative to the working directory.
        File file = new File("target/start-" + activity.getClass().getSimpleName() + ".png");
        AppHost.screenshot(root, file);
        System.out.println("screenshot: " + file.getAbsolutePath());
    }
}
