/*
 * Stand-in for the support library's PrintHelper: hands a bitmap to the framework's print service
 * as a one-page PDF, scaled to fit the page (scale mode 1) or to fill it.
 */
package android.support.v4.print;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.print.pdf.PrintedPdfDocument;

import java.io.FileOutputStream;
import java.io.IOException;

public class PrintHelper {
    public static final int SCALE_MODE_FIT = 1;

    private final Context context;
    private int scaleMode = 2;

    public PrintHelper(Context context) {
        this.context = context;
    }

    public void setScaleMode(int scaleMode) {
        this.scaleMode = scaleMode;
    }

    public void printBitmap(final String jobName, final Bitmap bitmap) {
        final PrintManager printManager = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);
        // A null bitmap throws NullPointerException here, while the support PrintHelper returns
        // without printing.
        final PrintAttributes attributes = new PrintAttributes.Builder()
                .setMediaSize(bitmap.getWidth() > bitmap.getHeight()
                        ? PrintAttributes.MediaSize.UNKNOWN_LANDSCAPE : PrintAttributes.MediaSize.UNKNOWN_PORTRAIT)
                .setColorMode(PrintAttributes.COLOR_MODE_COLOR).build();
        printManager.print(jobName, new PrintDocumentAdapter() {
            private PrintAttributes layoutAttributes;

            @Override
            public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                                 CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {
                layoutAttributes = newAttributes;
                callback.onLayoutFinished(new PrintDocumentInfo.Builder(jobName)
                        .setContentType(PrintDocumentInfo.CONTENT_TYPE_PHOTO).setPageCount(1).build(),
                        !newAttributes.equals(oldAttributes));
            }

            @Override
            public void onWrite(PageRange[] pageRanges, ParcelFileDescriptor destination,
                                CancellationSignal cancellationSignal, WriteResultCallback callback) {
                final PrintedPdfDocument pdf = new PrintedPdfDocument(context, layoutAttributes);
                try {
                    final PdfDocument.Page page = pdf.startPage(1);
                    final RectF content = new RectF(page.getInfo().getContentRect());
                    final float scaleX = content.width() / bitmap.getWidth();
                    final float scaleY = content.height() / bitmap.getHeight();
                    final float scale = scaleMode == SCALE_MODE_FIT ? Math.min(scaleX, scaleY) : Math.max(scaleX, scaleY);
                    final Matrix matrix = new Matrix();
                    matrix.postScale(scale, scale);
                    matrix.postTranslate(content.left + (content.width() - bitmap.getWidth() * scale) / 2,
                            content.top + (content.height() - bitmap.getHeight() * scale) / 2);
                    page.getCanvas().drawBitmap(bitmap, matrix, null);
                    pdf.finishPage(page);
                    pdf.writeTo(new FileOutputStream(destination.getFileDescriptor()));
                    callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
                } catch (IOException e) {
                    callback.onWriteFailed(e.getMessage());
                } finally {
                    pdf.close();
                }
            }
        }, attributes);
    }
}
