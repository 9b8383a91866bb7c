/*
 * Rewrites one track box into the output. It walks the children of the source track box and
 * patches the header box with a new time value. It makes sure an edit-list box is emitted before
 * the media box, rebuilds the media box through MediaAtomParser, and copies every other child
 * unchanged. Reads go through the reader, the input and the shared buffer by way of ChannelCopier
 * helpers, and all writes go to output in the same order as the source children.
 */
package app.download;

import java.util.ArrayList;

public final class TrakAtomParser implements kotlin.jvm.functions.Function0<Object> {
    public final byte[] buffer;
    public final ByteSink input;
    public final Box mdiaBox;
    public final kotlin.jvm.functions.Function0<Object> reader;
    public final kotlin.jvm.functions.Function1<Object, Object> sampleTable;
    public final Box trakBox;
    public final Box mdiaTimescale;
    public final ByteSink output;
    public final long extraValue;
    public final long mediaTime;
    public final int version;
    public final long endTime;
    public final long startTime;
    public final long sampleDuration;
    public final long endOffset;
    public final long sampleFlags;
    public final long chunkSize;
    public final long sampleSize;
    public final long chunkOffset;
    /**
     * When true, no edit-list box is written for this track at all. The local flag of the same
     * name in invoke is separate and only records whether an edit list has already been handled.
     */
    public final boolean fragmented;
    public final long startOffset;
    public final Box parentBox;
    public final long mdiaDuration;

    public TrakAtomParser(Box trakBox, long mediaTime, boolean fragmented, kotlin.jvm.functions.Function0<Object> reader, ByteSink input, ByteSink output, byte[] buffer, long startOffset, long endOffset, Box mdiaTimescale, int version, long mdiaDuration, Box mdiaBox, long sampleDuration, kotlin.jvm.functions.Function1<Object, Object> sampleTable, long sampleFlags, long sampleSize, long chunkOffset, long chunkSize, long startTime, long endTime, Box parentBox, long extraValue) {
        this.trakBox = trakBox;
        this.mediaTime = mediaTime;
        this.fragmented = fragmented;
        this.reader = reader;
        this.input = input;
        this.output = output;
        this.buffer = buffer;
        this.startOffset = startOffset;
        this.endOffset = endOffset;
        this.mdiaTimescale = mdiaTimescale;
        this.version = version;
        this.mdiaDuration = mdiaDuration;
        this.mdiaBox = mdiaBox;
        this.sampleDuration = sampleDuration;
        this.sampleTable = sampleTable;
        this.sampleFlags = sampleFlags;
        this.sampleSize = sampleSize;
        this.chunkOffset = chunkOffset;
        this.chunkSize = chunkSize;
        this.startTime = startTime;
        this.endTime = endTime;
        this.parentBox = parentBox;
        this.extraValue = extraValue;
    }

    @Override
    public final Object invoke() {
        Box box = this.trakBox;
        // This local shadows the field. It becomes true once an edts child has been seen or
        // synthesized, so the edit list is handled at most once per track.
        boolean fragmented = false;
        // Children are listed between body and end of the track box in file order, and the output
        // boxes follow that order.
        for (Box box2 : (ArrayList<Box>) ChannelCopier.listChildren(this.reader, this.input, box.body, box.end)) {
            String str = box2.type;
            // The branch picks on the hash of the type name, and each arm confirms the match with
            // equals. A hash match with a different name falls through to the plain copy at the
            // bottom.
            int hashCode = str.hashCode();
            if (hashCode != 3108702) {
                if (hashCode != 3346671) {
                    if (hashCode == 3561907 && str.equals("tkhd")) {
                        int readVersion = ChannelCopier.readVersion(this.input, box2);
                        // A version 0 header uses 32-bit time fields and version 1 uses 64-bit
                        // ones, so the patched field sits 20 or 28 bytes past the body start. For
                        // example, a body at 1000 with version 1 gives offset 1028.
                        Long offset = box2.body + (readVersion == 0 ? 20L : 28L);
                        kotlin.jvm.functions.Function0<Object> action = this.reader;
                        ByteSink mediaDownloader = this.input;
                        // The header is copied with the value at that offset replaced by
                        // mediaTime, and the last flag selects the wide form only for version 1.
                        ChannelCopier.copyBox(this.output, action, this.buffer, mediaDownloader, box2, offset, this.mediaTime, readVersion == 1);
                        continue;
                    }
                } else if (str.equals("mdia")) {
                    // If no edts came before mdia, one is synthesized right before the media box,
                    // so the edit list still precedes it in the output.
                    if (!fragmented) {
                        if (!this.fragmented) {
                            ChannelCopier.writeBox(this.output, "edts", new EditListWriter(this.output, this.startOffset, this.mediaTime, this.endOffset, 0));
                        }
                        fragmented = true;
                    }
                    Box action2 = this.mdiaTimescale;
                    Box action3 = this.mdiaBox;
                    Box box3 = this.parentBox;
                    long j = this.extraValue;
                    int i = this.version;
                    long j2 = this.mdiaDuration;
                    // The media box is rebuilt, not copied. This parser's values are handed to
                    // MediaAtomParser by position, so keep the argument order aligned with that
                    // constructor.
                    ChannelCopier.writeBox(this.output, "mdia", new MediaAtomParser(action2, i, j2, this.reader, this.input, this.output, this.buffer, action3, this.fragmented, this.sampleDuration, this.sampleTable, this.sampleFlags, this.sampleSize, this.chunkOffset, this.chunkSize, this.startTime, this.endTime, box3, j));
                    continue;
                }
            } else if (str.equals("edts")) {
                // An edts seen after an edit list was already handled ends in ChannelCopier.abort.
                // The throw null that follows keeps the branch from continuing.
                if (fragmented) {
                    ChannelCopier.abort();
                    throw null;
                }
                // The source edts is never copied. It is replaced by a freshly written edit list,
                // or dropped when the field fragmented is true.
                if (!this.fragmented) {
                    ChannelCopier.writeBox(this.output, "edts", new EditListWriter(this.output, this.startOffset, this.mediaTime, this.endOffset, 0));
                }
                fragmented = true;
                continue;
            }
            // Any other child is copied verbatim with no patched offset. This includes a type
            // whose hash matched but whose name did not.
            kotlin.jvm.functions.Function0<Object> action4 = this.reader;
            ByteSink mediaDownloader2 = this.input;
            ChannelCopier.copyBox(this.output, action4, this.buffer, mediaDownloader2, box2, null, 0L, false);
        }
        // The callback's result carries no data, and only the shared unit value is returned.
        return kotlin.Unit.INSTANCE;
    }
}
