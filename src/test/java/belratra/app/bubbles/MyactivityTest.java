/*
 * Drives the bubble game's activity under Robolectric the way a player would: launch() registers
 * the raw sounds with the MediaPlayer shadow and records each player created, tap() sends touches
 * to the Panel, and draw() advances the main looper 20 ms before rendering one frame into a
 * bitmap, recording its texts. The game's Timer runs on a real thread, so tests wait on its
 * effects with waitFor() while they seed bubble slots directly through the activity's fields.
 * played() reports and clears the sounds started since its last call, and stopTimers() cancels
 * every launched activity's Timer after each test.
 */
package belratra.app.bubbles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.admob.android.ads.AdView;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Plays the game as a person would: launch, taps on the Panel, the Timer's real ticks, draws. */
@RunWith(RobolectricTestRunner.class)
public class MyactivityTest {

    private final List<myactivity> launched = new ArrayList<>();
    /**
     * Maps each registered data source back to its raw resource name, so played() can report
     * sounds by name.
     */
    private final Map<DataSource, String> soundNames = new HashMap<>();
    /**
     * Filled by the create listener set in launch(), and read and cleared by played().
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private ActivityController<myactivity> controller;

    @After
    public void stopTimers() {
        for (myactivity a : launched) {
            a.timer.cancel();
        }
    }

    // --- the host's part: stored settings, known sounds, taps, frames --------------------

    private static void storeSettings(String content) throws Exception {
        // Mode 0 is Context.MODE_PRIVATE, and the file is overwritten, so each call replaces what
        // the next launch reads as the high score.
        try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("settings.dat", 0)) {
            out.write(content.getBytes());
        }
    }

    private static String storedSettings() throws Exception {
        try (FileInputStream in = RuntimeEnvironment.getApplication().openFileInput("settings.dat")) {
            return new String(in.readAllBytes());
        }
    }

    private myactivity launch() {
        // The MediaPlayer shadow rejects a data source that has no MediaInfo, so each sound is
        // given one lasting 200 ms with no preparation delay.
        for (String name : new String[] {"bong", "pop", "tap2", "tap3", "tap4", "tap5"}) {
            int id = RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "raw", "belratra.app.bubbles");
            // This key must equal the DataSource each player is given, or played() lists null for
            // that sound.
            DataSource source = DataSource.toDataSource("android.resource://belratra.app.bubbles/" + id);
            ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(200, 0));
            soundNames.put(source, name);
        }
        // Records players from the moment they are created, so the sounds started during launch
        // are listed too.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // setup() takes the activity through create, start, postCreate, resume and visible.
        controller = Robolectric.buildActivity(myactivity.class).setup();
        myactivity a = controller.get();
        launched.add(a);
        return a;
    }

    /** Names of the sounds started since the last call. */
    private List<String> played() {
        List<String> names = new ArrayList<>();
        for (ShadowMediaPlayer p : players) {
            // A player that was created but is still idle or already finished fails the test here.
            assertEquals(ShadowMediaPlayer.State.STARTED, p.getState());
            names.add(soundNames.get(p.getDataSource()));
        }
        players.clear();
        return names;
    }

    private static void tap(myactivity a, int x, int y) {
        // Only ACTION_DOWN is sent, with down and event time 0 and no meta state, so the Panel has
        // to act on the down alone.
        a.pn.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
    }

