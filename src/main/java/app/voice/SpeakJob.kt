/*
 * Plays server-synthesized speech for a session one WAV segment at a time. speakJob loops: it
 * fetches a segment through fetchSegment, validates the JSON, mime type, size, waveform and
 * segment numbering, writes the audio to a temporary file and plays it with a MediaPlayer whose
 * listeners complete a CompletableDeferred. When a response sets "prefetch", the next segment is
 * requested concurrently while the current one plays. Any validation or playback failure reports a
 * localized error through reportError and ends the loop. isCurrentSession is checked again after
 * each suspension, so a superseded session stops without reporting.
 */
package app.voice

import com.garvenix.orgs.R
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.util.Base64
import androidx.annotation.StringRes
import app.library.LocalizedStrings
import app.proxy.ProxyFiles
import app.work.WorkHelpers.Companion.decodeWavWaveform
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeoutOrNull
import java.io.File
import org.json.JSONObject

internal suspend fun VoiceRecognizer.speakJob(sessionId: Int, welcome: Boolean, jobId: String) {
    try {
        coroutineScope {
            // Holds the in-flight prefetch, if any; when it is null, the loop fetches the current
            // segment directly.
            var nextSegment: Deferred<Pair<Int, String>>? = null;
            var segment = 0
            var segments = 0;
            try {
                while (isCurrentSession(sessionId)) {
                    // "loading" is skipped when a prefetch has already completed, so playback
                    // follows without a loading status.
                    if (nextSegment?.isCompleted != true) VoiceRecognizer.sendStatus(this@speakJob, "loading")
                    val (code, body) = nextSegment?.await() ?: fetchSegment(
                        welcome,
                        jobId,
                        this@speakJob,
                        segment
                    );
                    if (!isCurrentSession(sessionId)) return@coroutineScope
                    val response  = runCatching { JSONObject(body) }.getOrNull()

                    // fetchSegment's failure fallback (503, "{}") parses as JSON but fails the
                    // status check, so it is reported as a server error.
                    if (response == null || code !in 200..299) {
                        reportError(this@speakJob, R.string.voice_server_error)
                        return@coroutineScope
                    }

                    val mime      = response.optString("mime");
                    val encoded   = response.optString("audio");

                    // The Base64 text must be 60 to 4,000,000 characters long and the mime type
                    // exactly "audio/wav".
                    if (encoded.length !in 60..4_000_000 || mime != "audio/wav") {
                        reportError(this@speakJob, R.string.voice_proxy_invalid_response)
                        return@coroutineScope
                    }

                    val audio         = Base64.decode(encoded, Base64.DEFAULT)
                    val decodedAudio  = decodeWavWaveform(audio)

                    if (decodedAudio == null) {
                        reportError(this@speakJob, R.string.voice_speaker_unavailable)
                        return@coroutineScope
                    }

                    // A response without "segments" counts as a single-segment reply.
                    val nextSegments = response.optInt("segments", 1);

                    // Example: while playing segment 2 of 3, the reply must carry "segment": 2 and
                    // a count above 2, so a reply saying segment 1, or a count of 2, is rejected.
                    if (
                        nextSegments !in 1..16 ||
                        response.optInt("segment", -1) != segment ||
                        segment >= nextSegments
                    ) {
                        reportError(this@speakJob, R.string.voice_server_segment_error)
                        return@coroutineScope
                    }

                    segments      = nextSegments
                    val next      = segment + 1;
                    // The server may ask for the following segment to be fetched while this one plays.
                    nextSegment   = if (next < segments && response.optBoolean("prefetch", false)) {
                        async {
                            fetchSegment(welcome, jobId,this@speakJob, next)
                        }
                    } else {
                        null
                    };

                    val done  = CompletableDeferred<Boolean>()
                    val file  = File.createTempFile("sahrawy-voice-", ".wav", activity.cacheDir)

                    ProxyFiles.write(file, audio);
                    audioFile = file;
                    val player = MediaPlayer();
                    // The player is stored on the session before preparing, so
                    // PlaybackPreparedListener can reject a player that is no longer the session's
                    // current one.
                    this@speakJob.player = player;
                    player.setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build()
                    );
                    player.setOnPreparedListener(
                        PlaybackPreparedListener(this@speakJob,
                        sessionId, this, decodedAudio, done)
                    );
                    player.setOnCompletionListener(EpisodeViewHolder(0, done));
                    player.setOnErrorListener(RetryViewHolder(0, done));
                    player.setDataSource(file.absolutePath);
                    player.prepareAsync();

                    // Waits up to 90 seconds; a timeout counts as a failed segment, the same as
                    // done completing with false.
                    val finished = withTimeoutOrNull(90_000) { done.await() } ?: false;
                    // The player is released before the checks below, so it is freed on every path
                    // out of this iteration.
                    releasePlayer();

                    if (!isCurrentSession(sessionId)) return@coroutineScope
                    if (!finished) {
                        reportError(this@speakJob, R.string.voice_audio_failed)
                        return@coroutineScope
                    }

                    // Example: with segments = 3, playing segment 2 makes next 3, so the loop
                    // reports "finished" instead of continuing.
                    segment = next;
                    if (segment < segments) continue;
                    VoiceRecognizer.sendStatus(this@speakJob, "finished");
                    return@coroutineScope;
                }
            } finally {
                // Cancels a pending prefetch when the loop ends early because of an error or a
                // session change.
                nextSegment?.cancel();
            }
        }
    } catch(exception: Throwable) {
        // Cancellation and non-Exception throwables propagate; any other exception is reported as
        // tts_playback_error, but only for the current session.
        when(exception) {
            is CancellationException, !is Exception -> throw exception;
        }
        if (isCurrentSession(sessionId)) reportError(this@speakJob, R.string.tts_playback_error);
    } finally {
        // Cleanup runs only while this sessionId is still the session's current one, so a newer
        // session's player and job are left alone.
        if (sessionId == supplementEntry) {
            releasePlayer();
            audioJob = null
        }
    }
}

private suspend fun fetchSegment(
    welcome: Boolean,
    jobId: String,
    session: VoiceRecognizer,
    segment: Int,
): Pair<Int, String> {
    // The body carries the segment number together with either "welcome": true or the jobId, never
    // both.
    val request = JSONObject()
        .put("segment", segment)
        .also { body ->
            when {
                welcome -> body.put("welcome", true)
                else -> body.put("jobId", jobId)
            }
        }
    // Cancellation is rethrown so that cancelling the job stops the fetch; any other failure
    // becomes (503, "{}"), which speakJob reports as a server error.
    return try {
        session.callback(request)
    } catch(exception: CancellationException) {
        throw exception
    } catch (exception: Exception) {
        Pair(503, "{}")
    }
}

/**
 * Sends an "error" event whose message is the localized string for the given resource.
 */
private fun reportError(session: VoiceRecognizer, @StringRes resource: Int) {
    val payload = JSONObject().put("message", LocalizedStrings.getString(resource))
    session.sendEvent("error", payload)
}
