/*
 * Shows a cropped page bitmap in a zoomable image view, lets the host activity apply enhancement,
 * colour and rotation choices to it, and saves the result. On view creation it starts an
 * asynchronous estimation of the cropped bitmap. On success, either the page's stored enhance type
 * or the estimated image type picks a filter. Each filter method writes its choice into the page's
 * process info and goes through filterImageBySelectionOption, which runs the matching filter task
 * and hands its output to filterDone. The cropped and result bitmaps are shared state: they are
 * recycled when replaced or destroyed and written to backup files on state save so they can be
 * reloaded. Progress of estimate, filter and save is reported through FilterFragmentListener,
 * which the host must implement.
 */
package com.elvotia.app.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.fragment.app.Fragment;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.elvotia.app.PSGlobal;
import com.elvotia.app.PSSettings;
import com.elvotia.app.model.ImageEstimationInfoBeanModel;
import com.elvotia.app.model.Page;
import com.elvotia.app.task.EstimateImageTask;
import com.elvotia.app.task.filterlistener.BaseFilterWork;
import com.elvotia.app.task.filterlistener.DocumentEnhancement;
import com.elvotia.app.task.filterlistener.LightenFilterWork;
import com.elvotia.app.task.filterlistener.OriginalFilterWork;
import com.elvotia.app.task.iolistener.CSSaveResultImageTask;
import com.elvotia.app.util.CSImageUtil;
import com.elvotia.app.util.FileUtil;
import com.elvotia.app.util.PSException;
import com.syrivo.document.scanner.R;

import java.io.File;
import java.io.FileOutputStream;

public class EditDocumentFilterFragment extends Fragment {

  /**
   * Page being edited; its process info holds the enhance type, colour type and user rotation that
   * the filter, rotate and save methods read and write. Set by setPage or restored from saved
   * state.
   */
  public Page Page;
  /**
   * Unfiltered source that every filter task starts from; filter output never replaces it, so
   * switching filters always works on the original crop.
   */
  private Bitmap cropedImage;
  /**
   * Latest filter output. Before it is recycled it is compared with cropedImage, so the source is
   * not recycled when both fields hold the same bitmap.
   */
  public Bitmap resultImage;
  /**
   * Estimation result; its white and black points feed the lighten filter, so lightenFilter needs
   * a successful estimate first.
   */
  private ImageEstimationInfoBeanModel imageEstimationInfoBean;

  private FilterFragmentListener mListener;

  private int originalWidth, originalHeight;

  private SubsamplingScaleImageView filterImageView;

  public EditDocumentFilterFragment() {
    // Required empty public constructor
  }

  /**
   * Removes the backup files written by onSaveInstanceState; called only after a successful save.
   */
  private void deleteSavedProcessImages() {
    File tmpCropImageFile = FileUtil.pathForBackupCropFile();
    File tmpResultFile = FileUtil.pathForBackupResultFile();
    if (tmpCropImageFile.exists()) {
      tmpCropImageFile.delete();
    }
    if (tmpResultFile.exists()) {
      tmpResultFile.delete();
    }
  }

