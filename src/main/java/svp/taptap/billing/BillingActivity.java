/*
 * Activity that hands every billing and trial action to a TrialActivityHelper, and calls the
 * helper's hooks from onCreate, onStart, onDestroy and onActivityResult so the helper follows the
 * activity lifecycle.
 */
package svp.taptap.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class BillingActivity extends Activity {
    private final TrialActivityHelper helper;

    /**
     * The helper is made in the constructor, so it already exists when onCreate calls onRestore on
     * it.
     */
    public BillingActivity(){
        helper = new TrialActivityHelper(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        helper.onRestore(savedInstanceState);
    }

    @Override
    protected void onStart(){
        super.onStart();
        helper.onStartHelper();
    }

    @Override
    protected void onDestroy(){
        // The helper saves its trial data and dismisses its dialogs before the framework tears the
        // activity down.
        helper.onDestroyHelper();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        helper.handleActivityResult(requestCode, resultCode, data);
    }

    public void showPromotion(){
        helper.showPromotion();
    }

    public void hidePromotion(){
        helper.hidePromotion();
    }

    public void buyItem(){
        helper.buyItem();
    }

    /**
     * This goes through showError, so the text shown gets an "Error: " prefix.
     */
    public void showAlert(String message){
        helper.showError(message);
    }

    public boolean isPremium(){
        return helper.isPurchased();
    }

    public long getTrialDaysLeft(){
        return helper.getDaysRemaining();
    }
}
