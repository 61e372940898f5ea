/*
 * Loads bitmaps from file paths into ImageViews through a shared singleton. A memory cache answers
 * repeat paths, and each miss becomes a Runnable in taskQueue. A background thread with its own
 * Looper takes one queued task per message and hands it to a fixed thread pool, while
 * threadPoolSemaphore holds that thread back to throttle the hand-off. Each task sizes the view,
 * decodes a downsampled bitmap, caches it and posts it to uiHandler, which sets it only if the
 * view's tag still matches the path.
 */
package com.megvii.cubelive.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.collection.LruCache;

import java.lang.reflect.Field;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

/**
 * 使用单例模式+异步任务+Lrucache缓存，将bitmap从SDCard中加载出来
 */

public class BitmapLoader {
    /**
     * 图片缓存内存控制
     */
    private LruCache<String, Bitmap> memoryCache;

    /**
     * 线程池对象
     */
    private ExecutorService threadPool;
    private static final int DEFAULT_THREAD_COUNT = 1;

    /**
     * 线程池中的线程顺序（LIFO「后进先出」或FIFO「先进先出」）
     */
    private TaskOrder taskOrder = TaskOrder.LIFO;
    /**
     * 队列去执行任务
     */
    private LinkedList<Runnable> taskQueue;

    /**
     * 后台轮询线程
     */
    private Thread pollingThread;

    /**
     * 发送消息给后台的Handler
     */
    private Handler threadHandler;
    /**
     * 运行在UI线程的Handler，返回结果
     */
    private Handler uiHandler;
    /**
     * 线程池的信号量
     */
    private Semaphore threadPoolSemaphore;

    /**
     * 信号量
     */
    private Semaphore handlerReady = new Semaphore(0);

    /**
     * 单例对象
     */
    private static volatile BitmapLoader instance;

