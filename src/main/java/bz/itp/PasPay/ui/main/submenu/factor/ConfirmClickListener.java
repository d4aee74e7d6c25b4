/*
 * Checks that the description field is filled in before asking the user to confirm a not-confirm
 * choice. If the field is empty, it gets an inline error and nothing else happens. Otherwise a
 * two-button message opens, with SubmitNotConfirmListener attached to one button and null for the
 * other.
 */
package bz.itp.PasPay.ui.main.submenu.factor;

import android.view.View;
import android.widget.EditText;

import bz.itp.PasPay_ITP.R;

class ConfirmClickListener implements View.OnClickListener {
    final FactorDetailActivity activity;
    final EditText descriptionView;

    ConfirmClickListener(FactorDetailActivity activity, EditText descriptionView) {
        this.activity = activity;
        this.descriptionView = descriptionView;
    }

    @Override
    public void onClick(View v) {
        // Only zero-length text fails here; text made of spaces alone passes.
        if (descriptionView.getText().toString().isEmpty()) {
            descriptionView.setError(activity.getString(R.string.enterDescription));
        } else {
            activity.serviceHelper.showTwoButtonMessage(
                    activity.getString(R.string.message),
                    activity.getString(R.string.areYouSureForNotConfirm),
                    new SubmitNotConfirmListener(this),
                    null);
        }
    }
}
