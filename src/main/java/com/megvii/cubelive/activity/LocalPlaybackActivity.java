/*
 * Plays a local video file, whose path arrives as the "file_path" intent extra, through the
 * FilePlayer decoder and draws each decoded frame on a SingleMonitor. startPlayback opens a
 * decoder handle, registers playbackCallback and starts play; stopPlayback stops and closes it,
 * and a handle of 0 means no decoder is open. The callback passes every frame to the monitor and
 * uses infoType to report the duration, the current position or the end of the file. It posts its
 * view updates to the progress bar so they run on the UI thread. The seek bar and control-bar
 * listener share the handle, the speed, the pause and mute flags and the seeking flag with it.
 */
package com.megvii.cubelive.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.h264.FilePlay.FilePlaybackInterface;
import com.h264.FilePlay.FilePlayer;
import com.megvii.cubelive.MyApplication;
import com.megvii.cubelive.R;
import com.megvii.cubelive.util.LogUtil;
import com.megvii.cubelive.view.SingleMonitor;

import java.util.Calendar;

public class LocalPlaybackActivity extends Activity {
	
	String filePath;
	
	/**
	 * Native decoder handle; 0 means none is open, and every player call below is guarded on it.
	 */
	public int decoderHandle;
	
	FilePlayer player;
	
	SingleMonitor monitor;
	
	public SeekBar progressBar;
	public TextView progressText;
	public TextView playRateText;
	public ImageView playButton;
	public ImageView stopButton;
	public ImageView fastButton;
	public ImageView slowButton;
	public ImageView captureButton;
	public ImageView soundButton;
	
	/**
	 * Reported by the callback; the time label treats both values as seconds.
	 */
	public int totalDuration;
	public int currentPosition;
	
	/**
	 * True while the user drags the seek bar, so position updates from the callback leave the bar
	 * alone until the drag ends.
	 */
	public boolean seeking;
	
	public MediaPlayer captureSound;
	
	public View.OnClickListener controlClickListener;
	
	FilePlaybackInterface playbackCallback;
	
	/**
	 * Takes only the values -2, 1 and 2, moved one step at a time by the fast and slow buttons.
	 */
	public int playSpeed;
	public boolean muted;
	public boolean playing;
	public boolean paused;
	public boolean dragging;
	
	public LocalPlaybackActivity()
	{
		decoderHandle = 0;
		playSpeed = 1;
		seeking = false;
		dragging = false;
		muted = false;
		playing = false;
		paused = false;
	}
	
	public void resetProgressView()
	{
		progressBar.setProgress(0);
		progressText.setText("00:00");
		playRateText.setText("1X");
	}
	
	public void startPlayback()
	{
		// Closes any decoder left open so that a restart never keeps two handles alive.
		if(decoderHandle != 0 && player != null)
		{
			player.AVCloseFileDecoder(decoderHandle);
			decoderHandle = 0;
		}
		
		if(player == null)
		{
			player = new FilePlayer();
		}
		
        Intent intent = new Intent();
        // Sends this broadcast before opening the file decoder.
        intent.setAction("com.megvii.stopallrealplay");
        sendBroadcast(intent);
		
		// The path is passed as the platform-default byte encoding of the string.
		decoderHandle = player.AVOpenFileDecoder(filePath.getBytes());
		player.SetFilePlaybackInterface(playbackCallback);
		player.AVStartFilePlay(decoderHandle);
		
		playing = true;
		
		monitor.setBackgroundResource(0);
		
		playButton.setImageResource(R.drawable.local_playback_controlbar_pause);
		
	}
	
	public void stopPlayback()
	{
		if(decoderHandle != 0)
		{
			player.AVStopFilePlay(decoderHandle);
			player.AVCloseFileDecoder(decoderHandle);
			decoderHandle = 0;
		}
		
		playing = false;
		paused = false;
		
		playButton.setImageResource(R.drawable.local_playback_controlbar_play);
		
		progressText.setText("00:00");
		playRateText.setText("1X");
		
		playSpeed = 1;
        monitor.clearScreen();
		monitor.setBackgroundResource(0);
	}
	
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        switch(newConfig.orientation)
        {
        case Configuration.ORIENTATION_LANDSCAPE:
            MyApplication.setFullscreen(this, true);
            findViewById(R.id.local_playback_controlbar).setVisibility(View.GONE);
            findViewById(R.id.local_playback_progress).setVisibility(View.GONE);
            findViewById(R.id.local_playback_title).setVisibility(View.GONE);
            monitor.invalidate();
            break;
            
        case Configuration.ORIENTATION_PORTRAIT:
            MyApplication.setFullscreen(this, false);
            findViewById(R.id.local_playback_controlbar).setVisibility(View.VISIBLE);
            findViewById(R.id.local_playback_progress).setVisibility(View.VISIBLE);
            findViewById(R.id.local_playback_title).setVisibility(View.VISIBLE);
            monitor.invalidate();
            break;
        }
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Requires the launching intent to carry extras with "file_path", or this line throws
		// before the layout is set.
		filePath = getIntent().getExtras().getString("file_path");
		
