/*
 * Full-screen image gallery. It takes parcelable ImageItems, a database source and a starting
 * index from intent extras, and shows one image at a time in a ViewSwitcher with slide animations,
 * plus a row of indicator buttons for jumping to an image. showImage is the path every navigation
 * takes. It cancels any pending load, shows the bitmap cached for that position or starts an
 * ImageLoadTask, which reads the bytes from the database by id or from a file and then stores the
 * result in the LRU cache keyed by position. When there is more than one image, swipes move to the
 * next or previous image and wrap at both ends. The activity registers with MemoryManager in
 * onCreate, which can empty the cache through releaseBytes, and unregisters in onDestroy.
 */
package com.meldetec.rutando.rcisneros;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ViewSwitcher;

import com.meldetec.library.extensions.ViewUtils;
import com.meldetec.library.extensions.Utils;
import com.meldetec.library.extensions.database.CursorReader;
import com.meldetec.library.extensions.database.JGDatabase;
import com.meldetec.rutando.rcisneros.JGGallery.GalleryImageView;
import com.meldetec.rutando.rcisneros.JGGallery.ImageItem;
import com.meldetec.rutando.rcisneros.JGUtilManager.AppLogger;
import com.meldetec.rutando.rcisneros.JGUtilManager.BitmapManager;
import com.meldetec.rutando.rcisneros.JGUtilManager.MemoryManager;

import java.util.ArrayList;

public class JGGalleryActivity extends Activity implements ViewSwitcher.ViewFactory, MemoryManager.Recyclable {
    /**
     * Decodes one ImageItem in the background; the target view and cache position are fixed when
     * the task is constructed.
     */
    private class ImageLoadTask extends AsyncTask<ImageItem, Object, BitmapManager.RecyclableBitmapDrawable> {
        private GalleryImageView imageView;
        private int position;

        public ImageLoadTask(GalleryImageView view, int pos) {
            imageView = view;
            position = pos;
        }

        /**
         * Items with an id read the first "data" blob for that id from resources_ext, and produce
         * null when there is no database, the open fails or no row exists. Other items decode
         * their file. The source size is read only when the item has none yet, and is stored on
         * the item so later loads skip it. isCancelled is checked between steps so that a
         * cancelled load skips decoding.
         */
        protected BitmapManager.RecyclableBitmapDrawable loadImage(ImageItem... imageItems) {
            ImageItem imageItem = null;
            BitmapManager.RecyclableBitmapDrawable bitmap = null;
            byte[] data;

            if (imageItems[0] != null) {
                imageItem = imageItems[0];
                if (imageItem.isById()) {
                    if (database != null) {
                        data = null;
                        if (database.open()) {
                            CursorReader c = database.query("SELECT data FROM resources_ext WHERE id_resource = " + imageItem.getId());

                            if (c.moveToNext())
                                data = c.getBlob(0);
                            c.close();
                            database.close();

                        }
                        if (!isCancelled() && (data != null)) {
                            if (imageItem.getSource() == null)
                                imageItem.setSource(BitmapManager.getInstance().readSize(data));
                            if (!isCancelled())
                                bitmap = BitmapManager.BitmapLruCache.loadBitmap(data, imageItem.getSource());
                        }
                    }
                } else {
                    if (imageItem.getSource() == null)
                        imageItem.setSource(BitmapManager.getInstance().readSize(imageItem.getFile()));
                    if (!isCancelled())
                        bitmap = BitmapManager.BitmapLruCache.loadBitmap(imageItem.getFile(), imageItem.getSource());
                }
            }

            return bitmap;
        }

        /**
         * Clears loadTask so cancelLoadTask no longer targets a finished task. After onBackPressed
         * nulls imageCache, the result is neither cached nor shown. A null result still reaches
         * the view and clears its image.
         */
        protected void onImageLoaded(BitmapManager.RecyclableBitmapDrawable bitmap) {
            loadTask = null;
            if (imageCache != null) {
                if (bitmap != null)
                    imageCache.put(position, bitmap);
                if (imageView != null)
                    imageView.setImageDrawable(bitmap);
            }
        }

        /**
         * A cancelled result was never cached or shown, so it is recycled here.
         */
        protected void onLoadCancelled(BitmapManager.RecyclableBitmapDrawable bitmap) {
            BitmapManager.BitmapLruCache.recycle(bitmap);
        }

        @Override
        protected BitmapManager.RecyclableBitmapDrawable doInBackground(ImageItem... imageItems) {
            return loadImage(imageItems);
        }

        @Override
        protected void onCancelled(BitmapManager.RecyclableBitmapDrawable bitmap) {
            onLoadCancelled(bitmap);
        }

        @Override
        protected void onPostExecute(BitmapManager.RecyclableBitmapDrawable bitmap) {
            onImageLoaded(bitmap);
        }

    }

