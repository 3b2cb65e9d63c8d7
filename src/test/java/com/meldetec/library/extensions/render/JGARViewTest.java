package com.meldetec.library.extensions.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.meldetec.library.extensions.geo.MercatorPoint;
import com.meldetec.library.extensions.opengl.GlMatrix;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Drives the renderer as the GL thread would (surface, then frames) on a 400 x 400 view with the
 * default 60 degree view angle.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class JGARViewTest {

    private final List<List<ARItem>> found = new ArrayList<>();
    private final List<List<ARItem>> shown = new ArrayList<>();
    private PoseState pose;
    private JGARView view;
    private ArRenderer renderer;
    private ARItem item;

    @Before
    public void setUp() throws Exception {
        view = new JGARView(RuntimeEnvironment.getApplication()) {
            @Override
            public void onFrameEvent(PoseState poseState) {
                pose = poseState;
                super.onFrameEvent(poseState);
            }
        };
        Field field = JGARView.class.getDeclaredField("renderer");
        field.setAccessible(true);
        renderer = (ArRenderer) field.get(view);
        view.setListener(new ArEventAdapter() {
            @Override
            public void onItemsFound(JGARView view, ArrayList<ARItem> items) {
                found.add(items);
            }

            @Override
            public void onItemsHidden(JGARView view, ArrayList<ARItem> items) {
                shown.add(items);
            }
        });
        // Poles of half an item width put each icon's centre on its ground point.
        view.setHeightNearARItem(0.5f);
        view.setHeightFarARItem(0.5f);
        view.setCameraPoint(new MercatorPoint(0, 0));
        // 50 m east and 100 m north: bearing 26.6 degrees, tan = 0.5
        item = new ARItem(new MercatorPoint(50, 100), 1, null, null, null, "poi");
        view.setItems(Collections.singletonList(item));
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 400, 400);
    }

    private float projectedX() {
        float[] ground = {item.screenPoint.x, item.heightOffset, -item.screenPoint.y};
        return GlMatrix.transformPoint(ground, renderer.getMatrix(0)).x;
    }

    private void tap(float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void itemEastOfTheHeadingProjectsRightOfCentre() {
        view.setAngles(0, 0);
        renderer.onDrawFrame(null);
        // tan(26.6) / tan(30) of the half width
        assertEquals(0.866f, projectedX(), 0.001f);

        view.setAngles(0.6f, 0);
        renderer.onDrawFrame(null);
        assertTrue(projectedX() < 0);
    }

    @Test
    public void tapOnItemSelectsItAndMissClearsIt() {
        // The item lies 100 m due east; the camera looks 18.4 degrees left of it (tan 1/3).
        view.setCameraPoint(new MercatorPoint(-50, 100));
        view.setAngles((float) (Math.PI / 2 - Math.atan(1 / 3.0)), 0);
        renderer.onDrawFrame(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList(item), shown.get(shown.size() - 1));

        // 12 px right of and 25 px below its centre (200 + 0.577 * 200, 200): on the icon, 40 DIP
        // wide and twice as tall, only while it faces the camera
        tap(327.5f, 225);
        assertEquals(Collections.singletonList(item), found.get(found.size() - 1));
        assertTrue(item.isHighlighted());

        tap(100, 200);
        assertTrue(found.get(found.size() - 1).isEmpty());
        assertFalse(item.isHighlighted());

        // as the item list selects
        view.selectItem(item);
        assertEquals(Collections.singletonList(item), found.get(found.size() - 1));
    }

    @Test
    public void anglesAndZoomStayWithinLimits() {
        view.setHorizontalLimits(-0.5f, 0.5f);
        view.setVerticalLimits(-0.2f, 0.2f);
        // view angles 30..90 of 60: zoom 2/3..2
        view.setRangeLimits(30, 90);
        view.setAngles(2, 1);
        view.setZoom(5, false);
        renderer.onDrawFrame(null);

        assertEquals(0.5f, pose.getLastHorizontal(), 0);
        assertEquals(Math.sin(0.2f), pose.getTiltSin(), 1e-6);
        assertEquals(2, view.getZoom(), 0);
        assertEquals(30, renderer.getViewAngleX(), 1e-4);
    }
}
