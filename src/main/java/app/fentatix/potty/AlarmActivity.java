package app.fentatix.potty;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import org.json.JSONObject;

/** The alarm screen a ring opens: the reminder's title and text, and the ring's two answers. */
public final class AlarmActivity extends Activity {

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        setContentView(R.layout.alarm);
        final JSONObject r = Reminders.parse(getIntent().getStringExtra("r"));
        ((TextView) findViewById(R.id.title)).setText(r.optString("title"));
        ((TextView) findViewById(R.id.text)).setText(r.optString("text"));
        findViewById(R.id.snooze).setOnClickListener(v -> {
            Reminders.snooze(this, r);
            finish();
        });
        findViewById(R.id.stop).setOnClickListener(v -> {
            Reminders.stop(this);
            finish();
        });
    }
}
