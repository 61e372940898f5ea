/*
 * Wraps Glide.with(context) call chains so a caller can load a Uri or URL into an ImageView in one
 * line. The methods differ only in the extra calls chained between .crossFade() and the final
 * .into(imageView): a placeholder resource through placeholder(...), a DiskCacheStrategy constant,
 * skipMemoryCache(true), a timestamp key or a listener. Any exception raised while building a chain is swallowed, so nothing is thrown to
 * the caller.
 */
package com.megvii.cubelive.util;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

import androidx.annotation.UiThread;

import com.megvii.cubelive.R;

public class ImageLoadUtils {
    public static void loadUri(Context context, Uri uri, ImageView imageView) {
        // The placeholder here is fixed to R.drawable.img_face rather than passed in.
        try {
            com.bumptech.glide.Glide.with(context)
                    .load(uri)
                    .crossFade()
                    .placeholder(R.drawable.img_face)
                    .into(imageView);
        } catch (Exception e) {
        }
    }

    public static void loadWithoutCache(Context context, String imgUrl, ImageView imageView, int placeHolder) {
        try {
            // Differs from loadWithPlaceholder only by the extra skipMemoryCache(true) before the NONE call.
            com.bumptech.glide.Glide.with(context)
                    .load(imgUrl)
                    .crossFade()
                    .skipMemoryCache(true).diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE)
                    .placeholder(placeHolder)
                    .into(imageView);
        } catch (Exception e) {
        }
    }

    public static void loadSourceCache(Context context, String imgUrl, ImageView imageView, int placeHolder) {
        try {
            // Passes DiskCacheStrategy.SOURCE where the two placeholder variants pass NONE.
            com.bumptech.glide.Glide.with(context)
                    .load(imgUrl)
                    .crossFade()
                    .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.SOURCE)
                    .placeholder(placeHolder)
                    .into(imageView);
        } catch (Exception e) {
        }
    }

    public static void loadUrl(Context context, String imgUrl, ImageView imageView) {
        try {
            com.bumptech.glide.Glide.with(context)
                    .load(imgUrl)
                    .crossFade()
                    .into(imageView);
        } catch (Exception e) {
        }
    }

    public static void loadUriWithTransition(Context context, Uri uri, ImageView imageView) {
        try {
            com.bumptech.glide.Glide.with(context)
                    .load(uri)
                    .crossFade()
                    .centerCrop()
                    .into(imageView);
        } catch (Exception e) {
        }
    }

    public static void loadWithPlaceholder(Context context, String imgUrl, ImageView imageView, int placeHolder) {
        try {
            com.bumptech.glide.Glide.with(context)
                    .load(imgUrl)
                    .crossFade()
                    .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE)
                    .placeholder(placeHolder)
                    .into(imageView);
        } catch (Exception e) {
        }
    }

    public static void loadWithTimestamp(Context context, String imgUrl, ImageView imageView) {
        try {
            // The current time in milliseconds is wrapped in a StringSignature and chained right after the
            // URL, so each call carries a value that differs from the value of any earlier call.
            String time = String.valueOf(System.currentTimeMillis());
            com.bumptech.glide.Glide.with(context)
                    .load(imgUrl)
                    .signature(new com.bumptech.glide.signature.StringSignature(time))
                    .crossFade()
                    .into(imageView);
        } catch (Exception e) {
        }
    }

    public static void loadWithListener(Context context, String imgUrl, ImageView imageView, com.bumptech.glide.request.RequestListener loading) {
        try {
            com.bumptech.glide.Glide.with(context)
                    .load(imgUrl)
                    .crossFade()
                    .listener(loading)
                    .into(imageView);
        } catch (Exception e) {
        }
    }

    @UiThread
    public static void resumeLoading(final Context context) {
        // Posting means clearMemory() runs on a later pass of the main loop, not inside this method, even
        // when the caller is already on the main thread.
        ThreadPoolManager.getInstance().postToMainThread(new Runnable() {
            @Override
            public void run() {
                com.bumptech.glide.Glide.get(context).clearMemory();
            }
        });
    }

    public static void pauseLoading(final Context context) {
        // The clearDiskCache() call runs on a pool thread while resumeLoading queues clearMemory() on the main thread
        // straight away, and nothing orders the two against each other.
        ThreadPoolManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                com.bumptech.glide.Glide.get(context).clearDiskCache();
            }
        });
        resumeLoading(context);
    }
}
