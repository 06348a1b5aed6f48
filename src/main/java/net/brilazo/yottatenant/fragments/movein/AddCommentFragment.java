/*
 * Shows a dialog in which the tenant's comment on one move-in room attribute is displayed and,
 * when editable, changed and handed back through CommentsListener under the attribute id.
 * setEssentials has to be called before the dialog's view is created, because onCreateView builds
 * the view from the fields it fills. Approval comments appear read-only, and only when there are
 * any. In read-only mode the submit button is hidden and the comment field is disabled.
 */
package net.brilazo.yottatenant.fragments.movein;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import net.brilazo.yottatenant.R;
import net.brilazo.yottatenant.model.movein.MoveInRoomTypeAttributes;

public class AddCommentFragment extends DialogFragment implements View.OnClickListener {

    private String attributeId;
    private TextView commentsTxt;
    private CommentsListener commentsListener;
    private boolean isDataEditable;
    private String comments;
    private String approver;

    public AddCommentFragment() {
    }

    public static AddCommentFragment newInstance() {
        return new AddCommentFragment();
    }

    /**
     * Copies the attribute's id, comments and approval comments into fields at this moment, so
     * later reassignments on the attributes object are not shown.
     */
    void setEssentials(MoveInRoomTypeAttributes attributes, CommentsListener commentsListener, boolean isEditable) {
        this.commentsListener = commentsListener;
        this.isDataEditable = isEditable;
        attributeId = attributes.attributeId;
        approver = attributes.approvalComments;
        comments = attributes.comments;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getDialog() is null when the fragment is not shown as a dialog; the window setup is then
        // skipped and the view is inflated the same way.
        if (getDialog() != null && getDialog().getWindow() != null) {
            // requestFeature only works before the window gets its content, and DialogFragment
            // sets the content after onCreateView returns.
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().setCanceledOnTouchOutside(true);
            //noinspection ConstantConditions
            getDialog().getWindow().setWindowAnimations(R.style.AddCommentDialogAnimation);
        }
        View v = inflater.inflate(R.layout.movein_comment_layout, container, false);
        InputMethodManager imm = (InputMethodManager)requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
        // Initiate all views here
        commentsTxt = v.findViewById(R.id.tennant_comments);
        commentsTxt.setText(comments);
        // A null or empty approval comment hides the whole approver section.
        if (TextUtils.isEmpty(approver)) {
            v.findViewById(R.id.approver_comments_container).setVisibility(View.GONE);
        } else {
            v.findViewById(R.id.approver_comments_container).setVisibility(View.VISIBLE);
            EditText approverComments = v.findViewById(R.id.approver_comments);
            approverComments.setText(approver);
            // Approval comments are for display only, even when the tenant's comment is editable.
            approverComments.setEnabled(false);

        }
        Button submit = v.findViewById(R.id.add_comment_submit_btn);
        // The click listener is attached only in editable mode, so a read-only dialog has no path
        // to commentsAdded.
        if (isDataEditable)
            submit.setOnClickListener(this);
        else {
            submit.setVisibility(View.GONE);
            commentsTxt.setEnabled(false);
        }
        return v;
    }

    @Override
    public void onClick(View v) {
        if (commentsListener != null) {
            // Sends whatever text is in the field, even if unchanged or empty, keyed by the
            // attribute id; the dialog is dismissed whether or not a listener was set.
            commentsListener.commentsAdded(attributeId, commentsTxt.getText().toString());
        }
        dismiss();
    }

    /**
     * Callback for the submitted comment; the key passed is the attribute id given to
     * setEssentials.
     */
    public interface CommentsListener {
        public void commentsAdded(String key, String comments);
    }
}