    /** One frame 20 ms after the last; returns the texts it drew. */
    private static List<String> draw(myactivity a, Bitmap screen) {
        // Lets posted and delayed work run before the frame; repeated frames add up, for example
        // to the 200 ms after which a sound completes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        List<String> texts = new ArrayList<>();
        // The recording Canvas still paints each text, so a test can check both the words and the
        // pixel colours of the same frame.
        a.pn.draw(new Canvas(screen) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
                super.drawText(text, x, y, paint);
            }
        });
        return texts;
    }

    private static List<String> draw(myactivity a) {
        return draw(a, Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888));
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 100 times, 50 ms apart, which is about 5 s for the Timer thread; the final
        // assert fails the test if the condition never holds.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** A bubble that stands still where the test puts it, until the Timer moves it by yv. */
    private static void bubble(myactivity a, int slot, float x, float y, float yv, int color) {
        // Current and old coordinates are written alike, so no earlier position of a reused slot
        // carries over.
        a.bubbles_x[slot] = a.bubbles_x_old[slot] = x;
        a.bubbles_y[slot] = a.bubbles_y_old[slot] = y;
        a.bubbles_yv[slot] = yv;
        a.bubbles_color[slot] = color;
        a.bubbles_state[slot] = 1;
    }

    private static void pop(myactivity a, int slot, int color) {
        // The tap lands 5 px right of and below the bubble's x and y, and yv 0 keeps the Timer
        // from moving it away first.
        bubble(a, slot, 100, 150, 0, color);
        tap(a, 105, 155);
    }

    private static int rgb(Bitmap screen, int x, int y) {
        // Masks off alpha so expected colours are written as 0xRRGGBB.
        return screen.getPixel(x, y) & 0xffffff;
    }

    // --- one test a job -------------------------------------------------------------------

    @Test
    public void launchReadsHighScoreLoadsArtAndShowsSplash() throws Exception {
        storeSettings("120");
        myactivity a = launch();

        assertEquals(120, a.hs);
        assertEquals(0, a.mode);
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue(a.mainPanel.getChildAt(0) instanceof AdView);
        assertEquals(a.pn, a.mainPanel.getChildAt(1));
        // Any Bitmap field still null after launch fails, with the field's name as the message.
        for (Field f : myactivity.class.getDeclaredFields()) {
            if (f.getType() == Bitmap.class) {
                assertNotNull(f.getName(), f.get(a));
            }
        }
        assertEquals(435, a.mBitmap_splash.getHeight());
        assertNotNull(a.pn.tf);

        Bitmap screen = Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888);
        draw(a, screen);
        assertEquals(0x104060, rgb(screen, 160, 200));  // bsplash
        assertEquals(0x20a020, rgb(screen, 14, 9));     // spkr_on
    }

    @Test
    public void emptySettingsCountAsHighScoreZero() throws Exception {
        storeSettings("");
        myactivity a = launch();
        assertEquals(0, a.hs);
        assertEquals(0, a.mode);
    }

    @Test
    public void speakerTapTogglesSoundAndSilencesTheGame() {
        myactivity a = launch();
        Bitmap screen = Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888);

        // (30, 30) hits the speaker icon, and each tap flips speaker_on between 1 and 0.
        tap(a, 30, 30);
        assertEquals(0, a.speaker_on);
        draw(a, screen);
        assertEquals(0xa02020, rgb(screen, 14, 9));     // spkr_off
        tap(a, 30, 30);
        assertEquals(1, a.speaker_on);
        draw(a, screen);
        assertEquals(0x20a020, rgb(screen, 14, 9));     // spkr_on

        // With the sound off, starting a game and tapping the field must start no player at all.
        tap(a, 30, 30);
        tap(a, 100, 440);
        tap(a, 200, 200);
        assertEquals(1, a.mode);
        assertEquals(List.of(), played());
    }

    @Test
    public void bottomTapStartsDarkOnTheLeftAndLightOnTheRight() {
        // Each row holds the tap's x, the expected game_type and the background colour expected at
        // pixel (5, 100).
        int[][] cases = {{40, 1, 0x101018}, {280, 2, 0x3070c0}};
        for (int[] c : cases) {
            // A fresh launch for each case, since the first case's tap leaves the activity in mode
            // 1.
            myactivity a = launch();
            tap(a, c[0], 440);
            assertEquals(1, a.mode);
            assertEquals(c[1], a.game_type);
            assertEquals(List.of("bong"), played());
            assertEquals(0, a.score);
            assertEquals(20, a.lives);
            assertEquals(0, a.bubbles_state[2]);  // the launch's starting bubble is cleared
            Bitmap screen = Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888);
            draw(a, screen);
            assertEquals(c[2], rgb(screen, 5, 100));
        }
    }

    @Test
    public void bubblesSpawnAndRiseAndOneLostCostsALife() throws Exception {
        myactivity a = launch();
        tap(a, 280, 440);

        waitFor(() -> a.bubbles_state[0] == 1);
        float y = a.bubbles_y[0];
        assertTrue(y <= 400 && a.bubbles_x[0] >= 20 && a.bubbles_x[0] < 300);
        assertTrue(a.bubbles_color[0] >= 0 && a.bubbles_color[0] < 8);
        waitFor(() -> a.bubbles_y[0] < y);

        // A bubble already above the top edge (y -9) and still rising (yv -2) counts as lost.
        bubble(a, 95, 100, -9, -2, 0);
        waitFor(() -> a.lives == 19);
        assertEquals(0, a.bubbles_state[95]);
        assertTrue(draw(a).contains("19"));

        // Once the activity is destroyed, its Timer moves nothing.
        controller.pause().stop().destroy();
        // The first sleep gives the Timer's thread time to stop; the second would give a live
        // Timer time to move the bubble.
        Thread.sleep(100);
        bubble(a, 60, 100, 200, -2, 0);
        Thread.sleep(300);
        assertEquals(200, a.bubbles_y[60], 0);
    }

    @Test
    public void tapPopsABubbleWithTap5AndMissPlaysTap2() {
        myactivity a = launch();
        tap(a, 280, 440);
        // Copied before played() clears the list, so the release check at the end also covers the
        // game-start sound.
        List<ShadowMediaPlayer> sounds = new ArrayList<>(players);
        played();

        pop(a, 90, 3);
        sounds.addAll(players);
        assertEquals(0, a.bubbles_state[90]);
        assertEquals(List.of("tap5"), played());
        assertEquals(-1, a.score);
        assertTrue(draw(a).contains(" -1"));   // the score floats where the bubble was
        assertEquals(19, a.bubbles_showtext[90]);

        // (250, 150) is clear of any bubble placed here, so the tap is a miss.
        tap(a, 250, 150);
        sounds.addAll(players);
        assertEquals(List.of("tap2"), played());
        assertEquals(-1, a.score);

        // Each player is released once its sound has played.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        for (ShadowMediaPlayer p : sounds) {
            assertEquals(ShadowMediaPlayer.State.END, p.getState());
        }
    }

    @Test
    public void fivePopsBringTheLevelBonusAndATapResumes() {
        myactivity a = launch();
        tap(a, 280, 440);
        draw(a);
        for (int i = 0; i < 5; i++) {
            // The same slot is reused for every pop, because bubble() revives the slot that the
            // pop cleared.
            pop(a, 90, 1);
        }
        int score = a.score;
        // The level end is checked after this frame and not after the taps, so the tests expect it
        // to be applied during a frame.
        draw(a);
        assertEquals(2, a.mode);
        assertEquals(2, a.level);
        assertEquals(score + a.bonus * 10, a.score);
        List<String> texts = draw(a);
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.startsWith("Bonus = ")));

        tap(a, 160, 200);
        assertEquals(1, a.mode);
        // Six more pops still leave mode 1, so the five pops that cleared level 1 do not clear
        // level 2.
        for (int i = 0; i < 6; i++) {
            pop(a, 90, 1);
            draw(a);
            assertEquals(1, a.mode);
        }
        assertEquals(2, a.level);
    }

    @Test
    public void gameOverSavesOnlyABeatenHighScoreThenReturnsToSplash() throws Exception {
        myactivity a = launch();
        for (int game = 0; game < 2; game++) {
            tap(a, 280, 440);
            draw(a);
            if (game == 0) {
                for (int i = 0; i < 4; i++) {
                    // Four pops of colour 2 score -1, +1, +2 and +4, a total of 6.
                    pop(a, 90, 2);                  // -1 + 1 + 2 + 4
                }
            }
            // Twenty bubbles are lost at once, one in each slot from 70 to 89, which covers all 20
            // lives.
            for (int slot = 70; slot < 90; slot++) {
                bubble(a, slot, 100, -9, -2, 0);
            }
            waitFor(() -> a.lives < 1);
            assertTrue(draw(a).contains("GAME OVER"));
            assertEquals(0, a.mode);
            // The second game ends at 0, which does not beat 6, so the stored value and the toast
            // count stay as the first game left them.
            assertEquals(6, a.hs);
            assertEquals("6", storedSettings());
            assertEquals(1, ShadowToast.shownToastCount());
            assertEquals("NEW HIGHSCORE SAVED", ShadowToast.getTextOfLatestToast());

            assertTrue(draw(a).contains("TAP HERE TO CONTINUE"));
            tap(a, 160, 440);
            assertEquals(1, a.game_just_started);
            assertEquals(0, a.mode);
        }

        // Where the system refuses to write settings.dat, the game still ends and shows no toast.
        a.getApplicationInfo().targetSdkVersion = 24;
        tap(a, 280, 440);
        draw(a);
        for (int i = 0; i < 5; i++) {
            // Five pops of colour 2 score -1 + 1 + 2 + 4 + 8 = 14, which beats 6, yet nothing is
            // written.
            pop(a, 90, 2);                          // 14
        }
        // Lives are zeroed directly, and the next frame ends the game.
        a.lives = 0;
        assertTrue(draw(a).contains("GAME OVER"));
        assertEquals("6", storedSettings());
        assertEquals(1, ShadowToast.shownToastCount());
    }

    // --- the rules the jobs rest on -------------------------------------------------------

    @Test
    public void sameColourDoublesAnotherColourResetsAndCostsOne() {
        myactivity a = launch();
        tap(a, 280, 440);
        // Trace of the scoring: the first pop costs 1 (-1), each further pop of colour 4 adds a
        // doubling step (+1, +2, +4, giving 6), and a change of colour costs 1 (5) and restarts
        // the steps, so 6 adds 1 (6) and the return to 4 costs 1 (5).
        int[] colours = {4, 4, 4, 4, 6, 6, 4};
        int[] scores = {-1, 0, 2, 6, 5, 6, 5};
        for (int i = 0; i < colours.length; i++) {
            pop(a, 90, colours[i]);
            assertEquals(scores[i], a.score);
        }
        // Overlapping bubbles: one tap pops only the one drawn on top (the higher slot).
        bubble(a, 10, 100, 150, 0, 4);
        pop(a, 90, 4);
        assertEquals(1, a.bubbles_state[10]);
        assertEquals(6, a.score);
    }

    @Test
    public void scoreScreenShowsTheRankBandAtEachEdge() {
        myactivity a = launch();
        // Each row probes the lower or upper edge of one band, and the text must match what is
        // drawn exactly.
        Object[][] bands = {
            {-1, "RANK: THIS IS MY 1ST TIME"}, {0, "RANK: NEWBIE"}, {99, "RANK: NEWBIE"},
            {100, "RANK: AMATEUR"}, {999, "RANK: AMATEUR"}, {1000, "RANK: AVERAGE"},
            {4999, "RANK: AVERAGE"}, {5000, "RANK: ABOVE AVERAGE"}, {9999, "RANK: ABOVE AVERAGE"},
            {10000, "RANK: EXCELlENT"}, {19999, "RANK: EXCELlENT"}, {20000, "RANK: TOP HONORS"},
            {29999, "RANK: TOP HONORS"}, {30000, "RANK: SUPERHERO"}};
        // With game_just_started at 0, the splash frame is expected to draw the rank for the
        // current score.
        a.game_just_started = 0;
        for (Object[] band : bands) {
            a.score = (Integer) band[0];
            List<String> texts = draw(a);
            assertTrue(band[0] + " " + texts, texts.contains(band[1]));
        }
    }
}
