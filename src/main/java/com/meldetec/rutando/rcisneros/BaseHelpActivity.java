/*
 * Adds one indicator button per entry in the pages array and shows one page at a time through
 * showPage. showPage moves the selected state from the old indicator to the new one and sets the
 * text. The first page comes from the saved state when there is one, otherwise from the intent
 * extra. onPause releases the AppLogger instance and onResume acquires it, each only when that
 * instance exists.
 */
package com.meldetec.rutando.rcisneros;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldetec.library.extensions.ViewUtils;
import com.meldetec.rutando.rcisneros.JGUtilManager.AppLogger;

/**
 * Help screen: one text page per screen of the app, opened at the page given in the int extra
 * "com.meldetec.rutando.JGHelpActivity.default" (0 intro, 1 menu, 2 map, 3 card, 4 POI list,
 * 5 GPS options, 6 panorama, 7 filtered list, 8 map reference) and paged with previous / next.
 */
public class BaseHelpActivity extends Activity {
    /**
     * The array's length sets both how many indicator buttons onCreate adds and the range of pages
     * showPage accepts.
     */
    private static final int[] pages = {R.string.help_page_0, R.string.help_page_1, R.string.help_page_2,
            R.string.help_page_3, R.string.help_page_4, R.string.help_page_5, R.string.help_page_6,
            R.string.help_page_7, R.string.help_page_8};

    private TextView textView;
    private ImageButton[] indicatorButtons;
    private int currentPage;

    /**
     * Out-of-range pages are ignored, so Previous on page 0 and Next on the last page do nothing.
     * The old indicator is deselected before currentPage changes.
     */
    private void showPage(int page) {
        if (page >= 0 && page < pages.length) {
            ViewUtils.setSelectedState(indicatorButtons[currentPage], false);
            currentPage = page;
            ViewUtils.setSelectedState(indicatorButtons[currentPage], true);
            textView.setText(pages[currentPage]);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_skhelp);

        textView = (TextView) findViewById(R.id.helpText);
        LinearLayout indicatorLayout = (LinearLayout) findViewById(R.id.helpIndicator);
        indicatorButtons = new ImageButton[pages.length];
        for (int i = 0; i < pages.length; i++) {
            indicatorButtons[i] = new ImageButton(this);
            indicatorButtons[i].setImageResource(R.drawable.view_help_button);
            indicatorButtons[i].setBackground(null);
            indicatorLayout.addView(indicatorButtons[i]);
        }

        // Set before showPage is called, because showPage first deselects
        // indicatorButtons[currentPage], which must be a valid index.
        currentPage = 0;
        showPage(savedInstanceState != null ? savedInstanceState.getInt("page")
                : getIntent().getIntExtra("com.meldetec.rutando.JGHelpActivity.default", 0));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown.
        return false;
    }

    @Override
    public void onBackPressed() {
        AppLogger.log(6);
        super.onBackPressed();
    }

    public void onPressBack(View v) {
        onBackPressed();
    }

    public void onPressPrevious(View v) {
        showPage(currentPage - 1);
    }

    public void onPressNext(View v) {
        showPage(currentPage + 1);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (AppLogger.getInstance() != null)
            AppLogger.getInstance().release();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (AppLogger.getInstance() != null)
            AppLogger.getInstance().acquire();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate under the same "page" key, so a recreated activity reopens the
        // same page.
        outState.putInt("page", currentPage);
    }
}
