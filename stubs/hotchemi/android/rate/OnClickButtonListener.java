package hotchemi.android.rate;

/**
 * Stand-in for the rate dialog's button listener: which is DialogInterface.BUTTON_POSITIVE
 * (rate now), BUTTON_NEUTRAL (later) or BUTTON_NEGATIVE (never).
 */
public interface OnClickButtonListener {
    void onClickButton(int which);
}
