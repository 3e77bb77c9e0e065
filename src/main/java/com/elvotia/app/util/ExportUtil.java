/*
 * Exports a scanned document's pages as JPG files, a single PDF, or OCR text, either into a plain
 * directory or into a storage-access document tree. It also holds small helpers for sharing
 * intents, media-scanner registration and backup file names. Each public write method first picks
 * an output name from the document's base name. It either reuses that name (overwrite) or appends
 * _2, _3 and so on until the name is free, then hands off to a private writer. Tree variants
 * render into a temporary file, copy its bytes through copyFileToDocumentFile and then delete the
 * temporary file. Any size setting other than actual re-encodes images through compressJPG, at a
 * quality from getImageCompressionLevel.
 */
package com.elvotia.app.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;
import android.webkit.URLUtil;

import androidx.documentfile.provider.DocumentFile;

import com.draekko.libharu.PdfDocument;
import com.draekko.libharu.PdfImage;
import com.draekko.libharu.PdfPage;
import com.elvotia.app.MainApplication;
import com.elvotia.app.PSGlobal;
import com.elvotia.app.PSSettings;
import com.elvotia.app.RemoteConfig;
import com.elvotia.app.activity.BaseActivity;
import com.elvotia.app.activity.Share;
import com.elvotia.app.backend.PSStorage;
import com.elvotia.app.model.DocumentModel;
import com.elvotia.app.model.Page;
import com.elvotia.app.model.PaperSize;
import com.elvotia.app.model.bean.ShareDocument;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

/**
 * Holds no fields and every member is static, so calls share no state except the temporary paths
 * handed out by FileUtil.
 */
public class ExportUtil {

    /**
     * Writes one JPG for each page whose processing has completed, skips the rest, and returns the
     * written files in PageList order. The number in each name is the page's 1-based position
     * among all normal-status pages of the document in the database, not its position in PageList.
     * A page not found there gets 0. Example: with database ids [7, 9, 12] and a PageList holding
     * only page 12, the file is named base_3.jpg.
     */
    public static ArrayList<File> writeJpgToDir(File dir, ShareDocument doc, PSGlobal.PSShareFileSize shareFileSize, boolean overwriteExisting) throws PSException {
        String ext = CSMimeType.getExtension(CSMimeType.JPG);
        ArrayList<File> files = new ArrayList<>();
        // Queried once before the loop, so every page's index is taken from the same snapshot.
        List<Integer> AllPageIds= PSStorage.defaultStorage().dbService().selectAllPageIdsInDocument(doc.document.documentID, PSGlobal.PSItemStatus.kStatusNormal);
        for (Page page : doc.PageList) {
            if (page.isProcessCompleted) {
                int pageIndex = 0;
                int positionInAllPages = AllPageIds.indexOf(page.pageID);
                if (positionInAllPages>=0) pageIndex = positionInAllPages + 1;
                File file = new File(dir, doc.outputFileNameWithOutExtention + "_"+pageIndex +("." + ext));
                // When overwriteExisting is true, no existence check is made, and the copy or
                // compress step overwrites any existing file.
                if (!overwriteExisting) {
                    // pick the next free name: name_2, name_3, ...
                    int i = 1;
                    // Example: if base_3.jpg and base_3_2.jpg already exist, the loop tries _2 and
                    // then _3, and writes base_3_3.jpg.
                    while (file.exists()) {
                        i += 1;
                        file = new File(dir,  doc.outputFileNameWithOutExtention + "_"+pageIndex+"_"+ i +("." + ext));
                    }
                }
                // Copies the stored image unchanged or re-encodes it, depending on shareFileSize.
                writePSPageToJpgFile(page, file, shareFileSize);
                files.add(file);
            }
        }
        return files;
    }

