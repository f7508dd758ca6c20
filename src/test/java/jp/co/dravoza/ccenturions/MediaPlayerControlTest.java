/*
 * Tests the background music control against Robolectric's media player, whose media info gives a
 * 60 s track that takes 100 ms to prepare. Each test calls the control's methods in some order and
 * advances the main looper's clock with idleFor, so preparation, play and the end of the track
 * happen as time passes. The checks read the control's state, stored position and volume, and the
 * player itself, to show that a pause or stop during preparation holds, that a pause keeps the
 * position, that a track ends or loops, and that a failed source or a media error leaves the
 * control ready for a new source.
 */
package jp.co.dravoza.ccenturions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;

import java.io.IOException;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerControlTest {
    /**
     * A path registered with the media info in media(), so SetDataSource accepts it.
     */
    static final String BGM = "/sdcard/bgm.ogg";

    @Before
    public void media() {
        // The host's part: what the media holds (60 s, 100 ms to prepare).
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(BGM), new ShadowMediaPlayer.MediaInfo(60000, 100));
    }

    void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void playStartsAfterPreparationAndResumesAfterPause() {
        MediaPlayerControl bgm = new MediaPlayerControl(true);
        assertTrue(bgm.SetDataSource(BGM));
        bgm.Play();
        // Play on an unprepared source starts an asynchronous preparation and waits in kPreparing.
        assertEquals(MediaPlayerControl.State.kPreparing, bgm.mState);
        // 200 ms is more than the 100 ms preparation, so preparation finishes and play starts.
        idleFor(200);
        assertEquals(MediaPlayerControl.State.kPlaying, bgm.mState);
        assertTrue(bgm.mPlayer.isPlaying());

        idleFor(1000);
        bgm.Pause();
        assertFalse(bgm.mPlayer.isPlaying());
        // After 1000 ms of play the stored position is at least 1000 ms.
        int saved = bgm.mPosition;
        assertTrue(saved >= 1000);
        idleFor(5000);
        bgm.Play();
        assertTrue(bgm.mPlayer.isPlaying());
        // The 5000 ms spent paused did not move the position: play resumes from the stored one.
        assertEquals(saved, bgm.mPlayer.getCurrentPosition());

        bgm.SetVolume(0.5f);
        bgm.Stop();
        assertEquals(MediaPlayerControl.State.kIdle, bgm.mState);
        // Stop sets the stored volume back to −1.0, so the 0.5 set before it is not kept.
        assertEquals(-1.0f, bgm.mVolume, 0);
        bgm.Release();
        assertNull(bgm.mPlayer);
    }

    @Test
    public void pauseDuringPreparationKeepsItFromStarting() {
        MediaPlayerControl bgm = new MediaPlayerControl(false);
        bgm.SetDataSource(BGM);
        bgm.Play();
        // A pause before preparation ends is remembered, so the finished preparation stops at
        // kPrepared instead of starting.
        bgm.Pause();
        idleFor(200);
        assertEquals(MediaPlayerControl.State.kPrepared, bgm.mState);
        assertFalse(bgm.mPlayer.isPlaying());
        bgm.Play();
        // Once prepared, Play starts at once, with no second wait.
        assertTrue(bgm.mPlayer.isPlaying());
    }

    @Test
    public void stopDuringPreparationLeavesItStopped() {
        MediaPlayerControl bgm = new MediaPlayerControl(false);
        bgm.SetDataSource(BGM);
        bgm.Play();
        // A stop during preparation keeps it from starting when preparation ends.
        bgm.Stop();
        idleFor(200);
        assertEquals(MediaPlayerControl.State.kIdle, bgm.mState);
        assertFalse(bgm.mPlayer.isPlaying());
    }

    @Test
    public void playWithNoSourceDoesNothing() {
        MediaPlayerControl bgm = new MediaPlayerControl(false);
        // With no source the player exists but Play leaves it idle.
        bgm.Play();
        idleFor(200);
        assertEquals(MediaPlayerControl.State.kIdle, bgm.mState);
        assertFalse(bgm.mPlayer.isPlaying());
    }

    @Test
    public void endWithoutLoopStopsAndLoopStartsAgain() {
        MediaPlayerControl bgm = new MediaPlayerControl(false);
        bgm.SetDataSource(BGM);
        bgm.Play();
        idleFor(200);
        // 61000 ms is past the 60000 ms track, so the track ends; without a loop the control
        // returns to kIdle.
        idleFor(61000);
        assertEquals(MediaPlayerControl.State.kIdle, bgm.mState);

        // After the end a source must be set again before the next Play.
        bgm.SetDataSource(BGM);
        bgm.SetLoop(true);
        bgm.Play();
        idleFor(200);
        idleFor(61000);
        assertTrue(bgm.mPlayer.isPlaying());
    }

    @Test
    public void aSourceThatFailsThreeTimesReleasesThePlayer() {
        String broken = "/sdcard/broken.ogg";
        // Any setDataSource call on this path throws the given IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(broken), new IOException("unreadable"));
        MediaPlayerControl bgm = new MediaPlayerControl(false);
        // The failing source makes SetDataSource return false, release the player and set the
        // state to kNone.
        assertFalse(bgm.SetDataSource(broken));
        assertNull(bgm.mPlayer);
        assertEquals(MediaPlayerControl.State.kNone, bgm.mState);
        // The loop setting is kept for the player that the next source creates.
        bgm.SetLoop(true);
        assertTrue(bgm.SetDataSource(BGM));
        assertTrue(bgm.mPlayer.isLooping());
    }

    @Test
    public void aMediaErrorLeavesThePlayerIdleForANewSource() {
        MediaPlayerControl bgm = new MediaPlayerControl(true);
        bgm.SetDataSource(BGM);
        bgm.Play();
        idleFor(200);
        // As on a device: a call that the player's state does not allow throws.
        shadowOf(bgm.mPlayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        // After the error listener runs, Stop and the new source must be calls the player's state
        // allows, or the ASSERT behavior would throw.
        shadowOf(bgm.mPlayer).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        bgm.Stop();
        assertTrue(bgm.SetDataSource(BGM));
        bgm.Play();
        idleFor(200);
        assertTrue(bgm.mPlayer.isPlaying());
    }
}
