/*
 * Builds a ProgressDialog from a title, message, indeterminate flag, cancelable flag and cancel
 * listener. The dialog is either left hidden for the caller to show later or shown at once.
 */
package app.common;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The spinner shown while a task talks to a server. create builds it, show builds and shows it
 * (the arguments of ProgressDialog.show).
 */
public class LoadingDialog extends ProgressDialog {

    public LoadingDialog(Context context) {
        super(context);
    }

    /**
     * Only configures the dialog; nothing appears until show() is called on it.
     */
    public static LoadingDialog create(Context context, CharSequence title, CharSequence message,
                                       boolean indeterminate, boolean cancelable, OnCancelListener cancelListener) {
        LoadingDialog dialog = new LoadingDialog(context);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setIndeterminate(indeterminate);
        dialog.setCancelable(cancelable);
        dialog.setOnCancelListener(cancelListener);
        return dialog;
    }

    public static LoadingDialog show(Context context, CharSequence title, CharSequence message,
                                     boolean indeterminate, boolean cancelable, OnCancelListener cancelListener) {
        // show reuses create, so both paths set the same fields in the same order.
        LoadingDialog dialog = create(context, title, message, indeterminate, cancelable, cancelListener);
        dialog.show();
        return dialog;
    }
}
