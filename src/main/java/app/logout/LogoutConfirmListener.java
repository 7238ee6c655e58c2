/*
 * Runs the logout confirmation. confirmLogout refuses while a sync is running. When the given id
 * has no pending data it resets the profiles at once; otherwise it shows a data-loss
 * ConfirmDialog. That dialog reports back through onClick, which resets only when ConfirmDialog's
 * current tag is the data-loss tag logged just before the dialog was shown. Resetting clears every
 * stored profile and asks the host activity to refresh on the UI thread.
 */
package app.logout;

import android.content.DialogInterface;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.QuanoTo.R;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.common.ConfirmDialog;
import com.cylara.mobiaudit.common.ErrorDialog;
import com.cylara.mobiaudit.model.PendingSyncChecker;
import com.cylara.mobiaudit.model.ProfileStore;
import com.cylara.mobiaudit.model.localization.StringResources;
import com.cylara.mobiaudit.sync.SyncState;

/**
 * Listener for confirmation in the logout flow.
 */
public class LogoutConfirmListener implements DialogInterface.OnClickListener {
    
    /**
     * Supplies the fragment manager for both dialogs, the string resource for the warning text and
     * the host activity used by resetAndRefresh.
     */
    private final Fragment fragment;
    
    public LogoutConfirmListener (Fragment fragment) {
        this.fragment = fragment;
    }

    /**
     * The sync check comes first, so a logout never starts while SyncState reports syncing, even
     * when nothing is pending.
     */
    public void confirmLogout (String id) {
        if ( SyncState.getInstance().syncing) {
            showError( localize(  "R.string.message_error_syncing" ));
            return;
        }

        if ( !PendingSyncChecker.getInstance().hasPending(id) ) {
            resetAndRefresh();
            return;
        }

        showDataLossDialog();
    }


    private void showError (String message) {
        showError(message, null);
    }

    /**
     * The one-argument overload passes null here for the exception.
     */
    private void showError (String message, Exception exception) {
        ErrorDialog dialog = ErrorDialog.newInstance();
        dialog.setTitle(localize("R.string.title_error"));
        dialog.setMessage(message);
        dialog.setException(exception);
        dialog.setButtonText(localize("R.string.button_ok"));
        
        FragmentManager fm = fragment.getFragmentManager();
        dialog.show(fm, "message_error");
    }

    private void showDataLossDialog() {
        ConfirmDialog.logEvent("DIALOG_CONFIRM_DATA_LOSS");

        ConfirmDialog dialog = ConfirmDialog.newInstance();
        dialog.setTitle(localize("title_warning"));
        dialog.setMessage(fragment.getString(R.string.message_logout_inbox_not_synced));
        dialog.setPositiveText(localize( "R.string.string_yes" ));
        dialog.setNegativeText(localize("R.string.string_no"));

        // The listener is registered statically on ConfirmDialog, which is how onClick receives
        // this dialog's clicks.
        ConfirmDialog.setListener(this);

        FragmentManager fm = fragment.getFragmentManager();
        dialog.show(fm, "confirmDialog");
    }

    private String localize (String key) {
        return StringResources.getInstance().get(key);
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The action is chosen by the current tag, not by the button index; the tag must match the
        // value passed to logEvent in showDataLossDialog.
        String tag = ConfirmDialog.getCurrentTag();
        if ( "DIALOG_CONFIRM_DATA_LOSS".equals(tag)) {
            resetAndRefresh();
        }
    }

    private void resetAndRefresh() {
        final ProfileStore profileStore = ProfileStore.getInstance();
        // With no stored profiles nothing is cleared and no refresh is requested.
        if ( profileStore.getProfiles().size() > 0 ) {
            profileStore.clearProfiles();
            // The fragment's activity must be a MobiAudit, or this cast throws ClassCastException;
            // the refresh itself is posted to the UI thread.
            final MobiAudit mobiaudit = (MobiAudit) fragment.getActivity();
            mobiaudit.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mobiaudit.refreshHost();
                }
            });
        }
    }
}
