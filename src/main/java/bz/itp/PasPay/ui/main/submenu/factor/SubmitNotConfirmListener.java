/*
 * Runs when the user agrees in the two-button message opened by ConfirmClickListener. It sets the
 * factor activity's action to "2" and confirmed to "3", copies the typed description into it and
 * calls submitRegistration. It then closes both the message and the activity's dialog and clears
 * dialogShowing.
 */
package bz.itp.PasPay.ui.main.submenu.factor;

import android.view.View;

class SubmitNotConfirmListener implements View.OnClickListener {

    SubmitNotConfirmListener(ConfirmClickListener confirmClickListener1) {
        confirmListener = confirmClickListener1;
    }

    final ConfirmClickListener confirmListener;


    @Override
    public void onClick(View v) {

        confirmListener.activity.action = "2";
        confirmListener.activity.confirmed = "3";
        confirmListener.activity.description = confirmListener.descriptionView.getText().toString();
        confirmListener.activity.submitRegistration();
        confirmListener.activity.serviceHelper.dismissDialog();
        confirmListener.activity.dialogShowing = false;
        confirmListener.activity.dialog.dismiss();
    }
}
