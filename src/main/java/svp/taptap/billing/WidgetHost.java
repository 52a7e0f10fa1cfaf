/*
 * Lets an activity clear its widgets when TrialActivityHelper refreshes the widget list.
 */
package svp.taptap.billing;

public interface WidgetHost {
    void clearWidgets();
}
