/*
 * Stand-in for the PDF viewer widget (com.github.barteksc.pdfviewer.PDFView), a renderer that is not served. It is a
 * plain FrameLayout that inflates from a layout, takes the fromUri(...)...load() configuration, reads the PDF's page
 * count with Apache PDFBox on a background thread and reports it on the main thread (loadComplete, then
 * onPageChanged for the first page, or onError when the file can not be read). It draws no pages: only a placeholder
 * naming the current page. setPositionOffset moves through the document and reports onPageScrolled/onPageChanged.
 */
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.widget.FrameLayout;

import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener;
import com.github.barteksc.pdfviewer.listener.OnPageScrollListener;
import com.github.barteksc.pdfviewer.scroll.ScrollHandle;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class PDFView extends FrameLayout {

    private static final String TAG = "PDFView";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /** Counts load() calls, so that the result of a load that a newer one replaced is dropped. */
    private int loadGeneration;
    private Configurator configurator;
    private int pageCount;
    private int currentPage;
    private float positionOffset;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16,
                context.getResources().getDisplayMetrics()));
    }

    public Configurator fromUri(Uri uri) {
        return new Configurator(uri);
    }

    /** Moves to the given place in the document, 0 being the start of the first page and 1 the end of the last. */
    public void setPositionOffset(float progress) {
        if (progress < 0) {
            progress = 0;
        } else if (progress > 1) {
            progress = 1;
        }
        positionOffset = progress;
        if (pageCount <= 0) {
            return;
        }
        int page = Math.min(pageCount - 1, (int) (progress * pageCount));
        if (page != currentPage) {
            currentPage = page;
            pageChanged();
        }
        if (configurator != null && configurator.onPageScrollListener != null) {
            configurator.onPageScrollListener.onPageScrolled(currentPage, positionOffset);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.LTGRAY);
        if (pageCount > 0) {
            canvas.drawText("PDF page " + (currentPage + 1) + " / " + pageCount,
                    getWidth() / 2f, getHeight() / 2f, textPaint);
        }
    }

    private void load(final Configurator config) {
        final int generation = ++loadGeneration;
        configurator = config;
        pageCount = 0;
        currentPage = 0;
        positionOffset = 0;
        invalidate();
        final Context context = getContext();
        Thread loader = new Thread(new Runnable() {
            @Override
            public void run() {
                int count = -1;
                Throwable error = null;
                try {
                    count = readPageCount(context, config.uri);
                } catch (Throwable t) {
                    error = t;
                }
                final int pages = count;
                final Throwable failure = error;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (generation != loadGeneration) {
                            return;
                        }
                        if (failure != null) {
                            loadFailed(config, failure);
                        } else {
                            loaded(config, pages);
                        }
                    }
                });
            }
        }, "PDFView-load");
        loader.setDaemon(true);
        loader.start();
    }

    private void loaded(Configurator config, int pages) {
        pageCount = pages;
        currentPage = 0;
        if (config.scrollHandle != null) {
            config.scrollHandle.setupLayout(this);
        }
        invalidate();
        if (config.onLoadCompleteListener != null) {
            config.onLoadCompleteListener.loadComplete(pages);
        }
        pageChanged();
    }

    private void loadFailed(Configurator config, Throwable t) {
        if (config.onErrorListener != null) {
            config.onErrorListener.onError(t);
        } else {
            Log.e(TAG, "load pdf error", t);
        }
    }

    private void pageChanged() {
        invalidate();
        if (configurator == null) {
            return;
        }
        if (configurator.scrollHandle != null) {
            configurator.scrollHandle.setPageNum(currentPage + 1);
        }
        if (configurator.onPageChangeListener != null) {
            configurator.onPageChangeListener.onPageChanged(currentPage, pageCount);
        }
    }

    private static int readPageCount(Context context, Uri uri) throws IOException {
        byte[] bytes;
        try (InputStream in = open(context, uri)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[64 * 1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            bytes = out.toByteArray();
        }
        try (PDDocument document = Loader.loadPDF(bytes)) {
            return document.getNumberOfPages();
        }
    }

    private static InputStream open(Context context, Uri uri) throws FileNotFoundException {
        if ("file".equals(uri.getScheme())) {
            return new FileInputStream(uri.getPath());
        }
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new FileNotFoundException(uri.toString());
        }
        return in;
    }

    /** Collects the settings of one load; load() starts it. */
    public class Configurator {

        private final Uri uri;
        private OnLoadCompleteListener onLoadCompleteListener;
        private OnErrorListener onErrorListener;
        private OnPageChangeListener onPageChangeListener;
        private OnPageScrollListener onPageScrollListener;
        private OnPageErrorListener onPageErrorListener;
        private ScrollHandle scrollHandle;
        private boolean annotationRendering;
        private int spacing;

        private Configurator(Uri uri) {
            this.uri = uri;
        }

        public Configurator onLoad(OnLoadCompleteListener listener) {
            this.onLoadCompleteListener = listener;
            return this;
        }

        public Configurator onError(OnErrorListener listener) {
            this.onErrorListener = listener;
            return this;
        }

        public Configurator onPageChange(OnPageChangeListener listener) {
            this.onPageChangeListener = listener;
            return this;
        }

        public Configurator onPageScroll(OnPageScrollListener listener) {
            this.onPageScrollListener = listener;
            return this;
        }

        /** Kept for the caller; the stand-in shows no pages, so it never reports a page error. */
        public Configurator onPageError(OnPageErrorListener listener) {
            this.onPageErrorListener = listener;
            return this;
        }

        public Configurator scrollHandle(ScrollHandle scrollHandle) {
            this.scrollHandle = scrollHandle;
            return this;
        }

        /** Kept for the caller; the stand-in draws no pages or annotations. */
        public Configurator enableAnnotationRendering(boolean annotationRendering) {
            this.annotationRendering = annotationRendering;
            return this;
        }

        /** Space between pages in dp; kept for the caller, the stand-in draws no pages. */
        public Configurator spacing(int spacing) {
            this.spacing = spacing;
            return this;
        }

        public void load() {
            PDFView.this.load(this);
        }
    }
}