  /**
   * Estimates the crop, bracketing the work with start/end listener events whose end carries the
   * exception or null. With applyEnhance false (restored state), only the estimate is kept and the
   * restored result stays on screen. Otherwise a stored enhance type is re-applied. If the type is
   * undefined, photos get lighten and documents get the default document level from settings.
   * Other image types get no filter.
   */
  private void estimate(final boolean applyEnhance) {
    if (mListener != null) {
      mListener.onFilterFragmentStartEstimate();
    }
    EstimateImageTask estimateImageTask = new EstimateImageTask(cropedImage, new EstimateImageTask.EstimateImageTaskListenner() {
      @Override
      public void onFailed(PSException e) {
        if (mListener != null) {
          mListener.onFilterFragmentEndEstimate(e);
        }
      }

      @Override
      public void onSucceed(ImageEstimationInfoBeanModel imageEstimationInfoBeanResult) {
        if (mListener != null) {
          mListener.onFilterFragmentEndEstimate(null);
        }
        // Stored before the applyEnhance check so a later lighten call has its white and black
        // points even after a restore.
        imageEstimationInfoBean = imageEstimationInfoBeanResult;
        if (!applyEnhance) {
          return;
        }
        if (Page.getDocumentProcessInfo().enhanceType != PSGlobal.PSEnhanceType.kPSEnhanceTypeUndefined) {
          switch (Page.getDocumentProcessInfo().enhanceType) {
            case kPSEnhanceTypeOriginal:
              originalImage(true);
              break;
            case kPSEnhanceTypeLighten:
              lightenFilter(true);
              break;
            case kPSEnhanceTypeDocumentLevel1:
              enhanceDocumentLevel1Filter(true);
              break;
            case kPSEnhanceTypeDocumentLevel2:
              enhanceDocumentLevel2Filter(true);
              break;
          }
          return;
        }

        // Example: enhance type undefined, image estimated as a document, and the settings default
        // is level 1, so enhanceDocumentLevel1Filter(true) sets the type and filters.
        if (imageEstimationInfoBean.imageType == PSGlobal.PSImageType.PSImageTypePhotoImage) {
          lightenFilter(true);
        } else if (imageEstimationInfoBean.imageType == PSGlobal.PSImageType.PSImageTypeDocumentImage) {
          if (PSSettings.sharedInstance().defaultDocumentEnhanceType == PSGlobal.PSEnhanceType.kPSEnhanceTypeDocumentLevel1) {
            enhanceDocumentLevel1Filter(true);
          } else {
            enhanceDocumentLevel2Filter(true);
          }
        }
      }
    });
    estimateImageTask.go();
  }

  /**
   * Points the view at the new bitmap before recycling the previous result, so the view no longer
   * references the bitmap being recycled. The previous result is kept if it is the crop itself.
   */
  private void filterDone(Bitmap editedImage, boolean applyNow) {
    filterImageView.setImage(ImageSource.cachedBitmap(editedImage));
    if (resultImage != null && resultImage != cropedImage) {
      CSImageUtil.safeRecycledBitmap(resultImage);
      resultImage = null;
    }
    System.gc();
    resultImage = editedImage;
  }

  /**
   * Builds the filter task matching the page's enhance type, using cropedImage and the page's
   * colour type; success goes to filterDone. Changing only the colour type therefore re-runs the
   * current enhance filter with the new colour.
   */
  private void filterImageBySelectionOption(final boolean applyNow) {
    // With no enhance type yet, the stored colour choice is applied once estimation picks one.
    if (Page.getDocumentProcessInfo().enhanceType == PSGlobal.PSEnhanceType.kPSEnhanceTypeUndefined) {
      return;
    }
    if (mListener != null) {
      mListener.onFilterFragmentStartFilter();
    }
    // Resets the view to the crop and drops the old result, so only cropedImage is shown while the
    // task runs.
    filterImageView.setImage(ImageSource.cachedBitmap(cropedImage));
    if (resultImage != null && resultImage != cropedImage) {
      CSImageUtil.safeRecycledBitmap(resultImage);
      resultImage = null;
    }
    System.gc();

    BaseFilterWork filterWork = null;
    BaseFilterWork.PSFilterListenner listener = new BaseFilterWork.PSFilterListenner() {
      @Override
      public void onFailed(PSException e) {
        if (mListener != null) {
          mListener.onFilterFragmentEndFilter(e);
        }
      }

      @Override
      public void onSucceed(Bitmap bitmap) {
        if (mListener != null) {
          mListener.onFilterFragmentEndFilter(null);
        }
        filterDone(bitmap, applyNow);
      }
    };
    if (Page.getDocumentProcessInfo().enhanceType == PSGlobal.PSEnhanceType.kPSEnhanceTypeOriginal) {
      filterWork = new OriginalFilterWork(cropedImage, Page.getDocumentProcessInfo().colorType, listener);
    } else if (Page.getDocumentProcessInfo().enhanceType == PSGlobal.PSEnhanceType.kPSEnhanceTypeLighten) {
      // Lighten is the only branch that reads the estimate.
      filterWork = new LightenFilterWork(cropedImage, imageEstimationInfoBean.whitePoint, imageEstimationInfoBean.blackPoint, Page.getDocumentProcessInfo().colorType, listener);
    } else if (Page.getDocumentProcessInfo().enhanceType == PSGlobal.PSEnhanceType.kPSEnhanceTypeDocumentLevel1) {
      filterWork = new DocumentEnhancement(cropedImage, PSGlobal.PSEnhanceType.kPSEnhanceTypeDocumentLevel1, Page.getDocumentProcessInfo().colorType, listener);
    } else if (Page.getDocumentProcessInfo().enhanceType == PSGlobal.PSEnhanceType.kPSEnhanceTypeDocumentLevel2) {
      filterWork = new DocumentEnhancement(cropedImage, PSGlobal.PSEnhanceType.kPSEnhanceTypeDocumentLevel2, Page.getDocumentProcessInfo().colorType, listener);
    }
    filterWork.go();
  }

