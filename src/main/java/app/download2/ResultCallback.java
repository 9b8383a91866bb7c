/*
 * Callback that takes a StreamChoice and passes it, together with the captured index and source,
 * to DownloadSheetController.startDownloadOf on the captured controller. The argument is cast
 * without a check, so callers must pass a StreamChoice. The callback always returns Unit.
 */
package app.download2;

import com.garvenix.orgs.data.model.Source;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class ResultCallback implements Function1 {
    public final int index;
    public final DownloadSheetController host;
    public final Source source;

    public ResultCallback(DownloadSheetController host, int index, Source source) {
        this.host = host;
        this.index = index;
        this.source = source;
    }

    @Override
    public final Object invoke(Object obj) {
        StreamChoice choice = (StreamChoice) obj;
        this.host.startDownloadOf(this.index, this.source, choice);
        return Unit.INSTANCE;
    }
}
