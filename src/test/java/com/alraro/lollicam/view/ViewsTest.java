/*
 * Drives the app's custom views inside a Robolectric activity with native graphics, moving the
 * main looper's clock with idle to run animations and posted work. CircleProgressBar is tested as
 * a list of start and end segments: they grow once per recording, are marked and deleted, and
 * survive a Parcel. AnimSwitch is tested for which changes reach its listener, and CircleIndicator
 * for following a ViewPager. SquareLayout is tested for its measured height, GestureHandler for
 * drag directions, and TextureVideoView against ShadowMediaPlayer for playback and errors. The
 * last test lays out several views together and saves a screenshot.
 */
package com.alraro.lollicam.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.alraro.lollicam.Screenshots;
import com.alraro.lollicam.view.gesture.GestureHandler;
import com.alraro.lollicam.widget.AnimSwitch;
import com.alraro.lollicam.widget.SquareLayout;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsTest {

    private Activity activity;
    /**
     * Content view that each test adds its views to, so they are attached and laid out.
     */
    private FrameLayout root;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        root = new FrameLayout(activity);
        activity.setContentView(root);
        // Runs the work already queued by setup without moving the clock.
        idle(0);
    }

    /**
     * Moves the main looper's clock forward by ms and runs everything due by then; 0 runs only
     * what is already due.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Adds a 200 by 200 bar with the given max and a black background and lets it lay out. The
     * ring is then drawn at a known size and colour for the pixel checks.
     */
    private CircleProgressBar addBar(int max) {
        CircleProgressBar bar = new CircleProgressBar(activity);
        bar.setMax(max);
        bar.setBgColor(Color.BLACK);
        root.addView(bar, new FrameLayout.LayoutParams(200, 200));
        idle(0);
        return bar;
    }

    @Test
    public void circleProgressBarGrowsOneSegmentPerRecordingUntilTheMax() {
        CircleProgressBar bar = addBar(1000);
        int[] maxCalls = new int[1];
        // Counts max-reached callbacks in a one-element array that the lambda can change.
        CircleProgressBar.OnMaxReachedListener listener = () -> maxCalls[0]++;

        // Starts a new segment that grows with looper time.
        bar.setProgressWithAnimation(listener);
        idle(300);
        List<CircleProgressBar.Progress> first = bar.getProgresses();
        assertEquals(1, first.size());
        assertEquals(0f, first.get(0).start, 0f);
        // After 300 ms the end is about 300 of the 1000 max; the tolerance of 40 allows for frame
        // timing.
        assertEquals(300f, first.get(0).end, 40f);
        // length is kept equal to end minus start.
        assertEquals(first.get(0).end - first.get(0).start, first.get(0).length, 0.001f);

        // Stopped: the segment no longer grows.
        idle(500);
        assertEquals(first.get(0).end, bar.getProgresses().get(0).end, 0f);

        // The next recording starts where the last one ended and stops at the max.
        bar.setProgressWithAnimation(listener);
        // 2000 ms is more than the rest of the ring needs, so the segment is clamped at exactly
        // 1000 and the listener fires once.
        idle(2000);
        List<CircleProgressBar.Progress> both = bar.getProgresses();
        assertEquals(2, both.size());
        assertEquals(first.get(0).end, both.get(1).start, 0f);
        assertEquals(1000f, both.get(1).end, 0f);
        assertEquals(1, maxCalls[0]);

        // A full ring adds nothing and reports the max at once.
        bar.setProgressWithAnimation(listener);
        // No idle is needed: the callback comes during the call itself.
        assertEquals(2, maxCalls[0]);
        assertEquals(2, bar.getProgresses().size());
    }

    @Test
    public void circleProgressBarMarksAndDeletesTheLastSegment() throws Exception {
        CircleProgressBar bar = addBar(1000);
        ArrayList<CircleProgressBar.Progress> list = new ArrayList<>();
        // Segments 0 to 100 and 100 to 400 out of 1000, so the last one is the bigger arc.
        list.add(new CircleProgressBar.Progress(0, 100));
        list.add(new CircleProgressBar.Progress(100, 400));
        bar.setProgressList(list);
        idle(0);

        // The middle of the last segment (250 of 1000 -> 0 degrees, right of the centre) on the ring.
        int x = 197;
        int y = 100;
        // Screenshots.save returns the drawn bitmap, so a pixel can be read from it straight away.
        int progressColor = Screenshots.save(bar, "circle_progress_bar.png").getPixel(x, y);
        // Marking for deletion repaints the last segment in a second colour; both expected values
        // are exact ARGB colours.
        bar.setDeleting(true);
        int deletingColor = Screenshots.save(bar, "circle_progress_bar_deleting.png").getPixel(x, y);
        assertEquals("progress colour", 0xFFFF4081, progressColor);
        assertEquals("deleting colour", 0xFFD50000, deletingColor);

        bar.deleteLastProgress();
        List<CircleProgressBar.Progress> left = bar.getProgresses();
        assertEquals(1, left.size());
        // Only the last segment goes; the first keeps its end of 100.
        assertEquals(100f, left.get(0).end, 0f);
        // The mark went with the segment: the ring there is background again.
        assertEquals(Color.BLACK, Screenshots.save(bar, "circle_progress_bar_deleted.png").getPixel(x, y));

        // The list given in was copied, not changed.
        assertEquals(2, list.size());

        bar.reset();
        // reset empties the list, and deleting from an empty list leaves it empty rather than
        // failing.
        assertTrue(bar.getProgresses().isEmpty());
        bar.deleteLastProgress();
        assertTrue(bar.getProgresses().isEmpty());
    }

    @Test
    public void circleProgressBarProgressSurvivesAParcel() {
        ArrayList<CircleProgressBar.Progress> list = new ArrayList<>();
        list.add(new CircleProgressBar.Progress(0, 1500));
        list.add(new CircleProgressBar.Progress(1500, 4200));
        // Writes the list with writeTypedList and reads it back with the class's CREATOR from
        // position 0.
        Parcel parcel = Parcel.obtain();
        parcel.writeTypedList(list);
        parcel.setDataPosition(0);
        ArrayList<CircleProgressBar.Progress> back = parcel.createTypedArrayList(CircleProgressBar.Progress.CREATOR);
        parcel.recycle();
        assertEquals(2, back.size());
        assertEquals(1500f, back.get(1).start, 0f);
        assertEquals(4200f, back.get(1).end, 0f);
        // 2700 is 4200 minus 1500, so length comes back consistent with start and end.
        assertEquals(2700f, back.get(1).length, 0f);
    }

    @Test
    public void animSwitchTellsTheListenerOnlyAboutTaps() {
        AnimSwitch sw = new AnimSwitch(activity);
        root.addView(sw);
        idle(0);
        List<Boolean> calls = new ArrayList<>();
        // Records every checked value the listener is given, in order.
        sw.setOnCheckedChangeListener((view, checked) -> calls.add(checked));

        // Each click toggles the switch and reports the new state.
        sw.performClick();
        sw.performClick();
        assertEquals(List.of(true, false), calls);

        // A setChecked call from code never reaches the listener, even after its animation has had
        // time to run.
        sw.setChecked(true);
        idle(500);
        assertEquals(2, calls.size());
    }

    @Test
    public void circleIndicatorShowsOneDotPerPageAndFollowsThePager() {
        ViewPager pager = new ViewPager(activity);
        pager.setId(View.generateViewId());
        Pages adapter = new Pages(3);
        pager.setAdapter(adapter);
        CircleIndicator indicator = new CircleIndicator(activity);
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        column.addView(pager, new LinearLayout.LayoutParams(300, 200));
        column.addView(indicator);
        root.addView(column);
        // Binding comes after both views are attached; the indicator has one child per page.
        indicator.setViewPager(pager);
        idle(0);

        assertEquals(3, indicator.getChildCount());
        assertTrue(indicator.getChildAt(0).isSelected());
        // No smooth scroll, so the change lands after a single idle.
        pager.setCurrentItem(2, false);
        idle(0);
        assertFalse(indicator.getChildAt(0).isSelected());
        assertTrue(indicator.getChildAt(2).isSelected());

        // Growing the adapter to five pages rebuilds the dots and keeps the selection on page 2.
        adapter.count = 5;
        adapter.notifyDataSetChanged();
        idle(0);
        assertEquals(5, indicator.getChildCount());
        assertTrue(indicator.getChildAt(2).isSelected());
    }

    @Test
    public void squareLayoutIsAsHighAsItIsWideUnlessTurnedOff() {
        SquareLayout cell = new SquareLayout(activity);
        View child = new View(activity);
        cell.addView(child, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 50));
        // An exact width of 300 and an unspecified height, so the height comes only from the
        // layout's own rule and its child.
        int width = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY);
        int height = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

        cell.measure(width, height);
        // Square: the height follows the width of 300, not the child's 50.
        assertEquals(300, cell.getMeasuredHeight());

        cell.setSquare(false);
        cell.measure(width, height);
        // Turned off, the layout wraps its child's 50 pixels instead.
        assertEquals(50, cell.getMeasuredHeight());
    }

    /**
     * Builds a single-pointer MotionEvent at (x, y), passes it to the handler and recycles it.
     * down is the gesture's start time and time is the event's own.
     */
    private static void touch(GestureHandler handler, long down, long time, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, time, action, x, y, 0);
        handler.handleTouchEvent(event);
        event.recycle();
    }

    @Test
    public void gestureHandlerTakesEachDragsOwnDirection() {
        GestureHandler handler = new GestureHandler(activity);
        List<Integer> directions = new ArrayList<>();
        handler.setListener(new GestureHandler.OnGestureActionListener() {
            public void onSingleTapped(float x, float y) { }
            public void onDoubleTapped() { }
            // Only scroll directions are recorded; the other callbacks are ignored.
            public void onScrolled(int direction, float dx, float dy) { directions.add(direction); }
            public void onScaled(float fx, float fy, float start, float last, float current) { }
            public void onFlinged(float from, float to, float vx, float vy) { }
        });
        // a sideways drag that stops before the finger lifts (no fling), then a drag downward
        touch(handler, 0, 0, MotionEvent.ACTION_DOWN, 100, 100);
        touch(handler, 0, 50, MotionEvent.ACTION_MOVE, 200, 100);
        touch(handler, 0, 1000, MotionEvent.ACTION_MOVE, 201, 100);
        touch(handler, 0, 2000, MotionEvent.ACTION_UP, 201, 100);
        touch(handler, 3000, 3000, MotionEvent.ACTION_DOWN, 100, 100);
        touch(handler, 3000, 3050, MotionEvent.ACTION_MOVE, 100, 200);
        // Both moves of the first drag report the same direction as its first move, even the last
        // 1-pixel move. The new gesture reports its own direction instead of keeping the old one.
        assertEquals(List.of(1, 1, 2), directions);
    }

    @Test
    public void textureVideoViewPlaysOnceItHasASurface() {
        Uri uri = Uri.parse("https://example.invalid/clip.mp4");
        Map<String, String> headers = Collections.singletonMap("X-Key", "k");
        // Registers a 1000 ms clip with a 100 ms preparation delay for this exact uri and headers.
        // The data source must match what the view passes to the player.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, uri, headers),
                new ShadowMediaPlayer.MediaInfo(1000, 100));
        TextureVideoView video = new TextureVideoView(activity, null);
        root.addView(video, new FrameLayout.LayoutParams(160, 90));
        List<String> events = new ArrayList<>();
        video.setOnPreparedListener(mp -> {
            events.add("prepared");
            mp.setVolume(0, 0);
        });
        video.setOnCompletionListener(mp -> events.add("completed"));
        video.setOnErrorListener((mp, what, extra) -> {
            events.add("error");
            return true;
        });

        // The source and start come before any surface exists.
        video.setVideoURI(uri, headers);
        video.start();
        idle(200);
        // No surface yet: nothing is opened.
        assertTrue(events.isEmpty());
        assertFalse(video.isPlaying());

        // Calls the surface callback directly, since no real surface appears under Robolectric.
        // The view then opens the player and, having been asked to start, plays once prepared.
        video.onSurfaceTextureAvailable(new SurfaceTexture(0), 160, 90);
        // 150 ms passes the 100 ms preparation delay.
        idle(150);
        assertEquals(List.of("prepared"), events);
        assertTrue(video.isPlaying());

        // 1500 ms more passes the 1000 ms duration, so completion fires and playback stops.
        idle(1500);
        assertEquals(List.of("prepared", "completed"), events);
        assertFalse(video.isPlaying());

        video.stopPlayback();
        assertFalse(video.isPlaying());
    }

    @Test
    public void textureVideoViewReportsAnUnplayableSource() {
        Uri uri = Uri.parse("https://example.invalid/broken.mp4");
        // Makes the shadow player throw an IOException when this source is set. The view passes it
        // to the error listener as MEDIA_ERROR_UNKNOWN.
        ShadowMediaPlayer.addException(DataSource.toDataSource(activity, uri, null), new java.io.IOException("broken"));
        TextureVideoView video = new TextureVideoView(activity, null);
        root.addView(video, new FrameLayout.LayoutParams(160, 90));
        List<String> events = new ArrayList<>();
        video.setOnErrorListener((mp, what, extra) -> {
            events.add("error " + what);
            return true;
        });
        // Here the surface exists first, so opening happens as soon as the source is set and start
        // is called.
        video.onSurfaceTextureAvailable(new SurfaceTexture(0), 160, 90);
        video.setVideoURI(uri, null);
        video.start();
        idle(100);
        assertEquals(List.of("error " + MediaPlayer.MEDIA_ERROR_UNKNOWN), events);
        assertFalse(video.isPlaying());
    }

    @Test
    public void theViewsDraw() throws Exception {
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setBackgroundColor(0xFF303030);
        CircleProgressBar bar = new CircleProgressBar(activity);
        // Three segments on a max of 15000, with the last one marked for deletion.
        bar.setMax(15000);
        ArrayList<CircleProgressBar.Progress> list = new ArrayList<>();
        list.add(new CircleProgressBar.Progress(0, 4000));
        list.add(new CircleProgressBar.Progress(4000, 6500));
        list.add(new CircleProgressBar.Progress(6500, 9000));
        bar.setProgressList(list);
        bar.setDeleting(true);
        column.addView(bar, new LinearLayout.LayoutParams(120, 120));
        AnimSwitch off = new AnimSwitch(activity);
        AnimSwitch on = new AnimSwitch(activity);
        on.setChecked(true);
        column.addView(off);
        column.addView(on);
        ViewPager pager = new ViewPager(activity);
        pager.setId(View.generateViewId());
        pager.setAdapter(new Pages(6));
        column.addView(pager, new LinearLayout.LayoutParams(300, 60));
        CircleIndicator indicator = new CircleIndicator(activity);
        column.addView(indicator, new LinearLayout.LayoutParams(300, 30));
        indicator.setViewPager(pager);
        pager.setCurrentItem(1, false);
        SquareLayout cell = new SquareLayout(activity);
        cell.setBackgroundColor(0xFF2E7D32);
        // WRAP_CONTENT height with a width of 100; the square rule makes the height 100, as
        // checked below.
        column.addView(cell, new LinearLayout.LayoutParams(100, LinearLayout.LayoutParams.WRAP_CONTENT));
        root.addView(column);
        // Lets layout, the pager move and any animations run before drawing.
        idle(500);

        assertEquals(100, cell.getHeight());
        assertTrue(off.getWidth() > 0 && off.getHeight() > 0);
        Screenshots.save(column, "views.png");
    }

    /** Pages of plain coloured views. */
    private static class Pages extends PagerAdapter {
        /**
         * Not final, so a test can change the page count and then call notifyDataSetChanged.
         */
        int count;

        Pages(int count) {
            this.count = count;
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View page = new View(container.getContext());
            // Alternating colours, so neighbouring pages differ in screenshots.
            page.setBackgroundColor(position % 2 == 0 ? 0xFF455A64 : 0xFF607D8B);
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager drop and recreate every page on notifyDataSetChanged,
            // so a change in count is applied in full.
            return POSITION_NONE;
        }
    }
}