		setContentView(R.layout.localplayback);
		
		bindViews();
		
		resetProgressView();
		
		// Built before startPlayback because that method registers this callback with the player.
		playbackCallback = new FilePlaybackInterface() {
			
			@Override
			public void FilePlaybackCallback(int handle, byte[] frameData, int width, int height,
					int infoType, int infoValue) {
				// Every callback draws its frame, whatever the info type.
				monitor.displayFrame(frameData, width, height);
				
				// Type 1 only stores the duration; the seek bar maximum is updated later, on the
				// next position report.
				if(infoType == 1) //get total duration
				{
					totalDuration = infoValue;
				}
				else if(infoType == 2) //get current position
				{
					currentPosition = infoValue;
					progressBar.post(new Runnable() {
						
						@Override
						public void run() {
							if(!seeking)
							{
								// Resets the maximum only when the duration has changed, so
								// repeated reports don't touch the bar.
								if(progressBar.getMax() != totalDuration)
								{
									progressBar.setMax(totalDuration);
								}
								progressBar.setProgress(currentPosition);
							}
							
								
							// Splits seconds into minutes and seconds, for example 125 gives
							// "02:05"; past 99 minutes the minute field simply grows wider.
							String progressString = String.format("%02d:%02d", currentPosition / 60, currentPosition % 60);
							progressText.setText(progressString);
						}
					});
					
				}
				else if(infoType == 3) //end of file
				{
					// End of file resets the progress and closes the decoder on the UI thread,
					// leaving the play button ready to start over.
					progressBar.post(new Runnable() {
						
						@Override
						public void run() {
							progressBar.setProgress(0);
							progressText.setText("00:00");
							stopPlayback();
						}
					});
				}
			}
		};
		
		startPlayback();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Releases the decoder when the screen goes away; stopPlayback does nothing to the player
		// if no handle is open.
		stopPlayback();
		