    /**
     * 初始化操作
     */
    private void init(int threadCount, TaskOrder taskOrder) {
        /**后台轮询线程*/
        pollingThread = new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                // execute() comes before acquire(). With threadCount 1, the second message still
                // pulls its task, and then this thread waits until the first task releases its
                // permit. Later tasks stay in taskQueue meanwhile, where LIFO or FIFO order still
                // applies.
                threadHandler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        threadPool.execute(getTask());

                        try {
                            threadPoolSemaphore.acquire();
                        } catch (InterruptedException e) {
                            LogUtil.reportException(e);

                        }
                    }
                };
                // The permit is released only after threadHandler is assigned. addTask waits on it
                // when it finds threadHandler still null, so no message is sent before the handler
                // exists.
                handlerReady.release();

                Looper.loop();

                super.run();
            }
        };
        pollingThread.start();

        //获得软件可用最大内存
        int maxMemory = (int) Runtime.getRuntime().maxMemory();
        // The limit is in bytes, one eighth of the maximum heap: a 256 MB heap gives a 32 MB
        // cache.
        int cacheMemory = maxMemory / 8;
        memoryCache = new LruCache<String, Bitmap>(cacheMemory) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Counts each bitmap by bytes per row times rows, so a 1000-row bitmap with
                // 4000-byte rows costs 4,000,000 against the byte limit.
                return value.getRowBytes() * value.getHeight();
            }
        };

        //创建线程池
        threadPool = Executors.newFixedThreadPool(threadCount);
        taskQueue = new LinkedList<Runnable>();
        this.taskOrder = taskOrder;
        threadPoolSemaphore = new Semaphore(threadCount);
    }

    /**
     * 单例化图片加载器，初始化线程池数量为1
     */
    public static BitmapLoader getInstance() {
        if (instance == null) {
            synchronized (BitmapLoader.class) {
                if (instance == null) {
                    // Uses one thread and FIFO order, not the field's default of LIFO.
                    getInstance(1, TaskOrder.FIFO);
                }
            }
        }
        return instance;
    }

    /**
     * 单例化图片加载器
     *
     * @param threadCount 线程池中的线程数量
     * @param taskOrder   加载顺序
     */
    public static BitmapLoader getInstance(int threadCount, TaskOrder taskOrder) {
        // The arguments only matter on the call that creates the instance; later calls get the
        // existing loader whatever they pass.
        if (instance == null) {
            synchronized (BitmapLoader.class) {
                if (instance == null) {
                    instance = new BitmapLoader(threadCount, taskOrder);
                }
            }
        }
        return instance;
    }

    private BitmapLoader(int threadCount, TaskOrder taskOrder) {
        init(threadCount, taskOrder);
    }

    private synchronized Runnable getTask() {
        // FIFO serves the oldest request first, and LIFO the newest.
        if (taskOrder == TaskOrder.FIFO) {
            return taskQueue.removeFirst();
        } else {
            return taskQueue.removeLast();
        }
    }

    /**
     * 从SDCard中加载图片
     *
     * @param path       图片存储路径
     */
    public void loadImage(final String path, final ImageView imageView) {
        //在ImageView上设置标签
        imageView.setTag(path);

        // Built lazily with the no-argument Handler constructor, so it binds to the looper of the
        // first calling thread, which must therefore have one.
        if (uiHandler == null) {
            uiHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    ImageMessage imageMessage = (ImageMessage) msg.obj;
                    // If the view has since been tagged with another path, the stale bitmap is
                    // dropped, so a reused view never shows an image for a path it no longer
                    // holds.
                    if (imageMessage.path.equals(imageMessage.imageView.getTag())) {
                        imageMessage.imageView.setImageBitmap(imageMessage.bitmap);
                    }
                }
            };
        }

        Bitmap bitmap = getFromCache(path);
        // Even a cache hit is delivered through a message, so the bitmap appears on a later loop
        // pass rather than before loadImage returns.
        if (bitmap != null) {
            // 处理缓存中有图片情况
            sendResult(path,imageView,bitmap);
        } else {
            // 处理缓存中没有图片情况
            // 将任务加入到任务队列中
            addTask(new Runnable() {
                public void run() {
                    // 得到ImageView需要显示多大的图片
                    ImageSize imageSize = getImageViewSize(imageView);
                    // 解析出最适合的压缩图片
                    Bitmap bitmap = decodeSampledBitmap(path, imageSize.width, imageSize.height);
                    // 将压缩图片存储到缓存
                    addToCache(path, bitmap);
                    //处理返回结果
                    sendResult(path, imageView, bitmap);
                    threadPoolSemaphore.release();
                }
            });
        }
    }

    /**
     * 处理返回结果
     */
    private void sendResult(String path, ImageView imageView, Bitmap bitmap) {
        Message message = Message.obtain();
        ImageMessage imageMessage = new ImageMessage();
        imageMessage.bitmap = bitmap;
        imageMessage.imageView = imageView;
        imageMessage.path = path;
        message.obj = imageMessage;
        uiHandler.sendMessage(message);
    }

    /**
     * 将图片加入缓存
     */
    protected void addToCache(String key, Bitmap bitmap) {

        // Keeps the first bitmap stored for a key; a second decode of the same path that was
        // queued before the first finished does not replace it.
        if (bitmap != null && getFromCache(key) == null) {

            memoryCache.put(key, bitmap);
        }
    }

    /**
     * 将图片按照指定的width和height进行压缩
     */
    protected Bitmap decodeSampledBitmap(String path, int width, int height) {
        final BitmapFactory.Options option = new BitmapFactory.Options();
        // The first pass reads only the dimensions into outWidth and outHeight without allocating
        // pixels; the second decodes at the chosen sample size.
        option.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, option);

        int inSampleSize = calculateInSampleSize(option, width, height);
        option.inSampleSize = inSampleSize;

        option.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, option);
    }

    /**
     * 计算出最适合的图片压缩系数
     *
     * @param width  ImageView的宽
     * @param height ImageView的高
     */
    private int calculateInSampleSize(BitmapFactory.Options option, int width, int height) {
        int inSampleSize = 1;

        int imageWidth = option.outWidth;
        int imageHeight = option.outHeight;
        //如果图片大小超过ImageView大小
        if (imageWidth > width || imageHeight > height) {
            // Takes the larger rounded ratio so both sides fit. A 4000×3000 image into 1000×1000
            // gives max(4, 3) = 4, and 1500 wide into 1000 gives round(1.5) = 2, so results need
            // not be powers of two.
            inSampleSize = Math.max(Math.round(imageWidth * 1.0f / width), Math.round(imageHeight * 1.0f / height));
        }
        return inSampleSize;
    }

    private class ImageSize {
        //表示尺寸的类
        int width;
        int height;
    }

    /**
     * 根据需求，获取imageview的宽和高，默认最大值是屏幕宽和高
     *
     * @param imageView 传入ImageView
     * @return 返回该ImageView的宽、高
     */
    protected ImageSize getImageViewSize(ImageView imageView) {
        ImageSize imageSize = new ImageSize();
        DisplayMetrics dm = imageView.getContext().getResources().getDisplayMetrics();

        //加载params
        ViewGroup.LayoutParams lp = imageView.getLayoutParams();


        int width = imageView.getWidth();
        // Falls back in order: measured width, then layout width (MATCH_PARENT and WRAP_CONTENT
        // are negative and get skipped), then the reflected max width, then screen width. Height
        // follows the same chain.
        if (width <= 0) {
            width = lp.width;
        }
        if (width <= 0) {
            width = getImageViewFieldValue(imageView, "mMaxWidth");
        }
        if (width <= 0) {
            width = dm.widthPixels;
        }


        int height = imageView.getHeight();
        if (height <= 0) {
            height = lp.height;
        }
        if (height <= 0) {
            height = getImageViewFieldValue(imageView, "mMaxHeight");
        }
        if (height <= 0) {
            height = dm.heightPixels;
        }

        imageSize.width = width;
        imageSize.height = height;

        return imageSize;
    }

    /**
     * 将任务加入到任务队列中
     */
    private synchronized void addTask(Runnable runnable) {
        // Synchronized so concurrent callers append and wait for the handler one at a time. The
        // message carries no data; each one just triggers a single getTask().
        taskQueue.add(runnable);
        try {
            if (threadHandler == null)
                handlerReady.acquire();
        } catch (InterruptedException e) {
            LogUtil.reportException(e);
        }
        threadHandler.sendEmptyMessage(0x110);
    }

    /**
     * 反射获得ImageView设置的最大宽度和高度
     */
    private static int getImageViewFieldValue(Object object, String filedName) {
        int value = 0;
        try {
            // getDeclaredField() also finds non-public fields; a missing field is reported
            // and yields 0, letting the caller fall through to screen size. Values not strictly
            // between 0 and Integer.MAX_VALUE also yield 0.
            Field field = ImageView.class.getDeclaredField(filedName);
            field.setAccessible(true);
            int fieldValue = field.getInt(object);
            if (fieldValue > 0 && fieldValue < Integer.MAX_VALUE) {
                value = fieldValue;
            }
        } catch (NoSuchFieldException e) {
            LogUtil.reportException(e);
        } catch (IllegalAccessException e) {
            LogUtil.reportException(e);
        } catch (IllegalArgumentException e) {
            LogUtil.reportException(e);
        }
        return value;
    }

    /**
     * 从缓存里获得图片
     */
    private Bitmap getFromCache(String key) {
        return memoryCache.get(key);
    }

    private class ImageMessage {
        Bitmap bitmap;
        ImageView imageView;
        String path;
    }

    public enum TaskOrder {
        //后进先出，先进先出
        LIFO, FIFO;
    }

}
