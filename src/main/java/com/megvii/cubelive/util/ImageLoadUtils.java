/*
 * Wraps a.b.a.l.c(context) call chains so a caller can load a Uri or URL into an ImageView in one
 * line. The methods differ only in the extra calls chained between .b() and the final
 * .a(imageView): a placeholder resource through e(...), a c_2 constant, a(true), a timestamp key
 * or a listener. Any exception raised while building a chain is swallowed, so nothing is thrown to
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
            a.b.a.l.c(context)
                    .a(uri)
                    .b()
                    .e(R.drawable.img_face)
                    .a(imageView);
        } catch (Exception e) {
        }
    }

    public static void loadWithoutCache(Context context, String imgUrl, ImageView imageView, int placeHolder) {
        try {
            // Differs from loadWithPlaceholder only by the extra a(true) before the c_2.NONE call.
            a.b.a.l.c(context)
                    .a(imgUrl)
                    .b()
                    .a(true).a(a.b.a.u.i.c_2.NONE)
                    .e(placeHolder)
                    .a(imageView);
        } catch (Exception e) {
        }
    }

    public static void loadSourceCache(Context context, String imgUrl, ImageView imageView, int placeHolder) {
        try {
            // Passes c_2.SOURCE where the two placeholder variants pass c_2.NONE.
            a.b.a.l.c(context)
                    .a(imgUrl)
                    .b()
                    .a(a.b.a.u.i.c_2.SOURCE)
                    .e(placeHolder)
                    .a(imageView);
        } catch (Exception e) {
        }
    }

    public static void loadUrl(Context context, String imgUrl, ImageView imageView) {
        try {
            a.b.a.l.c(context)
                    .a(imgUrl)
                    .b()
                    .a(imageView);
        } catch (Exception e) {
        }
    }

    public static void loadUriWithTransition(Context context, Uri uri, ImageView imageView) {
        try {
            a.b.a.l.c(context)
                    .a(uri)
                    .b()
                    .a()
                    .a(imageView);
        } catch (Exception e) {
        }
    }

    public static void loadWithPlaceholder(Context context, String imgUrl, ImageView imageView, int placeHolder) {
        try {
            a.b.a.l.c(context)
                    .a(imgUrl)
                    .b()
                    .a(a.b.a.u.i.c_2.NONE)
                    .e(placeHolder)
                    .a(imageView);
        } catch (Exception e) {
        }
    }

    public static void loadWithTimestamp(Context context, String imgUrl, ImageView imageView) {
        try {
            // The current time in milliseconds is wrapped in a d_2 and chained right after the
            // URL, so each call carries a value that differs from the value of any earlier call.
            String time = String.valueOf(System.currentTimeMillis());
            a.b.a.l.c(context)
                    .a(imgUrl)
                    .a(new a.b.a.y.d_2(time))
                    .b()
                    .a(imageView);
        } catch (Exception e) {
        }
    }

    public static void loadWithListener(Context context, String imgUrl, ImageView imageView, a.b.a.x.f_2 loading) {
        try {
            a.b.a.l.c(context)
                    .a(imgUrl)
                    .b()
                    .a(loading)
                    .a(imageView);
        } catch (Exception e) {
        }
    }

    @UiThread
    public static void resumeLoading(final Context context) {
        // Posting means b() runs on a later pass of the main loop, not inside this method, even
        // when the caller is already on the main thread.
        ThreadPoolManager.getInstance().postToMainThread(new Runnable() {
            @Override
            public void run() {
                a.b.a.l.a(context).b();
            }
        });
    }

    public static void pauseLoading(final Context context) {
        // The a() call runs on a pool thread while resumeLoading queues b() on the main thread
        // straight away, and nothing orders the two against each other.
        ThreadPoolManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                a.b.a.l.a(context).a();
            }
        });
        resumeLoading(context);
    }
}
