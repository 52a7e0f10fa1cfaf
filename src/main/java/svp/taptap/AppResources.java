/*
 * Holds attribute index constants paired with int arrays that share their prefix. Each constant is
 * a position within its array, so NumberPickerPreference_max (1) selects the second entry of
 * NumberPickerPreference and SignInButton_scopeUris (2) selects the third.
 */
package svp.taptap;

public final class AppResources {
	public static final class Styleables {
	    public static final int LoadingImageView_circleCrop = 0;
	    public static final int LoadingImageView_imageAspectRatio = 1;
	    public static final int LoadingImageView_imageAspectRatioAdjust = 2;
	    public static final int NumberPickerPreference_defaultValue = 0;
	    public static final int NumberPickerPreference_max = 1;
	    public static final int NumberPickerPreference_maxExternal = 2;
	    public static final int NumberPickerPreference_min = 3;
	    public static final int NumberPickerPreference_minExternal = 4;
	    public static final int SignInButton_buttonSize = 0;
	    public static final int SignInButton_colorScheme = 1;
	    public static final int SignInButton_scopeUris = 2;
	    /**
	     * Array lengths match the index constants above: three entries here for indexes 0 to 2,
	     * and five in NumberPickerPreference for indexes 0 to 4.
	     */
	    public static final int[] LoadingImageView = { 2130903041, 2130903044, 2130903045 };
	    public static final int[] NumberPickerPreference = { 2130903043, 2130903046, 2130903047, 2130903048, 2130903049 };
	    public static final int[] SignInButton = { 2130903040, 2130903042, 2130903050 };
	}
}
