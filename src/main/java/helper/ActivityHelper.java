package helper;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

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
}
