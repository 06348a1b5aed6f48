/*
 * Decodes the image file named in the launching intent into a mutable bitmap, draws the text lines
 * over it once, and shows the result. onCreate sets the imagePath and bitmap fields, and the Save
 * click later compresses that same bitmap back to that same path. A file that cannot be decoded
 * closes the screen before any listener is attached, so stamp and onClick never see a null bitmap.
 */
package net.brilazo.yottatenant.activities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import java.io.FileOutputStream;
import java.io.IOException;

import net.brilazo.yottatenant.R;
import net.brilazo.yottatenant.utils.YLog;

/**
 * Shows the JPEG at "IMAGE_PATH" with the lines of "IMAGE_WARTER_MARK_DETAILS" (if any) stamped
 * at its bottom left; Save overwrites the same file with the stamped image.
 */
public class ImageEditActivity extends AppCompactBaseActivity implements View.OnClickListener {
    private static final String TAG = ImageEditActivity.class.getSimpleName();
    private String imagePath;
    private Bitmap bitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActionBar();
        imagePath = getIntent().getStringExtra("IMAGE_PATH");
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A Canvas can only draw into a mutable bitmap, and stamp draws straight into the decoded
        // one, so decoding must ask for mutability.
        options.inMutable = true;
        bitmap = BitmapFactory.decodeFile(imagePath, options);
        // decodeFile gives null for a missing or undecodable file, and the screen then closes.
        if (bitmap == null) {
            YLog.e(TAG, "Cannot decode " + imagePath);
            finish();
            return;
        }
        stamp(getIntent().getStringArrayExtra("IMAGE_WARTER_MARK_DETAILS"));
        ((ImageView) findViewById(R.id.image_edit_preview)).setImageBitmap(bitmap);
        findViewById(R.id.image_edit_save).setOnClickListener(this);
    }

    private void stamp(String[] lines) {
        if (lines == null) {
            return;
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        // Text size follows the longer side. For example, a 3000x2000 image gets 100 px text, and
        // lineHeight is 120.
        paint.setTextSize(Math.max(bitmap.getWidth(), bitmap.getHeight()) / 30f);
        paint.setShadowLayer(3f, 1f, 1f, Color.BLACK);
        float lineHeight = paint.getTextSize() * 1.2f;
        // Starts one block of lines above the bottom edge, so the last step lands on the edge.
        // With 3 lines on a 2000-high image, y starts at 1640 and the baselines fall at 1730, 1850
        // and 1970.
        float y = bitmap.getHeight() - lineHeight * lines.length;
        Canvas canvas = new Canvas(bitmap);
        for (String line : lines) {
            y += lineHeight;
            // A null entry still uses up its line slot, which leaves a blank line.
            if (line != null) {
                // The left margin is half a line height (60 px in the example), and the baseline
                // sits a quarter line above the step.
                canvas.drawText(line, lineHeight / 2, y - lineHeight / 4, paint);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Overwrites the source file, so the unstamped image is not kept.
        try (FileOutputStream out = new FileOutputStream(imagePath)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            YLog.e(TAG, "Cannot save " + imagePath + ": " + e.getMessage());
        }
        // Closes even when writing failed, because the failure is only logged.
        finish();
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
        return R.layout.activity_image_edit;
    }

    @Override
    protected int getToolbarResource() {
        return R.id.activity_main_toolbar;
    }
}
