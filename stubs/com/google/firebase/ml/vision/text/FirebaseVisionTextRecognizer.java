/*
 * Stand-in for Firebase ML Kit's on-device text recognizer (com.google.firebase.ml.vision.text), which is not served.
 * processImage writes the bitmap to a temporary PNG (Bitmap.compress) and runs Debian's Tesseract on it
 * (`tesseract <png> stdout -l eng tsv`, English, the `tesseract` on the PATH) on a background thread; Tesseract's
 * blocks and lines, with their pixel boxes, become the FirebaseVisionText that completes the returned gms Task.
 * The Task's listeners added without an executor run on the main thread, as with the real library. A failed run
 * (no tesseract, non-zero exit, a timeout) fails the Task with an IOException.
 */
package com.google.firebase.ml.vision.text;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class FirebaseVisionTextRecognizer implements Closeable {

    private static final String LANGUAGE = "eng";
    private static final long TIMEOUT_SECONDS = 300;

    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "tesseract-ocr");
        thread.setDaemon(true);
        return thread;
    });

    private volatile boolean closed;

    /** Made by FirebaseVision.getOnDeviceTextRecognizer(). */
    public FirebaseVisionTextRecognizer() {
    }

    public Task<FirebaseVisionText> processImage(FirebaseVisionImage image) {
        final TaskCompletionSource<FirebaseVisionText> source = new TaskCompletionSource<>();
        if (closed) {
            source.setException(new IllegalStateException("The text recognizer is closed"));
            return source.getTask();
        }
        final File png;
        try {
            // Written now, on the caller's thread, while the caller's bitmap is surely still alive.
            png = writePng(image.getBitmap());
        } catch (IOException e) {
            source.setException(e);
            return source.getTask();
        }
        EXECUTOR.execute(() -> {
            try {
                source.setResult(parseTsv(runTesseract(png)));
            } catch (Exception e) {
                source.setException(e);
            } finally {
                png.delete();
            }
        });
        return source.getTask();
    }

    @Override
    public void close() throws IOException {
        closed = true;
    }

    private static File writePng(Bitmap bitmap) throws IOException {
        File png = File.createTempFile("ocr-", ".png");
        try (OutputStream out = new FileOutputStream(png)) {
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                throw new IOException("Can not write the image for text recognition");
            }
        } catch (IOException | RuntimeException e) {
            png.delete();
            throw e;
        }
        return png;
    }

    private static String runTesseract(File png) throws IOException, InterruptedException {
        ProcessBuilder builder = new ProcessBuilder("tesseract", png.getAbsolutePath(), "stdout",
                "-l", LANGUAGE, "tsv");
        builder.environment().put("OMP_THREAD_LIMIT", "1");
        builder.redirectError(ProcessBuilder.Redirect.DISCARD);
        Process process = builder.start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = process.getInputStream()) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
        if (!process.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new IOException("tesseract did not finish in " + TIMEOUT_SECONDS + " s");
        }
        if (process.exitValue() != 0) {
            throw new IOException("tesseract failed with exit code " + process.exitValue());
        }
        return out.toString(StandardCharsets.UTF_8.name());
    }

    /**
     * Reads Tesseract's TSV: level 2 rows are blocks, level 4 rows lines and level 5 rows words (columns level,
     * page_num, block_num, par_num, line_num, word_num, left, top, width, height, conf, text). A line's text is its
     * words joined by spaces; lines without words and blocks without lines are left out.
     */
    private static FirebaseVisionText parseTsv(String tsv) {
        Map<String, BlockBuilder> blocks = new LinkedHashMap<>();
        for (String row : tsv.split("\r?\n")) {
            String[] cols = row.split("\t", -1);
            if (cols.length < 12 || !cols[0].matches("\\d+")) {
                continue; // the header or a blank line
            }
            int level = Integer.parseInt(cols[0]);
            String blockKey = cols[1] + ":" + cols[2];
            String lineKey = cols[3] + ":" + cols[4];
            int left = Integer.parseInt(cols[6]);
            int top = Integer.parseInt(cols[7]);
            Rect box = new Rect(left, top, left + Integer.parseInt(cols[8]), top + Integer.parseInt(cols[9]));
            if (level == 2) {
                blocks.put(blockKey, new BlockBuilder(box));
            } else if (level == 4) {
                BlockBuilder block = blocks.get(blockKey);
                if (block != null) {
                    block.lines.put(lineKey, new LineBuilder(box));
                }
            } else if (level == 5) {
                BlockBuilder block = blocks.get(blockKey);
                LineBuilder line = (block == null) ? null : block.lines.get(lineKey);
                String word = cols[11].trim();
                if (line != null && !word.isEmpty()) {
                    line.words.add(word);
                }
            }
        }
        List<FirebaseVisionText.TextBlock> textBlocks = new ArrayList<>();
        for (BlockBuilder block : blocks.values()) {
            List<FirebaseVisionText.Line> lines = new ArrayList<>();
            for (LineBuilder line : block.lines.values()) {
                if (!line.words.isEmpty()) {
                    lines.add(new FirebaseVisionText.Line(String.join(" ", line.words), line.box));
                }
            }
            if (!lines.isEmpty()) {
                textBlocks.add(new FirebaseVisionText.TextBlock(block.box, lines));
            }
        }
        return new FirebaseVisionText(textBlocks);
    }

    private static class BlockBuilder {
        final Rect box;
        final Map<String, LineBuilder> lines = new LinkedHashMap<>();

        BlockBuilder(Rect box) {
            this.box = box;
        }
    }

    private static class LineBuilder {
        final Rect box;
        final List<String> words = new ArrayList<>();

        LineBuilder(Rect box) {
            this.box = box;
        }
    }
}
