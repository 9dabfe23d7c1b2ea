// Stand-in for the Facebook Android SDK 3.x (com.facebook.widget.WebDialog): only the members the project
// calls. The dialog shows nothing from the web; the test or run plays the user: complete(values) answers as
// the Facebook page would on success (for example "post_id", or "request" and "to[0]", ...), and cancel()
// closes it as the user would. Like any window, it cannot be shown over an Activity that has finished.
package com.facebook.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.WindowManager;

import com.facebook.FacebookException;
import com.facebook.Session;

public class WebDialog extends Dialog {

    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    private final String action;
    private final Bundle parameters;
    private OnCompleteListener listener;

    WebDialog(Context context, String action, Bundle parameters) {
        super(context);
        this.action = action;
        this.parameters = parameters;
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // The SDK reports a cancel with FacebookOperationCanceledException. This stub
                // passes a plain FacebookException, so a check for that subclass never matches
                // here.
                finish(null, new FacebookException("User canceled the dialog"));
            }
        });
    }

    /** The dialog's Facebook action: "feed" or "apprequests". */
    public String getAction() {
        return action;
    }

    /** The parameters the dialog was built with. */
    public Bundle getParameters() {
        return parameters;
    }

    @Override
    public void show() {
        if (getOwnerActivity() != null && getOwnerActivity().isFinishing()) {
            throw new WindowManager.BadTokenException("Unable to add window -- is your activity running?");
        }
        super.show();
    }

    /** Completes the dialog with the values the Facebook page sends back on success. */
    public void complete(Bundle values) {
        finish(values, null);
    }

    private void finish(Bundle values, FacebookException error) {
        if (isShowing()) {
            dismiss();
        }
        final OnCompleteListener l = listener;
        listener = null;
        if (l != null) {
            l.onComplete(values, error);
        }
    }

    private abstract static class BuilderBase<CONCRETE extends BuilderBase<?>> {
        private final Context context;
        private final Session session;
        private final String action;
        private final Bundle parameters;
        private OnCompleteListener listener;

        BuilderBase(Context context, Session session, String action, Bundle parameters) {
            if (session == null || !session.isOpened()) {
                throw new FacebookException("Attempted to use a Session that was not open.");
            }
            this.context = context;
            this.session = session;
            this.action = action;
            this.parameters = parameters == null ? new Bundle() : parameters;
        }

        @SuppressWarnings("unchecked")
        public CONCRETE setOnCompleteListener(OnCompleteListener listener) {
            this.listener = listener;
            return (CONCRETE) this;
        }

        public WebDialog build() {
            final WebDialog dialog = new WebDialog(context, action, parameters);
            if (context instanceof Activity) {
                dialog.setOwnerActivity((Activity) context);
            }
            dialog.listener = listener;
            return dialog;
        }
    }

    public static class FeedDialogBuilder extends BuilderBase<FeedDialogBuilder> {
        public FeedDialogBuilder(Context context, Session session, Bundle parameters) {
            super(context, session, "feed", parameters);
        }
    }

    public static class RequestsDialogBuilder extends BuilderBase<RequestsDialogBuilder> {
        public RequestsDialogBuilder(Context context, Session session, Bundle parameters) {
            super(context, session, "apprequests", parameters);
        }
    }
}
