/*
 * Rebuilds a media box from the children of the box held in mdhdBox. The mdhd child is copied with
 * one time value patched, and each minf child is rebuilt through MediaInfoAtomParser. Every other
 * child is copied byte for byte, in source order. All state is carried in final fields that are
 * forwarded down the chain of parsers, and none of it is modified here.
 */
package app.download;

import java.util.ArrayList;

public final class MediaAtomParser implements kotlin.jvm.functions.Function0<Object> {
    public final byte[] buffer;
    public final ByteSink input;
    public final kotlin.jvm.functions.Function0<Object> reader;
    public final long extraOffset;
    public final long startTime;
    public final kotlin.jvm.functions.Function1<Object, Object> sampleTable;
    public final long trackDuration;
    public final Box minfBox;
    public final Box mdhdBox;
    public final Box stblBox;
    public final long extraSize;
    public final ByteSink output;
    public final int version;
    public final long timescale;
    public final boolean fragmented;
    public final long sampleSize;
    public final long chunkOffset;
    public final long chunkSize;
    public final long sampleFlags;

    public MediaAtomParser(Box mdhdBox, int version, long timescale, kotlin.jvm.functions.Function0<Object> reader, ByteSink input, ByteSink output, byte[] buffer, Box minfBox, boolean fragmented, long startTime, kotlin.jvm.functions.Function1<Object, Object> sampleTable, long sampleFlags, long sampleSize, long chunkOffset, long chunkSize, long extraSize, long extraOffset, Box stblBox, long trackDuration) {
        this.mdhdBox = mdhdBox;
        this.version = version;
        this.timescale = timescale;
        this.reader = reader;
        this.input = input;
        this.output = output;
        this.buffer = buffer;
        this.minfBox = minfBox;
        this.fragmented = fragmented;
        this.startTime = startTime;
        this.sampleTable = sampleTable;
        this.sampleFlags = sampleFlags;
        this.sampleSize = sampleSize;
        this.chunkOffset = chunkOffset;
        this.chunkSize = chunkSize;
        this.extraSize = extraSize;
        this.extraOffset = extraOffset;
        this.stblBox = stblBox;
        this.trackDuration = trackDuration;
    }

    @Override
    public final Object invoke() {
        Box box = this.mdhdBox;
        for (Box box2 : (ArrayList<Box>) ChannelCopier.listChildren(this.reader, this.input, box.body, box.end)) {
            String str = box2.type;
            if (str.equals("mdhd")) {
                // Version 0 stores 32-bit times, so the patched field is 16 bytes past the body
                // start, and version 1 puts it at 24. For example, a body at 500 with version 0
                // gives 516. The version comes from the field, not from this box, so it must match
                // the box's real version.
                Long offset = box2.body + (this.version == 0 ? 16L : 24L);
                kotlin.jvm.functions.Function0<Object> action = this.reader;
                ByteSink mediaDownloader = this.input;
                // The written value is the timescale field, and the wide form is chosen only for
                // version 1.
                ChannelCopier.copyBox(this.output, action, this.buffer, mediaDownloader, box2, offset, this.timescale, this.version == 1);
            } else if (str.equals("minf")) {
                Box box3 = this.minfBox;
                Box box4 = this.stblBox;
                long j = this.trackDuration;
                boolean z = this.fragmented;
                long j2 = this.startTime;
                // The listed child itself is passed as the box to walk, and the remaining values
                // are forwarded by position into MediaInfoAtomParser's parameter list.
                ChannelCopier.writeBox(this.output, "minf", new MediaInfoAtomParser(box2, this.reader, this.input, box3, z, j2, this.output, this.sampleTable, this.sampleFlags, this.sampleSize, this.chunkOffset, this.chunkSize, this.extraSize, this.extraOffset, box4, j, this.buffer));
            } else {
                kotlin.jvm.functions.Function0<Object> action3 = this.reader;
                ByteSink mediaDownloader2 = this.input;
                ChannelCopier.copyBox(this.output, action3, this.buffer, mediaDownloader2, box2, null, 0L, false);
            }
        }
        return kotlin.Unit.INSTANCE;
    }
}
