/*
 * Wraps one MediaPlayer and tracks its state in mState, so callers can issue Play, Stop and Pause
 * at any point. SetDataSource moves the player to kReady. Play starts an asynchronous prepare and
 * records kPlay in mCommand, and the prepared listener later starts or stops playback according to
 * the command recorded last. Pause saves the position for a later Play, or sets mRequestPause
 * while a prepare is pending. When playback stops or completes with mDataPath set, the player is
 * reset to kIdle, so SetDataSource must run again before the next Play.
 */
package jp.co.dravoza.ccenturions;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.FileDescriptor;
import java.io.IOException;

public class MediaPlayerControl {
    static final String TAG = MediaPlayerControl.class.getSimpleName();

    /**
     * kNone means there is no player, and kReady means a source is set but not yet prepared.
     * kPrepared and kPause can start without preparing again.
     */
    enum State {
        kNone,
        kIdle,         // no media data set
        kReady,        // can play
        kPrepared,
        kPreparing,
        kPlaying,
        kPause
    }
    /**
     * A request that the prepared callback carries out once an asynchronous prepare finishes;
     * kNone means nothing is pending.
     */
    enum Command {
        kNone,
        kPlay,
        kStop
    }

    MediaPlayer mPlayer;
    State       mState;
    Command     mCommand;
    FileDescriptor mFd;
    String      mDataPath;
    /**
     * -1 marks that no volume has been applied yet, so any non-negative SetVolume reaches the
     * player.
     */
    float       mVolume;
    /**
     * Milliseconds saved by Pause and sought to when Play resumes from kPause; Stop clears it to
     * 0.
     */
    int         mPosition;
    boolean     mIsLoop;
    boolean     mRequestPause;

    public MediaPlayerControl (boolean loop) {
        Init(loop);
    }

    public void SetLoop (boolean loop) {
        // With no player, the setting is kept for the one that SetDataSource creates.
        if (mPlayer != null) {
            mPlayer.setLooping(loop);
        }
        mIsLoop = loop;
    }

