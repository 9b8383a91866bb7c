/*
 * Writes a playable MP4 from MediaMuxer calls, kept in memory per muxer. nativeSetup hands out a
 * handle that keys a static map of Muxer records. nativeAddTrack and nativeWriteSampleData fill
 * that record's tracks. nativeStop removes the record and writes the whole file to its descriptor,
 * so calls must come in that order and a handle is gone after stop. The file is built bottom-up
 * from the box, descriptor and integer helpers, each returning finished bytes.
 */
package testing;

import android.media.MediaMuxer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stands in, for the tests that use it (@Config shadows), for the platform's native MP4 writer
 * behind android.media.MediaMuxer, which the JVM lacks (Robolectric's own shadow writes the sample
 * bytes as they come, with no boxes). Takes AAC tracks only: on stop it writes ftyp, one mdat with
 * every sample (a chunk each) and a moov whose sample tables hold the samples' sizes, offsets and
 * the gaps between their times (the last sample repeating the gap before it).
 */
@Implements(MediaMuxer.class)
public class Mp4MuxerShadow {
    /**
     * The track's format keys and values as passed, plus two parallel lists: sample i has its
     * bytes in samples and its time in microseconds in times.
     */
    private static final class Track {
        final Map<String, Object> format = new HashMap<>();
        final List<byte[]> samples = new ArrayList<>();
        final List<Long> times = new ArrayList<>();
    }

    /**
     * The output over the caller's descriptor, and the tracks in the order added, so a track's
     * index is the one nativeAddTrack returned.
     */
    private static final class Muxer {
        final FileOutputStream out;
        final List<Track> tracks = new ArrayList<>();

        Muxer(FileDescriptor fd) {
            out = new FileOutputStream(fd);
        }
    }

    /**
     * Static, and keyed by handle, so several muxers can be open at once; handles start at 1
     * because incrementAndGet runs before use.
     */
    private static final Map<Long, Muxer> muxers = new ConcurrentHashMap<>();
    private static final AtomicLong handles = new AtomicLong();

    @Implementation
    protected static long nativeSetup(FileDescriptor fd, int format) {
        long handle = handles.incrementAndGet();
        muxers.put(handle, new Muxer(fd));
        return handle;
    }

    @Implementation
    protected static int nativeAddTrack(long handle, String[] keys, Object[] values) {
        Track track = new Track();
        // The keys and values arrays are parallel, so values[i] belongs to keys[i].
        for (int i = 0; i < keys.length; i++) track.format.put(keys[i], values[i]);
        // The check runs before the track is added, so a refused format takes no index.
        if (!"audio/mp4a-latm".equals(track.format.get("mime"))) throw new IllegalArgumentException("test muxer takes AAC only");
        List<Track> tracks = muxers.get(handle).tracks;
        tracks.add(track);
        // The new track's index, counted from zero: the first track added gets 0.
        return tracks.size() - 1;
    }

    @Implementation
    protected static void nativeWriteSampleData(long handle, int index, ByteBuffer buffer, int offset, int size, long timeUs, int flags) {
        byte[] bytes = new byte[size];
        // A duplicate is read, so the caller's buffer keeps its own position; size bytes are
        // copied from offset.
        ByteBuffer view = buffer.duplicate();
        view.position(offset);
        view.get(bytes);
        Track track = muxers.get(handle).tracks.get(index);
        track.samples.add(bytes);
        track.times.add(timeUs);
    }

