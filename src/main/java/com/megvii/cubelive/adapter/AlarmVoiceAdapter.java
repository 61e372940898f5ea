/*
 * Binds each AlarmVoiceInfo to a row showing its name, creation time and duration, and keeps two
 * row indexes that change how rows look. The row at playingPosition shows a pause icon instead of
 * play, and the row at editingPosition swaps its name label for an enabled text field. Both
 * setters store the index and redraw every row, so at most one row plays and one row edits at a
 * time. While a row is being edited, typing is mirrored into its hidden label, and getEditingName
 * reads the field's current text back for the caller.
 */
package com.megvii.cubelive.adapter;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.megvii.cubelive.R;
import com.megvii.cubelive.bean.AlarmVoiceInfo;
import com.megvii.cubelive.util.LogUtil;

import java.util.List;

public class AlarmVoiceAdapter extends BaseQuickAdapter<AlarmVoiceInfo, BaseViewHolder> {

    /**
     * Both indexes start at -1, which is below any list index, so no row shows the pause icon or
     * the edit field until a setter is called.
     */
    private int playingPosition = -1;
    private int editingPosition = -1;

    public AlarmVoiceAdapter(List<AlarmVoiceInfo> data) {
        super(R.layout.item_alarm_voice, data);
    }

    public View getEditView(){
        return getViewByPosition(editingPosition,R.id.edit_alarm_name);
    }
    /**
     * Returns the typed text of the editing row's field, or an empty string when the lookup gives
     * null or throws; the exception is reported rather than passed to the caller.
     */
    public String getEditingName(){
        String strEditText = "";
        try {
            EditText editText = (EditText) getViewByPosition(editingPosition,R.id.edit_alarm_name);
            if (null!=editText) {
                strEditText = editText.getText().toString();
            }
        }catch (Exception e){
            LogUtil.reportException(e);
        }
        return strEditText;
    }

    public int getEditingPosition() {
        return editingPosition;
    }

    public int getPlayingPosition() {
        return playingPosition;
    }

    public void setEditingPosition(int editingPosition) {
        this.editingPosition = editingPosition;
        notifyDataSetChanged();
    }

    public void setPlayingPosition(int playingPosition) {
        this.playingPosition = playingPosition;
        notifyDataSetChanged();
    }

    @Override
    protected void convert(BaseViewHolder viewHolder, AlarmVoiceInfo item) {
        if (null==viewHolder){
            return;
        }
        if (null==item){
            return ;
        }
        viewHolder.setText(R.id.edit_alarm_name,item.getName());
        viewHolder.setText(R.id.tv_alarm_name,item.getName());
        viewHolder.setText(R.id.tv_alarm_voc_time,item.getShowCreatTime());
        viewHolder.setText(R.id.tv_alarm_duration,item.getShowDuration());
        // The position is read once here and captured by the click listeners below, so a click
        // uses the index the row had when it was last bound.
        final int position = viewHolder.getAdapterPosition();
        if (playingPosition==position){
            viewHolder.setImageResource(R.id.img_alarm_play,R.drawable.img_pause);
        }else {
            viewHolder.setImageResource(R.id.img_alarm_play,R.drawable.img_play);
        }

        final ImageView imgEdit = viewHolder.getView(R.id.img_alram_edit);
        final EditText editText = viewHolder.getView(R.id.edit_alarm_name);
        final TextView tvAlarmName = viewHolder.getView(R.id.tv_alarm_name);
        final TextView tvVocNotUpload = viewHolder.getView(R.id.tv_alarm_voc_upload);
        // Each keystroke copies the trimmed text into the label, so typing '  Gate ' makes the
        // label read 'Gate' once the row leaves edit mode and the label is shown again.
        Object oldWatcher = editText.getTag(R.id.edit_alarm_name);
        if (oldWatcher instanceof TextWatcher) {
            editText.removeTextChangedListener((TextWatcher) oldWatcher);
        }
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                tvAlarmName.setText(editable.toString().trim());
            }
        };
        editText.addTextChangedListener(watcher);
        editText.setTag(R.id.edit_alarm_name, watcher);

        // The edit icon and the not-uploaded label make the same call with the view and this row's
        // position.
        imgEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setOnItemChildClick(view,position);
            }
        });
        tvVocNotUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setOnItemChildClick(view,position);
            }
        });
        setEditState(editText,imgEdit,position,tvAlarmName);
    }

    /**
     * Switches one row between edit and display mode; the field is focusable and enabled only in
     * edit mode, so display rows cannot take input.
     */
    private void setEditState(EditText editText,ImageView imgEdit,int position, TextView tvAlarmName){
        if (position == editingPosition) {
            imgEdit.setVisibility(View.GONE);
            tvAlarmName.setVisibility(View.GONE);
            editText.setVisibility(View.VISIBLE);
            editText.setBackgroundColor(getContext().getResources().getColor(R.color.color_323240));
            editText.setFocusable(true);
            editText.setFocusableInTouchMode(true);
            editText.setEnabled(true);
            // Places the cursor after the last character of the name already set into the field;
            // for example, a name 'Door' puts it at index 4.
            editText.setSelection((getData().get(position).getName()).length());
        }else {
            imgEdit.setVisibility(View.VISIBLE);
            tvAlarmName.setVisibility(View.VISIBLE);
            editText.setVisibility(View.GONE);
            editText.setFocusable(false);
            editText.setFocusableInTouchMode(false);
            editText.setEnabled(false);
            editText.setBackground(null);
        }
    }


}
