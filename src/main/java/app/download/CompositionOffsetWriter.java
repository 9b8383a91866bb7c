/*
 * Writes the body of a one-entry box: a zero version and flags word, an entry count of 1, then
 * offsetA and offsetB in that order. SampleTableParser uses it for a ctts body with startTime and
 * trailingDuration.
 */
package app.download;

public final class CompositionOffsetWriter implements kotlin.jvm.functions.Function0<Object> {
    public final ByteSink output;
    public final long offsetA;
    public final long offsetB;

    public CompositionOffsetWriter(long offsetA, long offsetB, ByteSink output) {
        this.output = output;
        this.offsetA = offsetA;
        this.offsetB = offsetB;
    }

    @Override
    public final Object invoke() {
        ByteSink sink = this.output;
        sink.writeInt(0);
        sink.writeInt(1);
        ChannelCopier.writeLong(sink, this.offsetA, false);
        ChannelCopier.writeLong(sink, this.offsetB, false);
        return kotlin.Unit.INSTANCE;
    }
}
