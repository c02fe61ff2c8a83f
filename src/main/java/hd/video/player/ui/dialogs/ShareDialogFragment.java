/*
 * Shows a list of share targets. A tap reads the link from the host activity through Callback, and
 * for one target also the title, then passes them to the matching App share method. callback is
 * set in onAttach and cleared in onDetach.
 */
package hd.video.player.ui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import hd.video.player.App;
import hd.video.player.R;

/**
 * Lets the user pick where to share the host activity's article. The choices follow the order of
 * R.array.share_options. The dialog closes once a choice is made.
 */
public class ShareDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

    /**
     * Each constant is an item's position in share_options. A position with no constant here, such
     * as 4, falls through to the generic link share.
     */
    private static final int SHARE_FACEBOOK = 0;
    private static final int SHARE_TWITTER = 1;
    private static final int SHARE_WHATSAPP = 2;
    private static final int SHARE_MESSENGER = 3;

    private Callback callback;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast fails when the host does not implement Callback, and it is rethrown with a
            // message that names the interface.
            callback = (Callback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement ShareDialogFragment.Callback.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callback = null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.share_article)
                .setItems(R.array.share_options, this)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The link is read when the user taps, so it matches the host's article at that moment.
        String shareUrl = callback.getShareUrl();
        switch (which) {
            case SHARE_FACEBOOK:
                App.getInstance().shareOnFacebook(shareUrl);
                break;
            case SHARE_TWITTER:
                // Only this target also receives the article title along with the link.
                App.getInstance().shareOnTwitter(callback.getArticleTitle(), shareUrl);
                break;
            case SHARE_WHATSAPP:
                App.getInstance().shareOnWhatsapp(shareUrl);
                break;
            case SHARE_MESSENGER:
                App.getInstance().shareOnMessenger(shareUrl);
                break;
            default:
                App.getInstance().shareLink(shareUrl);
        }
    }

    public interface Callback {

        String getArticleTitle();

        String getShareUrl();
    }
}
