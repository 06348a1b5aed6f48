/*
 * Shows the title and message of a push notification from the launching intent, under an OK
 * button. Pressing it opens the resident home screen for push types 1 and 2 and passes the type
 * on; any other type just closes this screen.
 */
package net.brilazo.yottatenant.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import net.brilazo.yottatenant.R;

public class PushReceiverActivity extends AppCompactBaseActivity implements View.OnClickListener {

    private String pushTitle;
    private String pushPayload;
    private String pushMessage;
    /**
     * Stays 0 when the intent has no type, which leads to the plain close in onClick.
     */
    private int pushType;
    private Button pushMessageAction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle(getString(R.string.app_name));
        Intent intent = getIntent();
        // A missing title or message extra leaves that view with its layout text.
        if (getIntent() != null) {
            pushTitle = intent.getStringExtra("push_title");
            pushMessage = intent.getStringExtra("push_message");
            pushType = intent.getIntExtra("push_type", 0);
        }
        if (pushTitle != null) {
            TextView title = findViewById(R.id.push_title);
            title.setText(pushTitle);
        }

        if (pushMessage != null) {
            TextView msg = findViewById(R.id.push_message);
            msg.setText(pushMessage);
        }
        pushMessageAction = findViewById(R.id.push_result);
        pushMessageAction.setOnClickListener(this);
        // The button carries the platform's OK label.
        pushMessageAction.setText(getString(android.R.string.ok));
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_push_receiver;
    }

    @Override
    protected int getToolbarResource() {
        return R.id.activity_main_toolbar;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.push_result) {
            // Types 1 and 2 share one path. CLEAR_TOP brings an existing home screen to the front
            // and drops the screens above it; NEW_TASK is added as well. This screen then
            // finishes.
            switch (pushType) {
                case 1:
                case 2:
                    Intent intent = new Intent(this, ResidentHomeActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("push_type", pushType);
                    startActivity(intent);
                    finish();
                    break;
                default:
                    finish();
                    break;
            }
        }
    }
}
