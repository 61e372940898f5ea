/*
 * Binds alarm-event records (DevPushInfo) to rows that show the time, event name, event type,
 * device name and channel name, plus a snapshot. The snapshot is loaded only when getEvent() is 1;
 * if PushInfoCache lists its path, it is loaded without the image cache. The eventType switch
 * then sets the two text views and, for some types, loads the snapshot again with a type-specific
 * placeholder. The switch runs after the snapshot branch, so its load comes after the first one and
 * also skips the image cache when the path was listed.
 */
package com.megvii.cubelive.adapter;

import android.view.View;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.megvii.cubelive.R;
import com.megvii.cubelive.bean.DevPushInfo;
import com.megvii.cubelive.push.cache.PushInfoCache;
import com.megvii.cubelive.util.DeviceListStore;
import com.megvii.cubelive.util.ImageLoadUtils;
import com.megvii.cubelive.util.LogUtil;

/**
 * 告警事件记录列表适配器
 */
public class MonitoringMessageAdapter extends BaseQuickAdapter<DevPushInfo,BaseViewHolder> {

    //构造函数
    public MonitoringMessageAdapter() {
        super(R.layout.item_msg_data);
    }

    @Override
    protected void convert(BaseViewHolder helper, DevPushInfo item) {
        if (helper == null) {
            return;
        }

        if (item == null) {
            return;
        }
        helper.setText(R.id.tv_msg_time,item.getContentTime());
        //显示告警事件名称
        helper.setText(R.id.tv_msg_user_name,item.getShowEventName());
        //显示告警对象类型
        helper.setText(R.id.tv_msg_data_type,item.getShowEventType());
        //显示告警事件的设备名称
        helper.setText(R.id.tv_msg_dev_name,item.getDevNickName());
        //显示告警事件的摄像机名称
        helper.setText(R.id.tv_msg_ch_name,item.getContentDevChannelName());
        ImageView imageViewCapture = helper.getView(R.id.img_msg_snapshot);
        boolean reload = false;
        // For any other value the snapshot view is hidden, and the later loads in the switch do
        // not change its visibility.
        if(item.getEvent() == 1){
            String filePath = item.getSnapShotPath(0);
            //重载处理
            if(PushInfoCache.getInstance().getKeys()!=null &&  PushInfoCache.getInstance().getKeys().contains(filePath)){
                LogUtil.logDebug("vcLog_push", "reload filePath:"+filePath);

                //清除该key值
                PushInfoCache.getInstance().getKeys().remove(filePath);
                reload = true;

                ImageLoadUtils.loadWithoutCache(getContext(),filePath,
                        imageViewCapture,R.drawable.img_face);
            }else{
                //加载
                ImageLoadUtils.loadWithPlaceholder(getContext(),filePath,
                        imageViewCapture,R.drawable.img_face);
            }
            imageViewCapture.setVisibility(View.VISIBLE);
        }else{
            imageViewCapture.setVisibility(View.GONE);
        }

        //显示摄像机类型图片
        helper.setImageResource(R.id.img_dev_type,
                DeviceListStore.isIpcDevice(item.getDid())?
                        R.drawable.img_type_ipc:R.drawable.img_type_nvr);

        //根据事件类型进行视图分别处理
        int eventType = item.getEventType();
        // Every branch passes an explicit boolean for tv_msg_data_type and tv_msg_user_info, so a
        // recycled row keeps nothing from another event type.
        switch(eventType){

            // Types 20 to 23 and 100 each load the snapshot again with their own placeholder
            // drawable; 21 and 100 share one.
            case 20:
                helper.setGone(R.id.tv_msg_data_type, true);
                //核心识别内容
                helper.setGone(R.id.tv_msg_user_info, true);
                //显示告警事件名称
                helper.setText(R.id.tv_msg_user_name,item.getShowEventType());
                loadSnapshot(item.getSnapShotPath(0),
                        imageViewCapture,
                        R.drawable.man_over_warn_full, reload);
                break;

            case 21:
            case 100:
                helper.setGone(R.id.tv_msg_data_type, true);
                //核心识别内容
                helper.setGone(R.id.tv_msg_user_info, true);
                //显示告警事件名称
                helper.setText(R.id.tv_msg_user_name,item.getShowEventType());
                //入侵
                loadSnapshot(item.getSnapShotPath(0),
                        imageViewCapture,
                        R.drawable.man_in_warn_full, reload);
                break;

            case 22:
                helper.setGone(R.id.tv_msg_data_type, true);
                //核心识别内容
                helper.setGone(R.id.tv_msg_user_info, true);
                //显示告警事件名称
                helper.setText(R.id.tv_msg_user_name,item.getShowEventType());
                loadSnapshot(item.getSnapShotPath(0),
                        imageViewCapture,
                        R.drawable.car_over_warn_full, reload);
                break;

            case 23:
                helper.setGone(R.id.tv_msg_data_type, true);
                //核心识别内容
                helper.setGone(R.id.tv_msg_user_info, true);
                //显示告警事件名称
                helper.setText(R.id.tv_msg_user_name,item.getShowEventType());
                //入侵
                loadSnapshot(item.getSnapShotPath(0),
                        imageViewCapture,
                        R.drawable.car_in_warn_full, reload);
                break;

            // Type 14 is the only case that passes false for tv_msg_data_type, and it keeps the
            // event name as the title.
            case 14:
                helper.setGone(R.id.tv_msg_data_type, false);
                 //核心识别内容
                helper.setGone(R.id.tv_msg_user_info, true);
                //显示告警事件名称
                helper.setText(R.id.tv_msg_user_name,item.getShowEventName());
                break;

            // Types 12 and 16 are the only cases that pass false for tv_msg_user_info, and they
            // put the sex/age text into it.
            case 12:
            case 16:
                helper.setGone(R.id.tv_msg_data_type, true);
                //核心识别内容
                helper.setGone(R.id.tv_msg_user_info, false);
                //显示告警事件名称
                helper.setText(R.id.tv_msg_user_name,item.getShowEventType());
                //设置人脸的性别年龄
                helper.setText(R.id.tv_msg_user_info,item.getShowEventSexAge());
                break;

            // Any unlisted type gets the event type as its title and passes true for both views.
            default:
                //显示告警事件名称
                helper.setText(R.id.tv_msg_user_name,item.getShowEventType());
                helper.setGone(R.id.tv_msg_data_type, true);
                //核心识别内容
                helper.setGone(R.id.tv_msg_user_info, true);

                break;
        }
    }

    private void loadSnapshot(String filePath, ImageView imageView, int placeholder, boolean reload) {
        if (reload) {
            ImageLoadUtils.loadWithoutCache(getContext(), filePath, imageView, placeholder);
        } else {
            ImageLoadUtils.loadWithPlaceholder(getContext(), filePath, imageView, placeholder);
        }
    }

}
