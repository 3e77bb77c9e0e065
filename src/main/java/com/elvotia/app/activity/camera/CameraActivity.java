/*
 * Runs an in-app document camera. It builds a Fotoapparat session bound to the preview, starts it
 * shortly after onStart, then reads the camera's capabilities to fill the flash cycle list, the
 * resolution picker and the zoom slider. Each shutter press reserves a Page from
 * PersistenceService, saves the photo to that page's original image path and, once a confirm task
 * succeeds, appends the page to newPageList. Single mode then returns at once, while multi mode
 * keeps shooting until Done is pressed. newPageList and captureMode survive recreation through the
 * saved-state bundle, and updatePresentState redraws the buttons, thumbnail and counter from them
 * after every change.
 */
package com.elvotia.app.activity.camera;

import android.content.Intent;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elvotia.app.PSGlobal;
import com.elvotia.app.PSSettings;
import com.elvotia.app.PersistenceService;
import com.elvotia.app.activity.BaseActivity;
import com.elvotia.app.activity.adapter.ResolutionAdapter;
import com.elvotia.app.model.DocumentModel;
import com.elvotia.app.model.Page;
import com.elvotia.app.task.iolistener.CSConfirmPersistPageTask;
import com.elvotia.app.task.iolistener.PSDeletePageTask;
import com.elvotia.app.util.PSException;
import com.syrivo.document.scanner.R;

import de.hdodenhof.circleimageview.CircleImageView;

import io.fotoapparat.Fotoapparat;
import io.fotoapparat.capability.Capabilities;
import io.fotoapparat.configuration.UpdateConfiguration;
import io.fotoapparat.error.CameraErrorListener;
import io.fotoapparat.exception.camera.CameraException;
import io.fotoapparat.log.LoggersKt;
import io.fotoapparat.parameter.Flash;
import io.fotoapparat.parameter.FocusMode;
import io.fotoapparat.parameter.Resolution;
import io.fotoapparat.parameter.ScaleType;
import io.fotoapparat.parameter.Zoom;
import io.fotoapparat.result.WhenDoneListener;
import io.fotoapparat.selector.FlashSelectorsKt;
import io.fotoapparat.selector.FocusModeSelectorsKt;
import io.fotoapparat.selector.LensPositionSelectorsKt;
import io.fotoapparat.selector.SelectorsKt;
import io.fotoapparat.view.CameraView;
import io.fotoapparat.view.FocusView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Acts as its own accelerometer listener for motion-triggered refocus, and as the
 * ResolutionAdapter click callback for the resolution picker.
 */
public class CameraActivity extends BaseActivity implements SensorEventListener , ResolutionAdapter.positionClick {
    private static final String LOGGING_TAG = "CameraActivity";

    /**
     * The document that captured pages are created for, read from the launching intent and passed
     * to prepareToPersistPage on every shot.
     */
    private DocumentModel document;
    private Fotoapparat fotoapparat;
    private CameraView cameraView;
    private FocusView focusView;
    private View pinchToZoomView;
    private SeekBar zoomSeekBarView;
    private ScaleGestureDetector scaleGestureDetector;
    private ImageView captureView;
    private ImageButton btnTorch;
    private ImageView btnCancel;
    private ImageView captureModeView;
    private ImageView captureDoneView;
    private CircleImageView captureResultView;
    private TextView captureCounter;
    private ProgressBar captureProgressWheel;
    /**
     * Horizontal picker of the offered picture resolutions, backed by adapter and resolutionList.
     */
    public RecyclerView resolutionRecycler;
    private ResolutionAdapter adapter;
    /**
     * The adapter is built with this exact list instance, so setResolution refills it in place.
     * Swapping in a different list object would leave the adapter showing the old one.
     */
    public ArrayList<Resolution> resolutionList = new ArrayList<Resolution>();

    /**
     * Pages captured and confirmed in this session, in capture order. The last entry supplies the
     * thumbnail, and the whole list is returned to the caller under "newPageList".
     */
    private ArrayList<Page> newPageList;
    private PSGlobal.PSCameraShotType captureMode = PSGlobal.PSCameraShotType.kPSCameraShotTypeSingle;

    /**
     * Flash types the camera reports, appended in the order Off, Auto, On, Torch as each is found;
     * the torch button cycles through them in this order.
     */
    private List<PSGlobal.PSCameraFlashType> displayFlashList = new ArrayList<PSGlobal.PSCameraFlashType>();
    /**
     * Picture resolutions with at least one side of 1800 or more, sorted largest first. Positions
     * from the resolution picker index into this list.
     */
    private List<Resolution> displayResolutionList = new ArrayList<Resolution>();

