/*
 * Records finger strokes in a custom view's Path, and the two buttons either clear that path or
 * render the view to a PNG. The view's stroked flag is set only by move events and decides whether
 * Save writes a file. Clear must reset the flag together with the path. The saved file's absolute
 * path goes back to the caller through setResult before the screen finishes.
 */
package net.brilazo.yottatenant.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.os.Environment;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import net.brilazo.yottatenant.R;
import net.brilazo.yottatenant.fragments.movein.SubmitMoveInFragment;
import net.brilazo.yottatenant.utils.YLog;

/**
 * Lets the resident sign with a finger. Save writes the signature as a PNG and returns its path
 * in "SIGNATURE_PATH" with result code SubmitMoveInFragment.SIGNATURE_RESULT_CODE; with no
 * stroke drawn it returns no result.
 */
public class SignatureActivity extends AppCompactBaseActivity implements View.OnClickListener {
    private static final String TAG = SignatureActivity.class.getSimpleName();
    /**
     * Created in onCreate and added to the pad frame. onClick reaches into its path and stroked
     * fields directly.
     */
    private SignatureView signatureView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActionBar();
        signatureView = new SignatureView(this);
        ((FrameLayout) findViewById(R.id.signature_pad)).addView(signatureView);
        findViewById(R.id.signature_clear).setOnClickListener(this);
        findViewById(R.id.signature_save).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Any view other than the clear button, which here means the save button, saves.
        if (v.getId() == R.id.signature_clear) {
            // Both the path and the flag are reset, so a cleared pad returns no result. invalidate
            // then repaints the empty pad.
            signatureView.path.reset();
            signatureView.stroked = false;
            signatureView.invalidate();
        } else {
            saveSignature();
        }
    }

    private void saveSignature() {
        if (!signatureView.stroked) { // no stroke drawn (a tap only marks a point): no signature is handed back
            finish();
            return;
        }
        // The bitmap is the view's laid-out size. draw also paints the white background set in the
        // constructor, so the PNG has black strokes on white rather than transparency.
        Bitmap bitmap = Bitmap.createBitmap(signatureView.getWidth(), signatureView.getHeight(), Bitmap.Config.ARGB_8888);
        signatureView.draw(new Canvas(bitmap));
        try {
            // createTempFile adds a unique part between "SIGN_" and ".png", so each save makes a
            // new file in the app's external Pictures folder.
            File file = File.createTempFile("SIGN_", ".png", getExternalFilesDir(Environment.DIRECTORY_PICTURES));
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            // The result has to be set before finish for the caller to receive it.
            setResult(SubmitMoveInFragment.SIGNATURE_RESULT_CODE, new Intent().putExtra("SIGNATURE_PATH", file.getAbsolutePath()));
            finish();
        } catch (IOException e) {
            // On a write failure the screen stays open and no result is set, so the user can try
            // again.
            YLog.e(TAG, "Cannot save signature: " + e.getMessage());
        }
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
        return R.layout.activity_signature;
    }

    @Override
    protected int getToolbarResource() {
        return R.id.activity_main_toolbar;
    }

    private static class SignatureView extends View {
        final Path path = new Path();
        /**
         * Becomes true on the first ACTION_MOVE. A lone tap only calls moveTo, which leaves
         * nothing visible to save.
         */
        boolean stroked;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        SignatureView(Context context) {
            super(context);
            setBackgroundColor(Color.WHITE);
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            // The width is 4 dp converted to pixels, for example 8 px at density 2.
            paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawPath(path, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // ACTION_DOWN starts a new sub-path at the finger, and each ACTION_MOVE extends it
            // with a straight segment. Other actions only trigger a redraw.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                path.moveTo(event.getX(), event.getY());
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                path.lineTo(event.getX(), event.getY());
                stroked = true;
            }
            invalidate();
            // Returning true claims the gesture. Without it the view would not receive the MOVE
            // events that follow ACTION_DOWN.
            return true;
        }
    }
}