  /**
   * Decodes a backup file through CSImageUtil. On failure it logs, shows an error dialog on the
   * activity and returns null.
   */
  private Bitmap readBitmap(String filePath) {
    Bitmap b;
    try {
      b = CSImageUtil.decodeBitmapFile(filePath, 100000);
      return b;
    } catch (PSException e) {
      e.printStackTrace();
      PSGlobal.PSExceptionDialog(getActivity(), e);
      return null;
    }
  }

  /**
   * Recycles the result and the crop and clears both fields; called from onDestroy.
   */
  private void recycledProcessImages() {
    if (resultImage != null && !resultImage.isRecycled()) {
      CSImageUtil.safeRecycledBitmap(resultImage);
      resultImage = null;
    }
    if (!cropedImage.isRecycled()) {
      CSImageUtil.safeRecycledBitmap(cropedImage);
      cropedImage = null;
    }
  }

  /**
   * Writes the bitmap as JPEG at quality 100. If compression reports failure, or the stream cannot
   * be opened, written or closed, the file is deleted, so callers test file.exists() to know
   * whether the backup is usable.
   */
  private void writeBitmap(Bitmap bitmap, File file) {
    FileOutputStream fos = null;
    try {
      fos = new FileOutputStream(file);
      if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)) {
        file.delete();
      }
      try {
        fos.close();
      } catch (Exception ex) {
        ex.printStackTrace();
        file.delete();
      }
    } catch (Exception ex) {
      ex.printStackTrace();
      if (fos != null) {
        try {
          fos.close();
        } catch (Exception ee) {
          ee.printStackTrace();
        }
      }
      file.delete();
    }
  }

  /**
   * Sets the colour type to full colour and re-filters; if no enhance type is set yet, only the
   * stored choice changes.
   */
  public void colorModeFilter(boolean applyNow) {
    Page.getDocumentProcessInfo().colorType = PSGlobal.PSColorType.kPSColorTypeColor;
    filterImageBySelectionOption(applyNow);
  }

  public void enhanceDocumentLevel1Filter(boolean applyNow) {
    Page.getDocumentProcessInfo().enhanceType = PSGlobal.PSEnhanceType.kPSEnhanceTypeDocumentLevel1;
    filterImageBySelectionOption(applyNow);
  }

  public void enhanceDocumentLevel2Filter(boolean applyNow) {
    Page.getDocumentProcessInfo().enhanceType = PSGlobal.PSEnhanceType.kPSEnhanceTypeDocumentLevel2;
    filterImageBySelectionOption(applyNow);
  }

  public PSGlobal.PSColorType get_colorType() {
    return Page.getDocumentProcessInfo().colorType;
  }

  public PSGlobal.PSEnhanceType get_enhanceType() {
    return Page.getDocumentProcessInfo().enhanceType;
  }

  /**
   * Sets the colour type to grayscale and re-filters under the same rule as colorModeFilter.
   */
  public void grayScaleModeFilter(boolean applyNow) {
    Page.getDocumentProcessInfo().colorType = PSGlobal.PSColorType.kPSColorTypeGrayScale;
    filterImageBySelectionOption(applyNow);
  }

  /**
   * Selects lighten and re-filters; requires imageEstimationInfoBean from a finished estimate.
   */
  public void lightenFilter(boolean applyNow) {
    Page.getDocumentProcessInfo().enhanceType = PSGlobal.PSEnhanceType.kPSEnhanceTypeLighten;
    filterImageBySelectionOption(applyNow);
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // The host activity must implement the listener; otherwise attaching fails with a
    // RuntimeException.
    if (context instanceof FilterFragmentListener) {
      mListener = (FilterFragmentListener) context;
    } else {
      throw new RuntimeException(context.toString()
        + " must implement FilterFragmentListener");
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getArguments();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                           Bundle savedInstanceState) {
    // True only on a fresh start. A restore skips re-filtering because the restored result bitmap
    // already holds the output.
    boolean applyFilter = true;

    if (savedInstanceState != null) {
      applyFilter = false;
      // Reads back the paths written in onSaveInstanceState; a missing key, meaning that backup
      // write failed, leaves that bitmap null.
      Page = savedInstanceState.getParcelable("filterEditingPage");
      String tmpCropImagePath = savedInstanceState.getString("cropedImage");
      if (tmpCropImagePath != null) {
        cropedImage = readBitmap(tmpCropImagePath);
      }
      String tmpResultImagePath = savedInstanceState.getString("resultImage");
      if (tmpResultImagePath != null) {
        resultImage = readBitmap(tmpResultImagePath);
      }
    }

    final View view = inflater.inflate(R.layout.fragment_filter, container,
      false);
    filterImageView = view.findViewById(R.id.filterImageView);

    // Runs once, after the first layout gives the view a size. It shows the result if there is
    // one, otherwise the crop, then applies the stored rotation, unregisters itself and notifies
    // the host.
    view.getViewTreeObserver().addOnGlobalLayoutListener(
      new ViewTreeObserver.OnGlobalLayoutListener() {

        @SuppressWarnings("deprecation")
        @Override
        public void onGlobalLayout() {
          originalWidth = filterImageView.getWidth();
          originalHeight = filterImageView.getHeight();
          if (resultImage != null) {
            filterImageView.setImage(ImageSource.cachedBitmap(resultImage));
          } else {
            filterImageView.setImage(ImageSource.cachedBitmap(cropedImage));
          }

          setPage();
          view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
          if (mListener != null) {
            mListener.onFilterFragmentViewCreated();
          }

        }
      });

    // Estimation starts immediately and does not wait for the layout callback.
    if (applyFilter) {
      estimate(true);
    } else {
      estimate(false);
    }


    return view;
  }

  @Override
  public void onDestroy() {
    recycledProcessImages();
    System.gc();

    super.onDestroy();
  }

  @Override
  public void onDetach() {
    super.onDetach();
    // Cleared so that task callbacks arriving after detach are skipped by the null checks.
    mListener = null;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Normalises the rotation before the page is parcelled.
    saveChange();
    outState.putParcelable("filterEditingPage", Page);
    // Backs up only live bitmaps, and stores a path only if writeBitmap left the file in place.
    if (cropedImage != null && !cropedImage.isRecycled()) {
      File tmpCropImageFile = FileUtil.pathForBackupCropFile();
      writeBitmap(cropedImage, tmpCropImageFile);
      if (tmpCropImageFile.exists()) {
        outState.putString("cropedImage", tmpCropImageFile.getAbsolutePath());
      }
    }
    if (resultImage != null && !resultImage.isRecycled()) {
      File tmpReturnFile = FileUtil.pathForBackupResultFile();
      writeBitmap(resultImage, tmpReturnFile);
      if (tmpReturnFile.exists()) {
        outState.putString("resultImage", tmpReturnFile.getAbsolutePath());
      }
    }

  }

  public void originalImage(boolean applyNow) {
    Page.getDocumentProcessInfo().enhanceType = PSGlobal.PSEnhanceType.kPSEnhanceTypeOriginal;
    filterImageBySelectionOption(applyNow);
  }

  /**
   * A degree of 0 or less is treated as 360 so the result stays non-negative: 0 becomes 360 - 90 =
   * 270, and 180 becomes 90.
   */
  public void rotateLeft(boolean applyNow) {
    float _degree = (Page.getDocumentProcessInfo().userRotateDegree <= 0) ? 360
      : Page.getDocumentProcessInfo().userRotateDegree;
    rotateTo((int) (_degree - 90) % 360, applyNow);
  }

  /**
   * Adds 90 and wraps: 270 becomes 360 % 360 = 0.
   */
  public void rotateRight(boolean applyNow) {
    rotateTo((int) (Page.getDocumentProcessInfo().userRotateDegree + 90) % 360, applyNow);
  }

  /**
   * Applies the orientation to the view as an int and stores the degree in the page; the bitmap is
   * not re-filtered.
   */
  public void rotateTo(float degree, boolean applyNew) {
    filterImageView.setOrientation((int) degree);
    Page.getDocumentProcessInfo().userRotateDegree = degree;
    Page.getDocumentProcessInfo().userRotateDegree = degree;
  }

  /**
   * Blocks input, normalises rotation and stores the colour mode as the default. The enhance type
   * becomes the default only if it is a document level. The save task then gets the page and
   * resultImage. Both outcomes re-enable input; success also deletes the backups and passes the
   * page to the host, and failure passes the exception.
   */
  @SuppressWarnings("deprecation")
  public void save() {
    PSGlobal.PS_DISABLE_USER_INTERACTION(getActivity());
    saveChange();
    if (Page.getDocumentProcessInfo().enhanceType == PSGlobal.PSEnhanceType.kPSEnhanceTypeDocumentLevel1 || Page.getDocumentProcessInfo().enhanceType == PSGlobal.PSEnhanceType.kPSEnhanceTypeDocumentLevel2) {
      PSSettings.sharedInstance().defaultDocumentEnhanceType = (Page.getDocumentProcessInfo().enhanceType);
    }
    PSSettings.sharedInstance().defaultColorMode = (Page.getDocumentProcessInfo().colorType);
    PSSettings.sharedInstance().save();
    if (mListener != null) {
      mListener.onFilterFragmentStartSave();
    }

    CSSaveResultImageTask saveTask = new CSSaveResultImageTask(Page, resultImage, PSSettings.sharedInstance().autoSaveScanToGallery, new CSSaveResultImageTask.PSSaveResultImageTaskListenner() {
      @Override
      public void onFailed(PSException e) {
        PSGlobal.PS_ENABLE_USER_INTERACTION(getActivity());
        if (mListener != null) {
          mListener.onFilterFragmentEndSave(null, e);
        }
      }

      @Override
      public void onSucceed() {
        PSGlobal.PS_ENABLE_USER_INTERACTION(getActivity());
        deleteSavedProcessImages();
        if (mListener != null) {
          mListener.onFilterFragmentEndSave(Page, null);
        }
      }
    });
    saveTask.go();
  }

  public void saveChange() {
    // Wraps the rotation into 0..359 and drops any fraction: -90 % 360 = -90, plus 360 gives 270,
    // and 450 gives 90.
    int tmpRotateDegree = (int) Page.getDocumentProcessInfo().userRotateDegree % 360;
    if (tmpRotateDegree < 0) {
      tmpRotateDegree += 360;
    }
    float newDegree = tmpRotateDegree;
    Page.getDocumentProcessInfo().userRotateDegree = newDegree;
  }

  /**
   * Must be called before the view is created on a fresh start, because onCreateView estimates
   * cropedImage and the layout callback reads Page. The fragment recycles this bitmap in
   * onDestroy.
   */
  public void setPage(Page page, Bitmap cropedImage) {
    this.Page = page;
    this.cropedImage = cropedImage;
  }

  /**
   * Re-applies the stored rotation to the view.
   */
  private void setPage() {
    rotateTo(Page.getDocumentProcessInfo().userRotateDegree, false);
  }

  /**
   * Events come in start/end pairs for estimate, filter and save; each end event carries the
   * exception or null, and onFilterFragmentEndSave carries the page only on success.
   */
  public interface FilterFragmentListener {
    public void onFilterFragmentViewCreated();

    public void onFilterFragmentStartEstimate();

    public void onFilterFragmentEndEstimate(PSException exception);

    public void onFilterFragmentStartFilter();

    public void onFilterFragmentEndFilter(PSException exception);

    public void onFilterFragmentStartSave();

    public void onFilterFragmentEndSave(Page Page,
                                        PSException exception);
  }

}
