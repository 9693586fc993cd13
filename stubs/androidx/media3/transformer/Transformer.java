/* Stand-in for androidx.media3 (not served here): an exporter that opens the codecs an export needs and writes a text description of the export instead of a video. */
package androidx.media3.transformer;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.Effect;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.common.util.Size;
import androidx.media3.effect.Presentation;
import com.google.common.collect.ImmutableList;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * {@link #start} posts the work on the main looper. There: every input file must exist; images
 * are loaded with the asset loader factory's BitmapLoader; each video input that keeps its audio
 * gets an audio decoder from its decoder factory; the video encoder (and the audio encoder when
 * an audio MIME type is set) come from the encoder factory. Then progress rises by 10 every
 * 100 ms of main-looper time; at 100 the output file is written (a text description: MIME types,
 * encoders, size, frame rate, bitrate, then one line per item) and onCompleted is called.
 */
public final class Transformer {
    public static final int PROGRESS_STATE_NOT_STARTED = 0;
    public static final int PROGRESS_STATE_WAITING_FOR_AVAILABILITY = 1;
    public static final int PROGRESS_STATE_AVAILABLE = 2;
    public static final int PROGRESS_STATE_UNAVAILABLE = 3;

    private static final int PROGRESS_STEP = 10;
    private static final long PROGRESS_STEP_MS = 100;
    private static final Size DEFAULT_SIZE = new Size(1920, 1080);
    private static final int DEFAULT_FRAME_RATE = 30;

    public interface Listener {
        default void onCompleted(Composition composition, ExportResult exportResult) {}

        default void onError(Composition composition, ExportResult exportResult, ExportException exportException) {}
    }

    public static final class Builder {
        private final Context context;
        @Nullable private DefaultAssetLoaderFactory assetLoaderFactory;
        @Nullable private Codec.EncoderFactory encoderFactory;
        @Nullable private String videoMimeType;
        @Nullable private String audioMimeType;
        private long maxDelayBetweenMuxerSamplesMs = C.TIME_UNSET;
        private final List<Listener> listeners = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setAssetLoaderFactory(DefaultAssetLoaderFactory assetLoaderFactory) {
            this.assetLoaderFactory = assetLoaderFactory;
            return this;
        }

        public Builder setEncoderFactory(Codec.EncoderFactory encoderFactory) {
            this.encoderFactory = encoderFactory;
            return this;
        }

        /**
         * Any string is kept, unlike media3, which throws IllegalArgumentException for a MIME type
         * that is not a video type; setAudioMimeType likewise skips the audio-type check that
         * media3 makes.
         */
        public Builder setVideoMimeType(String videoMimeType) {
            this.videoMimeType = videoMimeType;
            return this;
        }

        public Builder setAudioMimeType(String audioMimeType) {
            this.audioMimeType = audioMimeType;
            return this;
        }

        /**
         * The value is stored but never read in this stub, unlike media3, where a longer wait
         * between muxer samples ends the export with an error.
         */
        public Builder setMaxDelayBetweenMuxerSamplesMs(long maxDelayBetweenMuxerSamplesMs) {
            this.maxDelayBetweenMuxerSamplesMs = maxDelayBetweenMuxerSamplesMs;
            return this;
        }

        public Builder addListener(Listener listener) {
            listeners.add(listener);
            return this;
        }

        public Transformer build() {
            return new Transformer(this);
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final DefaultAssetLoaderFactory assetLoaderFactory;
    private final Codec.EncoderFactory encoderFactory;
    private final String videoMimeType;
    @Nullable private final String audioMimeType;
    private final long maxDelayBetweenMuxerSamplesMs;
    private final ImmutableList<Listener> listeners;

    private int progressState = PROGRESS_STATE_NOT_STARTED;
    private int progress;
    @Nullable private Composition composition;
    @Nullable private String outputPath;
    @Nullable private String description;
    @Nullable private String videoEncoderName;
    @Nullable private String audioEncoderName;

    private Transformer(Builder b) {
        assetLoaderFactory = b.assetLoaderFactory != null
                ? b.assetLoaderFactory
                : DefaultAssetLoaderFactory.createDefault(b.context);
        encoderFactory = b.encoderFactory != null
                ? b.encoderFactory
                : new DefaultEncoderFactory.Builder(b.context).build();
        videoMimeType = b.videoMimeType != null ? b.videoMimeType : MimeTypes.VIDEO_H264;
        audioMimeType = b.audioMimeType;
        maxDelayBetweenMuxerSamplesMs = b.maxDelayBetweenMuxerSamplesMs;
        listeners = ImmutableList.copyOf(b.listeners);
    }

    /** Starts exporting; the work is posted on the main looper. */
    public void start(Composition composition, String path) {
        // Unlike media3, no check is made of the calling thread; media3 throws when start is
        // called off the transformer's application thread.
        if (progressState != PROGRESS_STATE_NOT_STARTED) {
            throw new IllegalStateException("An export is already in progress");
        }
        this.composition = composition;
        this.outputPath = path;
        videoEncoderName = null;
        audioEncoderName = null;
        progressState = PROGRESS_STATE_WAITING_FOR_AVAILABILITY;
        handler.post(this::openCodecs);
    }

    /** The progress state; when AVAILABLE, the progress (0..100) is put in the holder. */
    public int getProgress(ProgressHolder progressHolder) {
        if (progressState == PROGRESS_STATE_AVAILABLE) {
            progressHolder.progress = progress;
        }
        return progressState;
    }

    /** Stops the export; no listener is called afterwards. */
    public void cancel() {
        handler.removeCallbacksAndMessages(null);
        reset();
    }

    private void openCodecs() {
        Composition composition = this.composition;
        try {
            description = checkInputsAndOpenCodecs(composition);
        } catch (ExportException e) {
            fail(composition, e);
            return;
        } catch (RuntimeException e) {
            fail(composition, ExportException.createForUnexpected(e));
            return;
        }
        progressState = PROGRESS_STATE_AVAILABLE;
        progress = 0;
        handler.postDelayed(this::advance, PROGRESS_STEP_MS);
    }

    private void advance() {
        progress = Math.min(100, progress + PROGRESS_STEP);
        if (progress < 100) {
            handler.postDelayed(this::advance, PROGRESS_STEP_MS);
            return;
        }
        Composition composition = this.composition;
        File output = new File(outputPath);
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(output), StandardCharsets.UTF_8)) {
            writer.write(description);
        } catch (IOException e) {
            fail(composition, ExportException.createForUnexpected(e));
            return;
        }
        ExportResult result = new ExportResult(
                output.length(),
                CompositionDurations.compositionDurationUs(composition) / 1000,
                videoEncoderName,
                audioEncoderName);
        reset();
        for (Listener listener : listeners) {
            listener.onCompleted(composition, result);
        }
    }

    private void fail(Composition composition, ExportException exception) {
        ExportResult result = new ExportResult(C.LENGTH_UNSET, C.TIME_UNSET, videoEncoderName, audioEncoderName);
        reset();
        for (Listener listener : listeners) {
            listener.onError(composition, result, exception);
        }
    }

    private void reset() {
        progressState = PROGRESS_STATE_NOT_STARTED;
        progress = 0;
        composition = null;
        outputPath = null;
        description = null;
    }

    /** Does steps (1) to (5) of the export and returns the text of the output file. */
    private String checkInputsAndOpenCodecs(Composition composition) throws ExportException {
        String missing = CompositionInputs.findMissingInput(composition);
        if (missing != null) {
            throw new ExportException("Input file not found: " + missing,
                    new FileNotFoundException(missing), ExportException.ERROR_CODE_IO_FILE_NOT_FOUND);
        }

        Size size = null;
        int frameRate = C.RATE_UNSET_INT;
        for (EditedMediaItemSequence sequence : composition.sequences) {
            for (EditedMediaItem item : sequence.editedMediaItems) {
                frameRate = Math.max(frameRate, item.frameRate);
                for (Effect effect : item.effects.videoEffects) {
                    // The output size comes from the first Presentation effect, applied to a fixed
                    // 1920x1080 rather than to the input's real size as in media3, and any later
                    // Presentation is ignored.
                    if (size == null && effect instanceof Presentation) {
                        size = ((Presentation) effect).getOutputSize(DEFAULT_SIZE.getWidth(), DEFAULT_SIZE.getHeight());
                    }
                }
                MediaItem.LocalConfiguration local = item.mediaItem.localConfiguration;
                if (EditedMediaItemSequence.isGap(item) || local == null) {
                    continue;
                }
                if (local.imageDurationMs != C.TIME_UNSET) {
                    loadImage(local.uri);
                } else if (!item.removeAudio) {
                    Format compressedAudio = new Format.Builder().setSampleMimeType(MimeTypes.AUDIO_AAC).build();
                    // Unlike media3, which configures decoders from the extracted track format and
                    // feeds them samples, this opens an audio decoder for a fixed AAC format and
                    // releases it at once, so only errors from creating the decoder reach the
                    // listeners.
                    assetLoaderFactory.decoderFactory.createForAudioDecoding(compressedAudio, null).release();
                }
            }
        }
        if (size == null) {
            size = DEFAULT_SIZE;
        }
        if (frameRate == C.RATE_UNSET_INT) {
            frameRate = DEFAULT_FRAME_RATE;
        }

        List<Codec> encoders = new ArrayList<>();
        try {
            Codec videoEncoder = encoderFactory.createForVideoEncoding(
                    new Format.Builder()
                            .setSampleMimeType(videoMimeType)
                            .setWidth(size.getWidth())
                            .setHeight(size.getHeight())
                            .setFrameRate(frameRate)
                            .build(),
                    null);
            encoders.add(videoEncoder);
            videoEncoderName = videoEncoder.getName();
            Codec audioEncoder = null;
            if (audioMimeType != null) {
                audioEncoder = encoderFactory.createForAudioEncoding(
                        new Format.Builder()
                                .setSampleMimeType(audioMimeType)
                                .setSampleRate(44100)
                                .setChannelCount(2)
                                .build(),
                        null);
                encoders.add(audioEncoder);
                audioEncoderName = audioEncoder.getName();
            }
            return describe(composition, videoEncoder, audioEncoder);
        } finally {
            for (Codec encoder : encoders) {
                encoder.release();
            }
        }
    }

    private void loadImage(Uri uri) throws ExportException {
        if (assetLoaderFactory.bitmapLoader == null) {
            throw new ExportException("No BitmapLoader to load image " + uri, null, ExportException.ERROR_CODE_UNSPECIFIED);
        }
        Bitmap bitmap;
        try {
            bitmap = assetLoaderFactory.bitmapLoader.loadBitmap(uri).get();
        } catch (ExecutionException e) {
            if (e.getCause() instanceof ExportException) {
                throw (ExportException) e.getCause();
            }
            throw new ExportException("Failed to load image " + uri, e.getCause(), ExportException.ERROR_CODE_UNSPECIFIED);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ExportException("Interrupted loading image " + uri, e, ExportException.ERROR_CODE_UNSPECIFIED);
        }
        if (bitmap == null) {
            throw new ExportException("No bitmap for image " + uri, null, ExportException.ERROR_CODE_UNSPECIFIED);
        }
    }

    private String describe(Composition composition, Codec videoEncoder, @Nullable Codec audioEncoder) {
        Format video = videoEncoder.getConfigurationFormat();
        StringBuilder text = new StringBuilder()
                .append("video mime: ").append(videoMimeType).append('\n')
                .append("audio mime: ").append(audioMimeType == null ? "none" : audioMimeType).append('\n')
                .append("video encoder: ").append(videoEncoder.getName()).append('\n')
                .append("video size: ").append(video.width).append('x').append(video.height).append('\n')
                .append("video frame rate: ").append(video.frameRate).append('\n')
                .append("video bitrate: ").append(video.averageBitrate).append('\n')
                .append("audio encoder: ").append(audioEncoder == null ? "none" : audioEncoder.getName()).append('\n');
        for (int s = 0; s < composition.sequences.size(); s++) {
            for (EditedMediaItem item : composition.sequences.get(s).editedMediaItems) {
                MediaItem.LocalConfiguration local = item.mediaItem.localConfiguration;
                MediaItem.ClippingConfiguration clip = item.mediaItem.clippingConfiguration;
                text.append("sequence ").append(s).append(": ");
                if (EditedMediaItemSequence.isGap(item)) {
                    text.append("gap ").append(item.durationUs);
                } else {
                    text.append(local == null ? "no uri" : local.uri.toString());
                }
                text.append(" | clip ").append(clip.startPositionMs).append("..")
                        .append(clip.endPositionMs == C.TIME_END_OF_SOURCE ? "end" : String.valueOf(clip.endPositionMs))
                        .append(" ms | image ")
                        .append(local == null || local.imageDurationMs == C.TIME_UNSET ? "none" : local.imageDurationMs + " ms")
                        .append(" | speed ").append(item.speedProvider == null ? 1f : item.speedProvider.getSpeed(0))
                        .append(" | removeAudio=").append(item.removeAudio)
                        .append(" removeVideo=").append(item.removeVideo)
                        .append(" | effects ").append(names(item.effects.videoEffects))
                        .append(" | audio processors ").append(names(item.effects.audioProcessors))
                        .append('\n');
            }
        }
        return text.toString();
    }

    private static String names(List<?> objects) {
        List<String> names = new ArrayList<>();
        for (Object object : objects) {
            String name = object.getClass().getSimpleName();
            names.add(name.isEmpty() ? object.getClass().getName() : name);
        }
        return names.toString();
    }
}
