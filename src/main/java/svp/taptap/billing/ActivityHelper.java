/*
 * Holds an activity and a billing object made by m.a from that activity and the application's
 * getBilling() value, and passes lifecycle and activity-result calls on to it; subclasses override
 * these hooks and call super.
 */
package svp.taptap.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.a.a.a.m;

import svp.taptap.MyApplication;

public class ActivityHelper {
    private final Activity activity;
    protected final org.a.a.a.a_2 billing;

    public ActivityHelper(Activity activity){
        billing = m.a(activity, MyApplication.getInstance().getBilling());
        this.activity = activity;
    }

    public Activity getActivity(){
        return activity;
    }

    protected void onRestore(Bundle savedInstanceState){
        billing.e();
    }


    protected void onStartHelper(){

    }

    protected void handleActivityResult(int requestCode, int resultCode, Intent data){
        billing.a(requestCode, resultCode, data);
    }


    protected void onDestroyHelper(){
        billing.a();
    }

}