    /**
     * Same page filtering and index naming as writeJpgToDir, but checks for existing entries with
     * findFile. Overwriting deletes the old entry before createFile makes a new one. Returns the
     * created entries in PageList order.
     */
    public static ArrayList<DocumentFile> writeJpgToDocumentTreeDir(DocumentFile dir, ShareDocument doc, PSGlobal.PSShareFileSize shareFileSize, boolean overwriteExisting) throws PSException {
        String mime = CSMimeType.JPG;
        String ext = CSMimeType.getExtension(mime);
        ArrayList<DocumentFile> documentFiles = new ArrayList<>();
        List<Integer> AllPageIds= PSStorage.defaultStorage().dbService().selectAllPageIdsInDocument(doc.document.documentID, PSGlobal.PSItemStatus.kStatusNormal);
        for (Page page : doc.PageList) {
            DocumentFile documentFile;
            if (page.isProcessCompleted) {
                int pageIndex = 0;
                int positionInAllPages = AllPageIds.indexOf(page.pageID);
                if (positionInAllPages >= 0) pageIndex = positionInAllPages + 1;
                String name = doc.outputFileNameWithOutExtention + "_" + pageIndex + "." + ext;
                if (overwriteExisting) {
                    DocumentFile existing = dir.findFile(name);
                    if (existing != null) {
                        existing.delete();
                    }
                } else {
                    int i = 1;
                    while (dir.findFile(name) != null) {
                        i += 1;
                        name = doc.outputFileNameWithOutExtention + "_" + pageIndex + "_" + i + "." + ext;
                    }
                }
                // The raw file-backed DocumentFile appends an extension derived from the mime type
                // itself, so the name is passed without one to avoid a doubled extension.
                // Content-provider trees get the full name.
                if (URLUtil.isFileUrl(dir.getUri().toString())) {
                    documentFile = dir.createFile(mime, FilenameUtils.removeExtension(name));
                } else {
                    documentFile = dir.createFile(mime, name);
                }
                // Tree entries can only be written through a stream, so the page is rendered to a
                // local temp JPG, copied in, and the temp file is then deleted.
                File tempFile = FileUtil.pathForTempJpgFile();
                writePSPageToJpgFile(page, tempFile, shareFileSize);
                copyFileToDocumentFile(tempFile, documentFile);
                tempFile.delete();
                documentFiles.add(documentFile);
            }
        }
        return documentFiles;
    }

    /**
     * Returns base.pdf, or base_2.pdf, base_3.pdf and so on when not overwriting, after the whole
     * document has been rendered into the chosen file.
     */
    public static File writePdfToDir(File dir, ShareDocument doc, PSGlobal.PSShareFileSize shareFileSize, boolean overwriteExisting) throws PSException {
        String ext = CSMimeType.getExtension(CSMimeType.PDF);
        String outputPath = doc.outputFileNameWithOutExtention+"." + ext;
        File file = new File(dir, outputPath);
        int i=1;

        if (!overwriteExisting){
            while (file.exists()) {
                i += 1;
                outputPath = doc.outputFileNameWithOutExtention + "_"+i+"."+ext;
                file = new File(dir, outputPath);
            }
        }
        writeDocumentToPdfFile(doc, file,shareFileSize);
        return file;
    }