    /**
     * Turned on once the camera lists continuous picture focus and never turned back off;
     * onSensorChanged does nothing while it is false.
     */
    private boolean isSupportContinuousFocusPicture = false;
    private SensorManager sensorMan;
    private Sensor accelerometer;

    /**
     * Shake-detection state: mAccelCurrent and mAccelLast hold the last two acceleration
     * magnitudes, and mAccel is a decaying sum of their differences.
     */
    private float[] mGravity;
    private float mAccel;
    private float mAccelCurrent;
    private float mAccelLast;

    /**
     * Held while setZoom clamps and stores mZoom, so a gesture update and a slider update never
     * interleave.
     */
    private final Object mCameraLock = new Object();
    private Zoom.VariableZoom cameraZoom;
    /**
     * Highest zoom as a multiple of the lowest zoom ratio, for example 4.0 when the ratios run
     * from 100 to 400. mZoom is kept between 1 and this value.
     */
    private float mMaxZoom;
    private float mZoom = 1.f;
    private boolean supportResolution = false;

    /**
     * Set once the capabilities report variable zoom. Until then setZoom ignores every request and
     * the slider stays hidden.
     */
    public boolean supportsVariableZoom = false;

    /**
     * When pages are already captured, back asks whether to discard them instead of leaving
     * silently; otherwise it behaves as the normal back action.
     */
    @Override
    public void onBackPressed()
    {
        if (newPageList.size() > 0) {
            confirmDiscard(newPageList);
        } else {
            super.onBackPressed();
        }
    }
    /**
     * Debounce timestamp shared by all buttons, so a tap within 1000 ms of the last accepted tap
     * on any of them is dropped.
     */
    private long mLastClickTime = 0;
    /**
     * Runs the delayed camera start. onStop clears it so that a start still pending cannot fire
     * after the camera was stopped.
     */
    private final Handler startHandler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The status bar colour API exists from Lollipop on; any error here is printed and skipped
        // so the camera still opens.
        try {
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                window.setStatusBarColor(Color.parseColor("#1b1a18"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        setContentView(R.layout.activity_camera);

        // Starts empty; saved state may replace it further down.
        newPageList = new ArrayList<Page>();

        cameraView = findViewById(R.id.cameraView);
        focusView = findViewById(R.id.focusView);
        pinchToZoomView = findViewById(R.id.pinchToZoomView);
        captureView = findViewById(R.id.capture);
        btnTorch = findViewById(R.id.btnTorch);
        btnCancel = findViewById(R.id.btnCancel);

        zoomSeekBarView = findViewById(R.id.zoomSeekBar);
        captureResultView = findViewById(R.id.captureResult);
        captureModeView = findViewById(R.id.captureMode);
        captureDoneView = findViewById(R.id.captureDone);
        captureCounter = findViewById(R.id.captureCounter);

        resolutionRecycler = findViewById(R.id.recycler_resolusion);
        captureProgressWheel = findViewById(R.id.captureProgressWheel);

        cameraView.setVisibility(View.VISIBLE);
        // The activity itself receives resolutionClick callbacks, and the adapter shares
        // resolutionList.
        adapter = new ResolutionAdapter(this, resolutionList, this);

        // Cancel is debounced, then goes through onBackPressed so the discard confirmation still
        // applies.
        btnCancel.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
             if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                 return;
             }
             mLastClickTime = SystemClock.elapsedRealtime();
            onBackPressed();

         }
        });

        Log.e("size", "onCreate: SIze ==> "+resolutionList.size() );

        resolutionRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        resolutionRecycler.setAdapter(adapter);



        // Back lens; focus prefers continuous picture focus, then auto, then fixed. Flash comes
        // from the saved setting and falls back to off when the camera lacks that mode. Camera
        // errors are logged and shown as a toast.
        fotoapparat = Fotoapparat
                .with(this)
                .into(cameraView)
                .focusView(focusView)
                .previewScaleType(ScaleType.CenterCrop)
                .lensPosition(LensPositionSelectorsKt.back())
                .focusMode(SelectorsKt.firstAvailable(
                        FocusModeSelectorsKt.continuousFocusPicture(),
                        FocusModeSelectorsKt.autoFocus(),
                        FocusModeSelectorsKt.fixed()
                ))
                .flash(
                        SelectorsKt.firstAvailable(
                                getCameraFlash(PSSettings.sharedInstance().defaultCameraFlashType),
                                FlashSelectorsKt.off()
                        )
                )
                .logger(LoggersKt.loggers(
                        LoggersKt.logcat()
                ))
                .cameraErrorCallback(new CameraErrorListener() {
                    @Override
                    public void onError(@NotNull CameraException e) {
                        Log.e("camera", "onError: exception ==> "+ e.getMessage() );
                        PSGlobal.toastError(CameraActivity.this, e.toString());
                    }
                })
                .previewScaleType(ScaleType.CenterInside)
                .photoResolution(new Function1<Iterable<? extends Resolution>, Resolution>() {
                    @Override
                    public Resolution invoke(Iterable<? extends Resolution> resolutions) {
                        List<Resolution> pictureResolutions = convertToPictureResolution(resolutions);
                        sortResolutionList(pictureResolutions);
                        return getDefaultPictureResolution(pictureResolutions);
                    }
                })
                .build()
                ;


        // Each touch goes both to the pinch detector and to the focus view, so a pinch zooms and a
        // tap focuses. Returning true keeps the whole gesture on this view.
        pinchToZoomView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                scaleGestureDetector.onTouchEvent(motionEvent);
                focusView.onTouchEvent(motionEvent);
                return true;
            }
        });
        // The scale factor is relative to the previous event and onZoom multiplies it into mZoom;
        // for example mZoom 2.0 with factor 1.1 gives 2.2.
        scaleGestureDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.OnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
                float v = scaleGestureDetector.getScaleFactor();
                onZoom(v, false);
                return true;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
                float v = scaleGestureDetector.getScaleFactor();
                onZoom(v, true);
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {}
        });

        // The shutter uses the same 1000 ms debounce as the other buttons.
        captureView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                takePictureClicked();
            }
        });

        captureModeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                switchCaptureModeClicked();
            }
        });

        captureDoneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                doneCaptureClicked();
            }
        });

        // Cycles the flash mode to the next entry in displayFlashList, wrapping to the start. With
        // [Off, Auto, On] and the current setting On at index 2, the next index 3 is out of range
        // and becomes 0, which is Off. A setting not in the list gives indexOf -1, so the next
        // index is 0.
        btnTorch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                int newIndex = 0;
                PSSettings settings = PSSettings.sharedInstance();
                PSGlobal.PSCameraFlashType currentType = settings.defaultCameraFlashType;
                int currentIndex = displayFlashList.indexOf(currentType);
                newIndex = currentIndex + 1;
                if (newIndex < 0 || newIndex >= displayFlashList.size()) {
                    newIndex = 0;
                }

                // With an empty list, index 0 is not below the size, so the current type is kept.
                settings.defaultCameraFlashType = (newIndex < displayFlashList.size())?
                        displayFlashList.get(newIndex) : currentType;

                // The choice is saved before it is pushed to the camera, so the next session and
                // the icon refresh both see it.
                settings.save();

                fotoapparat.updateConfiguration(
                        UpdateConfiguration.builder()
                                .flash(
                                        SelectorsKt.firstAvailable(
                                                getCameraFlash(PSSettings.sharedInstance().defaultCameraFlashType),
                                                FlashSelectorsKt.off()
                                        )
                                )
                                .build()
                );

                updatePresentState();
            }
        });

        // The launching intent must carry a "bundle" extra holding a parcelable "document";
        // without that bundle this line fails.
        Intent intent = getIntent();
        Bundle bundle = intent.getBundleExtra("bundle");
        document = bundle.getParcelable("document");

        // After recreation, restores the pages already taken and the shot mode; a missing list
        // becomes empty.
        if (savedInstanceState != null) {
            newPageList = savedInstanceState.getParcelableArrayList("newPageList");
            if (newPageList == null) {
                newPageList = new ArrayList<Page>();
            }
            captureMode = (PSGlobal.PSCameraShotType) savedInstanceState.get("captureMode");
        }
        sensorMan = (SensorManager) getSystemService(SENSOR_SERVICE);
        accelerometer = sensorMan.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        // Both magnitudes are seeded with earth gravity, so a phone held still gives a first delta
        // near zero and no refocus.
        mAccel = 0.00f;
        mAccelCurrent = SensorManager.GRAVITY_EARTH;
        mAccelLast = SensorManager.GRAVITY_EARTH;

        // Draws the buttons for the restored or default state before the camera is running.
        updatePresentState();
    }

    /**
     * Writes the same keys that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelableArrayList("newPageList", newPageList);
        outState.putSerializable("captureMode", captureMode);
        super.onSaveInstanceState(outState);
    }


    /**
     * Delays the camera start by 100 ms through startHandler. The weak reference keeps the posted
     * runnable from holding a finished activity, which is then skipped. Once started, it queries
     * capabilities and registers the accelerometer at UI rate.
     */
    @Override
    public void onStart() {
        super.onStart();
        Log.e("camera", "onStart: " );
        final WeakReference<CameraActivity> weakActivity = new WeakReference<CameraActivity>(this);

        startHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                CameraActivity activity = weakActivity.get();
                if (null != activity) {
                    activity.fotoapparat.start();

                    activity.adjustViewsVisibility();

                    activity.sensorMan.registerListener(activity, accelerometer, SensorManager.SENSOR_DELAY_UI);


                }
            }
        }, 100);
    }

    /**
     * Hides the torch button and zoom slider until the capabilities are known. The capabilities
     * callback may arrive on another thread, so all view work is posted to the UI thread.
     */
    private void adjustViewsVisibility() {
        btnTorch.setVisibility(View.GONE);
        zoomSeekBarView.setVisibility(View.GONE);

        final WeakReference<CameraActivity> weakActivity = new WeakReference<CameraActivity>(this);
        fotoapparat.getCapabilities().whenAvailable(new Function1<Capabilities, Unit>() {
            @Override
            public Unit invoke(final Capabilities capabilities) {
                CameraActivity activity = weakActivity.get();
                if (null == activity) return null;

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if (capabilities!=null) {

                            // The flag is only ever set here, never cleared, so it stays on for
                            // the rest of the activity.
                            boolean isSupportValue = capabilities.getFocusModes().contains((FocusMode.ContinuousFocusPicture.INSTANCE));
                            if(isSupportValue == true) {
                                isSupportContinuousFocusPicture = true;
                            }

                            Zoom zoom = capabilities.getZoom();

                            if (zoom != null && zoom instanceof Zoom.VariableZoom) {
                                CameraActivity activity = CameraActivity.this;
                                activity.supportsVariableZoom = true;
                                CameraActivity.this.cameraZoom = (Zoom.VariableZoom) zoom;
                                // Divides the ratio at the maximum zoom index by the first ratio.
                                // For example, 400 at the top against 100 at index 0 gives 4.0.
                                CameraActivity.this.mMaxZoom = (float)(CameraActivity.this.cameraZoom.getZoomRatios().get(CameraActivity.this.cameraZoom.getMaxZoom())).intValue() /(float)CameraActivity.this.cameraZoom.getZoomRatios().get(0).intValue();

                                // Configures the slider, pushes the current mZoom to the camera,
                                // then moves the slider to match.
                                setupZoomView((Zoom.VariableZoom) zoom);
                                updateZoom();
                                updateZoomView();
                            }

                            // Flash types are appended only when missing, so calling this again on
                            // a later start adds no duplicates; the order of these checks fixes
                            // the cycle order.
                            Set<Flash> flashIds = capabilities.getFlashModes();
                            if (flashIds.contains(Flash.Off.INSTANCE)) {
                                if (!displayFlashList.contains(PSGlobal.PSCameraFlashType.kPSCameraFlashTypeOff)) {
                                    displayFlashList.add(PSGlobal.PSCameraFlashType.kPSCameraFlashTypeOff);
                                }
                            }
                            if (flashIds.contains(Flash.Auto.INSTANCE)) {
                                if (!displayFlashList.contains(PSGlobal.PSCameraFlashType.kPSCameraFlashTypeAuto)) {
                                    displayFlashList.add(PSGlobal.PSCameraFlashType.kPSCameraFlashTypeAuto);
                                }
                            }
                            if (flashIds.contains(Flash.On.INSTANCE)) {
                                if (!displayFlashList.contains(PSGlobal.PSCameraFlashType.kPSCameraFlashTypeOn)) {
                                    displayFlashList.add(PSGlobal.PSCameraFlashType.kPSCameraFlashTypeOn);
                                }
                            }
                            if (flashIds.contains(Flash.Torch.INSTANCE)) {
                                if (!displayFlashList.contains(PSGlobal.PSCameraFlashType.kPSCameraFlashTypeTorch)) {
                                    displayFlashList.add(PSGlobal.PSCameraFlashType.kPSCameraFlashTypeTorch);
                                }
                            }
                            // The torch button appears only when there are at least two modes to
                            // cycle through.
                            btnTorch.setVisibility((displayFlashList.size() > 1)? View.VISIBLE : View.GONE);

                            // Rebuilt on each capabilities result: cleared, copied, filtered to
                            // sizes with a side of 1800 or more, then sorted largest first. For
                            // example, 1920x1080 is kept because its width passes, while 1600x1200
                            // is dropped.
                            Set<Resolution> availableResolutions = capabilities.getPictureResolutions();
                            displayResolutionList.clear();

                            if(availableResolutions!=null) {
                                if (availableResolutions.size() > 0) {
                                    for (Resolution resolution : availableResolutions) {

                                        displayResolutionList.add(resolution);
                                    }
                                    filterResolutionList(1800, displayResolutionList);
                                    sortResolutionList(displayResolutionList);
                                }
                            }

                            // Copies the fresh list into the adapter's list and redraws the
                            // picker.
                            resolutionList = setResolution();
                            adapter.notifyDataSetChanged();
                            boolean isResolutionSupport = displayResolutionList.size() > 1;
                            supportResolution = isResolutionSupport;
                        }


                        // Without variable zoom the slider stays hidden, which the capabilities
                        // branch above never changes.
                        if (!activity.supportsVariableZoom)
                        {
                            CameraActivity.this.zoomSeekBarView.setVisibility(View.GONE);
                        }

                        // Redraws the mode, done, thumbnail and flash icon now that the flash list
                        // is known.
                        updatePresentState();
                    }
                });
                return null;
            }
        });
    }

    /**
     * Cancels any pending delayed start before stopping the camera, so the camera is not started
     * again after being stopped, and stops accelerometer updates.
     */
    @Override
    public void onStop() {
        super.onStop();
        startHandler.removeCallbacksAndMessages(null);
        fotoapparat.stop();
        sensorMan.unregisterListener(this);

    }



    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Computes the magnitude of the acceleration vector and its change since the last event, then
     * folds it into mAccel, which decays by 0.9 on each event. Held still, each delta is about 0,
     * so mAccel shrinks toward 0. A jolt from 9.81 to 10.5 adds 0.69, which passes 0.25 and
     * re-applies the focus configuration.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
        {
            if(isSupportContinuousFocusPicture) {
                mGravity = event.values.clone();
                // Shake detection
                float x = mGravity[0];
                float y = mGravity[1];
                float z = mGravity[2];
                mAccelLast = mAccelCurrent;
                mAccelCurrent = (float) Math.sqrt(x * x + y * y + z * z);
                float delta = mAccelCurrent - mAccelLast;
                mAccel = mAccel * 0.9f + delta;

                // Make this higher or lower according to how much
                // motion you want to detect
                if (Math.abs(mAccel) > 0.25) {
                    System.out.println("zzzz :" + mAccel);
                    // Re-sends the same focus preference as in onCreate on every event above the
                    // threshold.
                    fotoapparat.updateConfiguration(
                            UpdateConfiguration.builder()
                                    .focusMode(SelectorsKt.firstAvailable(
                                            FocusModeSelectorsKt.continuousFocusPicture(),
                                            FocusModeSelectorsKt.autoFocus(),
                                            FocusModeSelectorsKt.fixed()
                                    ))
                                    .build()
                    );
                }
            }
        }
    }



    /**
     * Uses the plural title, message and button text when more than one page is pending; only the
     * positive button deletes anything.
     */
    private void confirmDiscard(final ArrayList<Page> pages) {
        confirmDialog(
                pages.size() > 1 ? PSGlobal.PSLocalizedString(R.string.DISCARD_ALL) : PSGlobal.PSLocalizedString(R.string.DISCARD),
                PSGlobal.PSLocalizedString(pages.size() > 1 ? R.string.CONFIRM_DISCARD_ALL : R.string.CONFIRM_DISCARD),
                pages.size() > 1 ? PSGlobal.PSLocalizedString(R.string.DISCARD_ALL) : PSGlobal.PSLocalizedString(R.string.DISCARD),
                android.R.string.cancel,
                new PSDialogListener() {
                    @Override
                    public void onPositive() {
                        doDiscard(pages);
                    }

                    @Override
                    public void onNegative() {}
                });
    }

    /**
     * Input is blocked while the pages are deleted, and the activity finishes whether deletion
     * succeeds or fails, without setting a result.
     */
    private void doDiscard(final ArrayList<Page> pages) {
        PSGlobal.PS_DISABLE_USER_INTERACTION(this);
        PSDeletePageTask task = new PSDeletePageTask(pages, false, new PSDeletePageTask.PSDeletePageTaskListenner() {
            @Override
            public void onFailed(PSException exception) {
                PSGlobal.PS_ENABLE_USER_INTERACTION(CameraActivity.this);
                finish();
            }

            @Override
            public void onSucceed() {
                PSGlobal.PS_ENABLE_USER_INTERACTION(CameraActivity.this);
                finish();
            }
        });
        task.go();
    }

    /**
     * Copies the library's iterable into a mutable list so it can be sorted in place.
     */
    private List<Resolution> convertToPictureResolution(Iterable<? extends Resolution>  input) {
        List<Resolution> result = new ArrayList<>();
        for (Resolution resolution : input) {
            result.add(resolution);
        }

        return result;
    }

    /**
     * Walks backwards so that removing an entry never shifts an unvisited index. An entry is
     * dropped only when both sides are below minSide.
     */
    private void filterResolutionList(int minSide, List<Resolution> resolutionList) {
        for (int i = resolutionList.size() - 1; i >= 0; i--) {
            Resolution res = resolutionList.get(i);
            if (res.width <minSide && res.height < minSide ) {
                resolutionList.remove(i);
            }
        }
    }

    /**
     * Orders sizes largest first, mainly by width, with height as the second factor. Because the
     * width gap is weighted by ten, a height gap more than ten times larger decides the order:
     * 2000x1000 against 1999x1100 gives -10+100, so 1999x1100 sorts first.
     */
    private void sortResolutionList(List<Resolution> resolutionList) {
        Collections.sort(resolutionList, new Comparator<Resolution>() {
            @Override
            public int compare(Resolution res1, Resolution res2) {
                int result = (res2.width - res1.width) * 10 + (res2.height - res1.height);
                return result;
            }
        });
    }

    /**
     * Expects a list sorted largest first and returns null when it is empty. An exact match with
     * the saved width and height wins. Failing that, the scan runs from the smallest size upward
     * and takes the first 4:3 size at least as large as the saved one. If neither is found, the
     * largest size is used.
     */
    private Resolution getDefaultPictureResolution(List<Resolution> pictureResolutions) {
        int selectW = PSSettings.sharedInstance().selectCustomCameraPictureResWidth;
        int selectH = PSSettings.sharedInstance().selectCustomCameraPictureResHeight;

        if (pictureResolutions.size() <= 0) {
            return null;
        }

        for (Resolution res : pictureResolutions) {
            if (res.width == selectW && res.height == selectH) {
                return res;
            }
        }

        // looking for a better one
        for (int i = pictureResolutions.size() - 1; i >= 0; i--) {
            // For example, with a saved 1920x1080 that is not offered, 1920x1440 qualifies because
            // 1920*3 equals 1440*4 and both sides are large enough.
            Resolution res = pictureResolutions.get(i);
            if (res.width >= selectW && res.height >= selectH && res.width*3 == res.height * 4) {
                return res;
            }
        }

        return pictureResolutions.get(0);
    }

    /**
     * Maps the saved flash setting to a Fotoapparat selector, defaulting to off for any unmatched
     * case.
     */
    private Function1 getCameraFlash(PSGlobal.PSCameraFlashType type) {
        Function1 result = FlashSelectorsKt.off();
        switch (type) {
            case kPSCameraFlashTypeOff:
                result = FlashSelectorsKt.off();
                break;
            case kPSCameraFlashTypeAuto:
                result = FlashSelectorsKt.autoFlash();
                break;
            case kPSCameraFlashTypeOn:
                result = FlashSelectorsKt.on();
                break;
            case kPSCameraFlashTypeTorch:
                result = FlashSelectorsKt.torch();
                break;
        }
        return result;
    }

    /**
     * Maps each flash type to its button icon, defaulting to the flash-off icon.
     */
    private int getCameraFlashImageResource(PSGlobal.PSCameraFlashType type) {
        int result = R.drawable.ic_flash_off;
        switch (type) {
            case kPSCameraFlashTypeOff:
                result = R.drawable.ic_flash_off;
                break;
            case kPSCameraFlashTypeAuto:
                result = R.drawable.baseline_flash_auto_24;
                break;
            case kPSCameraFlashTypeOn:
                result = R.drawable.baseline_flash_on_24;
                break;
            case kPSCameraFlashTypeTorch:
                result = R.drawable.baseline_flash_torch_24;
                break;
        }
        return result;
    }


    /**
     * Toggles between single and multi shot, then redraws so the mode icon and Done button follow.
     */
    private void switchCaptureModeClicked() {
        if (captureMode == PSGlobal.PSCameraShotType.kPSCameraShotTypeSingle) {
            captureMode = PSGlobal.PSCameraShotType.kPSCameraShotTypeMulti;
        } else {
            captureMode = PSGlobal.PSCameraShotType.kPSCameraShotTypeSingle;
        }
        updatePresentState();
    }

    /**
     * In multi mode with at least one page, the mode button is replaced by Done; otherwise the
     * mode button shows. The last page's thumbnail and the page count appear once a page exists.
     * INVISIBLE is used instead of GONE so the layout keeps its space.
     */
    private void updatePresentState() {
        boolean showCaptureModeView = !(captureMode == PSGlobal.PSCameraShotType.kPSCameraShotTypeMulti && newPageList.size() >= 1);
        boolean showCaptureDoneView = !showCaptureModeView;

        captureModeView.setImageResource((captureMode == PSGlobal.PSCameraShotType.kPSCameraShotTypeSingle)? R.drawable.capture_single_page : R.drawable.ic_file_double);
        captureModeView.setVisibility((showCaptureModeView)? View.VISIBLE : View.INVISIBLE);
        captureDoneView.setVisibility((showCaptureDoneView)? View.VISIBLE : View.INVISIBLE);

        boolean showThumbNailView = false;
        if (newPageList.size() >= 1) {
            showThumbNailView = true;
            Page thumbnailPage = newPageList.get(newPageList.size() - 1);
            captureResultView.setImageURI(Uri.parse("file://" + thumbnailPage.absoluteThumbnailImagePath().getAbsolutePath()));
        }
        captureResultView.setVisibility((showThumbNailView)? View.VISIBLE : View.INVISIBLE);
        captureCounter.setVisibility((showThumbNailView)? View.VISIBLE : View.INVISIBLE);
        captureCounter.setText("" + newPageList.size());

        btnTorch.setImageResource(getCameraFlashImageResource(PSSettings.sharedInstance().defaultCameraFlashType));

        btnTorch.setImageResource(getCameraFlashImageResource(PSSettings.sharedInstance().defaultCameraFlashType));
    }

    private void doneCaptureClicked() {
        doneCapture();
    }

    /**
     * Hands every captured page back to the caller with RESULT_OK and closes.
     */
    private void doneCapture() {

        Intent data = new Intent();
        data.putParcelableArrayListExtra("newPageList", newPageList);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Blocks input and shows progress before shooting. A page is reserved first so the photo has a
     * file path to be saved to. The completion callback may run off the UI thread, so its work is
     * posted to the UI thread, and it is skipped if the activity is gone.
     */
    private void takePictureClicked() {

        PSGlobal.PS_DISABLE_USER_INTERACTION(this);
        captureProgressWheel.setVisibility(View.VISIBLE);

        final Page capturedPage = PersistenceService.sharedInstance().prepareToPersistPage(document);
        final WeakReference<CameraActivity> weakActivity = new WeakReference<CameraActivity>(this);
        fotoapparat.takePicture()
                .saveToFile(capturedPage.absoluteOriginalImagePath())
                .whenDone(new WhenDoneListener<Unit>() {
                    @Override
                    public void whenDone(@Nullable Unit unit) {
                        final CameraActivity activity = weakActivity.get();

                        if (null == activity) {
                            return;
                        }

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                captureProgressWheel.setVisibility(View.INVISIBLE);


                                boolean process = true;

                                // A missing or zero-length file counts as a failed capture.
                                File f = capturedPage.absoluteOriginalImagePath();
                                if (!f.exists() || f.length() <= 0) {
                                    process = false;
                                }

                                if (process) {
                                        // On success the page joins newPageList; single mode then
                                        // returns at once, while multi mode only redraws. On
                                        // failure only input is re-enabled and the page is not
                                        // added.
                                        CSConfirmPersistPageTask task = new CSConfirmPersistPageTask(capturedPage, new CSConfirmPersistPageTask.PSConfirmPersistPageTaskListenner() {
                                            @Override
                                            public void onFailed(PSException exception) {
                                                PSGlobal.PS_ENABLE_USER_INTERACTION(activity);
                                            }

                                            @Override
                                            public void onSucceed(Page page) {
                                                newPageList.add(capturedPage);

                                                if (captureMode == PSGlobal.PSCameraShotType.kPSCameraShotTypeSingle) {
                                                    doneCapture();
                                                } else {

                                                    updatePresentState();

                                                }

                                                PSGlobal.PS_ENABLE_USER_INTERACTION(activity);
                                            }
                                        });
                                        task.go();

                                } else {
                                    // Releases the reserved page and removes any partial file.
                                    // Errors here are printed so that input is still re-enabled
                                    // below.
                                    try {
                                        Log.e("PersistenceService", "run: PersistenceService" );
                                        PersistenceService.sharedInstance().canceledToPersistPage(capturedPage);
                                        if (f.exists()) {
                                            f.delete();
                                        }
                                    } catch (PSException e) {
                                        e.printStackTrace();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    PSGlobal.PS_ENABLE_USER_INTERACTION(activity);

                                    // Earlier pages are still returned. With none, the in-app
                                    // camera setting is switched off and saved, and the activity
                                    // closes without a result.
                                    if (newPageList.size() > 0) {
                                        doneCapture();
                                    } else {
                                        Log.e("appcamera", "pickNewPageFromCamera: DONE" );
                                        PSGlobal.toastWarning(activity, "in-app camera seems not supported, switch to camera app.");
                                        PSSettings.sharedInstance().useInAppCamera = false;
                                        PSSettings.sharedInstance().save();
                                        finish();
                                    }
                                }
                            }
                        });
                    }
                });
    }


    /**
     * The slider runs from 0 to 100 and maps linearly onto 1 to mMaxZoom. Only user drags apply,
     * so programmatic setProgress calls do not loop back. For example, with mMaxZoom 4, progress
     * 50 gives 1+3*0.5=2.5.
     */
    private void setupZoomView(Zoom.VariableZoom availableZoom) {
        zoomSeekBarView.setMax(100);
        zoomSeekBarView.setVisibility(View.VISIBLE);
        zoomSeekBarView.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    float value = (float)((mMaxZoom - 1.f) * progress / 100.f) + 1.f;
                    setZoom(value);
                }
            }
        });
    }

    /**
     * Saves the chosen size so that getDefaultPictureResolution finds it as an exact match. The
     * camera is then stopped and started again so the new configuration takes effect.
     */
    private void setPictureResolution(Resolution resolution) {

        PSSettings.sharedInstance().selectCustomCameraPictureResWidth = resolution.width;
        PSSettings.sharedInstance().selectCustomCameraPictureResHeight = resolution.height;
        PSSettings.sharedInstance().save();


        fotoapparat.updateConfiguration(
                UpdateConfiguration.builder()
                        .photoResolution(new Function1<Iterable<? extends Resolution>, Resolution>() {

                            @Override
                            public Resolution invoke(Iterable<? extends Resolution> resolutions) {
                                List<Resolution> pictureResolutions = convertToPictureResolution(resolutions);
                                sortResolutionList(pictureResolutions);
                                return getDefaultPictureResolution(pictureResolutions);
                            }
                        })
                        .build()
        );
        fotoapparat.stop();
        fotoapparat.start();
    }

    /**
     * Multiplies the current zoom by the gesture factor, then moves the slider to match.
     */
    public void onZoom(float v, boolean set) {
        setZoom(mZoom * v);
        updateZoomView();
    }

    /**
     * Clamps the value to the range 1 to mMaxZoom and pushes it to the camera only when it differs
     * from the stored zoom.
     */
    private void setZoom(float value) {
        if (supportsVariableZoom) {
            synchronized (mCameraLock) {
                if (value < 1.f) {
                    value = 1.f;
                }
                if (value > mMaxZoom) {
                    value = mMaxZoom;
                }
                if (mZoom != value) {
                    mZoom = value;
                    updateZoom();
                }
            }
        }
    }

    /**
     * Converts the zoom multiple to the library's 0-to-1 fraction; for example, 2.5 out of a
     * maximum of 4 gives (2.5-1)/(4-1)=0.5.
     */
    private void updateZoom() {
        fotoapparat.setZoom((float)((mZoom - 1.f) / (mMaxZoom - 1.f)));
    }

    /**
     * Uses the same fraction as updateZoom, scaled to the slider's 0 to 100 range and floored, so
     * 0.5 gives 50.
     */
    private void updateZoomView() {
        float zoomValue = (float)(mZoom - 1.f) / (mMaxZoom - 1.f);
        zoomSeekBarView.setProgress((int)Math.floor(zoomValue*100));
    }

    /**
     * Refills the adapter-backed list in place from displayResolutionList and returns that same
     * instance.
     */
    private ArrayList<Resolution> setResolution()
    {
        Log.e("resolution", "onCreate: SIze ==> "+displayResolutionList.size() );

        // the adapter shows this list, so rebuild it instead of appending on every start
        resolutionList.clear();
        for (int i = 0; i < displayResolutionList.size(); i++)
        {
                resolutionList.add(displayResolutionList.get(i));
        }


        Log.e("resolution", "onCreate: list SIze ==> "+resolutionList.size() );


        return resolutionList;
    }

    /**
     * The position comes from the adapter over resolutionList, which holds the same entries in the
     * same order as displayResolutionList.
     */
    @Override
    public void resolutionClick(int position) {
        Log.e("resolution", "resolutionClick: SIZE ==> "+displayResolutionList.size());
        Log.e("resolution", "resolutionClick: Positon ==> "+position);
        setPictureResolution(displayResolutionList.get(position));
    }


}
