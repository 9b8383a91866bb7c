/*
 * Rebuilds the movie box from its children. The selected track is rewritten through TrakAtomParser
 * and the movie header is copied with a patched value. Every other child is copied as is. Children
 * are matched to the boxes passed in by file position rather than by type, so only those exact
 * boxes are changed. Output keeps the source child order.
 */
package app.download;

import java.util.ArrayList;

public final class TrackListParser implements kotlin.jvm.functions.Function0<Object> {
    public final Box moovBox;
    public final Box trakBox;
    public final Box mvhdBox;
    public final byte[] buffer;
    public final long extraA;
    public final long extraB;
    public final ByteSink input;
    public final kotlin.jvm.functions.Function0<Object> reader;
    public final long extraValue;
    public final int version;
    public final long extraC;
    public final kotlin.jvm.functions.Function1<Object, Object> sampleTable;
    public final Box parentBox;
    public final long endTime;
    public final long startTime;
    public final long duration;
    public final long extraD;
    public final ByteSink output;
    public final Box tkhdBox;
    public final long sampleCount;
    public final int trackType;
    public final long trackTimescale;
    public final long endOffset;
    public final Box edtsBox;
    public final long startOffset;
    public final boolean fragmented;
    public final long mediaTime;
    public final long timescale;

    public TrackListParser(Box moovBox, Box trakBox, Box mvhdBox, long duration, long timescale, long trackTimescale, int trackType, kotlin.jvm.functions.Function0<Object> reader, ByteSink input, boolean fragmented, ByteSink output, byte[] buffer, long startOffset, long endOffset, Box tkhdBox, int version, long mediaTime, Box edtsBox, long sampleCount, kotlin.jvm.functions.Function1<Object, Object> sampleTable, long startTime, long endTime, long extraA, long extraB, long extraC, long extraD, Box parentBox, long extraValue) {
        this.moovBox = moovBox;
        this.trakBox = trakBox;
        this.mvhdBox = mvhdBox;
        this.duration = duration;
        this.timescale = timescale;
        this.trackTimescale = trackTimescale;
        this.trackType = trackType;
        this.reader = reader;
        this.input = input;
        this.fragmented = fragmented;
        this.output = output;
        this.buffer = buffer;
        this.startOffset = startOffset;
        this.endOffset = endOffset;
        this.tkhdBox = tkhdBox;
        this.version = version;
        this.mediaTime = mediaTime;
        this.edtsBox = edtsBox;
        this.sampleCount = sampleCount;
        this.sampleTable = sampleTable;
        this.startTime = startTime;
        this.endTime = endTime;
        this.extraA = extraA;
        this.extraB = extraB;
        this.extraC = extraC;
        this.extraD = extraD;
        this.parentBox = parentBox;
        this.extraValue = extraValue;
    }

    @Override
    public final Object invoke() {
        kotlin.Unit unit = kotlin.Unit.INSTANCE;
        Box box = this.moovBox;
        for (Box box2 : (ArrayList<Box>) ChannelCopier.listChildren(this.reader, this.input, box.body, box.end)) {
            // Boxes are identified by their at position. A freshly listed Box for the same
            // location therefore still matches, while any other track in the movie falls to the
            // plain copy branch.
            if (box2.at == this.trakBox.at) {
                Box box3 = this.tkhdBox;
                Box box4 = this.edtsBox;
                Box box5 = this.parentBox;
                long j = this.extraValue;
                // The arguments are passed to TrakAtomParser by position, and its parameter names
                // differ from these. For example, trackTimescale fills its mediaTime slot and
                // edtsBox fills its mdiaBox slot. Keep the order in step when changing either
                // signature.
                ChannelCopier.writeBox(this.output, "trak", new TrakAtomParser(this.trakBox, this.trackTimescale, this.fragmented, this.reader, this.input, this.output, this.buffer, this.startOffset, this.endOffset, box3, this.version, this.mediaTime, box4, this.sampleCount, this.sampleTable, this.startTime, this.endTime, this.extraA, this.extraB, this.extraC, this.extraD, box5, j));
            } else if (box2.at == this.mvhdBox.at) {
                kotlin.jvm.functions.Function0<Object> action = this.reader;
                ByteSink mediaDownloader = this.input;
                // The header goes through copyBox with duration in the offset slot and the larger
                // of timescale and trackTimescale as the written value. For example, 600 and 90000
                // give 90000. The wide flag is true only when trackType is 1.
                ChannelCopier.copyBox(this.output, action, this.buffer, mediaDownloader, box2, this.duration, Math.max(this.timescale, this.trackTimescale), this.trackType == 1);
            } else {
                // Every child that is neither the selected track nor the movie header is copied
                // unchanged.
                ChannelCopier.copyBox(this.output, this.reader, this.buffer, this.input, box2, null, 0L, false);
            }
        }
        return unit;
    }
}
