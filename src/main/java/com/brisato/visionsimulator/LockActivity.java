/*
 * Shows a gate screen whose content and footer layouts are inflated into two frames. The enter
 * button closes it, the terms button opens the PDF screen, and Back sets MainActivity.CLOSE_APP so
 * the main screen finishes when it resumes.
 */
package com.brisato.visionsimulator;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

public class LockActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock);
        FrameLayout container = findViewById(R.id.lock_container);
        FrameLayout footer = findViewById(R.id.lock_footer);
        final LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View content = inflater.inflate(R.layout.view_content_lock, container, false);
        View footerView = inflater.inflate(R.layout.view_footer_lock, footer, false);
        container.addView(content);
        footer.addView(footerView);
        Button tosBtn = container.findViewById(R.id.tosBtn);
        // The button is looked up only inside the inflated content, which may not contain it,
        // hence the null check.
        if(tosBtn!=null)
            tosBtn.setOnClickListener(this);
        findViewById(R.id.buttonEnter).setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        // Set before super so MainActivity.onResume sees it once this screen has gone.
        MainActivity.CLOSE_APP = true;
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.buttonEnter) {
            finish();
        } else if (v.getId() == R.id.tosBtn) {
            startActivity(PdfActivity.newIntent(this));
        }
    }
}
