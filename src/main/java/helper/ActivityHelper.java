package helper;

import android.app.Activity;
import android.os.Handler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import global.GlobalConstant;

public class ActivityHelper {
    static ArrayList<WeakReference<Activity>> stackActivities = new ArrayList<>();
    static int ACTIVITY_STACK_THRESHOLD = 10;

    public static void addActivityToStack(Activity activity){
        if(stackActivities.size() >= ACTIVITY_STACK_THRESHOLD){
            Activity act = stackActivities.remove(0).get();
            if(act != null){
                act.finish();
                System.gc();
            }
        }
        stackActivities.add(new WeakReference<Activity>(activity));
    }

    public static void removeActivityFromStack(Activity activity){
        for (WeakReference<Activity> act:stackActivities) {
            if(act.get() == activity){
                stackActivities.remove(act);
                break;
            }
        }
    }

    /**
     * Runs the retry of a failed request after GlobalConstant.REQUEST_API_RETRY_DELAY, and only
     * while the activity is still open then: a request that keeps failing is neither sent again
     * at once nor after the screen closed.
     */
    public static void retryWhileOpen(final Activity activity, final Runnable retry){
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(!activity.isFinishing())
                    retry.run();
            }
        }, GlobalConstant.REQUEST_API_RETRY_DELAY);
    }
}
