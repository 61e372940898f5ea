package com.megvii.cubelive.fragment;

import com.nostra13.universalimageloader.core.assist.FailReason;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import com.megvii.cubelive.R;
import com.megvii.cubelive.activity.ImagePagerActivity;
import com.megvii.cubelive.util.ImageFileUtils;
import com.megvii.cubelive.util.LogUtil;
import com.megvii.cubelive.util.ToastUtil;
import com.megvii.cubelive.rxbus.RxBus;
import uk.co.senab.photoview.PhotoViewAttacher;

public class ImageDetailFragment extends BaseFragment {
    private Disposable subscription;
    private String imageUrl;
    private ImageView imageView;
    private PhotoViewAttacher photoViewAttacher;
    private ProgressBar progressBar;
    private ImagePagerActivity pagerActivity;
    /**
     * The subscription is handed to addDisposable. On each event the image is reloaded only when
     * ImageFileUtils.getFileSize reports more than zero for imageUrl.
     */
    private void registerRxBus() {
        subscription = RxBus.getInstance().observe(
                "rxbus_push_img_update", Intent.class)
                .subscribe(new Consumer<Intent>() {
                    @Override
                    public void accept(Intent msgIntent) {
                        LogUtil.logDebug("vcLog_test_", "ThreadRecvImage 555555 show");
                        if (ImageFileUtils.getFileSize(imageUrl) <= 0) {
                            return;
                        }
                        LogUtil.logDebug("vcLog_test_", "ThreadRecvImage 666666 show");
                        initViews();
                    }
                });
        addDisposable(subscription);
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.image_detail_fragment, container, false);
        imageView = (ImageView) view.findViewById(R.id.image);
        photoViewAttacher = new PhotoViewAttacher(imageView);
        photoViewAttacher.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
            @Override
            public void onPhotoTap(View view, float x, float y) {
                Intent intent = new Intent();
                intent.putExtra("returnImageDetail", true);
                // Returns RESULT_OK with "returnImageDetail" set to true, then finishes;
                // pagerActivity is set in onCreate.
                pagerActivity.setResult(Activity.RESULT_OK, intent);
                pagerActivity.finish();
            }
        });
        photoViewAttacher.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // Returning false leaves the long click unconsumed.
                return false;
            }
        });
        progressBar = (ProgressBar) view.findViewById(R.id.loading);
        registerRxBus();
        return view;
    }

    @Override
    protected void initViews() {
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage("file://" + imageUrl, imageView,
                new com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        progressBar.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        String message = null;
                        // Any reason outside these five cases leaves message null.
                        switch (failReason.getType()) {
                            case IO_ERROR:
                                message = "下载错误";
                                break;
                            case DECODING_ERROR:
                                message = "图片无法显示";
                                break;
                            case NETWORK_DENIED:
                                message = "网络有问题，无法下载";
                                break;
                            case OUT_OF_MEMORY:
                                message = "图片太大无法显示";
                                break;
                            case UNKNOWN:
                                message = "未知的错误";
                                break;
                        }
                        // When the pager was opened from a message, failure shows no toast and the
                        // progress bar is left as it was.
                        if (((ImagePagerActivity) activity).isFromMessage) {
                            return;
                        }
                        ToastUtil.showToast(getActivity(), message);
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        progressBar.setVisibility(View.GONE);
                        photoViewAttacher.update();
                    }
                });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null when the fragment is created without arguments; newInstance always supplies them.
        imageUrl = getArguments() != null ? getArguments().getString("url") : null;
        pagerActivity = (ImagePagerActivity) getActivity();
    }

    public static ImageDetailFragment newInstance(String imageUrl) {
        final ImageDetailFragment f = new ImageDetailFragment();
        final Bundle args = new Bundle();
        args.putString("url", imageUrl);
        f.setArguments(args);

        return f;
    }
}