		if(captureSound != null)
		{
			captureSound.release();
			captureSound = null;
		}
	}
	
	public void bindViews()
	{
		monitor = (SingleMonitor)findViewById(R.id.local_playback_video);
		progressBar = (SeekBar)findViewById(R.id.local_playback_progressbar);
		progressText = (TextView)findViewById(R.id.local_playback_progress_text);
		playRateText = (TextView)findViewById(R.id.local_playback_playrate_text);
		playButton = (ImageView)findViewById(R.id.local_playback_controlbar_play);
		stopButton = (ImageView)findViewById(R.id.local_playback_controlbar_stop);
		fastButton = (ImageView)findViewById(R.id.local_playback_controlbar_fast);
		slowButton = (ImageView)findViewById(R.id.local_playback_controlbar_slow);
		captureButton = (ImageView)findViewById(R.id.local_playback_controlbar_capture);
		soundButton = (ImageView)findViewById(R.id.local_playback_controlbar_soundopen);
		
		findViewById(R.id.iv_left_back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// With no duration reported yet the seek is dropped, which also keeps the division
				// below from dividing by zero.
				if(totalDuration < 1)
				{
					seeking = false;
					return;
				}
				
				int position = seekBar.getProgress();

				// After a stop or end of file the handle is 0, so releasing the seek bar reopens
				// the file and starts play before seeking.
				if(decoderHandle == 0)
				{
					decoderHandle = player.AVOpenFileDecoder(filePath.getBytes());
					player.SetFilePlaybackInterface(playbackCallback);
					player.AVStartFilePlay(decoderHandle);
					
					playing = true;
					
					playButton.setImageResource(R.drawable.local_playback_controlbar_pause);
				}
				
				// The seek target is a percentage of the file, not a time: a drop at 30 of 120
				// seconds sends 100*30/120 = 25.
				player.AVFileSeekPos(decoderHandle, 100 * position / totalDuration);
				
				// The seeking flag is cleared only after a 500 ms sleep on the UI thread; if
				// interrupted, the exception is reported and the flag is still cleared.
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					LogUtil.reportException(e);
				}
				
				seeking = false;
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				seeking = true;
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				
			}
		});

		controlClickListener = new View.OnClickListener() {
			
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) 
			{
				switch(v.getId())
				{
					case R.id.local_playback_controlbar_play:
					{
						// When nothing is playing the button starts from the beginning; otherwise
						// it toggles pause on the open decoder.
						if(!playing)
						{
							playButton.setImageResource(R.drawable.local_playback_controlbar_pause);
							startPlayback();
						}
						else
						{
							paused = !paused;
							// The decoder takes the pause state as an int, 1 paused and 0 resumed.
							int pauseFlag = paused ? 1 : 0;
							if(paused)
							{
								playButton.setImageResource(R.drawable.local_playback_controlbar_play);
								player.AVFileSetSpeed(decoderHandle, playSpeed);
							}
							else
							{
								playButton.setImageResource(R.drawable.local_playback_controlbar_pause);
							}
							
							if(player != null)
							{
								if(decoderHandle != 0)
								{
									player.AVFilePause(decoderHandle, pauseFlag);
									// The current speed is sent again with every pause or resume.
									player.AVFileSetSpeed(decoderHandle, playSpeed);
								}
							}
						}
					}
					break;
					
					case R.id.local_playback_controlbar_stop:
					{
						stopPlayback();
					}
					break;
					
					case R.id.local_playback_controlbar_fast:
					{
						// Fast steps -2 to 1 to 2 and stays at 2; the label is rewritten even when
						// the speed does not change.
						if(playSpeed == -2)
						{
							playSpeed = 1;
						}
						else if(playSpeed == 1)
						{
							playSpeed = 2;
						}
						
						// Formats the speed as in "2X" or "-2X".
						String rateString = String.format("%dX", playSpeed);
						playRateText.setText(rateString);
						
						if(player != null)
						{
							if(decoderHandle != 0)
							{
								player.AVFileSetSpeed(decoderHandle, playSpeed);
							}
						}
					}
					break;
					
					case R.id.local_playback_controlbar_slow:
					{
						// Slow steps 2 to 1 to -2 and stays at -2.
						if(playSpeed == 1)
						{
							playSpeed = -2;
						}
						else if(playSpeed == 2)
						{
							playSpeed = 1;
						}
						
						String rateString = String.format("%dX", playSpeed);
						playRateText.setText(rateString);
						
						if(player != null)
						{
							if(decoderHandle != 0)
							{
								player.AVFileSetSpeed(decoderHandle, playSpeed);
							}
						}
					}
					break;
					
					case R.id.local_playback_controlbar_capture:
					{
						if(player != null && decoderHandle != 0)
						{
							// Snapshots go to megvii/Snapshot under external storage, named from
							// the current time.
							String path = Environment.getExternalStorageDirectory().getAbsolutePath()
									+"/megvii" + "/Snapshot" + "/" +buildSnapshotFileName(1);
							player.AVFileCapture(decoderHandle, path);
							
							if(captureSound == null)
							{
								// The shutter sound is created on the first capture and reused
								// after that.
								captureSound = MediaPlayer.create(LocalPlaybackActivity.this, R.raw.capture);
							}
							
							captureSound.start();
						}
						else
						{
							// With no open decoder nothing can be captured, so only a failure
							// toast is shown.
							Toast.makeText(LocalPlaybackActivity.this, getText(R.string.tips_snapshot_failed), Toast.LENGTH_SHORT).show();
						}
					}
					break;
					
					case R.id.local_playback_controlbar_soundopen:
					{
						// Toggles the mute flag, swaps the button image and sends 1 to mute or 0
						// to unmute to an open decoder.
						int muteFlag;
						if(muted)
						{
							muted = false;
							soundButton.setImageResource(R.drawable.local_playback_controlbar_soundclose);
							muteFlag = 0;
						}
						else
						{
							muted = true;
							soundButton.setImageResource(R.drawable.local_playback_controlbar_soundopen);
							muteFlag = 1;
						}
					
						if(player != null)
						{
							if(decoderHandle != 0)
							{
								player.AVFileSetMute(decoderHandle, muteFlag);
							}
						}
					}
					break;
				}
				
			}
		};
		
		// One listener serves all six buttons and tells them apart by view id.
		stopButton.setOnClickListener(controlClickListener);
		fastButton.setOnClickListener(controlClickListener);
		slowButton.setOnClickListener(controlClickListener);
		captureButton.setOnClickListener(controlClickListener);
		playButton.setOnClickListener(controlClickListener);
		soundButton.setOnClickListener(controlClickListener);
	}
	
	/**
	 * Builds a name such as REC_yyyyMMdd_HHmmss_CHnn.jpg, where the channel printed is cameraIdx +
	 * 1, so the argument 1 gives CH02.
	 */
	private static String buildSnapshotFileName(int cameraIdx)
	{
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		// Calendar months start at 0, so 1 is added to print January as 01.
		int month = calendar.get(Calendar.MONTH)+1;
		int day = calendar.get(Calendar.DATE);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		int second = calendar.get(Calendar.SECOND);
		int millisecond = calendar.get(Calendar.MILLISECOND);
		
		return String.format("REC_%04d%02d%02d_%02d%02d%02d_CH%02d.jpg", year, month, day, hour, minute, second, cameraIdx+1);
	}
	
}