    public void Init (boolean loop) {
        // Any existing player is stopped and released before the new one replaces it, so Init also
        // serves to start over.
        Release ();

        mRequestPause = false;
        mPlayer = new MediaPlayer();
        mPlayer.setLooping(loop);
        mIsLoop = loop;
        mState = MediaPlayerControl.State.kIdle;
        mCommand = MediaPlayerControl.Command.kStop;
        mVolume = -1.0f;
        mPosition = 0;

        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                Log.i("EaselBGM", "onPrepared: "+ mCommand + ", "+mRequestPause);
                try {
                    mState = MediaPlayerControl.State.kPrepared;
                    // A pause requested while preparing overrides kPlay. In that case the player
                    // stays kPrepared, and the next Play starts it directly.
                    if (mCommand == Command.kPlay && mRequestPause == false) {
                        mp.start();
                        mState = MediaPlayerControl.State.kPlaying;
                        mCommand = MediaPlayerControl.Command.kNone;
                    } else if (mCommand == Command.kStop) {
                        mp.stop();
                        mState = MediaPlayerControl.State.kReady;
                        mCommand = MediaPlayerControl.Command.kNone;
                        if (mDataPath != null) {
                            mPlayer.reset();
                            mState = MediaPlayerControl.State.kIdle;
                        }
                    }
                    // The pending command is consumed in every case, so a later prepare does not
                    // replay it.
                    mCommand = MediaPlayerControl.Command.kNone;
                }
                catch (Exception e) {
                    e.printStackTrace();
                    Log.e("EaselBGM", "onPrepared error: " + e.getMessage());
                }

            }
        });

        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                Log.i("EaselBGM", "onCompletion");
                // With mIsLoop set, playback restarts from the beginning. Otherwise the player is
                // stopped and, when mDataPath is set, reset to kIdle.
                if (mIsLoop) {
                    mp.seekTo(0);
                    mp.start();
                } else {
                    mp.stop();
                    mState = MediaPlayerControl.State.kReady;
                    mCommand = MediaPlayerControl.Command.kNone;
                    if (mDataPath != null) {
                        mPlayer.reset();
                        mState = MediaPlayerControl.State.kIdle;
                    }
                }
            }
        });

        mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.i("EaselBGM", "onError: what = " + what + ", extra = " + extra);
                // The errored player is reset to idle, so a new source can be set, and the error
                // is handled here: the completion listener does not run on it.
                mp.reset();
                mState = MediaPlayerControl.State.kIdle;
                return true;
            }
        });

        mPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                Log.i("EaselBGM", "onInfo: what = " + what + ", extra = " + extra);
                // Returning false leaves info events unhandled beyond the log.
                return false;
            }
        });
    }

    public void Release () {
        // Stop runs first so the command, position and volume are cleared, then the native player
        // is freed and mState becomes kNone. A second call does nothing because mPlayer is null.
        if (mPlayer != null) {
            Stop ();
            mPlayer.release();
            mPlayer = null;
            mState = MediaPlayerControl.State.kNone;
        }
    }

    public void Terminate () {
        if (mPlayer != null) {
            Stop ();
            mPlayer.release();
            Release ();
        }
    }

    public boolean SetDataSource (String path) {
        if (mPlayer == null) {
            // A released player is recreated with the last loop setting before the source is set.
            Init (mIsLoop);
        }
        mDataPath = path;
        // Allows up to three attempts, each preceded by reset so setDataSource always meets an
        // idle player. Failing twice and then succeeding still returns true. After the third
        // IOException the player is released and false is returned.
        int count = 3;
        do {
            mPlayer.reset();
            try {
                mPlayer.setDataSource(path);
                mState = MediaPlayerControl.State.kReady;
                break;
            } catch (IOException e) {
                e.printStackTrace();
                if ( --count <= 0 ) {
                    Release ();
                    Log.i("EaselBGM", "SetDatasource fail");
                    return false;
                }
            }
        } while (true);
        return true;
    }

    public boolean SetDataSource (FileDescriptor fd) {
        if (mPlayer == null) {
            Init (mIsLoop);
        }
        mFd = fd;
        // Uses the same three-attempt retry as the path overload, with the descriptor kept in mFd.
        int count = 3;
        do {
            mPlayer.reset();
            try {
                mPlayer.setDataSource(fd);
                mState = MediaPlayerControl.State.kReady;
                break;
            } catch (IOException e) {
                e.printStackTrace();
                if ( --count <= 0 ) {
                    Release ();
                    Log.i("EaselBGM", "SetDatasource fail");
                    return false;
                }
            }
        } while (true);
        return true;
    }

    public void Play () {
        if (mPlayer != null) {
            Log.i("EaselBGM", "Play at " + mState);
            mRequestPause = false;
            // kIdle and kNone fall through to default and do nothing, so a source must be set
            // first.
            switch ( mState ) {
                case kReady:
                    mCommand = Command.kPlay;
                    // Playback begins in onPrepared once prepareAsync completes, because mCommand
                    // is now kPlay.
                    mState = State.kPreparing;
                    mPlayer.prepareAsync();
                    break;
                case kPrepared:
                    mPlayer.start();
                    mState = State.kPlaying;
                    mCommand = Command.kNone;
                    break;
                case kPreparing:
                    // A prepare is already running; recording kPlay lets onPrepared start playback
                    // and overrides an earlier Stop.
                    mCommand = Command.kPlay;
                    break;
                case kPlaying:
                    mCommand = Command.kNone;
                    break;
                case kPause:
                    // Resumes at the position saved by Pause.
                    mPlayer.seekTo(mPosition);
                    mPlayer.start();
                    mState = State.kPlaying;
                    mCommand = Command.kNone;

                default:
                    break;
            }

        } else {
            Log.i("Easel", "RustEvent player nil!");
        }
    }

    public void Stop () {
        if (mPlayer != null) {
            Log.i("EaselBGM", "StopStream: " + mState + ", "+mCommand);
            mCommand = MediaPlayerControl.Command.kStop;
            mRequestPause = false;
            mVolume = -1.0f;
            mPosition = 0;

            // Only a playing player is stopped here. In kPreparing, the kStop command is left for
            // onPrepared; in kPause or kPrepared, only the fields change.
            if (mState == State.kPlaying) {
                mPlayer.stop();
                mState = MediaPlayerControl.State.kReady;
                mCommand = MediaPlayerControl.Command.kNone;
                if (mDataPath != null) {
                    mPlayer.reset();
                    mState = MediaPlayerControl.State.kIdle;
                }
            }
        }
    }

    public void SetVolume (float volume) {
        // Skipped when the value equals the last level applied; the left and right channels get
        // the same level.
        if (mPlayer != null && mVolume != volume) {
            mPlayer.setVolume(volume, volume);
            mVolume = volume;
        }
    }
    public void Pause () {
        // A playing player is paused and its position saved for Play. During a prepare, only
        // mRequestPause is set, which keeps onPrepared from starting playback.
        if ( mState == State.kPlaying ) {
            mPlayer.pause();
            mPosition = mPlayer.getCurrentPosition ();
            mState = MediaPlayerControl.State.kPause;
        } else if ( mState == MediaPlayerControl.State.kPreparing || MediaPlayerControl.State.kPrepared == mState ) {
            mRequestPause = true;
        }

    }
}
