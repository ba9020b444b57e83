/*
 * A screen showing a single TextView, opened by MainActivity's Next screen button.
 */
package com.prilavia.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/** A plain second screen. */
public class SecondActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("Second screen");
        setContentView(text);
    }
}
