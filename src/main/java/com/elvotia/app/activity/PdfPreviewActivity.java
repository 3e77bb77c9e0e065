/*
 * Shows a generated PDF of the current scan and lets the user pick an output size, edit PDF
 * settings, or share, email, print or save the file. On a fresh start, onCreate calls makePdf,
 * which checks the share object with CSVerifyShareDocumentTask; doPdfPreview then writes the PDF
 * into a timestamped temp folder, and loadPdfFile renders it in the PDFView. All actions read
 * pdfShareObject, whose first share document holds the document, its pages and the generated PDF
 * path. PDF loads run one at a time: pdfLoading and nextPdfFilePath hold back a newer request
 * until loadComplete or onError runs. Saving goes through the share screen, whose result may
 * rename the file before it is copied to a document tree or a plain folder.
 */
package com.elvotia.app.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener;
import com.github.barteksc.pdfviewer.listener.OnPageScrollListener;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;
import com.elvotia.app.PSAnalytics;
import com.elvotia.app.PSGlobal;
import com.elvotia.app.PSSettings;
import com.elvotia.app.activity.adapter.PDFSizeAdapter;
import com.elvotia.app.model.DocumentModel;
import com.elvotia.app.model.PDFSize;
import com.elvotia.app.model.Page;
import com.elvotia.app.model.bean.ShareDocument;
import com.elvotia.app.model.bean.ShareObject;
import com.elvotia.app.task.iolistener.CSCopyFileTask;
import com.elvotia.app.task.iolistener.CSCopyFileToDocumentTreeTask;
import com.elvotia.app.task.iolistener.CSVerifyShareDocumentTask;
import com.elvotia.app.task.iolistener.CSWriteToStorageTask;
import com.elvotia.app.util.CSMimeType;
import com.elvotia.app.util.ExportUtil;
import com.elvotia.app.util.FileUtil;
import com.elvotia.app.util.FormatUtil;
import com.elvotia.app.util.NetworkUtil;
import com.elvotia.app.util.NotEnoughStorageSpaceException;
import com.elvotia.app.util.PSException;
import com.elvotia.app.util.StringUtil;
import com.elvotia.app.util.VersionUtil;
import com.syrivo.document.scanner.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.codechimp.apprater.AppRater;

/**
 * Acts as its own listener for clicks, PDFView callbacks and size-chip taps, so these callbacks
 * share the fields below directly.
 */
