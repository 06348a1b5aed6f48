/*
 * Attaches a MediaController to the layout's VideoView, gives it the path or URL from the intent,
 * and starts playback as soon as the screen is created. The Up button finishes the activity.
 */
package net.brilazo.yottatenant.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.MediaController;
import android.widget.VideoView;

import net.brilazo.yottatenant.R;

/**
 * Plays the video at "VIDEO_PATH", a local file path or a URL, with playback controls.
 */
public class VideoActivity extends AppCompactBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActionBar();
        VideoView videoView = findViewById(R.id.video_view);
        MediaController controller = new MediaController(this);
        // Anchoring places the controls over the video view.
        controller.setAnchorView(videoView);
        videoView.setMediaController(controller);
        videoView.setVideoPath(getIntent().getStringExtra("VIDEO_PATH"));
        // Can be called before the video is prepared. VideoView remembers the request and starts
        // playing once preparation completes.
        videoView.start();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_video;
    }

    @Override
    protected int getToolbarResource() {
        return R.id.activity_main_toolbar;
    }
}
