/*
 * Part of the camera stand-in (see stubs/camera/CameraPlayer.java): JSR-135 Manager in place of
 * MicroEmulator's own (microemu-midp 2.0.4), whose createPlayer(String) answers null for every
 * locator. The build puts this class ahead of MicroEmulator's jar on the class path. It answers
 * the camera locators "capture://image" and "capture://video" (and any other "capture://" device)
 * with a camera.CameraPlayer; everything else does what MicroEmulator's Manager does: audio
 * players for WAV/AU/MP3 and MIDI streams, tones through its PC tone generator, null for other
 * locators.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import org.microemu.MIDletBridge;
import org.microemu.midp.media.audio.PCTone;

import camera.CameraPlayer;

public final class Manager {
    public static final String TONE_DEVICE_LOCATOR = "device://tone";

    private static final String CAPTURE = "capture://";

    private static final PCTone pcTone = new PCTone();

    public static String[] getSupportedContentTypes(String protocol) {
        if (protocol == null || protocol.equals("capture")) {
            return new String[] {"image/jpeg"};
        }
        return new String[0];
    }

    public static String[] getSupportedProtocols(String contentType) {
        if (contentType == null || contentType.equals("image/jpeg")) {
            return new String[] {"capture"};
        }
        return new String[0];
    }

    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (locator == null) {
            throw new IllegalArgumentException("locator is null");
        }
        if (locator.startsWith(CAPTURE)) {
            return new CameraPlayer(locator);
        }
        return null;
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if (type.equals("audio/x-wav") || type.equals("audio/basic") || type.equals("audio/mpeg")) {
            SampledAudioPlayer player = new SampledAudioPlayer();
            player.open(stream, type);
            MIDletBridge.addMediaPlayer(player);
            return player;
        }
        if (type.equals("audio/midi")) {
            MidiAudioPlayer player = new MidiAudioPlayer();
            player.open(stream, type);
            MIDletBridge.addMediaPlayer(player);
            return player;
        }
        return null;
    }

    public static synchronized void playTone(int note, int duration, int volume) throws MediaException {
        pcTone.play(note, duration, volume);
    }
}
