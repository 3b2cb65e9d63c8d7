/*
 * Binds the intro screen's inherited view fields to this layout's own view ids after the base
 * setup runs, leaving no title view and turning off horizontal swiping. The progress seek bar is
 * made display-only, the action button borrows the footer label's typeface, and the download panel
 * and frame state start hidden.
 */
package com.meldetec.rutando.rcisneros.stylable;

import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.meldetec.library.extensions.ViewUtils;
import com.meldetec.rutando.rcisneros.IntroActivity;
import com.meldetec.rutando.rcisneros.R;

public class SKIntroActivity extends IntroActivity {

    @Override
    protected void initViews() {
        // Runs first so the lookups below replace whatever the base class assigned to these
        // fields.
        super.initViews();
        alphaView = findViewById(R.id.centerBand);
        titleView = null;
        infoView = findViewById(R.id.backgroundFootFrame);
        imageView = findViewById(R.id.backgroundFootImage);
        leftTitle = (TextView) findViewById(R.id.backgroundTitle);
        rightTitle = (TextView) findViewById(R.id.backgroundTransitionTitle);
        previousButton = (ImageButton) findViewById(R.id.btnPrevious);
        nextButton = (ImageButton) findViewById(R.id.btnNext);
        statusFrame = findViewById(R.id.viewEnter);
        footerLabel = (TextView) findViewById(R.id.labelEnter);
        statusText = (TextView) findViewById(R.id.progressText);
        progressBar = (SeekBar) findViewById(R.id.progressBar);
        actionButton = (Button) findViewById(R.id.cancelButton);

        horizontalSwipe = false;
        if (progressBar != null) {
            progressBar.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Consuming every touch keeps the user from dragging the bar; only code can
                    // move it.
                    return true;
                }
            });
            // Also keeps it out of keyboard focus, so arrow keys cannot change it.
            progressBar.setFocusable(false);
        }
        if (actionButton != null && footerLabel != null)
            actionButton.setTypeface(footerLabel.getTypeface());

        // Make the download panel hidden
        ViewUtils.setViewVisibility(findViewById(R.id.downloadingFrame), View.GONE);
        setFrameState(View.GONE);
    }
}