public class PdfPreviewActivity extends BaseActivity implements View.OnClickListener, OnPageChangeListener, OnPageScrollListener,
        OnLoadCompleteListener, OnErrorListener, OnPageErrorListener, PDFSizeAdapter.positionClick {

    /**
     * Label per output size, indexed by PSShareFileSize ordinal, so its order must match the
     * enum's first four constants.
     */
    private final static int[] fileSizeTitleIds = {
            R.string.LARGE,
            R.string.MEDIUM,
            R.string.SMALL,
            R.string.SMALLEST,
    };
    /**
     * The same list instance is handed to PDFSizeAdapter, so setSizeIntoRecycle refills it in
     * place rather than replacing it.
     */
    public ArrayList<PDFSize> pdfSizes = new ArrayList<>();
    public TextView btnSendEmail, btnPrint, btnSharePdf, btnSaveToStorage;
    private ShareObject pdfShareObject;
    /**
     * One byte count per size ordinal. A positive value is a measured PDF length and a negative
     * value is an estimate stored with its sign flipped.
     */
    private long[] fileSizes;
    private PDFView pdfView;
    private Spinner spinFileSize;
    private ImageView imgBack, imgSetting;
    private String currentPdfFilePath;
    /**
     * Single-slot queue for a load requested while another is running; a later request overwrites
     * an earlier one.
     */
    private String nextPdfFilePath;

    /**
     * True from the start of a PDFView load until loadComplete or onError handles it.
     */
    private boolean pdfLoading;
    /**
     * Last scroll offset seen outside a load, restored after each load and kept across recreation.
     */
    private float pdfPositionOffset;
    /**
     * Set once PDF settings return an updated document, so onBackPressed hands that document back.
     */
    private boolean isPdfSettingsModified;
    private TextView txtFileTitle;
    /**
     * Temp folder of the last generated preview, deleted before the next generation and on back.
     */
    private File tempShareFolder;
    private RecyclerView recyclerView;
    private TextView btnShare;
    /**
     * Starts from the saved default and is replaced by a chip tap or by a restored share object.
     */
    private PSGlobal.PSShareFileSize shareFileSize = PSSettings.sharedInstance().defaultShareFileSize;
    private TextView btnMore;
    /**
     * Elapsed-realtime time of the last click onClick accepted, used for its one-second debounce.
     */
    private long mLastClickTime = 0;

    private void actionShare() {
        shareClicked();
    }

    @Override
    public ShareObject createShareObject() {
        return pdfShareObject;
    }

    private SpinnerAdapter createAdapterFileSizes() {
        // With no share object this returns null, and setSizeIntoRecycle then leaves the chip list
        // empty.
        if (pdfShareObject == null || pdfShareObject.shareDocumentList.isEmpty()) {
            return null;
        }

        // The estimates are computed once and then survive recreation through onSaveInstanceState.
        // After a recreation, the saved values replace the ones onCreate computed for the chips.
        if (fileSizes == null) {
            // Pages saved at JPEG quality 100 shrink by much smaller factors below, so their bytes
            // are summed apart from the rest.
            long sizeNoJpgQuality100 = 0;
            long sizeJpgQuality100 = 0;
            for (Page page : pdfShareObject.shareDocumentList.get(0).PageList) {
                if (page.jpgQuality == 100) {
                    sizeJpgQuality100 += page.resultFileSize;
                } else {
                    sizeNoJpgQuality100 += page.resultFileSize;
                }
            }

            // Example: other pages total 1000 bytes and quality-100 pages 2000 bytes. Large is
            // 3000; Medium is -(1000*75/100 + 2000*26/100) = -(750 + 520) = -1270, shown as "~"
            // plus 1270 formatted. Integer division truncates each term.
            fileSizes = new long[4];

            // Large
            fileSizes[0] = sizeNoJpgQuality100 + sizeJpgQuality100;

            // Medium
            fileSizes[1] =
                    -(sizeNoJpgQuality100 * 75 / 100 + sizeJpgQuality100 * 26 / 100);

            // Small
            fileSizes[2] =
                    -(sizeNoJpgQuality100 * 58 / 100 + sizeJpgQuality100 * 20 / 100);

            // Smallest
            fileSizes[3] =
                    -(sizeNoJpgQuality100 * 46 / 100 + sizeJpgQuality100 * 15 / 100);
        }

        // Once a PDF for the selected size exists, its real length replaces that slot's estimate.
        // Slots already holding a measured length keep it, even if the file is regenerated.
        if (fileSizes[pdfShareObject.shareFileSize.ordinal()] <= 0) {
            File pdfFile = getPdfFile();
            if (pdfFile != null && pdfFile.exists()) {
                fileSizes[pdfShareObject.shareFileSize.ordinal()] = pdfFile.length();
            }
        }

        Vector<String> items = new Vector<>();
        PSGlobal.PSShareFileSize[] allFileSizes = PSGlobal.PSShareFileSize.values();
        // Builds one label per size, in the same order as the enum, so a chip's position equals
        // the ordinal that sizeClick maps back to.
        for (int i = 0; i < 4; i++) {
            PSGlobal.PSShareFileSize fs = allFileSizes[i];
            String titleString = PSGlobal.PSLocalizedString(fileSizeTitleIds[fs.ordinal()]);
            long size = fileSizes[fs.ordinal()];
            String item;
            // Positive means measured and is shown plainly; the rest are estimates shown with "~"
            // and their absolute value.
            if (size > 0) {
                item = new StringBuilder().append(titleString).append(" (")
                        .append(FormatUtil.formatPageSize(size)).append(")").toString();
            } else {
                item = new StringBuilder().append(titleString).append(" (~")
                        .append(FormatUtil.formatPageSize(Math.abs(size))).append(")").toString();
            }
            items.add(item);
        }
        // The adapter only carries the strings; setSizeIntoRecycle reads them back into PDFSize
        // items.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.while_spinner_layout, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    /**
     * A null argument keeps the current document. Pages always come from the current
     * pdfShareObject, so this must run before makePdf replaces that field.
     */
    private ShareObject createShareObjectFromDocument(DocumentModel document) {
        if (document == null) {
            document = getPdfDocument();
        }
        List<Page> pages = getPageList();
        if (document == null || pages == null || pages.isEmpty()) {
            return null;
        }

        ShareObject shareObject = new ShareObject();
        ArrayList<ShareDocument> shareDocuments = new ArrayList<>();

        ShareDocument shareDocument = new ShareDocument();
        shareDocument.document = document;
        shareDocument.PageList = pages;
        shareDocuments.add(shareDocument);

        shareObject.shareDocumentList = shareDocuments;
        shareObject.shareFileType = PSGlobal.PSShareFileType.kPSShareFileTypePDF;
        shareObject.shareFileSize = shareFileSize;
        // The current shareFileSize is copied in here, which is how a chip tap reaches the next
        // generation.
        shareObject.justFileName = true;

        return shareObject;
    }

    private void deleteTempFolder() {
        if (tempShareFolder != null) {
            try {
                FileUtil.deleteFolder(tempShareFolder);
                tempShareFolder = null;
            } catch (PSException ignore) {
            }
        }
    }

    private void doCopyFileToDocumentTree(final String fileName, File from, boolean overwrite) {
        String pathForSaveToStorage = PSSettings.sharedInstance().fileUrlOrTreeUrlForSaveToStorage;
        Uri uri = Uri.parse(pathForSaveToStorage);

        DocumentFile selectedFolder;
        if (URLUtil.isFileUrl(pathForSaveToStorage)) {
            File file = new File(uri.getPath());
            selectedFolder = DocumentFile.fromFile(file);
        } else {
            selectedFolder = DocumentFile.fromTreeUri(this, uri);
        }

        String finalFileName = makePdfFileName(fileName);
        // Overwrite deletes an existing file of the same name first. Otherwise the name gets a
        // counter: "Scan.pdf" taken gives "Scan_1.pdf", then "Scan_2.pdf". The suffix goes on the
        // base name before sanitizing.
        if (overwrite) {
            DocumentFile file = selectedFolder.findFile(finalFileName);
            if (file != null) {
                file.delete();
            }
        } else {
            int i = 1;
            while (selectedFolder.findFile(finalFileName) != null) {
                String toFileName = fileName + "_" + i++;
                finalFileName = makePdfFileName(toFileName);
            }
        }

        showProgress("", PSGlobal.PSLocalizedString(R.string.HUD_PROCESSING) + "...");
        new CSCopyFileToDocumentTreeTask(from, selectedFolder, finalFileName, CSMimeType.PDF,
                new CSCopyFileToDocumentTreeTask.PSCopyFileToDocumentTreeTaskListener() {
                    @Override
                    public void onFailed(PSException e) {
                        dismissProgress();
                        PSGlobal.PSExceptionDialog(PdfPreviewActivity.this, e);
                    }

                    @Override
                    public void onSucceed() {
                        dismissProgress();
                        PSGlobal.toastSuccess(PdfPreviewActivity.this, PSGlobal.PSLocalizedString(R.string.message_save_success));

                        // The app-rating prompt is offered only when the bug counter is zero.
                        if (PSSettings.sharedInstance().bugCount == 0) {
                            AppRater.app_launched(PdfPreviewActivity.this);
                        }
                    }
                }).go();
    }

    /**
     * Same naming rules as the document-tree copy, but against java.io.File paths, creating the
     * target folder if it is missing.
     */
    private void doCopyFileToStorage(final String fileName, File from, boolean overwrite) {
        File toFolder = new File(PSSettings.sharedInstance().pathForSaveToStorageFolder);
        if (!toFolder.exists()) {
            toFolder.mkdirs();
        }

        showProgress("", PSGlobal.PSLocalizedString(R.string.HUD_PROCESSING) + "...");

        File toFile = makePdfFilePath(toFolder, fileName);
        if (!overwrite) {
            int i = 1;
            // Example: "Scan.pdf" and "Scan_1.pdf" both exist, so the loop stops at "Scan_2.pdf".
            while (toFile.exists()) {
                String toFileName = fileName + "_" + i++;
                toFile = makePdfFilePath(toFolder, toFileName);
            }
        }

        new CSCopyFileTask(from, toFile, new CSCopyFileTask.PSCopyFileTaskListener() {
            @Override
            public void onFailed(PSException e) {
                dismissProgress();
                PSGlobal.toastError(PdfPreviewActivity.this, e.getMessage());
            }

            @Override
            public void onSucceed() {
                dismissProgress();
                PSGlobal.toastSuccess(PdfPreviewActivity.this, PSGlobal.PSLocalizedString(R.string.message_save_success));

                if (PSSettings.sharedInstance().bugCount == 0) {
                    AppRater.app_launched(PdfPreviewActivity.this);
                }
            }
        }).go();
    }

    /**
     * Copies the previewed PDF, named by the document title, to the folder the share screen saves to: the
     * picked document tree where the device has a tree picker, else the storage folder path.
     */
    private void savePdfToStorage(boolean overwrite) {
        if (VersionUtil.isSupportActionOpenDocumentTree()) {
            doCopyFileToDocumentTree(getPdfDocument().documentTitle, getPdfFile(), overwrite);
        } else {
            doCopyFileToStorage(getPdfDocument().documentTitle, getPdfFile(), overwrite);
        }
    }

    private void doSharePdf(PSGlobal.PSShareType shareType, Intent filteredIntent, File tempFolder) {
        shareClicked();
    }

    /**
     * Only the first share document is ever read. The three getters return null when there is no
     * share object or it has no documents.
     */
    private List<Page> getPageList() {
        if (pdfShareObject == null || pdfShareObject.shareDocumentList.isEmpty()) {
            return null;
        }
        return pdfShareObject.shareDocumentList.get(0).PageList;
    }

    private DocumentModel getPdfDocument() {
        if (pdfShareObject == null || pdfShareObject.shareDocumentList.isEmpty()) {
            return null;
        }
        return pdfShareObject.shareDocumentList.get(0).document;
    }

    private File getPdfFile() {
        if (pdfShareObject == null || pdfShareObject.shareDocumentList.isEmpty()) {
            return null;
        }
        return pdfShareObject.shareDocumentList.get(0).pdfFilePath;
    }

    /**
     * Clears pdfLoading first, so loadPdfFile starts the queued file instead of queuing it again;
     * returns whether a queued file was found.
     */
    private boolean loadNextPdfFile() {
        if (nextPdfFilePath == null) {
            return false;
        }

        pdfLoading = false;
        loadPdfFile(new File(nextPdfFilePath));
        nextPdfFilePath = null;
        return true;
    }

    private void loadPdfFile(File pdfFile) {
        String fileTitle = PSGlobal.PSLocalizedString(R.string.OPEN_PDF);
        // A request that arrives mid-load only records its path; loadComplete or onError picks it
        // up through loadNextPdfFile.
        if (pdfLoading) {
            nextPdfFilePath = pdfFile.getAbsolutePath();
            return;
        }
        if (pdfFile != null && pdfFile.exists()) {
            // The size chips take this file's measured size.
            setSizeIntoRecycle();
            recyclerView.getAdapter().notifyDataSetChanged();
            // The same path is not reloaded and the title is left as it was.
            if (currentPdfFilePath != null && currentPdfFilePath.equals(pdfFile.getAbsolutePath())) {
                return;
            }

            pdfView.setVisibility(View.VISIBLE);

            pdfLoading = true;
            currentPdfFilePath = pdfFile.getAbsolutePath();

            // Every listener points back here, so load, error, page and scroll events all update
            // this activity's state.
            pdfView.fromUri(Uri.fromFile(pdfFile))
                    .onPageChange(this)
                    .onPageScroll(this)
                    .enableAnnotationRendering(true)
                    .onLoad(this)
                    .onError(this)
                    .scrollHandle(new DefaultScrollHandle(this))
                    .spacing(20)
                    .onPageError(this)
                    .load();

            fileTitle = pdfFile.getName();
        } else {
            // A missing file hides the viewer and the title falls back to the OPEN_PDF string.
            pdfView.setVisibility(View.INVISIBLE);
        }
        txtFileTitle.setText(fileTitle);

    }

    /**
     * The base name is sanitized and the PDF extension from CSMimeType is appended.
     */
    private String makePdfFileName(String baseFileName) {
        String fileExtension = CSMimeType.getExtension(CSMimeType.PDF);
        String fileName = FileUtil._sanitizeFileNameString(baseFileName);

        return fileName + "." + fileExtension;
    }

    private File makePdfFilePath(File folder, String baseFileName) {
        String fileName = makePdfFileName(baseFileName);
        return new File(folder, fileName);
    }

    private void pdfPrintClick() {

        // Printing is refused without a network connection, before the PDF file is even checked.
        if (!NetworkUtil.isNetworkAvailable()) {
            PSGlobal.toastError(this, PSGlobal.PSLocalizedString(R.string.NO_INTERNET_CONNECTION));
            return;
        }
        File pdfFile = getPdfFile();
        if (pdfFile == null) {
            PSGlobal.toastError(PdfPreviewActivity.this, PSGlobal.PSLocalizedString(R.string.export_failed));
            return;
        }

        pdfPrint(pdfFile);
        Log.e("print", "pdfPrintClick: print");
    }

    /**
     * Unlike email and share, this passes the object to the inherited one-argument
     * startShareActivity; its result returns through REQUEST_SHARE_ACTIVITY in onActivityResult.
     */
    private void pdfSaveToStorageClicked() {

        if (pdfShareObject == null) {
            PSGlobal.toastError(this, PSGlobal.PSLocalizedString(R.string.export_failed));
            return;
        }
        // The share type is set on the shared pdfShareObject itself, so it stays there for later
        // actions.
        pdfShareObject.shareType = PSGlobal.PSShareType.kPSShareTypeSaveToDisk;
        startShareActivity(pdfShareObject);
    }

    private void pdfSendEmailClick() {
        if (pdfShareObject == null) {
            PSGlobal.toastError(this, PSGlobal.PSLocalizedString(R.string.export_failed));
            return;
        }
        pdfShareObject.shareType = PSGlobal.PSShareType.kPSShareTypeEmailToMySelf;
        startShareActivity();
    }

    private void pdfSettingsClicked() {

        DocumentModel document = getPdfDocument();
        if (document == null) {
            PSGlobal.toastError(this, PSGlobal.PSLocalizedString(R.string.export_failed));
            return;
        }

        Intent pdfSettingsIntent = new Intent(this, PdfSettingsActivity.class);
        Bundle pdfSettingBundle = new Bundle();
        pdfSettingBundle.putParcelable("document", document);
        pdfSettingsIntent.putExtra("bundle", pdfSettingBundle);

        // Request code 1001 is matched in onActivityResult, which regenerates the PDF from the
        // updated document.
        startActivityForResult(pdfSettingsIntent, 1001);
    }

    private void pdfShareClick() {
        if (pdfShareObject == null) {
            PSGlobal.toastError(this, PSGlobal.PSLocalizedString(R.string.export_failed));
            return;
        }
        pdfShareObject.shareType = PSGlobal.PSShareType.kPSShareTypeIntent;
        startShareActivity();
    }

    /**
     * Email and share both end here; the share type already set on pdfShareObject decides whether
     * doPdf prepares an email.
     */
    private void startShareActivity() {
        doPdf(pdfShareObject);
    }

    @Override
    public void doPdf(final ShareObject shareObject) {
        try {
            // The local folder shadows the tempShareFolder field, so this export folder is not
            // removed by deleteTempFolder.
            final File tempShareFolder = FileUtil.createTempShareFolder("" + new Date().getTime());
            shareObject.tempShareFolder = tempShareFolder;
            shareObject.shareFileType = PSGlobal.PSShareFileType.kPSShareFileTypePDF;
            showProgress("", PSGlobal.PSLocalizedString(R.string.HUD_PROCESSING) + "...");
            new CSWriteToStorageTask(shareObject, tempShareFolder, new CSWriteToStorageTask.PSWriteToStorageTaskListenner() {
                @Override
                public void onFailed(PSException e) {
                    dismissProgress();
                    // Low storage gets its own dialog; any other failure gets the generic
                    // exception dialog.
                    if (e instanceof NotEnoughStorageSpaceException) {
                        messageDialog(PSGlobal.PSLocalizedString(R.string.message_save_error),
                                PSGlobal.PSLocalizedString(R.string.message_save_low_storage_space_error),
                                android.R.string.ok, null);
                    } else {
                        PSGlobal.PSExceptionDialog(PdfPreviewActivity.this, e);
                    }
                }

                @Override
                public void onSucceed(ArrayList<File> extraFiles) {
                    dismissProgress();

                    Log.e("Share", "onSucceed: folder ==> " + shareObject.tempShareFolder + "/");
                    Log.e("Share", "onSucceed: folder ==> " + shareObject.shareFileType);
                    Log.e("Share", "onSucceed: folder ==> " + shareObject.shareFileType);

                    String path = "";

                    if (tempShareFolder.listFiles() != null) {
                        Log.e("Share", "onSucceed: 1");

                        // Only top-level regular files count, and the last one listed wins;
                        // subfolders are passed over.
                        for (File file1 : tempShareFolder.listFiles()) {
                            if (file1.isDirectory()) {
                                Log.e("Share", "onSucceed: ");

                                File[] files = file1.listFiles();
                                if (files == null) {
                                    continue;
                                }
                            } else {
                                Log.e("Share", new StringBuilder("onSucceed: path ==> ").append(file1.getAbsolutePath()).toString());
                                path = file1.getAbsolutePath();
                            }
                        }
                    }

                    // With no file found the path stays "", that File does not exist, and no
                    // chooser is shown.
                    File modelFile = new File(path);

                    if (modelFile.exists()) {
                        // The PDF is exposed through the app's FileProvider authority, and the
                        // intent grants the receiving app read access to that URI.
                        Uri uri = FileProvider.getUriForFile(PdfPreviewActivity.this, getPackageName() + ".provider", modelFile);

                        Intent shareIntent = new Intent()
                                .setAction("android.intent.action.SEND").setType("application/pdf").setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                .putExtra(Intent.EXTRA_STREAM, uri);
                        // Only the email-to-myself type adds email extras; plain share sends the
                        // bare intent.
                        if (shareObject.shareType == PSGlobal.PSShareType.kPSShareTypeEmailToMySelf) {
                            ExportUtil.prepareIntentForEmail(shareIntent);
                        }

                        startActivity(Intent.createChooser(shareIntent, "Share via"));
                    }
                }
            }).go();
        } catch (Exception e) {
            // Failure to create the temp folder is logged and reported to the user.
            Log.e("Exception", new StringBuilder("doPdf: exception ==> ").append(e.getMessage()).toString());
            PSGlobal.toastError(this, PSGlobal.PSLocalizedString(R.string.export_failed));
        }
    }

    /**
     * Throws when the temp folder cannot be created, before any progress is shown; makePdf turns
     * that into an error dialog.
     */
    public void doPdfPreview(ShareObject shareObject) throws PSException {
        File tempShareFolder = FileUtil.createTempShareFolder("" + new Date().getTime());
        shareObject.tempShareFolder = tempShareFolder;
        shareObject.shareFileType = PSGlobal.PSShareFileType.kPSShareFileTypePDF;
        showProgress("", PSGlobal.PSLocalizedString(R.string.HUD_PROCESSING) + "...");
        new CSWriteToStorageTask(shareObject, tempShareFolder, new CSWriteToStorageTask.PSWriteToStorageTaskListenner() {
            @Override
            public void onFailed(PSException e) {
                dismissProgress();
                if (e instanceof NotEnoughStorageSpaceException) {
                    messageDialog(PSGlobal.PSLocalizedString(R.string.message_save_error),
                            PSGlobal.PSLocalizedString(R.string.message_save_low_storage_space_error),
                            android.R.string.ok,
                            null);
                } else {
                    PSGlobal.PSExceptionDialog(PdfPreviewActivity.this, e);
                }
            }

            @Override
            public void onSucceed(ArrayList<File> extraFiles) {
                dismissProgress();

                // The field takes the folder from pdfShareObject rather than the parameter;
                // makePdf passes that same object. Recording it lets the next makePdf or back
                // press delete it.
                PdfPreviewActivity.this.tempShareFolder = pdfShareObject.tempShareFolder;
                loadPdfFile(getPdfFile());
            }
        }).go();
    }

    @Override
    public void loadComplete(int nbPages) {
        // Posting to the view queue defers the work until the PDFView has finished its load call.
        pdfView.post(new Runnable() {
              @Override
              public void run() {
                  // A queued newer file takes priority; otherwise the saved offset is restored and
                  // loading ends.
                  if (!loadNextPdfFile()) {
                      pdfView.setPositionOffset(pdfPositionOffset);
                      pdfLoading = false;
                  }
              }
          }
        );
    }

    /**
     * Deletes the previous preview folder first, then rebuilds the share object (null keeps the
     * current document).
     */
    public void makePdf(DocumentModel document) {
        deleteTempFolder();

        pdfShareObject = createShareObjectFromDocument(document);
        if (pdfShareObject == null) {
            // With nothing to build, the viewer is hidden and no task runs.
            loadPdfFile(null);
            return;
        }

        showProgress(null, PSGlobal.PSLocalizedString(R.string.HUD_PROCESSING));
        new CSVerifyShareDocumentTask(pdfShareObject, new CSVerifyShareDocumentTask.PSVerifyShareDocumentTaskListenner() {
            @Override
            public void onFailed(PSException e) {
                dismissProgress();
                PSGlobal.toastError(PdfPreviewActivity.this, e.getMessage());
            }

            @Override
            public void onSucceed(String error) {
                dismissProgress();
                // A non-empty message means the document failed verification, and no PDF is
                // written.
                if (!StringUtil.isEmpty(error)) {
                    messageDialog(PSGlobal.PSLocalizedString(R.string.export_failed), error, android.R.string.ok, null);
                } else {
                    try {
                        doPdfPreview(pdfShareObject);
                    } catch (PSException e) {
                        errorDialog(PSGlobal.PSLocalizedString(R.string.export_failed), e, null);
                    }
                }
            }
        }).go();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1001: {
                if (resultCode == RESULT_OK) {
                    // Only a non-null updated_document marks settings as changed and regenerates
                    // the preview.
                    Bundle pdfSettingsBundle = data.getBundleExtra("bundle");
                    if (pdfSettingsBundle != null) {
                        DocumentModel document = pdfSettingsBundle.getParcelable("updated_document");
                        if (document != null) {
                            isPdfSettingsModified = true;
                            makePdf(document);
                        }
                    }
                }
                break;
            }
            case REQUEST_SHARE_ACTIVITY: {
                // When the share screen is cancelled, nothing is renamed or saved.
                if (resultCode != RESULT_OK) {
                    return;
                }

                ShareObject shareObject = data.getParcelableExtra("shareObject");
                if (shareObject == null) {
                    PSGlobal.toastError(this, PSGlobal.PSLocalizedString(R.string.export_failed));
                    return;
                }
                // Read from the returned object, since the share screen may have changed it.
                final boolean overwrite = shareObject.overwriteExistingFile;

                Intent shareIntent = data.getParcelableExtra("shareIntent");
                if (shareIntent != null) {
                    pdfShareObject.shareIntent = shareIntent;
                }

                File pdfFile = null;
                String documentTitle = null;
                ShareDocument shareDocument = pdfShareObject.shareDocumentList.get(0);
                pdfFile = shareDocument.pdfFilePath;
                ShareDocument newShareDocument = shareObject.shareDocumentList.get(0);
                // Only a changed title triggers a rename; with the same title the file is saved
                // under its current name.
                if (!shareDocument.document.documentTitle.equals(newShareDocument.document.documentTitle)) {
                    documentTitle = newShareDocument.document.documentTitle;
                }

                if (documentTitle != null) {
                    // With no temp folder recorded, the PDF is copied under the new title into a
                    // fresh temp folder and saved from there.
                    if (tempShareFolder == null) {
                        final File tempFolder = FileUtil.createTempShareFolder("" + new Date().getTime());
                        final File toFile = makePdfFilePath(tempFolder, documentTitle);
                        showProgress("", PSGlobal.PSLocalizedString(R.string.HUD_PROCESSING) + "...");
                        final String finalDocumentTitle = documentTitle;
                        new CSCopyFileTask(pdfFile, toFile, new CSCopyFileTask.PSCopyFileTaskListener() {
                            @Override
                            public void onFailed(PSException e) {
                                dismissProgress();
                                PSGlobal.toastError(PdfPreviewActivity.this, e.getMessage());
                            }

                            @Override
                            public void onSucceed() {
                                dismissProgress();
                                pdfShareObject.tempShareFolder = tempFolder;
                                updateRenameDocumentTitle(finalDocumentTitle, toFile);
                                // Saving runs only after the copy succeeds, so the saved file
                                // carries the new title.
                                savePdfToStorage(overwrite);
                            }
                        }).go();
                        // The return skips the save after the switch, because the copy callback
                        // saves once it finishes.
                        return;
                    } else {
                        // With a temp folder recorded, the PDF is renamed in place in its own
                        // folder; a failed rename aborts the save.
                        File toFile = makePdfFilePath(pdfFile.getParentFile(), documentTitle);
                        boolean success = false;
                        try {
                            success = pdfFile.renameTo(toFile);
                        } catch (Exception ignore) { }

                        if (!success) {
                            PSGlobal.toastError(this, PSGlobal.PSLocalizedString(R.string.export_failed));
                            return;
                        }
                        updateRenameDocumentTitle(documentTitle, toFile);
                    }
                }


                // Reached when the title is unchanged or after an in-place rename.
                savePdfToStorage(overwrite);
                break;
            }

            default: {
                super.onActivityResult(requestCode, resultCode, data);
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The temp preview folder is deleted before leaving, so the generated PDF does not outlive
        // the screen.
        deleteTempFolder();

        Intent intent = new Intent();
        if (isPdfSettingsModified) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("updated_document", getPdfDocument());
            intent.putExtra("bundle", bundle);
        }
        // RESULT_OK is returned even without changes; the bundle is added only if settings were
        // modified.
        setResult(RESULT_OK, intent);
        finish();
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void onClick(View v) {

        // Mis-clicking prevention, using threshold of 1000 ms
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
            // Example: taps at 5000 and 5600 ms; the second is dropped. Only accepted taps update
            // mLastClickTime, so a third tap at 6100 is accepted (1100 ms later).
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();

        if (v == btnSharePdf) {
            pdfShareClick();
        } else if (v == imgBack) {
            onBackPressed();
        } else if (v == imgSetting) {
            pdfSettingsClicked();
        } else if (v == btnSendEmail) {
            pdfSendEmailClick();
        } else if (v == btnPrint) {
            pdfPrintClick();
        } else if (v == btnSaveToStorage) {
            pdfSaveToStorageClicked();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getBundleExtra("bundle");
        // The launching intent must carry a "bundle" holding the share object to preview.
        pdfShareObject = bundle.getParcelable("shareObject");

        Log.e("TAG", "onCreate: " );

        setContentView(R.layout.activity_pdf_preview);
        Log.e("check", "onCreate: PDF converter" );
        pdfView = findViewById(R.id.pdfView);
        spinFileSize = findViewById(R.id.spinFileSize);
        imgBack = findViewById(R.id.img_pdf_back);


        imgSetting = findViewById(R.id.btn_pdf_setting);
        btnSendEmail = findViewById(R.id.send_emil_pdf);
        btnPrint = findViewById(R.id.send_print_pdf);
        btnSharePdf = findViewById(R.id.send_share_pdf);
        btnSaveToStorage = findViewById(R.id.send_storage_pdf);
        txtFileTitle = findViewById(R.id.txtPdfTitle);

        imgBack.setOnClickListener(this);
        imgSetting.setOnClickListener(this);
        btnSaveToStorage.setOnClickListener(this);
        btnSharePdf.setOnClickListener(this);
        btnSendEmail.setOnClickListener(this);
        btnPrint.setOnClickListener(this);

        recyclerView = findViewById(R.id.recycler_pdf_size);
        // Fills pdfSizes before the adapter wraps that same list, so the chips show at once.
        setSizeIntoRecycle();
        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));

        PDFSizeAdapter adapter = new PDFSizeAdapter(this, pdfSizes, this);
        recyclerView.setAdapter(adapter);

        if (savedInstanceState == null) {
            // A fresh start regenerates the PDF from the document in the intent's share object.
            makePdf(null);
        } else {
            ShareObject shareObject = savedInstanceState.getParcelable("shareObject");
            pdfPositionOffset = savedInstanceState.getFloat("pdfPositionOffset");
            isPdfSettingsModified = savedInstanceState.getBoolean("pdfModified");
            // Saved estimates and measurements replace those just computed for the chips.
            fileSizes = savedInstanceState.getLongArray("fileSizes");
            tempShareFolder = (File) savedInstanceState.getSerializable("tempShareFolder");

            if (shareObject != null) {
                pdfShareObject = shareObject;
                shareFileSize = shareObject.shareFileSize;
            }

            // After recreation the existing PDF is reloaded as is, with no new generation, and the
            // saved offset is applied once loading ends.
            loadPdfFile(getPdfFile());
        }

    }

    @Override
    public void onError(final Throwable throwable) {
        pdfView.post(new Runnable() {
                 @Override
                 public void run() {
                     // As in loadComplete, a queued file is tried before the error is reported and
                     // loading ends.
                     if (!loadNextPdfFile()) {
                         PSGlobal.toastError(PdfPreviewActivity.this, throwable.getMessage());
                         pdfLoading = false;
                     }
                 }
             }
        );
    }

    @Override
    public void onPageChanged(int page, int pageCount) {
        // do nothing
    }

    @Override
    public void onPageError(int page, Throwable e) {
        // Reports per-page render errors without ending the load.
        PSGlobal.toastError(PdfPreviewActivity.this, e.getMessage());
    }

    @Override
    public void onPageScrolled(int page, float positionOffset) {
        // Offsets reported during a load are ignored, so the offset restored in loadComplete is
        // not overwritten.
        if (!pdfLoading) {
            pdfPositionOffset = positionOffset;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Share.requestNewInterstitial(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys must match those read back in onCreate.
        if (pdfShareObject != null) {
            outState.putParcelable("shareObject", pdfShareObject);
        }
        outState.putFloat("pdfPositionOffset", pdfPositionOffset);
        outState.putBoolean("pdfModified", isPdfSettingsModified);
        outState.putLongArray("fileSizes", fileSizes);
        outState.putSerializable("tempShareFolder", tempShareFolder);
        super.onSaveInstanceState(outState);
    }

    /**
     * Clears and refills the list the adapter holds; callers still have to notify the adapter.
     */
    public void setSizeIntoRecycle() {
        pdfSizes.clear();
        SpinnerAdapter sizes = createAdapterFileSizes();
        for (int i = 0; sizes != null && i < sizes.getCount(); i++) {
            pdfSizes.add(new PDFSize((String) sizes.getItem(i)));
        }
    }

    @Override
    public void sizeClick(int position) {
        // The tapped size becomes the current one and is stored as the default before regenerating.
        shareFileSize = PSGlobal.PSShareFileSize.values()[position];
        PSSettings.sharedInstance().defaultShareFileSize = shareFileSize;
        PSSettings.sharedInstance().save();
        // The chip's label text is logged, and makePdf then picks up the new shareFileSize through
        // createShareObjectFromDocument.
        PSAnalytics.logEventParam("pdf_preview", "action", "file_size_" + pdfSizes.get(position).getSize());
        makePdf(null);
    }

    /**
     * Updates the first share document's path, file name and title. Then it loads the renamed
     * file, which reloads because the path differs from the current one.
     */
    public void updateRenameDocumentTitle(String newTitle, File toFile) {
        ShareDocument shareDocument = pdfShareObject.shareDocumentList.get(0);
        shareDocument.pdfFilePath = toFile;
        shareDocument.outputFileNameWithOutExtention = StringUtil.getFileNameWithOutExtention(toFile);
        shareDocument.document.documentTitle = newTitle;
        loadPdfFile(toFile);
    }
}
