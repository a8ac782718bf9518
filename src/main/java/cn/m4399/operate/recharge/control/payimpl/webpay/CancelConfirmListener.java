/*
 * Closes the payment web dialog once the user confirms leaving it. It then reports the exit
 * through the dialog's callback and marks the dialog closed.
 */
package cn.m4399.operate.recharge.control.payimpl.webpay;

import android.content.DialogInterface;

class CancelConfirmListener implements DialogInterface.OnClickListener {
    final PayKeyListener payKeyListener;
    final DialogInterface keyDialog;

    CancelConfirmListener(PayKeyListener payKeyListener, DialogInterface dialog) {
        this.payKeyListener = payKeyListener;
        this.keyDialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // Dismisses the confirmation prompt first, then cancels the web dialog whose back key
        // opened it.
        dialogInterface.dismiss();
        keyDialog.cancel();

        payKeyListener.dialog.callback.onLeave();
        // With this flag set, PayKeyListener ignores later back presses and the next page start
        // only closes the web view.
        payKeyListener.dialog.closed = true;
    }
}
