/*
 * Writes the body of a one-entry box: a zero version and flags word, an entry count of 1, then
 * offsetA and offsetB in that order. SampleTableParser uses it for a ctts body with startTime and
 * trailingDuration.
 */
package app.download;

public final class CompositionOffsetWriter implements E7.a_2 {
    public final MediaDownloader output;
    public final long offsetA;
    public final long offsetB;

    public CompositionOffsetWriter(long offsetA, long offsetB, MediaDownloader output) {
        this.output = output;
        this.offsetA = offsetA;
        this.offsetB = offsetB;
    }

    @Override // E7.a_2
    public final Object invoke() {
        MediaDownloader mediaDownloader = this.output;
        mediaDownloader.writeInt(0);
        mediaDownloader.writeInt(1);
        ChannelCopier.writeLong(mediaDownloader, this.offsetA, false);
        ChannelCopier.writeLong(mediaDownloader, this.offsetB, false);
        return r7.j_2.a;
    }
}