    @Implementation
    protected static void nativeStop(long handle) {
        // Removing first means the handle is no longer valid, whatever happens while writing.
        Muxer muxer = muxers.remove(handle);
        try {
            byte[] ftyp = box("ftyp", ascii("isom"), i32(512), ascii("isom"), ascii("mp41"));
            ByteArrayOutputStream media = new ByteArrayOutputStream();
            List<long[]> offsets = new ArrayList<>();
            // Media starts after ftyp and the 8-byte mdat header. ftyp here is 8 header bytes plus
            // four 4-byte fields, 24 in all, so the first sample sits at byte 32.
            long at = ftyp.length + 8;
            for (Track track : muxer.tracks) {
                long[] trackOffsets = new long[track.samples.size()];
                for (int i = 0; i < trackOffsets.length; i++) {
                    // Each offset is the media start plus what is already written: samples of 100
                    // and 200 bytes get offsets 32 and 132.
                    trackOffsets[i] = at + media.size();
                    media.write(track.samples.get(i));
                }
                offsets.add(trackOffsets);
            }
            ByteArrayOutputStream moov = new ByteArrayOutputStream();
            long movieDuration = 0;
            for (int t = 0; t < muxer.tracks.size(); t++) {
                Track track = muxer.tracks.get(t);
                // A missing sample-rate or channel-count unboxes null and throws
                // NullPointerException.
                int rate = (Integer) track.format.get("sample-rate");
                int channels = (Integer) track.format.get("channel-count");
                // Duplicated so the format's own buffer keeps its position; its remaining bytes
                // become the decoder config.
                ByteBuffer csd = ((ByteBuffer) track.format.get("csd-0")).duplicate();
                byte[] config = new byte[csd.remaining()];
                csd.get(config);
                int n = track.samples.size();
                ByteArrayOutputStream stts = new ByteArrayOutputStream();
                ByteArrayOutputStream stsz = new ByteArrayOutputStream();
                ByteArrayOutputStream stco = new ByteArrayOutputStream();
                // Times are taken from the first sample, so a track with no samples throws here on
                // get(0).
                long first = track.times.get(0);
                long previous = 0;
                long ticks = 0;
                for (int i = 0; i < n; i++) {
                    // Both times are rounded to ticks before subtracting, so rounding never builds
                    // up. At 44100, samples at 0 and 23220 us give 0 and 1024, a delta of 1024.
                    // The last sample repeats the delta before it, and a lone sample gets 0.
                    long delta = i + 1 < n ? scale(track.times.get(i + 1) - first, rate) - scale(track.times.get(i) - first, rate) : previous;
                    // One stts entry per sample, each a count of 1 followed by its delta.
                    stts.write(i32(1));
                    stts.write(i32((int) delta));
                    stsz.write(i32(track.samples.get(i).length));
                    // stco holds 32-bit offsets, so each offset is cast to int.
                    stco.write(i32((int) offsets.get(t)[i]));
                    previous = delta;
                    ticks += delta;
                }
                // The track length in milliseconds, rounded down: two samples of 1024 ticks at
                // 44100 give 2048000 / 44100 = 46.
                long duration = ticks * 1000 / rate;
                // The movie lasts as long as its longest track.
                movieDuration = Math.max(movieDuration, duration);
                // The ES descriptor carries the track's id, t + 1, and a decoder config whose
                // innermost descriptor holds the csd-0 bytes.
                byte[] esds = box("esds", i32(0),
                    descriptor(3, i16(t + 1), new byte[]{0},
                        descriptor(4, new byte[]{0x40, 0x15, 0, 0, 0}, i32(0), i32(0), descriptor(5, config)),
                        descriptor(6, new byte[]{2})));
                // The rate goes in as 16.16 fixed point. 44100 << 16 passes the int range and
                // turns negative, but the four bytes written are still the unsigned value.
                byte[] mp4a = box("mp4a", new byte[6], i16(1), new byte[8], i16(channels), i16(16), i32(0), i32(rate << 16), esds);
                // stsc's single entry (first chunk 1, one sample per chunk, description 1) makes
                // each sample its own chunk, matching one stco offset per sample. stsz's sample
                // size 0 says a size follows for each sample.
                byte[] stbl = box("stbl",
                    box("stsd", i32(0), i32(1), mp4a),
                    box("stts", i32(0), i32(n), stts.toByteArray()),
                    box("stsc", i32(0), i32(1), i32(1), i32(1), i32(1)),
                    box("stsz", i32(0), i32(0), i32(n), stsz.toByteArray()),
                    box("stco", i32(0), i32(n), stco.toByteArray()));
                byte[] minf = box("minf", box("smhd", i32(0), i32(0)),
                    box("dinf", box("dref", i32(0), i32(1), box("url ", i32(1)))), stbl);
                // The media header uses the sample rate as its timescale, so its duration is the
                // tick total.
                byte[] mdia = box("mdia",
                    box("mdhd", i32(0), i32(0), i32(0), i32(rate), i32((int) ticks), i16(0x55c4), i16(0)),
                    box("hdlr", i32(0), i32(0), ascii("soun"), new byte[12], ascii("SoundHandler\0")),
                    minf);
                // Track ids start at 1. The header's duration is in milliseconds, the movie
                // timescale set in mvhd.
                moov.write(box("trak",
                    box("tkhd", i32(3), i32(0), i32(0), i32(t + 1), i32(0), i32((int) duration), new byte[8], i16(0), i16(0), i16(0x0100), i16(0), matrix(), i32(0), i32(0)),
                    mdia));
            }
            // Movie timescale 1000, rate 1.0 (0x00010000), volume 1.0 (0x0100); the next free
            // track id is the track count plus one.
            byte[] mvhd = box("mvhd", i32(0), i32(0), i32(0), i32(1000), i32((int) movieDuration), i32(0x00010000), i16(0x0100),
                new byte[10], matrix(), new byte[24], i32(muxer.tracks.size() + 1));
            // The order must match the offsets computed above: ftyp, then the mdat header, then
            // the samples. moov comes last, once every sample offset is known.
            muxer.out.write(ftyp);
            muxer.out.write(i32(8 + media.size()));
            muxer.out.write(ascii("mdat"));
            media.writeTo(muxer.out);
            muxer.out.write(box("moov", mvhd, moov.toByteArray()));
            muxer.out.flush();
        } catch (IOException e) {
            // nativeStop declares no checked exceptions, so write errors are rethrown unchecked.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Turns microseconds into ticks at rate, rounded to nearest by adding half a million before
     * dividing: 12 us at 44100 gives (529200 + 500000) / 1000000 = 1.
     */
    private static long scale(long us, int rate) {
        return (us * rate + 500_000) / 1_000_000;
    }

    /**
     * The 36-byte unity matrix: 1.0 in 16.16 at bytes 0 and 16, and 1.0 in 2.30 at byte 32.
     */
    private static byte[] matrix() {
        ByteBuffer m = ByteBuffer.allocate(36);
        m.putInt(0, 0x00010000).putInt(16, 0x00010000).putInt(32, 0x40000000);
        return m.array();
    }

    /**
     * One tag byte, then the body length cast to a single byte, then the body.
     */
    private static byte[] descriptor(int tag, byte[]... parts) {
        byte[] body = concat(parts);
        return concat(new byte[]{(byte) tag, (byte) body.length}, body);
    }

    /**
     * The 4-byte size counts the 8-byte header too, so an empty box is 8 bytes long.
     */
    static byte[] box(String type, byte[]... parts) {
        byte[] body = concat(parts);
        return concat(i32(8 + body.length), ascii(type), body);
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.write(part, 0, part.length);
        return out.toByteArray();
    }

    /**
     * ISO-8859-1 gives one byte per character, so the four-letter box types stay 4 bytes and "\0"
     * becomes a single zero byte.
     */
    private static byte[] ascii(String text) {
        return text.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    /**
     * ByteBuffer writes big-endian by default, the byte order MP4 fields use.
     */
    private static byte[] i32(int value) {
        return ByteBuffer.allocate(4).putInt(value).array();
    }

    /**
     * Only the value's low 16 bits are kept.
     */
    private static byte[] i16(int value) {
        return ByteBuffer.allocate(2).putShort((short) value).array();
    }
}
