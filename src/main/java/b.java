/*
 * Plays looping MIDI music through MMAPI. play opens /<track>.mid as audio/midi and starts it,
 * releasing any previous player first, while a repeat call for the current track only resumes it.
 * The player is a static field, so every instance shares one.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

// Loaded by name through Class.forName("b") when MMAPI is available.
public final class b extends Screen implements PlayerListener {
    public static Player player;
    public int currentTrack = -1;

    public final void playerUpdate(Player source, String event, Object data) {
        // Besides the infinite loop count, end of media rewinds to zero and starts again, and a
        // failing rewind does not stop the restart.
        if (event == PlayerListener.END_OF_MEDIA) {
            try {
                player.stop();
                try {
                    player.setMediaTime(0L);
                } catch (MediaException ignored) {
                }
                player.start();
            } catch (Exception ignored) {
            }
        }
    }

    public final void play(int track, int extra) {
        try {
            // Same track with a player: start resumes it after stop(), and an already started
            // player is left alone.
            if (track == currentTrack && player != null) {
                if (track != currentTrack || player.getState() == Player.STARTED) {
                    return; // Already playing, no need to restart.
                }
                player.start();
            } else {
                releasePlayer();
                player = Manager.createPlayer(getClass().getResourceAsStream("/" + track + ".mid"), "audio/midi");
                player.realize();
                player.prefetch();
                player.addPlayerListener(this);
                player.setLoopCount(-1);
                player.start();
            }
            currentTrack = track;
        } catch (Exception ignored) {
        }
        currentTrack = track;
    }

    public final boolean isAvailable() {
        return true;
    }

    /**
     * Each check re-reads the state after the step before, so a started player is stopped, then
     * deallocated, then closed; the field is cleared even if a step throws.
     */
    private static void releasePlayer() {
        try {
            if (player != null) {
                if (player.getState() == Player.STARTED) {
                    player.stop();
                }
                if (player.getState() == Player.PREFETCHED) {
                    player.deallocate();
                }
                if (player.getState() == Player.REALIZED || player.getState() == Player.UNREALIZED) {
                    player.close();
                }
            }
        } catch (Exception ignored) {
        }
        player = null;
    }

    public final void stop() {
        // Only pauses, keeping the player so that play with the same track resumes it.
        try {
            if (player != null && player.getState() == Player.STARTED) {
                player.stop();
            }
        } catch (Exception ignored) {
        }
    }
}
