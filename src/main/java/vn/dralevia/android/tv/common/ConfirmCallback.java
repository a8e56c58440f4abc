/*
 * Callback pair a confirm dialog calls on confirm or cancel.
 */
package vn.dralevia.android.tv.common;

public interface ConfirmCallback {
    public void onConfirm();
    public void onCancel();
}