    /**
     * Adds one PDF page for each page whose result image exists on disk; pages with a missing
     * image are skipped without adding a page. All pages share one paper size, while direction and
     * image placement are computed per page. A failure on any page frees the PDF and rethrows as
     * PSException, so nothing is saved. Otherwise the file is saved, the native document is freed,
     * and the shared compressed temp image is removed.
     */
    private static void writeDocumentToPdfFile(ShareDocument shareDoc, File file, PSGlobal.PSShareFileSize shareFileSize) throws PSException {
        DocumentModel doc = shareDoc.document;
        List<Page> Pages = shareDoc.PageList;
        PaperSize paperSize = PSStorage.defaultStorage().dbService().selectPSPaperSizeByID(shareDoc.document.paperSizeID);
        PdfDocument pdf = new PdfDocument();
        pdf.setCompressionMode(PdfDocument.CompressionMode.COMP_ALL);
        // The paper size is looked up once for the whole document, so only the direction varies
        // between pages.
        PdfPage.PageSize curPageSize = getSize(paperSize);
        PSGlobal.PSDocumentPageContentMode contentMode = doc.pageContentMode;
        float margin_left = doc.pageMarginLeft;
        float margin_top = doc.pageMarginTop;
        float margin_bottom = doc.pageMarginBottom;
        float margin_right = doc.pageMarginRight;



        for(int idocs=0;idocs<Pages.size();idocs++) {
            try{
                Page page = Pages.get(idocs);
                File fileimg = page.absoluteResultImagePath();
                Log.e("pdfscan", "writeDocumentToPdfFile: absoluteResultImagePath"+fileimg.getAbsolutePath() );


                if (fileimg.exists()) {
                    Log.e("pdfscan", "writeDocumentToPdfFile: IN else ===> " );

                    String imagepath = fileimg.getAbsolutePath();
                    PdfPage cPage = pdf.addPage(); //类型为PdfPage 里面新建的页
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    // Decoding bounds only reads the width and height without allocating pixels.
                    // These dimensions drive both the auto orientation and the aspect-fit math
                    // below.
                    opts.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(imagepath, opts);
                    int srcImageWidth = opts.outWidth;
                    int srcImageHight = opts.outHeight;
                    PdfPage.PageDirection pageDirection = PdfPage.PageDirection.PORTRAIT;
                    PSGlobal.PSDocumentPageOrientation orientation = doc.pageOrientation;
                    // Landscape is always used for the landscape setting. Auto picks landscape
                    // only when the image is strictly wider than tall, so a square image stays
                    // portrait. Any other setting stays portrait.
                    if (orientation==PSGlobal.PSDocumentPageOrientation.kPSDocumentPageOrientationLandscape) {
                        pageDirection = PdfPage.PageDirection.LANDSCAPE;
                    } else if (orientation==PSGlobal.PSDocumentPageOrientation.kPSDocumentPageOrientationAuto) {
                        if (srcImageWidth>srcImageHight) {
                            pageDirection = PdfPage.PageDirection.LANDSCAPE;
                        }
                    }
                    cPage.setSize(curPageSize, pageDirection); //对该页的可操作性设置
                    // 设置页框大小
                    float pageWidth = cPage.getWidth();   //获取新建页的页宽
                    float pageHeight = cPage.getHeight();  //获取新建页的页高

                    // For reduced sizes the image is re-encoded into one temp path that every page
                    // reuses and overwrites. That path is deleted only after the PDF has been
                    // saved.
                    if (shareFileSize!= PSGlobal.PSShareFileSize.kPSShareFileSizeActual) {
                        File jpgtemp = FileUtil.pathForTempCompressJPGFile();
                        int q = getImageCompressionLevel(shareFileSize, page.jpgQuality);
                        compressJPG(page.absoluteResultImagePath(), jpgtemp, q);
                        imagepath = jpgtemp.getAbsolutePath();
                    }

                    // PDF coordinates start at the bottom-left corner, which is why the default y
                    // origin is the bottom margin, not the top one.
                    float rectShowPicWidth = pageWidth-margin_left-margin_right;   //图片展示的宽度（考虑页边距）
                    float rectShowPicHeight = pageHeight-margin_top-margin_bottom;  //图片展示的高度（考虑页边距）

                    float picstartx = margin_left;
                    float picstarty = margin_bottom;

                    float picShowWidth = rectShowPicWidth;
                    float picShowHeight = rectShowPicHeight;
                    // Outside aspect-fit mode the image is stretched to fill the whole margin box.
                    // Example for aspect fit: box 500x700 and image 1000x1000 give ratios 0.5 and
                    // 0.7; width wins, so the image is drawn at 500x500 with starty = (700-500)/2
                    // + bottom margin = 100 + bottom margin.
                    if (contentMode==PSGlobal.PSDocumentPageContentMode.kPSDocumentPageContentModeAspectFit) {
                        float widthRatio = rectShowPicWidth / (float) srcImageWidth;
                        float heightRatio = rectShowPicHeight / (float) srcImageHight;
                        // Scaling by the smaller ratio keeps both dimensions inside the box, and
                        // the leftover space is split evenly on both sides.
                        if (widthRatio<heightRatio) {
                            picShowWidth = rectShowPicWidth;
                            picShowHeight = srcImageHight*widthRatio;
                        } else {
                            picShowHeight = rectShowPicHeight;
                            picShowWidth = srcImageWidth * heightRatio;
                        }
                        picstartx = (rectShowPicWidth-picShowWidth)/2+margin_left;
                        picstarty = (rectShowPicHeight-picShowHeight)/2+margin_bottom;
                    }
                    try{
                        PdfImage pdfimage = new PdfImage(pdf,imagepath,false);
                        pdfimage.drawImage(picstartx,picstarty,picShowWidth,picShowHeight);

                    }
                    catch (Exception e){
                        Log.e("pdfscan", "writeDocumentToPdfFile: ===///>"+e.getMessage() );
                        throw new PSException(e);
                    }

                }
            } catch(Exception e) {
                Log.e("pdfscan", "writeDocumentToPdfFile: exception ==> "+ e.getMessage() );
                Log.e("pdfscan", "writeDocumentToPdfFile: exception ========> "+new PSException(e).getMessage() );
                Log.e("pdfscan", "writeDocumentToPdfFile: exception localized ========> "+e.getLocalizedMessage() );
                // The native document is freed here because the save block's finally is never
                // reached when a page fails.
                pdf.destructAll();
                throw new PSException(e);
            }
        }

        try {
            pdf.saveToFile(file.getAbsolutePath());
        } catch (Exception e) {
            throw new PSException(e);
        } finally {
            // Runs after both a successful and a failed save, so the native document is released
            // either way.
            pdf.destructAll();
        }

        // Deleted once after all pages, because every page reused the same compressed temp path.
        File jpgtemp = FileUtil.pathForTempCompressJPGFile();
        if (jpgtemp.exists()) {
            jpgtemp.delete();
        }
    }
    /**
     * Maps stored paper-size IDs to page sizes. Any ID not listed falls back to A4.
     */
    private static PdfPage.PageSize getSize(PaperSize curPaperSize) {
        PdfPage.PageSize pagesize = PdfPage.PageSize.A4;
        int paperSizeID = curPaperSize.paperSizeID;
        switch (paperSizeID) {
            case 4:
                pagesize = PdfPage.PageSize.A3;
                break;
            case 6:
                pagesize = PdfPage.PageSize.A5;
                break;
            case 62:
                pagesize = PdfPage.PageSize.BUSINESS_CARD;
                break;
            case 14:
                pagesize = PdfPage.PageSize.B4;
                break;
            case 15:
                pagesize = PdfPage.PageSize.B5;
                break;
            case 35:
                pagesize = PdfPage.PageSize.LETTER;
                break;
            case 36:
                pagesize = PdfPage.PageSize.LEGAL;
                break;
            case 37:
                pagesize = PdfPage.PageSize.LEDGER;
                break;
            case 38:
                pagesize = PdfPage.PageSize.TABLIOD;
                break;
            case 39:
                pagesize = PdfPage.PageSize.EXECUTIVE;
                break;
            case 40:
                pagesize = PdfPage.PageSize.ANSI_C;
                break;
            case 41:
                pagesize = PdfPage.PageSize.ANSI_D;
                break;
            case 42:
                pagesize = PdfPage.PageSize.ANSI_E;
                break;
        }
        return pagesize;
    }

