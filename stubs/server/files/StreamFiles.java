package files;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * The streams MediaFileServer serves, made here (no fetched media): a few seconds of 8 kHz mono
 * 16-bit PCM silence as fragmented MP4 ('sowt' samples), one init segment and one media segment a
 * second, listed by an HLS media playlist (dir/index.m3u8) and a DASH manifest (dir/manifest.mpd).
 */
public final class StreamFiles {
    private static final int RATE = 8000;
    private static final int SAMPLES_PER_SEGMENT = 10;
    private static final int FRAMES_PER_SAMPLE = RATE / SAMPLES_PER_SEGMENT;

    private StreamFiles() {}

    /** Puts dir/index.m3u8, dir/manifest.mpd, dir/init.mp4 and dir/seg0.m4s … seg(n-1).m4s into [bodies]. */
    public static void put(Map<String, byte[]> bodies, String dir, int segments) {
        StringBuilder hls = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:7\n#EXT-X-TARGETDURATION:1\n#EXT-X-MEDIA-SEQUENCE:0\n"
                + "#EXT-X-PLAYLIST-TYPE:VOD\n#EXT-X-MAP:URI=\"init.mp4\"\n");
        for (int i = 0; i < segments; i++) {
            hls.append("#EXTINF:1.0,\nseg").append(i).append(".m4s\n");
            bodies.put(dir + "/seg" + i + ".m4s", segment(i));
        }
        bodies.put(dir + "/index.m3u8", hls.append("#EXT-X-ENDLIST\n").toString().getBytes(StandardCharsets.UTF_8));
        bodies.put(dir + "/init.mp4", init());
        String mpd = "<?xml version=\"1.0\"?>\n<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\" minBufferTime=\"PT1S\""
                + " mediaPresentationDuration=\"PT" + segments + "S\" profiles=\"urn:mpeg:dash:profile:isoff-live:2011\">\n"
                + " <Period>\n  <AdaptationSet contentType=\"audio\" mimeType=\"audio/mp4\" segmentAlignment=\"true\">\n"
                + "   <Representation id=\"a\" bandwidth=\"128000\" audioSamplingRate=\"" + RATE + "\">\n"
                + "    <SegmentTemplate timescale=\"" + RATE + "\" duration=\"" + RATE + "\" startNumber=\"0\""
                + " initialization=\"init.mp4\" media=\"seg$Number$.m4s\"/>\n"
                + "   </Representation>\n  </AdaptationSet>\n </Period>\n</MPD>\n";
        bodies.put(dir + "/manifest.mpd", mpd.getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] init() {
        byte[] matrix = ByteBuffer.allocate(36).putInt(0x10000).putInt(0).putInt(0).putInt(0).putInt(0x10000).putInt(0)
                .putInt(0).putInt(0).putInt(0x40000000).array();
        byte[] mvhd = full("mvhd", 0, ByteBuffer.allocate(96).putInt(0).putInt(0).putInt(1000).putInt(0).putInt(0x10000)
                .putShort((short) 0x100).put(new byte[10]).put(matrix).put(new byte[24]).putInt(2).array());
        byte[] tkhd = full("tkhd", 7, ByteBuffer.allocate(80).putInt(0).putInt(0).putInt(1).putInt(0).putInt(0).put(new byte[8])
                .putShort((short) 0).putShort((short) 0).putShort((short) 0x100).putShort((short) 0).put(matrix).putInt(0).putInt(0).array());
        byte[] mdhd = full("mdhd", 0, ByteBuffer.allocate(20).putInt(0).putInt(0).putInt(RATE).putInt(0)
                .putShort((short) 0x55c4).putShort((short) 0).array());
        byte[] hdlr = full("hdlr", 0, cat(new byte[4], "soun".getBytes(StandardCharsets.US_ASCII), new byte[12],
                "Sound\0".getBytes(StandardCharsets.US_ASCII)));
        byte[] sowt = box("sowt", ByteBuffer.allocate(28).put(new byte[6]).putShort((short) 1).putShort((short) 0)
                .putShort((short) 0).putInt(0).putShort((short) 1).putShort((short) 16).putShort((short) 0)
                .putShort((short) 0).putInt(RATE << 16).array());
        byte[] stbl = box("stbl", cat(full("stsd", 0, cat(ByteBuffer.allocate(4).putInt(1).array(), sowt)),
                full("stts", 0, new byte[4]), full("stsc", 0, new byte[4]), full("stsz", 0, new byte[8]), full("stco", 0, new byte[4])));
        byte[] dinf = box("dinf", full("dref", 0, cat(ByteBuffer.allocate(4).putInt(1).array(), full("url ", 1, new byte[0]))));
        byte[] minf = box("minf", cat(full("smhd", 0, new byte[4]), dinf, stbl));
        byte[] trak = box("trak", cat(tkhd, box("mdia", cat(mdhd, hdlr, minf))));
        byte[] mvex = box("mvex", full("trex", 0, ByteBuffer.allocate(20).putInt(1).putInt(1).putInt(0).putInt(0).putInt(0).array()));
        byte[] ftyp = box("ftyp", "iso6\0\0\0\0iso6mp41".getBytes(StandardCharsets.US_ASCII));
        return cat(ftyp, box("moov", cat(mvhd, trak, mvex)));
    }

    private static byte[] segment(int index) {
        byte[] mfhd = full("mfhd", 0, ByteBuffer.allocate(4).putInt(index + 1).array());
        // Base data offset is the moof; each sample FRAMES_PER_SAMPLE frames of 2 bytes.
        byte[] tfhd = full("tfhd", 0x020038, ByteBuffer.allocate(16).putInt(1).putInt(FRAMES_PER_SAMPLE)
                .putInt(FRAMES_PER_SAMPLE * 2).putInt(0).array());
        byte[] tfdt = full("tfdt", 0x1000000, ByteBuffer.allocate(8).putLong((long) index * RATE).array());
        int moofSize = 8 + mfhd.length + 8 + tfhd.length + tfdt.length + 20;
        byte[] trun = full("trun", 1, ByteBuffer.allocate(8).putInt(SAMPLES_PER_SEGMENT).putInt(moofSize + 8).array());
        byte[] moof = box("moof", cat(mfhd, box("traf", cat(tfhd, tfdt, trun))));
        return cat(moof, box("mdat", new byte[RATE * 2]));
    }

    /** A full box: version in the top byte of [versionAndFlags], flags in the rest. */
    private static byte[] full(String type, int versionAndFlags, byte[] body) {
        return box(type, cat(ByteBuffer.allocate(4).putInt(versionAndFlags).array(), body));
    }

    private static byte[] box(String type, byte[] body) {
        return cat(ByteBuffer.allocate(8).putInt(8 + body.length).put(type.getBytes(StandardCharsets.US_ASCII)).array(), body);
    }

    private static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.write(part, 0, part.length);
        return out.toByteArray();
    }
}
