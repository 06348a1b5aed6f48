/*
 * Records a mono AAC voice clip from the microphone into a file made by MediaUtils, or plays back
 * a clip whose path comes in the intent, and hands the path back to the caller. onCreate checks
 * the microphone permission, and once it is granted proceedVoiceOperation posts a delayed start
 * message to mHandler. The handler starts recording or playback and then re-posts one-second ticks
 * that update the elapsed-time label through the shared count field. The stop, play and retake
 * buttons enable and disable each other as the recorder and player fields move between null and
 * live objects. Saving sets RESULT_OK with VOICE_PATH and MEDIA_MODE, and cancelling in record
 * mode deletes the recording.
 */
package net.brilazo.yottatenant.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import net.brilazo.yottatenant.R;
import net.brilazo.yottatenant.enums.MediaType;
import net.brilazo.yottatenant.fragments.WorkOrderAudioFrament;
import net.brilazo.yottatenant.utils.MediaUtils;
import net.brilazo.yottatenant.utils.YLog;

public class VoiceRecorderActivity extends AppCompactBaseActivity implements View.OnClickListener {
    /**
     * Codes handled by mHandler: 1 and 2 are repeating one-second ticks for recording and
     * playback, and 3 and 4 are one-shot delayed starts.
     */
    private static final int MSG_DO_RECORD = 1;
    private static final int MSG_DO_AUDIO = 2;
    private static final int MSG_START_RECORD = 3;
    private static final int MSG_START_PLAYING = 4;
    private static final String TAG = VoiceRecorderActivity.class.getSimpleName();
    /**
     * Elapsed seconds shown in recordElapse. The record and playback ticks share it, and it is
     * reset to 0 whenever either of them starts or stops.
     */
    private int count = 1;
    private MediaRecorder recorder = null;
    private MediaPlayer player = null;
    /**
     * Index into output_formats; at 0, recordings use the MPEG-4 container.
     */
    private int currentFormat = 0;
    private int[] output_formats = {MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.OutputFormat.THREE_GPP};
    private String[] file_exts = {AUDIO_RECORDER_FILE_EXT_MP4, AUDIO_RECORDER_FILE_EXT_3GP};
    private Button stopRecord;
    private Button retakeAudio;
    private TextView recordElapse;
    private Button playrecord;
    /**
     * True from playAudio until stopAudio; onClick uses it to decide whether the play and stop
     * buttons start or stop playback.
     */
    private boolean isplaying = false;
    private Context mContext;
    /**
     * Set in onCreate and cleared by the first proceedVoiceOperation, so the start message is
     * scheduled only once.
     */
    private boolean isFirsttime;
    private File voiceFile;
    private static final String AUDIO_RECORDER_FILE_EXT_3GP = ".3gp";
    private static final String AUDIO_RECORDER_FILE_EXT_MP4 = ".mp4";
    private String voicePath;
    /**
     * Read from the intent with a default of 9 and only passed back unchanged in the result.
     */
    private int mediaMode;
    /**
     * Set in proceedVoiceOperation; cancelActivity uses it to choose between keeping a played clip
     * and deleting a recording.
     */
    private int opmode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The target file is created up front, but voicePath points at it only once startRecording
        // runs.
        voiceFile = MediaUtils.createFile(this, MediaType.VOICE);
        mContext = this;
        mediaMode = getIntent().getIntExtra("MEDIA_MODE", 9);
        setupActionBar();
        getSupportActionBar().setTitle(getString(R.string.audio_recorder));
        setUpUi();
        // Must be set before checkVoicePermission, which calls proceedVoiceOperation at once when
        // the permission is already held.
        isFirsttime = true;
        checkVoicePermission();
    }


    private void setUpUi() {
        stopRecord = findViewById(R.id.stop_record);
        retakeAudio = findViewById(R.id.retake_record);
        recordElapse = findViewById(R.id.record_count);
        playrecord = findViewById(R.id.play_rec);

        stopRecord.setOnClickListener(this);
        retakeAudio.setOnClickListener(this);
        playrecord.setOnClickListener(this);

    }


    @Override
    protected void onResume() {
        super.onResume();

    }

    private void proceedVoiceOperation() {
        // Without the extra, the screen records.
        opmode = getIntent().getIntExtra("VOICE_OPERATION_MODE", WorkOrderAudioFrament.AUDIO_RECORD_REQUEST);

        if (isFirsttime) {
            YLog.i(TAG, "Mode  :: " + opmode);
            isFirsttime = false;

            if (opmode == WorkOrderAudioFrament.AUDIO_RECORD_REQUEST) {
                // Recording starts 500 ms later through MSG_START_RECORD. Playback starts 1000 ms
                // later through MSG_START_PLAYING, after voicePath has been taken from the intent
                // so that playAudio has a source.
                Message message = mHandler.obtainMessage(MSG_START_RECORD);
                mHandler.sendMessageDelayed(message, 500);
            } else if (opmode == WorkOrderAudioFrament.AUDIO_PLAY_REQUEST) {
                voicePath = getIntent().getStringExtra("VOICE_PATH");
                Message message = mHandler.obtainMessage(MSG_START_PLAYING);
                mHandler.sendMessageDelayed(message, 1000);
                // In play mode, retake is enabled so the given clip can be replaced by a new
                // recording.
                retakeAudio.setEnabled(true);
            }
        }

    }


    @Override
    protected int getLayoutResource() {
        return R.layout.new_voice_layout;
    }

    /**
     * Leaving the screen stops any live recorder or player. If the recorder's stop throws,
     * stopRecording closes the activity.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (recorder != null) {
            stopRecording();

        }
        if (player != null) {
            stopAudio();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.voice_recorder_options, menu);
        return super.onCreateOptionsMenu(menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            cancelActivity();
        } else if (item.getItemId() == R.id.save_record) {
            saveVoice();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * In play mode the given file is kept and only the player is released. Otherwise the captured
     * file is deleted without a toast.
     */
    protected void cancelActivity() {
        if (opmode == WorkOrderAudioFrament.AUDIO_PLAY_REQUEST) {
            if (isplaying) {
                stopAudio();
            }
            // After stopAudio the player is already null, so this only releases a player that
            // exists but is not playing.
            if (player != null) {
                player.stop();
                player.reset();
                player.release();
                player = null;
            }

        } else {
            deleteRecord(false);
        }
        finish();

    }

    private void startRecording() {
        stopRecord.setEnabled(true);
        playrecord.setEnabled(false);
        retakeAudio.setEnabled(false);
        // The setters follow the order MediaRecorder requires: source, then output format, then
        // encoder and its parameters, then output file, then prepare and start. Here that gives
        // 44100 Hz mono audio at 96000 bits per second.
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(output_formats[currentFormat]);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setAudioChannels(1);
        recorder.setAudioSamplingRate(44100);
        recorder.setAudioEncodingBitRate(96000);

        voicePath = voiceFile.getAbsolutePath();
        recorder.setOutputFile(voicePath);

        recorder.setOnErrorListener(errorListener);
        recorder.setOnInfoListener(infoListener);
        try {
            // Resetting count makes the first tick show 00:00.
            count = 0;
            recorder.prepare();
            getMaxAmplitude();
            recorder.start();
            getMaxAmplitude();
            getMaxAmplitude();
            // The first tick is sent at once so the label updates immediately, and each tick then
            // re-posts itself a second later.
            Message message = mHandler.obtainMessage(MSG_DO_RECORD);
            mHandler.sendMessage(message);

        } catch (IllegalStateException e) {
            YLog.e(TAG, "startRecording():: " + e.getMessage());
            stopRecording();
        } catch (IOException e) {
            YLog.e(TAG, "startRecording():: " + e.getMessage());
            stopRecording();
        }
    }

    /**
     * If stop throws (MediaRecorder does so when no valid audio was captured, or when it was never
     * started), the recorder is released, the ticks stop, the user gets a toast and the activity
     * closes.
     */
    private void stopRecording() {
        try {
            if (null != recorder) {
                recorder.stop();
                recorder.reset();
                recorder.release();
                mHandler.removeMessages(MSG_DO_RECORD);
                count = 0;
                recorder = null;
                stopRecord.setEnabled(false);
                playrecord.setEnabled(true);
                retakeAudio.setEnabled(true);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            recorder.release();
            recorder = null;
            mHandler.removeMessages(MSG_DO_RECORD);
            shortToast("Error in Voice Recording.");
            finish();
        }

    }

    /**
     * Only shows the raw what and extra codes; recording carries on.
     */
    private MediaRecorder.OnErrorListener errorListener = new MediaRecorder.OnErrorListener() {
        @Override
        public void onError(MediaRecorder mr, int what, int extra) {
            Toast.makeText(
                    mContext,
                    "Error: " + what + ", " + extra,
                    Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Shows MediaRecorder info events, such as limits being reached, as raw codes.
     */
    private MediaRecorder.OnInfoListener infoListener = new MediaRecorder.OnInfoListener() {
        @Override
        public void onInfo(MediaRecorder mr, int what, int extra) {
            Toast.makeText(
                    mContext,
                    "Warning: " + what + ", " + extra,
                    Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * MediaRecorder returns the peak amplitude since the previous call, and the method divides it
     * by 20, so a full-scale peak of 32767 gives 1638. Without a recorder it returns 0.
     */
    private int getMaxAmplitude() {
        if (recorder != null) {

            return (recorder.getMaxAmplitude() / 20);
        } else {
            return 0;
        }
    }

    /**
     * Acts only while isplaying is true and a player exists, so the repeated calls from the
     * completion listener, the tick check and the buttons do nothing after the first.
     */
    private void stopAudio() {
        if (isplaying && player != null) {
            YLog.i(TAG, "stopAudio");
            isplaying = false;
            player.stop();
            player.reset();
            player.release();
            player = null;
            mHandler.removeMessages(MSG_DO_AUDIO);
            count = 0;
            recorder = null;
            playrecord.setEnabled(true);
            stopRecord.setEnabled(true);
            retakeAudio.setEnabled(true);
        }

    }

    /**
     * playAudio plays whatever voicePath names: the file just recorded or the intent's VOICE_PATH.
     * Any earlier player is released before a new one is built. prepare is synchronous, so start
     * can follow at once.
     */
    private void playAudio() {
        isplaying = true;
        retakeAudio.setEnabled(false);
        stopRecord.setEnabled(true);
        count = 0;
        try {
            if (player != null) {
                player.reset();
                player.release();
                player = null;
            }
            player = new MediaPlayer();
            // Normal end of playback: stopAudio resets the buttons and removes the pending tick.
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    YLog.i(TAG, "player.setOnCompletionListener");
                    stopAudio();
                    mHandler.removeMessages(MSG_DO_AUDIO);
                }
            });
            player.setDataSource(voicePath);
            player.prepare();
            player.start();
            Message message = mHandler.obtainMessage(MSG_DO_AUDIO);
            mHandler.sendMessage(message);
            playrecord.setEnabled(false);
        } catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e) {
            YLog.e(TAG, "playAudio() :: " + e.getMessage());
            stopAudio();
        }
    }

    /**
     * Built with the no-argument constructor during instance setup, so it uses the main thread's
     * looper. That is why handleMessage may update views.
     */
    Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_DO_RECORD:
                    // The post-increment shows the current second and then advances count, so
                    // successive ticks show 00:00, 00:01, and so on.
                    recordElapse.setText(getDurationString(count++));
                    Message message = mHandler.obtainMessage(MSG_DO_RECORD);
                    mHandler.sendMessageDelayed(message, TIME_BETWEEN_MESSAGES);
                    // The first tick fires at once and count is now one ahead of the second shown,
                    // so the tick 180 seconds after recording starts shows 03:00 and stops it.
                    if (count > 180)// recording stops after 180 seconds
                    {
                        saveAndStopRecording();
                    }

                    break;
                case MSG_DO_AUDIO:
                    recordElapse.setText(getDurationString(count++));
                    Message messageAudio = mHandler.obtainMessage(MSG_DO_AUDIO);
                    mHandler.sendMessageDelayed(messageAudio, TIME_BETWEEN_MESSAGES);
                    // A second end check beside the completion listener: playback stops once the
                    // position reaches the duration.
                    if (player != null && player.getCurrentPosition() == player.getDuration()) {
                        stopAudio();
                    }
                    break;
                case MSG_START_RECORD:
                    startRecording();
                    break;
                case MSG_START_PLAYING:
                    playAudio();
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Tick interval; count treats each tick as one second.
     */
    static final long TIME_BETWEEN_MESSAGES = 1000; // one second


    /**
     * Deletes only when a path is set and the file exists. Clearing voicePath afterwards keeps the
     * play button from opening a deleted file.
     */
    private void deleteRecord(boolean showMessage) {
        if (!TextUtils.isEmpty(voicePath)) {
            File file = new File(voicePath);
            if (file.exists()) {
                file.delete();
                voicePath = "";
                recordElapse.setText("0 Sec");
                if (showMessage) {
                    Toast.makeText(mContext, getString(R.string.audio_delete_alert), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * The dialog cannot be dismissed without a choice. OK discards the current file, creates a new
     * one and records again; Cancel keeps the existing clip.
     */
    private void showAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(getString(R.string.new_audio_alert));
        builder.setCancelable(false)
                .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        deleteRecord(false);
                        voiceFile = MediaUtils.createFile(VoiceRecorderActivity.this, MediaType.VOICE);
                        voicePath = voiceFile.getAbsolutePath();
                        startRecording();
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        builder.create().show();
    }

    /**
     * Stops the recorder before the result is built, so the returned path names a finished file.
     * With no live recorder, stopRecording does nothing and the current voicePath is returned.
     */
    public void saveVoice() {
        saveAndStopRecording();
        Intent intent = new Intent();
        intent.putExtra("VOICE_PATH", voicePath);
        intent.putExtra("MEDIA_MODE", mediaMode);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Also reached from the 180-second limit in the record tick.
     */
    private void saveAndStopRecording() {
        stopRecording();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.play_rec:
                if (!isplaying && !TextUtils.isEmpty(voicePath)) {
                    playAudio();
                } else if (isplaying) {
                    stopAudio();
                }
                break;

            case R.id.stop_record:
                // The stop button ends recording only when no player exists; otherwise it ends
                // playback.
                if (recorder != null && player == null) {
                    saveAndStopRecording();
                } else if (isplaying) {
                    stopAudio();
                }
                break;

            case R.id.retake_record:
                showAlert();
                break;
            default:
                break;
        }


    }

    /**
     * Hours are dropped. For example, 185 gives 3 minutes and 5 seconds, "03:05", and 3725 gives
     * (3725 % 3600) / 60 = 2 minutes, "02:05".
     */
    private String getDurationString(int seconds) {
        int minutes = (seconds % 3600) / 60;
        seconds = seconds % 60;
        return String.format("%s:%s", twoDigitString(minutes), twoDigitString(seconds));
    }

    /**
     * Pads 0 to 9 with a leading zero, so 7 becomes "07" and 0 becomes "00"; 10 to 59 are returned
     * unchanged.
     */
    private String twoDigitString(int number) {
        if (number == 0) {
            return "00";
        }
        if (number / 10 == 0) {
            return "0" + number;
        }
        return String.valueOf(number);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 103 matches the code passed to requestPermissionAccess in checkVoicePermission. A grant
        // goes on to start, and a denial or an empty result closes the screen.
        if (requestCode == 103) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                proceedVoiceOperation();
            } else {
                Toast.makeText(this, R.string.permission_voice_denied, Toast.LENGTH_LONG).show();
                finish();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    /*
     *
     * Check for the Runtime permission for audio recording
     * */

    private void checkVoicePermission() {
        // Below Android M, permissions are granted at install time, so the operation proceeds
        // directly. Otherwise a held permission proceeds at once; if not held, it is requested
        // either directly or from a dialog that can only be closed by its request button.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                proceedVoiceOperation();
            } else {
                if (shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    requestPermissionAccess(Manifest.permission.RECORD_AUDIO, 103);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(VoiceRecorderActivity.this);
                    builder.setMessage(R.string.permission_record_audio);
                    builder.setNeutralButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestPermissionAccess(Manifest.permission.RECORD_AUDIO, 103);
                        }
                    });
                    builder.setCancelable(false);
                    builder.show();
                }
            }
        } else {
            proceedVoiceOperation();
        }
    }

    @Override
    protected int getToolbarResource() {
        return R.id.activity_voice_toolbar;
    }
}