    /**
     * Prints the document's OCR text through a PrintWriter, which encodes with the platform
     * default charset. A failure while printing becomes a PSException inside, and the outer catch
     * then wraps it once more.
     */
    private static void writeDocumentToTxtFile(ShareDocument doc, File file) throws PSException {
        PrintWriter output = null;
        try {
            output = new PrintWriter(new FileOutputStream(file));
            try {
                output.print(doc.getOCRText());
                output.flush();
            } catch (Exception e) {
                throw new PSException(e);
            } finally {
                try {
                    output.close();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        } catch (Exception e3) {
            throw new PSException(e3);
        } catch (Throwable th) {
            if (output != null) {
                try {
                    output.close();
                } catch (Exception e22) {
                    e22.printStackTrace();
                }
            }
            throw new PSException(th);
        }
    }
    /**
     * The actual size copies the bytes unchanged, and with preserveFileDate set to false the copy
     * gets a fresh modification time. Other sizes decode and re-encode the image. A PSException
     * from compressJPG passes through as is; other exceptions, such as I/O errors from the copy,
     * are wrapped.
     */
    private static void writePSPageToJpgFile(Page page, File file, PSGlobal.PSShareFileSize shareFileSize) throws PSException {
        try {
            if (shareFileSize==PSGlobal.PSShareFileSize.kPSShareFileSizeActual) {
                FileUtils.copyFile(page.absoluteResultImagePath(), file, false);
            } else {
                int q = getImageCompressionLevel(shareFileSize, page.jpgQuality);
                compressJPG(page.absoluteResultImagePath(), file, q);
            }
        } catch(PSException exx) {
            throw exx;
        } catch(Exception ex) {
            throw new PSException(ex);
        }
    }

    /**
     * The quality depends on both the size choice and the page's stored quality. Pages stored at
     * 100 get 80, 60 or 40 for medium, small or smallest. Pages at any other quality get 60, 40 or
     * 20. The actual size, or any other value, keeps 100. Example: jpgQuality 90 with small gives
     * 40.
     */
    public static int getImageCompressionLevel(PSGlobal.PSShareFileSize shareFileSize, int jpgQuality) {
        int q = 100;
        if (jpgQuality==100) {
            if (shareFileSize== PSGlobal.PSShareFileSize.kPSShareFileSizeMedium) {
                q = 80;
            } else if (shareFileSize==PSGlobal.PSShareFileSize.kPSShareFileSizeSmall) {
                q = 60;
            } else if (shareFileSize==PSGlobal.PSShareFileSize.kPSShareFileSizeSmallest) {
                q = 40;
            }
        } else {
            if (shareFileSize== PSGlobal.PSShareFileSize.kPSShareFileSizeMedium) {
                q = 60;
            } else if (shareFileSize==PSGlobal.PSShareFileSize.kPSShareFileSizeSmall) {
                q = 40;
            } else if (shareFileSize==PSGlobal.PSShareFileSize.kPSShareFileSizeSmallest) {
                q = 20;
            }
        }
        return q;
    }

    /**
     * Decodes the whole image at ARGB_8888 and writes it back as JPEG at quality q into fileto,
     * replacing any file there. After an OutOfMemoryError, decoding is retried once after a gc. A
     * second OutOfMemoryError is an Error rather than an Exception, so it escapes the catch blocks
     * unwrapped.
     */
    public static void compressJPG(File jpg, File fileto, int q) throws PSException {
        FileOutputStream fosw = null;
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = false;
            opts.inPurgeable = true;
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap bmp;
            try{
                bmp = BitmapFactory.decodeFile(jpg.getAbsolutePath(), opts);
            }
            catch (OutOfMemoryError e){
                e.printStackTrace();
                System.gc();
                bmp = BitmapFactory.decodeFile(jpg.getAbsolutePath(), opts);
            }
            fosw = new FileOutputStream(fileto);
            try {
                // The bitmap is recycled only after it has been written, which frees its pixel
                // memory before the stream closes.
                bmp.compress(Bitmap.CompressFormat.JPEG, q, fosw);
                CSImageUtil.safeRecycledBitmap(bmp);
            } catch (Exception e) {
                throw new PSException(e);
            } finally {
                try {
                    // Close failures are swallowed and never fail the call.
                    fosw.close();
                } catch (Exception e2) {

                }
            }
        } catch (Exception e3) {
            throw new PSException(e3);
        }
    }

    /**
     * Asks the media scanner to index the given files and calls doneListener once, after as many
     * scan callbacks have arrived as there were paths.
     */
    public static void addImagesGallery(Context cx, List<File> filesadded, final BaseActivity.PSBaseDoneListener doneListener) {
        final ArrayList<String> pathToScan = new ArrayList<String>();
        for (File file : filesadded) {
            pathToScan.add(file.getAbsolutePath());
        }
        // With an empty list no scan callback fires, so the listener is called right away.
        final int total = pathToScan.size();
        if (total == 0) {
            if (doneListener != null) {
                doneListener.onDone(null);
            }
            return;
        }
        MediaScannerConnection.scanFile(cx, pathToScan.toArray(new String[pathToScan.size()]), null, new MediaScannerConnection.OnScanCompletedListener() {
            // The counter lives on this listener instance. Each completed path adds one, and
            // onDone fires only when the count reaches total.
            int curIdx = 0;

            @Override
            public void onScanCompleted(String path, Uri uri) {
                this.curIdx++;

                // notify once every file has been scanned
                if (this.curIdx == total && doneListener != null) {
                    doneListener.onDone(null);
                }
            }
        });
    }

    /**
     * Only SENDTO intents are changed, becoming SEND with an rfc822 mail type; intents with any
     * other action are left untouched.
     */
    public static void fixIntentForEmail(Intent intent) {

        if ("android.intent.action.SENDTO".equals(intent.getAction())) {
            intent.setAction("android.intent.action.SEND");
            intent.setType("message/rfc822");
        }
    }

    /**
     * Email defaults are applied only when the intent names an explicit component. Implicit
     * intents, which have no component, are left as they are.
     */
    public static void checkForePrepareIntentForEmail(Intent intent) {
        String textPackageName = null;
        if (intent.getComponent() != null) {
            textPackageName = intent.getComponent().getPackageName();
        }
        Log.e("pdfscan", "checkForePrepareIntentForEmail: package name ==> " + textPackageName );
        if (textPackageName != null) {
            ExportUtil.prepareIntentForEmail(intent);
        }
    }

    /**
     * Adds each email setting only if it is not blank after trimming. Recipient fields are split
     * on ';' into arrays; for example "a;b" yields two entries. The pieces themselves are not
     * trimmed.
     */
    public static void prepareIntentForEmail(Intent intent) {
        Log.e("pdfscan", "prepareIntentForEmail: " );
        PSSettings settings = PSSettings.sharedInstance();
        String constant = "android.intent.extra.EMAIL";
        if (settings.emailTo.trim().length() > 0) {
            String str = constant;
            intent.putExtra(str, settings.emailTo.split(";"));
        }
        constant = "android.intent.extra.CC";
        if (settings.emailCc.trim().length() > 0) {
            String str2 = constant;
            intent.putExtra(str2, settings.emailCc.split(";"));
        }
        constant = "android.intent.extra.BCC";
        if (settings.emailBcc.trim().length() > 0) {
            String str3 = constant;
            intent.putExtra(str3, settings.emailBcc.split(";"));
        }
        constant = "android.intent.extra.SUBJECT";
        if (settings.emailSubject.trim().length() > 0) {
            intent.putExtra(constant, settings.emailSubject);
        }
    }

    /**
     * The subject is added only for an explicit component whose package name indexOf finds in the
     * remote-config value apps_share_need_subject.
     */
    public static void checkForeForAppNeedShareSubject(Intent intent, String subject) {
        String textPackageName = null;
        if (intent.getComponent() != null) {
            textPackageName = intent.getComponent().getPackageName();
        }
        if (textPackageName != null && RemoteConfig.sharedInstance().apps_share_need_subject.indexOf(textPackageName) >= 0) {
            intent.putExtra("android.intent.extra.SUBJECT", subject);
        }
    }

    /**
     * Chooses a name the same way as the tree JPG export but without a page index: base.pdf, then
     * base_2.pdf and so on. The entry is created first, then the PDF is rendered to a temp file,
     * copied into the entry, and the temp file is deleted.
     */
    public static DocumentFile writePdfToDocumentTreeDir(DocumentFile dirtree, ShareDocument doc, PSGlobal.PSShareFileSize shareFileSize, boolean overwriteExisting) throws PSException {
        String mime = CSMimeType.PDF;
        String ext = CSMimeType.getExtension(mime);
        String outputPath = doc.outputFileNameWithOutExtention+"." + ext;
        int i = 1;
        String path = outputPath;

        if (overwriteExisting) {
            DocumentFile existing = dirtree.findFile(path);
            if (existing != null) {
                existing.delete();
            }
        } else {
            while (dirtree.findFile(path) != null) {
                String n = doc.outputFileNameWithOutExtention;
                i = i + 1;
                outputPath = n + "_" + i +("." + ext);
                path = outputPath;
            }
        }
        DocumentFile documentfile = null;
        // file-backed trees get the name without extension
        if (URLUtil.isFileUrl(dirtree.getUri().toString())) {
            documentfile = dirtree.createFile(mime, FilenameUtils.removeExtension(path));
        } else {
            documentfile = dirtree.createFile(mime, path);
        }
        File file =FileUtil.pathForTempPdfFile();

        writeDocumentToPdfFile(doc, file,shareFileSize );
        copyFileToDocumentFile(file, documentfile);

        file.delete();
        return documentfile;
    }
    /**
     * Same naming and temp-file flow as writePdfToDocumentTreeDir, but it writes the OCR text with
     * the text mime type.
     */
    public static DocumentFile writeTxtToDocumentTreeDir(DocumentFile dirtree, ShareDocument doc, boolean overwriteExisting) throws PSException {
        String mime = CSMimeType.TXT;
        String ext = CSMimeType.getExtension(mime);
        String outputPath = doc.outputFileNameWithOutExtention+"."+ext;
        int i=1;
        String path = outputPath;

        if (overwriteExisting) {
            DocumentFile existing = dirtree.findFile(path);
            if (existing != null) {
                existing.delete();
            }
        } else {
            while (dirtree.findFile(path) != null) {
                String n = doc.outputFileNameWithOutExtention;
                i = i + 1;
                outputPath = n + "_" + i + ("."+ext);
                path = outputPath;
            }
        }

        DocumentFile documentFile = null;
        if (URLUtil.isFileUrl(dirtree.getUri().toString())) {
            documentFile = dirtree.createFile(mime, FilenameUtils.removeExtension(path));
        } else {
            documentFile = dirtree.createFile(mime, path);
        }
        File file = FileUtil.pathForTempTxtFile();

        writeDocumentToTxtFile(doc, file);
        copyFileToDocumentFile(file, documentFile);

        file.delete();
        return documentFile;
    }

    /**
     * Returns base.txt, or the first free base_N.txt when not overwriting, after writing the OCR
     * text into it.
     */
    public static File writeTxtToDir(File dir, ShareDocument doc, boolean overwriteExisting) throws PSException {
        String ext = CSMimeType.getExtension(CSMimeType.TXT);
        String outputPath = doc.outputFileNameWithOutExtention+"." + ext;
        File file = new File(dir, outputPath);
        int i = 1;

        // With overwriteExisting set, an existing file of the same name is overwritten.
        if (!overwriteExisting) {
            while (file.exists()) {
                String sep = doc.outputFileNameWithOutExtention;
                i = i + 1;
                outputPath = sep + "_" + i +("."+ext);
                file = new File(dir, outputPath);
            }
        }

        writeDocumentToTxtFile(doc, file);
        return file;
    }
    /**
     * Streams the whole source file into the entry's URI through the application context's content
     * resolver. Both streams are closed in finally, and close errors are only printed, never
     * thrown.
     */
    public static void copyFileToDocumentFile(File sourceFile, DocumentFile desdoc) throws PSException {
        Context context = MainApplication.Companion.getAppContext();

        OutputStream os = null;
        FileInputStream fis = null;
        try{
            fis = new FileInputStream(sourceFile);
            os = context.getContentResolver().openOutputStream(desdoc.getUri());
            IOUtils.copy(fis, os);
        }catch (Exception e){
            // A PSException that is already wrapped is rethrown as is, instead of being wrapped a
            // second time.
            if (e instanceof PSException) {
                throw (PSException) e;
            }
            throw new PSException(e);
        }finally {
            try {
                fis.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if(os!=null){
                    os.close();
                }
            } catch (Exception E) {
                E.printStackTrace();
            }
        }
    }

    /**
     * The pattern with Locale.US gives ASCII digits whatever the device locale is. It is accurate
     * only to the minute, so two exports in the same minute get the same name. Share.isOld chooses
     * between the two prefixes.
     */
    public static String generateDatedExportFileName() {
        DateFormat dateFormat = new SimpleDateFormat("_yyyy-MM-dd_HH-mm", Locale.US);
        String outputFileName = dateFormat.format(new Date());
        outputFileName = (Share.isOld ? "ClearScanner" : "CamClearScanner").concat(outputFileName).concat(".cl-bak");
        return outputFileName;
    }

    /**
     * Uses the same two prefixes without a timestamp, so every export under a given prefix gets
     * one identical name.
     */
    public static String generateStaticExportFileName() {
        return Share.isOld ? "ClearScanner.cl-bak" : "CamClearScanner.cl-bak";
    }
}
