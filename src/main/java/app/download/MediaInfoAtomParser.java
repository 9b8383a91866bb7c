/*
 * Rebuilds a media information box. Only sample table children are regenerated, through
 * SampleTableParser, and every other child is copied from input unchanged. Fields go into the next
 * parser's constructor by position, so parameter order must stay aligned across both classes.
 */
package app.download;

import java.util.ArrayList;

public final class MediaInfoAtomParser implements kotlin.jvm.functions.Function0<Object> {
    public final byte[] buffer;
    public final ByteSink input;
    public final Box minfBox;
    public final kotlin.jvm.functions.Function0<Object> reader;
    public final kotlin.jvm.functions.Function1<Object, Object> sampleInfo;
    public final long extraA;
    public final Box stblBox;
    public final Box sampleTable;
    public final long extraB;
    public final ByteSink output;
    public final long startTime;
    public final long sampleSize;
    public final boolean fragmented;
    public final long chunkOffset;
    public final long sampleFlags;
    public final long chunkSize;
    public final long trackDuration;

    public MediaInfoAtomParser(Box minfBox, kotlin.jvm.functions.Function0<Object> reader, ByteSink input, Box stblBox, boolean fragmented, long startTime, ByteSink output, kotlin.jvm.functions.Function1<Object, Object> sampleInfo, long sampleFlags, long sampleSize, long chunkOffset, long chunkSize, long extraA, long extraB, Box sampleTable, long trackDuration, byte[] buffer) {
        this.minfBox = minfBox;
        this.reader = reader;
        this.input = input;
        this.stblBox = stblBox;
        this.fragmented = fragmented;
        this.startTime = startTime;
        this.output = output;
        this.sampleInfo = sampleInfo;
        this.sampleFlags = sampleFlags;
        this.sampleSize = sampleSize;
        this.chunkOffset = chunkOffset;
        this.chunkSize = chunkSize;
        this.extraA = extraA;
        this.extraB = extraB;
        this.sampleTable = sampleTable;
        this.trackDuration = trackDuration;
        this.buffer = buffer;
    }

    @Override
    public final Object invoke() {
        Box box = this.minfBox;
        for (Box box2 : (ArrayList<Box>) ChannelCopier.listChildren(this.reader, this.input, box.body, box.end)) {
            // The match is on the type name, so every stbl child is rebuilt, not just the first.
            if (box2.type.equals("stbl")) {
                Box box3 = this.stblBox;
                Box box4 = this.sampleTable;
                long j = this.trackDuration;
                boolean z = this.fragmented;
                long j2 = this.startTime;
                kotlin.jvm.functions.Function1<Object, Object> function1 = this.sampleInfo;
                long j3 = this.sampleFlags;
                long j4 = this.sampleSize;
                long j5 = this.chunkOffset;
                long j6 = this.chunkSize;
                long j7 = this.extraA;
                long j8 = this.extraB;
                // The box handed on is the stblBox field, not the listed child, so that field must
                // refer to the same sample table. The values shift slots by position. For example,
                // startTime lands in trailingDuration and sampleFlags lands in startTime.
                ChannelCopier.writeBox(this.output, "stbl", new SampleTableParser(box3, z, j2, this.reader, this.input, this.output, function1, j3, j4, j5, j6, j7, j8, box4, j, this.buffer));
            } else {
                // Non-stbl children are copied as is, with no patched offset.
                ChannelCopier.copyBox(this.output, this.reader, this.buffer, this.input, box2, null, 0L, false);
            }
        }
        return kotlin.Unit.INSTANCE;
    }
}
