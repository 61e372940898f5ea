/*
 * Shows a share sheet built from the dialog_share layout with three tappable areas: a cancel text
 * and two rows, one for each listener the caller passes in. Every tap first dismisses the dialog.
 * The two rows then pass the tapped view on to their listener if one was given, so either listener
 * may be null.
 */
package com.megvii.cubelive.dialog;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.megvii.cubelive.R;

/**
 * Suppresses the lint check that flags fragments whose constructor takes arguments, as this one
 * does.
 */
@SuppressLint("ValidFragment")
public class ShareDialog extends BaseFragmentDialog
{
    private View.OnClickListener wxFriendsListener;
    private View.OnClickListener bottomListener;

    public ShareDialog(View.OnClickListener wxFriendsListener, View.OnClickListener bottomListener)
    {

        this.wxFriendsListener = wxFriendsListener;
        this.bottomListener = bottomListener;
    }

    @Override
    protected void setupDialog()
    {
        // Lets a tap outside the content close the dialog, which has the same outcome as the
        // cancel text.
        getDialog().setCanceledOnTouchOutside(true);
    }

    @Override
    public int getTheme()
    {
        return 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.dialog_share, null);
        TextView tv_cancel = (TextView) view.findViewById(R.id.tv_cancel);

        LinearLayout llWxFriends = (LinearLayout) view.findViewById(R.id.ll_wx_friends);
        LinearLayout llBottom = (LinearLayout) view.findViewById(R.id.ll_bottom);


        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        llWxFriends.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissal is requested before the callback runs, so the listener always runs
                // with the dialog already on its way out.
                dismiss();
                if (wxFriendsListener != null){
                    wxFriendsListener.onClick(v);
                }
            }
        });
        llBottom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (bottomListener != null){
                    bottomListener.onClick(v);
                }
            }
        });
        return view;
    }
}
