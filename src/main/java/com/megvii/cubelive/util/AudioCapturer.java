/*
 * Captures 8 kHz mono 16-bit microphone audio in two ways. startRecording runs on the caller's
 * thread and reads PCM chunks in a loop. It encodes each chunk to G.711 µ-law and writes both
 * forms to "<path>.g711u" and "<path>.pcm". It stops when another thread calls stopRecording or
 * when the encoded size reaches MAX_CAPTURE_BYTES, and listener callbacks mark the start, the
 * limit and the finish. startCapture instead runs CaptureRunnable, which polls the recorder field
 * for 320-sample frames and hands them to the listener until stopCapture sets stopped.
 */
package com.megvii.cubelive.util;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.welteren.core.AdpcmCodec;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class AudioCapturer {
  private static final String TAG = "AudioCapturer";
  private static final int AUDIO_SOURCE = MediaRecorder.AudioSource.MIC;
  private static final int SAMPLE_RATE = 8000; // 8000Hz
  private static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO; // 单声道
  private static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT; // 16bit
  /**
   * Counted in encoded bytes: 5*16*1000 = 80000, about 10 seconds at 8000 samples per second and
   * one µ-law byte per sample.
   */
  private static final int MAX_CAPTURE_BYTES = 5 * 16 * 1000;
  private AudioRecord recorder;
  private Thread captureThread;
  private AudioFrameListener listener;
  private int captured = 0;
  private boolean running = false;
  /**
   * Volatile because CaptureRunnable reads it on its own thread while another thread sets it.
   */
  private volatile boolean stopped = false;
  /**
   * Apart from the size limit, only this flag ends the startRecording loop; stopRecording clears
   * it from outside.
   */
  private volatile boolean recording = false;
  private File g711File;
  private File pcmFile;
  public byte[] pcmBuffer = new byte[0];

  public AudioCapturer() {
  }

  public interface AudioFrameListener {

    public void onRecordStart();

    public void onAudioFrame(short[] shortBuffer);

    public void onMaxSizeReached();

    public void onRecordFinished();
  }

  public void setOnAudioFrameCapturedListener(AudioFrameListener listener) {
    this.listener = listener;
  }

  /**
   * Runs until stopped becomes true, sleeping 10 ms after each read whether or not the read
   * succeeded.
   */
  private class CaptureRunnable implements Runnable {

    @Override
    public void run() {
      while (!stopped) {

        // A fresh array each pass, so a listener may keep the frame it was given; 320 samples at
        // 8000 Hz is 40 ms of audio.
        short[] audioFrame = new short[320];
        int readSize = recorder.read(audioFrame, 0, audioFrame.length);

        // Error codes skip the listener, but the loop still sleeps and keeps polling.
        if (readSize == AudioRecord.ERROR_INVALID_OPERATION) {
          Log.e(TAG, "Error ERROR_INVALID_OPERATION");
        } else if (readSize == AudioRecord.ERROR_BAD_VALUE) {
          Log.e(TAG, "Error ERROR_BAD_VALUE");
        } else {
          if (listener != null) {
            listener.onAudioFrame(audioFrame);
          }

          Log.d(TAG, "OK, Captured " + readSize + " bytes !");
        }

        SystemClock.sleep(10);
      }
    }
  }

  public void startCapture() {
    int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT);
    recorder = new AudioRecord(AUDIO_SOURCE, SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT, Math.max(bufferSize, 640));
    recorder.startRecording();
    stopped = false;
    running = true;
    captureThread = new Thread(new CaptureRunnable(), TAG);
    captureThread.start();
  }

  public void stopCapture() {
    if (!running) return;
    stopped = true;
    try {
      captureThread.join(1000);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    recorder.stop();
    recorder.release();
    running = false;
  }

  public boolean isRunning() {
    return running;
  }

  public boolean isRecording() {
    return recording;
  }

  public void stopRecording() {
    recording = false;
  }

  private static void closeQuietly(OutputStream s) {
    if (s == null) return;
    try {
      s.close();
    } catch (IOException ignored) {
    }
  }

  /**
   * Blocks the calling thread until recording is cleared or the limit is hit. An empty path
   * returns before any callback. Failing to create a file throws IllegalStateException, also
   * before onRecordStart. Any later failure is logged, and onRecordFinished still fires.
   */
  public void startRecording(String filePath) {

    DataOutputStream dos = null;
    DataOutputStream pcmdos = null;
    AudioRecord r = null;
    if (TextUtils.isEmpty(filePath)) {

      return;
    }
    pcmBuffer = new byte[0];
    // PCM数据大小
    int bufferSize = 0;
    Log.i(TAG, "开始录音");
    g711File = new File(filePath + ".g711u");
    pcmFile = new File(filePath + ".pcm");
    Log.i(TAG, "生成文件");
    // Deleting first means each call starts both files empty.
    if (g711File.exists()) g711File.delete();
    if (pcmFile.exists()) pcmFile.delete();
    Log.i(TAG, "删除文件");
    try {
      g711File.createNewFile();
      pcmFile.createNewFile();
      Log.i(TAG, "创建文件");
    } catch (IOException e) {
      Log.i(TAG, "未能创建");
      throw new IllegalStateException("未能创建" + g711File.toString());
    }

    try {
      OutputStream os = new FileOutputStream(g711File);
      BufferedOutputStream bos = new BufferedOutputStream(os);
      dos = new DataOutputStream(bos);

      OutputStream pcmfileOutputStream = new FileOutputStream(pcmFile);
      BufferedOutputStream pcmbufferedOutputStream =
          new BufferedOutputStream(pcmfileOutputStream);
      pcmdos = new DataOutputStream(pcmbufferedOutputStream);

      // 获取缓冲区大小
      bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_CONFIGURATION_MONO, AUDIO_FORMAT);
      r =

          new AudioRecord(AUDIO_SOURCE, SAMPLE_RATE, AudioFormat.CHANNEL_CONFIGURATION_MONO, AUDIO_FORMAT, bufferSize);
      r.startRecording();
      Log.i(TAG, "开始录音");
      // Set before onRecordStart, so a stopRecording call made from that callback ends this run.
      recording = true;
      if (listener != null) listener.onRecordStart();
      int rSize = 0;
      while (recording) {
        byte[] rByte = new byte[bufferSize];

        int read = r.read(rByte, 0, rByte.length);
        // The encoder state array is new for every chunk, so no state carries from one chunk to
        // the next.
        int[] state = new int[1];
        byte[] g711u = new byte[rByte.length];
        AdpcmCodec.G711U_AudioEncode(g711u, state, rByte, rByte.length);
        // Only the first half of the encoded array is kept, one µ-law byte for each 16-bit input
        // sample. Example: if bufferSize were 1280, each pass adds 640 to rSize, so the 125th pass
        // brings it to 80000, writes nothing and ends the loop.
        int vv = g711u.length / 2;
        rSize += vv;
        if (rSize < MAX_CAPTURE_BYTES) {
          byte[] g711u_d = new byte[vv];
          System.arraycopy(g711u, 0, g711u_d, 0, g711u_d.length);

          for (int i = 0; i < g711u_d.length; i++) {
            dos.write(g711u_d[i]);
          }

          // The PCM file gets only the bytes actually read; a negative error result writes nothing
          // here.
          for (int i = 0; i < read; i++) {

            pcmdos.write(rByte[i]);
          }
        } else {
          if (listener != null) listener.onMaxSizeReached();
          break;
        }
      }
      Log.i(TAG, "录音size:" + rSize);

      r.stop();
      dos.close();
      pcmdos.close();
    } catch (Throwable t) {
      Log.e(TAG, "录音失败");
    } finally {
      if (r != null) {
        if (r.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) r.stop();
        r.release();
      }
      closeQuietly(dos);
      closeQuietly(pcmdos);
    }
    // Reached after a stop, after the size limit and after a caught failure alike.
    if (listener != null) listener.onRecordFinished();
  }
}
