/*
 * Shows the welcome layout, or with intent extra mode 1 turns it into an about screen: the about
 * title and text with clickable links, and both buttons hidden.
 */
package com.pelrovik.pulldownbutton;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pelrovik.loopbutton.R;

public class WelcomeActivity extends Activity
{
	private int mode;

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_welcome);

		Intent intent = this.getIntent();
		if (null != intent)
		{
			mode = intent.getIntExtra("mode", 0);
		}

		TextView title = findViewById(R.id.title);
		if (mode == 1)
		{
			title.setText(R.string.about_title);
		}
		
		TextView text = findViewById(R.id.text);
		if (mode == 1)
		{
			text.setText(R.string.about_text);
			text.setMovementMethod(LinkMovementMethod.getInstance());
		}

		Button button = findViewById(R.id.button);
		Button button1a = findViewById(R.id.button1a);
		if (mode == 1)
		{
			// INVISIBLE hides the buttons but keeps their space in the layout.
			button.setVisibility(View.INVISIBLE);
			button1a.setVisibility(View.INVISIBLE);
		}
	}
}
