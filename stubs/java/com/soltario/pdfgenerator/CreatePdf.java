// Stand-in for CreatePdf of the PDF generator library the app renames to com.soltario.pdfgenerator
// (no registry here serves it): the fluent calls the app makes. create() lays the HTML content out
// itself (HtmlPdfLayout, no WebView) and writes a PDF file at filePath/pdfName.pdf on a background
// thread, then reports on the main thread.
package com.soltario.pdfgenerator;

import android.content.Context;
import android.os.Handler;
import android.print.PrintAttributes;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CreatePdf {

    private final Context context;
    private String pdfName;
    private String filePath;
    private String content;
    private PrintAttributes.MediaSize pageSize = PrintAttributes.MediaSize.ISO_A4;
    private PdfCallbackListener callbackListener;

    public CreatePdf(Context context) {
        this.context = context;
    }

    /** File name without the ".pdf" extension. */
    public CreatePdf setPdfName(String pdfName) {
        this.pdfName = pdfName;
        return this;
    }

    /** The app passes false: the file is only written, no print dialog opens. */
    public CreatePdf openPrintDialog(boolean open) {
        return this;
    }

    /**
     * The app passes null. Images are taken from data: URIs in the content only, so there is
     * nothing relative to resolve.
     */
    public CreatePdf setContentBaseUrl(String contentBaseUrl) {
        return this;
    }

    public CreatePdf setPageSize(PrintAttributes.MediaSize pageSize) {
        this.pageSize = pageSize;
        return this;
    }

    /** The HTML to lay out. */
    public CreatePdf setContent(String content) {
        this.content = content;
        return this;
    }

    /** Directory of the file; created when missing. */
    public CreatePdf setFilePath(String filePath) {
        this.filePath = filePath;
        return this;
    }

    public CreatePdf setCallbackListener(PdfCallbackListener callbackListener) {
        this.callbackListener = callbackListener;
        return this;
    }

    /**
     * Writes filePath/pdfName.pdf in the background, then calls onSuccess(absolute path) or
     * onFailure(message) on the main thread.
     */
    public void create() {
        Handler mainHandler = new Handler(context.getMainLooper());
        // Page size in points (1/72 inch) from thousandths of an inch.
        float width = pageSize.getWidthMils() * 72f / 1000f;
        float height = pageSize.getHeightMils() * 72f / 1000f;
        String html = content == null ? "" : content;
        new Thread(() -> {
            String path = null;
            String error = null;
            try {
                File directory = new File(filePath);
                if (!directory.isDirectory() && !directory.mkdirs()) {
                    throw new IOException("Cannot create directory " + filePath);
                }
                File file = new File(directory, pdfName + ".pdf");
                byte[] pdf = HtmlPdfLayout.render(html, width, height);
                try (FileOutputStream out = new FileOutputStream(file)) {
                    out.write(pdf);
                }
                path = file.getAbsolutePath();
            } catch (Exception e) {
                error = e.getMessage() != null ? e.getMessage() : e.toString();
            }
            String resultPath = path;
            String resultError = error;
            mainHandler.post(() -> {
                if (callbackListener == null) {
                    return;
                }
                if (resultError == null) {
                    callbackListener.onSuccess(resultPath);
                } else {
                    callbackListener.onFailure(resultError);
                }
            });
        }, "CreatePdf").start();
    }

    public interface PdfCallbackListener {
        void onFailure(String errorMsg);

        void onSuccess(String filePath);
    }
}