    private ViewSwitcher imageSwitcher;
    private ArrayList<ImageItem> imageItems;
    private ImageLoadTask loadTask;
    private JGDatabase database;
    /**
     * Keyed by image position; showImage reads it before starting a load.
     */
    private BitmapManager.BitmapLruCache<Integer> imageCache;
    private ImageButton[] indicatorButtons;
    private LinearLayout indicatorLayout;
    private int imageCount;
    /**
     * -1 until the first image is shown, which tells showImage there is no previous image to
     * deselect or release.
     */
    private int currentIndex;
    /**
     * Remembers the animations currently applied so setSlideDirection reloads them only when the
     * direction changes.
     */
    private boolean slideFromRight;
    private int imageMaxWidth;
    private GestureDetector gestureDetector;

    /**
     * Splits the indicator row's width evenly across the buttons, capped at imageMaxWidth. For
     * example, 600 px and 4 images give 150 px each, cut to 100 if the cap is 100. Work is done
     * only when the width changes. The listener is added only when imageCount is above 1, so the
     * division never sees zero.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        private int lastWidth=0;

        @Override
        public void onGlobalLayout() {
            int newWidth;
            if ((newWidth = indicatorLayout.getWidth()) != lastWidth) {
                lastWidth = newWidth;
                newWidth = lastWidth / imageCount;
                if (newWidth > imageMaxWidth)
                    newWidth = imageMaxWidth;
                ViewGroup.LayoutParams lp;
                for (ImageButton button : indicatorButtons) {
                    lp = button.getLayoutParams();
                    lp.width = newWidth;
                    button.setLayoutParams(lp);
                }
            }
        }
    };

    /**
     * The tag is the button's image index. Tapping the current image does nothing. A higher index
     * slides in from the right, a lower one from the left.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = (Integer) v.getTag();
            if (id != currentIndex) {
                setSlideDirection(id > currentIndex);
                showImage(id);
                AppLogger.log(66, String.valueOf(id));
            }
        }
    };

    /**
     * Starts at the maximum width; layoutListener narrows it once the row is measured.
     */
    private ImageButton createIndicatorButton(int id) {
        ImageButton button;

        button = new ImageButton(getApplicationContext());
        button.setImageResource(R.drawable.view_help_button);
        button.setTag(id);
        ViewUtils.setBackgroundCompat(button, (Drawable) null);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(imageMaxWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_VERTICAL;
        button.setLayoutParams(lp);
        button.setOnClickListener(clickListener);

        return button;
    }

    /**
     * true brings the new image in from the right and sends the old one out to the left; false
     * does the reverse.
     */
    private void setSlideDirection(boolean right) {
        if (slideFromRight != right) {
            slideFromRight = right;
            imageSwitcher.setInAnimation(this, (slideFromRight) ? R.anim.slide_in_right : R.anim.slide_in_left);
            imageSwitcher.setOutAnimation(this, (slideFromRight) ? R.anim.slide_out_left : R.anim.slide_out_right);
        }
    }

    /**
     * cancel(false) does not interrupt the background work, so a decoded bitmap still arrives in
     * onCancelled and is recycled there.
     */
    private void cancelLoadTask() {
        if (loadTask != null) {
            loadTask.cancel(false);
            loadTask = null;
        }
    }

    /**
     * Out-of-range indexes and calls after the cache is cleared are ignored. The index is stored
     * before the cache lookup or load so both use the new position. The outgoing drawable is
     * flagged only after showNext has moved the display to the other view.
     */
    private void showImage(int index) {
        if ((index < imageCount) && (index >= 0) && imageCache != null) {
            ImageItem image;
            BitmapManager.RecyclableBitmapDrawable bitmap = null;
            if (currentIndex != -1) {
                cancelLoadTask();
                ViewUtils.setSelectedState(indicatorButtons[currentIndex], false);
                bitmap = ((GalleryImageView)imageSwitcher.getCurrentView()).getImageDrawable();
            }
            currentIndex = index;
            if (imageSwitcher != null) {
                GalleryImageView nextImageView = (GalleryImageView) imageSwitcher.getNextView();
                image = imageItems.get(currentIndex);
                BitmapManager.RecyclableBitmapDrawable cachedImage = imageCache.get(index);
                if (cachedImage != null)
                    nextImageView.setImageDrawable(cachedImage);
                else {
                    // Only one load is tracked at a time; the previous one was cancelled above.
                    loadTask = new ImageLoadTask(nextImageView, index);
                    loadTask.execute(image);
                }
                nextImageView.setImageInfo(image);
                imageSwitcher.showNext();
            }
            if (bitmap != null)
                bitmap.setRecycled(true);
            ViewUtils.setSelectedState(indicatorButtons[currentIndex], true);
        }
    }

    /**
     * amount is not used and every entry is evicted. The result is the drop in imageCache.size(),
     * for example 5000 before and 0 after returns 5000.
     */
    @Override
    public long releaseBytes(long amount) {
        long startBytes = 0;
        long endBytes = 0;
        if (imageCache != null) {
            startBytes = imageCache.size();
            imageCache.evictAllCountingFreed();
            endBytes = imageCache.size();
        }
        return startBytes - endBytes;
    }

    @Override
    public void recycle() {
        releaseBytes(0);
    }

    /**
     * The detector sees every touch before the children, so a swipe works even when it starts on
     * an indicator button; the event is still dispatched normally.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (gestureDetector != null)
            gestureDetector.onTouchEvent(ev);

        return super.dispatchTouchEvent(ev);
    }

    /**
     * Called by the ViewSwitcher after setFactory to build the two views it alternates between.
     */
    @Override
    public View makeView() {
        GalleryImageView view = new GalleryImageView(this);
        view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        return view;
    }

    /**
     * Nulling the cache makes later task results skip caching and display, and turns showImage
     * into a no-op.
     */
    @Override
    public void onBackPressed() {
        if (imageCache != null)
            imageCache.evictAll();
        imageCache = null;
        AppLogger.log(6);
        super.onBackPressed();
    }

    /**
     * The cache and the MemoryManager registration are set up before the views are created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        imageMaxWidth = getResources().getDimensionPixelSize(R.dimen.view_gallery_circle_maxsize);
        if (imageCache == null)
            imageCache = new BitmapManager.BitmapLruCache<Integer>(MemoryManager.getInstance().suggestSize(.25f, 50*1024*1024));
        MemoryManager.getInstance().register(this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cagallery);

        Intent intent = getIntent();

        if (intent != null) {
            // The source extra is cast and used directly, so the intent must carry it along with
            // the images extra.
            database = ((JGDatabase.JGDatabaseParcelable)intent.getParcelableExtra("com.meldetec.rutando.JGGalleryActivity.source")).getDatabase();

            Parcelable[] images = intent.getParcelableArrayExtra("com.meldetec.rutando.JGGalleryActivity.images");
            imageCount = images.length;
            imageItems = new ArrayList<ImageItem>(imageCount);
            indicatorButtons = new ImageButton[imageCount];

            indicatorLayout = (LinearLayout)findViewById(R.id.imageIndicator);

            if (indicatorLayout != null) {
                // With one image or none the indicator row is hidden and no layout listener is
                // added.
                if (imageCount > 1)
                    indicatorLayout.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
                else
                    indicatorLayout.setVisibility(View.GONE);
            }

            for (int i = 0; i< imageCount; i++) {
                imageItems.add((ImageItem) images[i]);
                indicatorButtons[i] = createIndicatorButton(i);
                if (indicatorLayout != null)
                    indicatorLayout.addView(indicatorButtons[i]);
            }

            currentIndex = -1;

            imageSwitcher = (ViewSwitcher)findViewById(R.id.imageSwitcher);

            if (imageSwitcher != null) {
                imageSwitcher.setFactory(this);
                // Starting at false makes the setSlideDirection(true) call below always differ, so
                // the animations are loaded once.
                slideFromRight = false;
                setSlideDirection(true);
            }

            // After recreation the saved index is used, falling back to the intent's default and
            // then to 0.
            if (savedInstanceState == null)
                showImage(intent.getIntExtra("com.meldetec.rutando.JGGalleryActivity.default", 0));
            else
                showImage(savedInstanceState.getInt("image", intent.getIntExtra("com.meldetec.rutando.JGGalleryActivity.default", 0)));

            // Swipe distances are given in dp and scaled to pixels, for example 90 and 140 become
            // 180 and 280 at density 2.
            final float scale = getApplicationContext().getResources().getDisplayMetrics().density;

            if (imageCount > 1) {
                gestureDetector = new GestureDetector(this, new Utils.SwipeListener((int)(90 * scale), (int)(140 * scale), 350) {

                    @Override
                    public void onSwipeLeft() {
                        setSlideDirection(true);
                        // Wraps forward: with 5 images, index 4 goes to 0.
                        showImage((currentIndex + 1) % imageCount);
                        AppLogger.log(65, String.valueOf(currentIndex));
                    }

                    @Override
                    public void onSwipeRight() {
                        setSlideDirection(false);
                        // Wraps backward: index 0 goes to the last image.
                        showImage((currentIndex != 0) ? currentIndex - 1 : imageCount - 1);
                        AppLogger.log(65, String.valueOf(currentIndex));
                    }
                });
            } else
                gestureDetector = null;
        }
    }

    /**
     * Returning false means no options menu is shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    /**
     * Stops a pending load and undoes the MemoryManager registration and layout listener added in
     * onCreate.
     */
    @Override
    protected void onDestroy() {
        cancelLoadTask();
        MemoryManager.getInstance().unregister(this);
        ViewUtils.removeLayoutListener(indicatorLayout, layoutListener);
        super.onDestroy();
    }

    /**
     * Pairs with the acquire call in onResume; the logger may be absent, so it is null-checked.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (AppLogger.getInstance() != null)
            AppLogger.getInstance().release();
    }

    /**
     * Takes a View so it can serve as a click handler; it does the same as the system back key.
     */
    public void onPressBack(View v) {
        onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (AppLogger.getInstance() != null)
            AppLogger.getInstance().acquire();
    }

    /**
     * Saves the shown index for onCreate to restore.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("image", currentIndex);
    }

}
