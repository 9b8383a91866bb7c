/*
 * Writes an edit list in two stages chosen by kind. Kind 0 opens an elst box and recurses with
 * kind 1 to fill its body. The body holds a zero version and flags word, an entry count, an
 * optional leading entry when duration is positive, and one final entry.
 */
package app.download;

public final class EditListWriter implements kotlin.jvm.functions.Function0<Object> {
    public final ByteSink output;
    public final int kind;
    public final long duration;
    public final long mediaTime;
    public final long rate;

    public EditListWriter(ByteSink output, long duration, long mediaTime, long rate, int kind) {
        this.kind = kind;
        this.output = output;
        this.duration = duration;
        this.mediaTime = mediaTime;
        this.rate = rate;
    }

    @Override
    public final Object invoke() {
        ByteSink output;
        switch (this.kind) {
            case 0:
                output = this.output;
                ChannelCopier.writeBox(output, "elst", new EditListWriter(output, this.duration, this.mediaTime, this.rate, 1));
                break;
            default:
                output = this.output;
                output.writeInt(0);
                long j = this.duration;
                long j2 = this.mediaTime;
                // The entry count is 2 when duration is positive, for the extra leading entry, and
                // 1 otherwise. It must match the number of entries written below.
                output.writeInt(j > 0 ? 2 : 1);
                if (j > 0) {
                    ChannelCopier.writeLong(output, j, false);
                    // A media time of -1 marks an empty edit. The value 65536 is a rate of 1.0 in
                    // 16.16 fixed point.
                    ChannelCopier.writeLong(output, -1L, false);
                    ChannelCopier.writeLong(output, 65536L, false);
                }
                // For example, mediaTime 5000 and duration 1200 give 3800, and a duration of 0
                // writes mediaTime unchanged.
                ChannelCopier.writeLong(output, j2 - j, false);
                ChannelCopier.writeLong(output, rate, false);
                ChannelCopier.writeLong(output, 65536L, false);
                break;
        }
        return kotlin.Unit.INSTANCE;
    }
}
