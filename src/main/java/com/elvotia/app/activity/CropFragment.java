/*
 * Shows a page's original image in an on-screen editor so the user can drag four corner handles
 * and four edge handles to pick the page's crop quadrilateral, then runs TransformPageTask to
 * produce the cropped bitmap. onCreateView converts the dp sizes, decodes originalImage, adds a
 * PageAdjustView and registers a layout listener that keeps calling setPage until it returns true.
 * setPage builds the smaller displayImage and imageScale, then either loads the saved
 * DocumentProcessInfo or starts PSDetectPageBorderTask. Handle positions live in view pixels,
 * while the cornerXxx fields and the saved userSelectRect are in original-image pixels;
 * saveLayerPoint and save move values from one space to the other. Progress is reported to the
 * host through the activity methods named in CropFragmentListener.
 */
package com.elvotia.app.activity;

import static com.elvotia.app.PSGlobal.PageAdjustViewSelectMode.PageAdjustViewSelectModeFixToFitImage;
import static com.elvotia.app.PSGlobal.PageAdjustViewSelectMode.PageAdjustViewSelectModeUserAdjustableRect;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;

import com.elvotia.app.MainApplication;
import com.elvotia.app.PSGlobal;
import com.elvotia.app.PSGlobal.PageAdjustViewSelectMode;
import com.elvotia.app.model.DocumentProcessInfoModel;
import com.elvotia.app.model.Line;
import com.elvotia.app.model.Page;
import com.elvotia.app.model.Point;
import com.elvotia.app.model.Rect;
import com.elvotia.app.task.PSDetectPageBorderTask;
import com.elvotia.app.task.TransformPageTask;
import com.elvotia.app.util.CSImageUtil;
import com.elvotia.app.util.ImageViewUtil;
import com.elvotia.app.util.MathUtil;
import com.elvotia.app.util.PSException;
import com.elvotia.app.util.UnitUtil;
import com.syrivo.document.scanner.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Keeps originalImage, displayImage and the magnifier snapshot for its whole life and recycles
 * them in onDestroy or after a successful crop, so each bitmap has one owner and must not be
 * recycled elsewhere.
 */
public class CropFragment extends Fragment {

    /// Parent
    private ImageProcessingActivity mActivity;

    /**
     * Every one of these six method names is called on mActivity by this fragment or its view, so
     * the host receives all of them.
     */
    public interface CropFragmentListener {
        public void onCropViewCreated();
        public void onCropStart();
        public void onCropFail(PSException e);
        public void onCropSuccess(Bitmap bitmap);
        public void onBorderDeteced();

        public void onAdjustPageViewDidChangedSelectMode();
    }

    /**
     * Must run before the first onCreateView on a fresh start, because onCreateView reads Page's
     * image path at once; after recreation the parcel saved in onSaveInstanceState replaces
     * whatever was set here.
     */
    public void setPage(Page page) {
        Page = page;
    }

    /// Data
    public Page Page;
    /**
     * Full-resolution source in original-image pixels, the space of every saved corner; set to
     * null after a successful crop that returns a different bitmap.
     */
    private Bitmap originalImage;
    /**
     * Either the very same object as originalImage or a resized copy of it; onDestroy tells the
     * two cases apart by identity.
     */
    private Bitmap displayImage;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // A restored page wins over any page set earlier, and it carries the corners and rotation
        // that onSaveInstanceState saved.
        if (savedInstanceState != null) {
            Page = (Page) savedInstanceState.getParcelable("cropEditingPage");
        }

        // These sizes must be set before the PageAdjustView below is constructed, since its
        // constructor gives BORDER_LINE_WIDTH and the magnifier widths to its paints; until this
        // runs every size is 0.
        Context context = MainApplication.Companion.getAppContext();
        IMAGE_VIEW_BORDER                   = UnitUtil.convertDpToPixel(5, context);
        BORDER_LINE_WIDTH                   = UnitUtil.convertDpToPixel(2, context);
        CORNNER_WIDTH                       = UnitUtil.convertDpToPixel(10, context);
        CORNNER_DRAG_WIDTH                  = UnitUtil.convertDpToPixel(60, context);
        CORNNER_LINE_WIDTH                  = UnitUtil.convertDpToPixel(0, context);
        RESIZE_BORDER_WIDTH                 = UnitUtil.convertDpToPixel(9, context);
        DISTANCE_BORDER                     = UnitUtil.convertDpToPixel(30, context);
        DISTANCE_SNAP                       = UnitUtil.convertDpToPixel(3.5f, context);
        MANIFING_BORDER_STROKE_WIDTH        = UnitUtil.convertDpToPixel(3, context);
        MANIFING_CENTER_STROKE_WIDTH        = UnitUtil.convertDpToPixel(1.5f, context);

        // Decoded only when absent, so a rebuilt view reuses the bitmap. On a decode error a
        // dialog is shown and originalImage stays null; setPage then returns false and the layout
        // listener stays registered.
        if (originalImage == null) {
            try {
                originalImage = CSImageUtil.decodeBitmapFile(Page.absoluteOriginalImagePath().getAbsolutePath(), 100000);
            } catch (PSException e) {
                PSGlobal.PSExceptionDialog(this.getActivity(), e);
            }
        }

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_crop, container, false);

        final FrameLayout frameLayout = view.findViewById(R.id.container);
        // The view gets mActivity as its context; onAttach has set it by now, as attach comes
        // before view creation.
        pageAdjustView = new PageAdjustView(mActivity,null);
        pageAdjustView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        frameLayout.addView(pageAdjustView);
        final ViewTreeObserver observer = frameLayout.getViewTreeObserver();
        // setPage needs the view's measured width and height, so it runs on layout. The listener
        // is removed only after setPage returns true; on false or an exception it stays and tries
        // again on the next layout pass, which stops border detection from starting twice.
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                boolean isFinished = false;
                try {
                    isFinished = pageAdjustView.setPage();
                } catch (PSException e) {
                    PSGlobal.PSExceptionDialog(mActivity, e);
                }

                if (isFinished) {
                    frameLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });

        if (mActivity != null) mActivity.onCropViewCreated();

        return view;
    }

    @Override
    public void onDestroy() {
        // A separate resized copy is recycled here; when displayImage is originalImage itself,
        // only the originalImage check below may release it.
        if (displayImage != null && displayImage != originalImage) {
            CSImageUtil.safeRecycledBitmap(displayImage);
            displayImage = null;
        }

        // originalImage is recycled only when the page has process info with fixToFitImage false;
        // with no info, or in fit-to-image mode, the bitmap is left as it is.
        if (this.Page.getDocumentProcessInfo() != null && this.Page.getDocumentProcessInfo().fixToFitImage == false) {
            if (originalImage != null) {
                CSImageUtil.safeRecycledBitmap(originalImage);
                originalImage = null;
            }
        }
        // The magnifier snapshot taken in onDraw from the view's drawing cache.
        if(bitmap != null){
            CSImageUtil.safeRecycledBitmap(bitmap);
            bitmap = null;
        }
        System.gc();

        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the current mode, rotation and corners into Page's process info first, so the
        // parcel carries the user's edits.
        this.saveChange();
        outState.putParcelable("cropEditingPage", Page);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // Any host that is not an ImageProcessingActivity stops the attach with a
        // RuntimeException, since every callback goes through that type.
        if (!(activity instanceof ImageProcessingActivity)) {
            throw new RuntimeException(activity.toString() + " must ImageProcessingActivity");
        }

        // Cleared again in onDetach, which is why each late callback from a task or touch checks
        // mActivity for null.
        mActivity = (ImageProcessingActivity) activity;
    }

    /**
     * The task gets Page as it stands: touch handling only updates the cornerXxx fields, and
     * Page's process info changes only when save runs. After a successful crop that returns a new
     * bitmap, originalImage is null.
     */
    public void startCrop() {
        if(mActivity != null) mActivity.onCropStart();

        new TransformPageTask(Page, originalImage, new TransformPageTask.TransformPageTaskListenner() {
            @Override
            public void onFailed(PSException exception) {
                if(mActivity != null) mActivity.onCropFail(exception);
            }

            @Override
            public void onSucceed(Bitmap newImage) {
                // The task may hand back the very bitmap it got; recycling it in that case would
                // destroy the result passed to onCropSuccess.
                if (originalImage != newImage) {
                    CSImageUtil.safeRecycledBitmap(originalImage);
                    originalImage = null;
                }
                if(mActivity != null) mActivity.onCropSuccess(newImage);
            }
        }).go();
    }

    /**
     * Returns false when the view has not been built yet or when Page has no process info;
     * otherwise it returns the result of PageAdjustView.save.
     */
    public boolean saveChange() {
        if (this.pageAdjustView != null) {
            return this.pageAdjustView.save();
        }
        return false;
    }

    /**
     * A draggable handle. Handles are compared by identity throughout, and touchesMoved sometimes
     * gives a handle a new Point object, so code must not keep a reference to a position across
     * moves.
     */
    public class PSLayer {
        public Point position;

        public PSLayer(Point position) {
            this.position = position;
        }
    }

    /*
     - Super User interface for page manual adjust
     */
    public class PageAdjustView extends AppCompatImageView {
        /**
         * Corner fields below are in original-image pixels; the PSLayer positions are in this
         * view's unrotated coordinates.
         */
        public Context appContext = MainApplication.Companion.getAppContext();
        /**
         * Only when true does onDraw draw the outline and handles; it becomes true once process
         * info is loaded or detection succeeds.
         */
        public boolean hasDetectedInfo;
        public Point cornerTopLeft;
        public Point cornerTopRight;
        public Point cornerBottomLeft;
        public Point cornerBottomRight;
        /**
         * Ratio of displayImage size to originalImage size along the longer side, set in setPage
         * and used by both point transforms.
         */
        public float imageScale;
        /**
         * Kept in 0 to 359 by rotateTo; rotateLeft and rotateRight step it by 90.
         */
        public float userRotateDegree;
        /**
         * View scale applied with the rotation so a quarter-turned image still fits; onDraw
         * divides stroke and handle sizes by it so they look the same on screen.
         */
        public float rotationScale;

        /**
         * Fit-to-image puts the handles on the full image bounds; user-adjustable uses the saved
         * corner fields.
         */
        public PageAdjustViewSelectMode currentSelectMode = PageAdjustViewSelectModeUserAdjustableRect;
        public PSLayer cornerTopLeftLayer;
        public PSLayer cornerTopRightLayer;
        public PSLayer cornerBottomLeftLayer;
        public PSLayer cornerBottomRightLayer;

        public PSLayer midLeftLayer;
        public PSLayer midTopLayer;
        public PSLayer midRightLayer;
        public PSLayer midBottomLayer;

        /**
         * Non-null only from touch-down to touch-up or cancel; onDraw shows the magnifier only
         * while it is one of the four corners.
         */
        public PSLayer currentLayer;

        private Paint currentDraw;
        private Paint currentFill;
        /**
         * Difference between the grabbed handle and the finger at touch-down, so a corner keeps
         * that gap instead of jumping under the finger.
         */
        public float offsetX, offsetY;

        // calculated data
        // left - top - right - bottom
        public PSLayer bottomEdgeLeftLayer = null;
        /**
         * Edge line coefficients filled by MathUtil.lineToCartesianLineEquation at touch-down from
         * the current corners; an edge drag rewrites only the line of the edge being moved.
         */
        public float[] bottomLineEquation = new float[3];
        public PSLayer bottomEdgeRightLayer = null;

        public float[] leftLineEquation = new float[3];

        private PointF touchPos;

        /**
         * Reset on each magnifier draw to scale and move the snapshot shader; paint is replaced by
         * the shader paint when the snapshot is taken.
         */
        private Matrix matrix;
        private Paint paint;

        /**
         * True while a finger is down; the first frame drawn in this state takes the magnifier
         * snapshot.
         */
        private boolean zooming;

        /**
         * Magnifier - phóng to ảnh
         */
        public float magnifierSize = UnitUtil.convertDpToPixel(120, appContext);

        /**
         * Circle radius in dp-derived pixels; with magnifierSize twice this value, the crosshair
         * spans the whole circle.
         */
        public float magnifierRadius = UnitUtil.convertDpToPixel(60, appContext);

        private Paint magnifingBorderPaint;
        private Paint magnifingCenterPaint;

        /**
         * Start of the current gesture; touchesMoved measures edge drags from it, and touchesEnded
         * compares it with the lift point.
         */
        public Point touchDownPoint;

        /**
         * Corner snapshots taken at touch-down; edge drags add the finger offset to these.
         */
        public Point bottomEdgeLeftAnchor = new Point();
        public Point bottomEdgeRightAnchor = new Point();

        public Point topEdgeLeftAnchor = new Point();
        public Point topEdgeRightAnchor = new Point();

        /**
         * One path reused for each outline draw and reset before every use.
         */
        public Path outlinePath = new Path();

        public float[] rightLineEquation = new float[3];

        public PSLayer topEdgeLeftLayer = null;
        public float[] topLineEquation = new float[3];
        public PSLayer topEdgeRightLayer = null;



        private float dotProduct(Point p1, Point p2) {
            return p1.x * p2.x + p1.y * p2.y;
        }

        /**
         * Euclidean distance; distancePoint below yields the same value with the subtraction
         * reversed.
         */
        private float distance(Point a, Point b) {
            return (float)Math.sqrt(Math.pow(b.x - a.x, 2.0) + Math.pow(b.y - a.y, 2.0));
        }

        private float distancePoint(Point a, Point b) {
            return (float)Math.sqrt(Math.pow(a.x - b.x, 2.0) + Math.pow(a.y - b.y, 2.0));
        }

        /**
         * Projects pt onto the segment and clamps to its ends. For segment (0,0)-(10,0): pt (4,3)
         * gives c1 40, c2 100, b 0.4, foot (4,0), distance 3; pt (-2,1) gives c1 -20, so the
         * distance to l1, about 2.24; pt (12,0) gives c1 120 ≥ c2, so the distance to l2, 2. A
         * zero-length segment makes c1 and c2 both 0 and returns the distance to l1.
         */
        private float distanceToLineSegment(Point pt, Point l1, Point l2) {
            Point v = new Point(l2.x - l1.x, l2.y-l1.y);
            Point w = new Point(pt.x - l1.x, pt.y - l1.y);

            float c1 = this.dotProduct(w, v);
            float c2 = this.dotProduct(v, v);

            if (c1 <= 0) {
                return this.distance(pt, l1);
            }

            if (c2 <= c1) {
                return this.distance(pt, l2);
            }

            float b = c1 / c2;
            Point pb  = new Point(l1.x + b * v.x, l1.y + b * v.y);
            return this.distance(pt, pb);
        }

        /**
         * Maps a point in original-image pixels to view coordinates. It first scales by imageScale
         * into displayImage pixels, keeping the fraction.
         */
        private Point transformPoint(Point p) {

            // For example, with imageScale 0.5 an original point (2000,1000) becomes bitmap point
            // (1000,500) before ImageViewUtil places it in the view.
            float[] viewCoordinate = ImageViewUtil.getViewCoordinate(this, p.x * imageScale, p.y * imageScale);
            Point point = new Point(viewCoordinate[0], viewCoordinate[1]);
            return point;
        }

        /**
         * Converts all four corners of an original-pixel rect into view coordinates for the
         * handles.
         */
        private Rect transformPSRect(Rect rect) {
            Rect rc = new Rect();
            rc.topLeft      = transformPoint(rect.topLeft);
            rc.topRight     = transformPoint(rect.topRight);
            rc.bottomLeft   = transformPoint(rect.bottomLeft);
            rc.bottomRight  = transformPoint(rect.bottomRight);
            return rc;
        }

        /**
         * Inverse of transformPoint. It maps view to displayImage pixels, then divides by
         * imageScale to get original-image pixels. A round trip through both functions leaves a
         * point where it was.
         */
        private Point inverseTransformPoint(Point point) {
            float[] bitmapCoordinate = ImageViewUtil.getBitmapCoordinate(this, point.x, point.y);
            Point p = new Point(bitmapCoordinate[0], bitmapCoordinate[1]);
            // For example, a view point that maps to bitmap (480,360) with imageScale 0.48 is
            // stored as (1000,750) in original pixels.
            p.x /= imageScale;
            p.y /= imageScale;
            return p;
        }

        /**
         * Converts all four corners of a view-coordinate rect back to original-image pixels.
         */
        private Rect inverseTransformPSRect(Rect rect) {
            Rect rc = new Rect();
            rc.topLeft      = inverseTransformPoint(rect.topLeft);
            rc.topRight     = inverseTransformPoint(rect.topRight);
            rc.bottomLeft   = inverseTransformPoint(rect.bottomLeft);
            rc.bottomRight  = inverseTransformPoint(rect.bottomRight);
            return rc;
        }

        /**
         * Built in code by onCreateView, after the fragment's dp sizes are set, since the paints
         * below read them.
         */
        public PageAdjustView(Context context, @Nullable AttributeSet attrs) {
            super(context, attrs);



            setBackgroundColor(Color.rgb(0, 0, 0));
            // onDraw builds this view's drawing cache; with a software layer the cache is marked valid before it is
            // drawn, so that nested draw does not build it again (on a hardware-accelerated window it recursed).
            setLayerType(LAYER_TYPE_SOFTWARE, null);
            // Starts upright and unscaled; setPage later applies the saved or detected rotation
            // through rotateTo.
            this.userRotateDegree = 0;
            this.rotationScale = 1;
            // One stroke paint draws the outline and all eight handle squares; onDraw resets its
            // width each frame for the current rotationScale.
            this.currentDraw = new Paint();
            this.currentDraw.setDither(true);
            this.currentDraw.setColor(Color.parseColor("#50C4A4"));
            this.currentDraw.setStyle(Paint.Style.STROKE);
            this.currentDraw.setStrokeJoin(Paint.Join.ROUND);
            this.currentDraw.setStrokeCap(Paint.Cap.ROUND);
            this.currentDraw.setStrokeWidth(BORDER_LINE_WIDTH);
            this.currentDraw.setAntiAlias(true);

            this.currentFill = new Paint();
            this.currentFill.setDither(true);
            this.currentFill.setColor(Color.TRANSPARENT);
            this.currentFill.setStyle(Paint.Style.FILL);

            // Border and crosshair paints for the magnifier; onDraw also rescales their widths by
            // rotationScale.
            this.magnifingBorderPaint = new Paint();
            this.magnifingBorderPaint.setDither(true);
            this.magnifingBorderPaint.setColor(Color.parseColor("#50C4A4"));
            this.magnifingBorderPaint.setStyle(Paint.Style.STROKE);
            this.magnifingBorderPaint.setStrokeWidth(MANIFING_BORDER_STROKE_WIDTH);
            this.magnifingBorderPaint.setAntiAlias(true);

            this.magnifingCenterPaint = new Paint();
            this.magnifingCenterPaint.setDither(true);
            this.magnifingCenterPaint.setColor(Color.parseColor("#50C4A4"));
            this.magnifingCenterPaint.setStyle(Paint.Style.STROKE);
            this.magnifingCenterPaint.setStrokeJoin(Paint.Join.ROUND);
            this.magnifingCenterPaint.setStrokeCap(Paint.Cap.ROUND);
            this.magnifingCenterPaint.setStrokeWidth(MANIFING_CENTER_STROKE_WIDTH);
            this.magnifingCenterPaint.setAntiAlias(true);

            // All eight handles start at (0,0) and get real positions only from
            // updateLayerPositionByRect or dragging.
            this.cornerTopLeftLayer = new PSLayer(new Point());
            this.cornerTopRightLayer = new PSLayer(new Point());
            this.cornerBottomLeftLayer = new PSLayer(new Point());
            this.cornerBottomRightLayer = new PSLayer(new Point());

            this.midLeftLayer = new PSLayer(new Point());
            this.midTopLayer = new PSLayer(new Point());
            this.midRightLayer = new PSLayer(new Point());
            this.midBottomLayer = new PSLayer(new Point());

            this.touchPos = new PointF(0, 0);

            this.matrix = new Matrix();
            this.paint = new Paint();

            this.zooming = false;

            // Only posts an invalidate; the snap flag is not read in its body.
            updatePresentState(false);

            // Stores the finger position for magnifier placement, then routes the four handled
            // actions; returning true on down makes later moves come to this listener, and any
            // other action code returns false.
            this.setOnTouchListener(new OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    touchPos.x = event.getX();
                    touchPos.y = event.getY();

                    // Down invalidates after setting zooming so the next onDraw can take the
                    // magnifier snapshot.
                    if(event.getAction() == MotionEvent.ACTION_DOWN) {
                        zooming = true;
                        invalidate();

                        touchesBegan(event);
                        return  true;
                    } else if(event.getAction() == MotionEvent.ACTION_MOVE) {
                        zooming = true;
                        touchesMoved(event);
                        return  true;
                    } else if(event.getAction() == MotionEvent.ACTION_UP) {
                        zooming = false;
                        invalidate();
                        touchesEnded(event);

                        return  true;
                    } else if(event.getAction() == MotionEvent.ACTION_CANCEL) {
                        zooming = false;
                        invalidate();
                        touchesCancelled(event);
                        return  true;
                    }
                    return false;
                }
            });
        }

        /**
         * Returns the handle nearest to point among all eight, with no radius limit, so any touch
         * grabs some handle and the result is never null. The sort and swaps only set the scan
         * order, since the same eight objects are always compared.
         */
        private PSLayer tappedLayerAtPoint(Point point) {
            // sort corner by Y value
            ArrayList<PSLayer> cornerLayers = new ArrayList<>();
            cornerLayers.add(this.cornerTopLeftLayer);
            cornerLayers.add(this.cornerTopRightLayer);
            cornerLayers.add(this.cornerBottomLeftLayer);
            cornerLayers.add(this.cornerBottomRightLayer);
            Collections.sort(cornerLayers, new Comparator<PSLayer>() {
                @Override
                public int compare(PSLayer layer1, PSLayer layer2) {
                    // The cast truncates, so corners less than one pixel apart in y compare equal,
                    // e.g. 10.7 - 10.2 gives 0; Collections.sort is stable, so such ties keep
                    // insertion order.
                    return (int)(layer1.position.y - layer2.position.y);
                }
            });

            PSLayer topLeftLayer        = cornerLayers.get(0);
            PSLayer topRightLayer       = cornerLayers.get(1);
            PSLayer bottomLeftLayer     = cornerLayers.get(2);
            PSLayer bottomRightLayer    = cornerLayers.get(3);

            // order each pair so that the layer with the larger x comes first
            if (topLeftLayer.position.x < topRightLayer.position.x) {
                PSLayer temp = topLeftLayer;
                topLeftLayer = topRightLayer;
                topRightLayer = temp;
            }

            if (bottomLeftLayer.position.x < bottomRightLayer.position.x) {
                PSLayer temp = bottomLeftLayer;
                bottomLeftLayer = bottomRightLayer;
                bottomRightLayer = temp;
            }

            // Mid handles come first, so with the strict comparison below they win exact distance
            // ties against corners.
            ArrayList<PSLayer> allLayers = new ArrayList<>();
            allLayers.add(this.midLeftLayer);
            allLayers.add(this.midTopLayer);
            allLayers.add(this.midRightLayer);
            allLayers.add(this.midBottomLayer);

            allLayers.add(bottomLeftLayer);
            allLayers.add(bottomRightLayer);

            allLayers.add(topLeftLayer);
            allLayers.add(topRightLayer);

            // A starting value larger than any on-screen distance, so the first handle checked
            // always replaces the default.
            float minDistance = 999999;
            PSLayer currentTouchedLayer = this.midLeftLayer;
            for(PSLayer layer : allLayers) {
                float d = distancePoint(point, layer.position);
                if(d < minDistance) {
                    currentTouchedLayer = layer;
                    minDistance = d;
                }
            }

            return currentTouchedLayer;
        }

        /**
         * Grabs the nearest handle and, for an edge handle, works out which corners form each edge
         * from their current positions rather than their names, so edges stay right after corners
         * have been dragged past each other.
         */
        private void touchesBegan(MotionEvent event) {
            Point point = new Point(event.getX(), event.getY());

            this.touchDownPoint = point;

            PSLayer layer = tappedLayerAtPoint(point);

            this.currentLayer = layer;

            if (this.currentLayer != null) {
                this.offsetX = this.currentLayer.position.x - point.x;
                this.offsetY = this.currentLayer.position.y - point.y;

                if (layer == this.cornerTopLeftLayer ||
                    layer == this.cornerTopRightLayer ||
                    layer == this.cornerBottomLeftLayer ||
                    layer == this.cornerBottomRightLayer) {
                    // do nothing
                } else {

                    // pre-calculated line equation
                    // sort corner by Y value
                    ArrayList<PSLayer> cornerLayers = new ArrayList<>();
                    cornerLayers.add(this.cornerTopLeftLayer);
                    cornerLayers.add(this.cornerTopRightLayer);
                    cornerLayers.add(this.cornerBottomLeftLayer);
                    cornerLayers.add(this.cornerBottomRightLayer);

                    Collections.sort(cornerLayers, new Comparator<PSLayer>() {
                        @Override
                        public int compare(PSLayer layer1, PSLayer layer2) {
                            return (int)(layer1.position.y - layer2.position.y);
                        }
                    });

                    PSLayer topLeftLayer        = cornerLayers.get(0);
                    PSLayer topRightLayer       = cornerLayers.get(1);
                    PSLayer bottomLeftLayer     = cornerLayers.get(2);
                    PSLayer bottomRightLayer    = cornerLayers.get(3);

                    if (topLeftLayer.position.x < topRightLayer.position.x) {
                        this.topEdgeLeftLayer   = topLeftLayer;
                        this.topEdgeRightLayer  = topRightLayer;
                    } else {
                        this.topEdgeLeftLayer   = topRightLayer;
                        this.topEdgeRightLayer  = topLeftLayer;
                    }

                    if (bottomLeftLayer.position.x < bottomRightLayer.position.x) {
                        this.bottomEdgeLeftLayer    = bottomLeftLayer;
                        this.bottomEdgeRightLayer   = bottomRightLayer;
                    } else {
                        this.bottomEdgeLeftLayer    = bottomRightLayer;
                        this.bottomEdgeRightLayer   = bottomLeftLayer;
                    }

                    // These snapshots are the edge corners at touch-down, and every move is
                    // measured from them, so a drag never builds on its own earlier steps.
                    this.topEdgeLeftAnchor = this.topEdgeLeftLayer.position.clone();
                    this.topEdgeRightAnchor = this.topEdgeRightLayer.position.clone();
                    this.bottomEdgeLeftAnchor = this.bottomEdgeLeftLayer.position.clone();
                    this.bottomEdgeRightAnchor = this.bottomEdgeRightLayer.position.clone();

                    // The four edge lines through those ends; a later edge drag moves one line and
                    // intersects it with the two lines beside it.
                    MathUtil.lineToCartesianLineEquation(this.topEdgeLeftLayer.position, this.topEdgeRightLayer.position, this.topLineEquation);
                    MathUtil.lineToCartesianLineEquation(this.bottomEdgeLeftLayer.position, this.bottomEdgeRightLayer.position, this.bottomLineEquation);

                    MathUtil.lineToCartesianLineEquation(this.topEdgeLeftLayer.position, this.bottomEdgeLeftLayer.position, this.leftLineEquation);
                    MathUtil.lineToCartesianLineEquation(this.topEdgeRightLayer.position, this.bottomEdgeRightLayer.position, this.rightLineEquation);

                }
            }
        }

        /**
         * Moves the grabbed handle. A corner follows the finger plus its offset. An edge handle
         * shifts its edge by the finger offset from touch-down, slides the ends along the two
         * edges beside it, may snap to a detected line, and rebuilds the two corners as
         * intersections.
         */
        private void touchesMoved(MotionEvent event) {
            if (this.currentLayer == null) {
                return;
            }

            Point point = new Point(event.getX(), event.getY());
            // Offsets from touch-down, not from the last event, so each move starts again from the
            // anchors.
            float dx = point.x - touchDownPoint.x;
            float dy = point.y - touchDownPoint.y;

            PSLayer layer = this.currentLayer;

            if (layer == this.cornerTopLeftLayer || layer == this.cornerTopRightLayer || layer == this.cornerBottomLeftLayer || layer == this.cornerBottomRightLayer) {

                layer.position.x = point.x + this.offsetX;
                layer.position.y = point.y + this.offsetY;

            } else if (layer == this.midLeftLayer || layer == this.midRightLayer) {

                if (layer == this.midLeftLayer) {

                    // Both ends move by dx and take their y from the top or bottom line, so they
                    // stay on those edges; e.g. anchor x 100 with dx 20 puts the top end at x 120.
                    float x1 = this.topEdgeLeftAnchor.x + dx;
                    float y1 = MathUtil.cartesianEquationGetY(this.topLineEquation, x1);
                    Point touchPoint1 = new Point(x1, y1);
                    Point newPoint1 = touchPoint1;

                    float x2 = this.bottomEdgeLeftAnchor.x + dx;
                    float y2 = MathUtil.cartesianEquationGetY(this.bottomLineEquation, x2);
                    Point touchPoint2 = new Point(x2, y2);
                    Point newPoint2 = touchPoint2;

                    // The midpoint of the moved edge is tested against each detected left line
                    // mapped into view coordinates; within DISTANCE_SNAP, the bottom end takes
                    // that line's p2, and as the loop goes on, the last matching line decides.
                    Point touchPoint = new Point((touchPoint1.x + touchPoint2.x)/2, (touchPoint1.y + touchPoint2.y)/2);

                    for (int index=0; Page.getDocumentProcessInfo() != null && index < Page.getDocumentProcessInfo().leftLines.size(); index++) {
                        Line line = Page.getDocumentProcessInfo().leftLines.get(index);

                        Point p1 = transformPoint(line.p1);
                        Point p2 = transformPoint(line.p2);
                        float d = distanceToLineSegment(touchPoint, p1, p2);
                        if (d <= DISTANCE_SNAP) {
                            newPoint2 = p2;
                        }
                    }

                    Point point1 = new Point(newPoint1.x, newPoint1.y);
                    Point point2 = new Point(newPoint2.x, newPoint2.y);

                    // The corners are placed where the new left line meets the top and bottom
                    // lines; when intersectPoint reports no crossing, that corner keeps its
                    // previous position.
                    MathUtil.lineToCartesianLineEquation(point1, point2, this.leftLineEquation);

                    Point topY = new Point(0, 0);
                    Point bottomY = new Point(0, 0);
                    if (MathUtil.intersectPoint(this.leftLineEquation, this.topLineEquation, topY)) {
                        this.topEdgeLeftLayer.position = new Point(topY.x, topY.y);
                    }

                    if (MathUtil.intersectPoint(this.leftLineEquation, this.bottomLineEquation, bottomY)) {
                        this.bottomEdgeLeftLayer.position = new Point(bottomY.x, bottomY.y);
                    }
                } else if (layer == this.midRightLayer) {

                    // The right edge reads y from the first two coefficients directly; the snap
                    // loop below stops at the first matching line and takes both of its end
                    // points.
                    float x1 = this.topEdgeRightAnchor.x + dx;
                    float y1 = this.topLineEquation[0] * x1 + this.topLineEquation[1];
                    Point touchPoint1 = new Point(x1, y1);
                    Point newPoint1 = touchPoint1;

                    float x2 = this.bottomEdgeRightAnchor.x + dx;
                    float y2 = this.bottomLineEquation[0] * x2 + this.bottomLineEquation[1];
                    Point touchPoint2 = new Point(x2, y2);
                    Point newPoint2 = touchPoint2;

                    Point touchPoint = new Point((touchPoint1.x + touchPoint2.x)/2, (touchPoint1.y + touchPoint2.y)/2);

                    for (int i=0; Page.getDocumentProcessInfo() != null && i < Page.getDocumentProcessInfo().rightLines.size(); i++) {
                        Line line = Page.getDocumentProcessInfo().rightLines.get(i);
                        Point p1 = transformPoint(line.p1);
                        Point p2 = transformPoint(line.p2);
                        float d = distanceToLineSegment(touchPoint, p1, p2);
                        if (d <= DISTANCE_SNAP) {
                            newPoint1 = p1;
                            newPoint2 = p2;
                            break;
                        }
                    }

                    Point point1 = new Point(newPoint1.x, newPoint1.y);
                    Point point2 = new Point(newPoint2.x, newPoint2.y);

                    MathUtil.lineToCartesianLineEquation(point1, point2, this.rightLineEquation);

                    Point topY = new Point();
                    Point bottomY = new Point();
                    if (MathUtil.intersectPoint(this.rightLineEquation, this.topLineEquation, topY)) {
                        this.topEdgeRightLayer.position = new Point(topY.x, topY.y);
                    }

                    if (MathUtil.intersectPoint(this.rightLineEquation, this.bottomLineEquation, bottomY)) {
                        this.bottomEdgeRightLayer.position = new Point(bottomY.x, bottomY.y);
                    }
                }
            } else if (layer == this.midTopLayer || layer == this.midBottomLayer) {

                if (layer == this.midTopLayer) {

                    // Top edge: both ends move by dy and take their x from the left or right line,
                    // so they stay on those edges.
                    float y1 = this.topEdgeLeftAnchor.y + dy;
                    float x1 = MathUtil.cartesianEquationGetX(this.leftLineEquation, y1);
                    Point touchPoint1 = new Point(x1, y1);
                    Point newPoint1 = touchPoint1;


                    float y2 = this.topEdgeRightAnchor.y + dy;
                    float x2 = MathUtil.cartesianEquationGetX(this.rightLineEquation, y2);

                    Point touchPoint2 = new Point(x2, y2);
                    Point newPoint2 = touchPoint2;

                    Point touchPoint = new Point((touchPoint1.x + touchPoint2.x)/2, (touchPoint1.y + touchPoint2.y)/2);

                    // Within DISTANCE_SNAP of a detected top line, the right end takes that line's
                    // p2; the last matching line decides.
                    for (int i=0; Page.getDocumentProcessInfo() != null && i < Page.getDocumentProcessInfo().topLines.size(); i++) {
                        Line line = Page.getDocumentProcessInfo().topLines.get(i);
                        Point p1 = transformPoint(line.p1);
                        Point p2 = transformPoint(line.p2);
                        float d = distanceToLineSegment(touchPoint, p1, p2);
                        if (d <= DISTANCE_SNAP) {
                            newPoint2 = p2;
                        }
                    }

                    Point point1 = new Point(newPoint1.x, newPoint1.y);
                    Point point2 =  new Point(newPoint2.x, newPoint2.y);

                    MathUtil.lineToCartesianLineEquation(point1, point2, this.topLineEquation);

                    Point topLeft = new Point();
                    Point topRight = new Point();
                    if (MathUtil.intersectPoint(this.leftLineEquation, this.topLineEquation, topLeft)) {
                        this.topEdgeLeftLayer.position = new Point(topLeft.x, topLeft.y);
                    }

                    if (MathUtil.intersectPoint(this.rightLineEquation, this.topLineEquation, topRight)) {
                        this.topEdgeRightLayer.position = new Point(topRight.x, topRight.y);
                    }
                } else if (layer == this.midBottomLayer){

                    // Bottom edge: same as the top edge, using the bottom anchors and the detected
                    // bottom lines.
                    float y1 = this.bottomEdgeLeftAnchor.y + dy;
                    float x1 = MathUtil.cartesianEquationGetX(this.leftLineEquation, y1);
                    Point touchPoint1 = new Point(x1, y1);
                    Point newPoint1 = touchPoint1;


                    float y2 = this.bottomEdgeRightAnchor.y + dy;
                    float x2 = MathUtil.cartesianEquationGetX(this.rightLineEquation, y2);

                    Point touchPoint2 = new Point(x2, y2);
                    Point newPoint2 = touchPoint2;

                    Point touchPoint = new Point((touchPoint1.x + touchPoint2.x)/2, (touchPoint1.y + touchPoint2.y)/2);

                    for (int i=0; Page.getDocumentProcessInfo() != null && i < Page.getDocumentProcessInfo().bottomLines.size(); i++) {
                        Line line = Page.getDocumentProcessInfo().bottomLines.get(i);
                        Point p1 = transformPoint(line.p1);
                        Point p2 = transformPoint(line.p2);
                        float d = distanceToLineSegment(touchPoint, p1, p2);
                        if (d <= DISTANCE_SNAP) {
                            newPoint2 = p2;
                        }
                    }

                    Point point1 = new Point(newPoint1.x, newPoint1.y);
                    Point point2 = new Point(newPoint2.x, newPoint2.y);

                    MathUtil.lineToCartesianLineEquation(point1, point2, this.bottomLineEquation);

                    Point bottomLeft = new Point();
                    Point bottomRight = new Point();
                    if (MathUtil.intersectPoint(this.leftLineEquation, this.bottomLineEquation, bottomLeft)) {
                        this.bottomEdgeLeftLayer.position = new Point(bottomLeft.x, bottomLeft.y);
                    }

                    if (MathUtil.intersectPoint(this.rightLineEquation, this.bottomLineEquation, bottomRight)) {
                        this.bottomEdgeRightLayer.position = new Point(bottomRight.x, bottomRight.y);
                    }
                }
            }

            // The mid handles are rebuilt from the corners after any kind of drag, e.g. top-left
            // (100,100) and bottom-left (90,400) put the left handle at (95,250).
            Rect rect = Rect.rectFromPoint(this.cornerTopLeftLayer.position, this.cornerTopRightLayer.position, this.cornerBottomLeftLayer.position, this.cornerBottomRightLayer.position);

            this.midLeftLayer.position.x = (rect.topLeft.x + rect.bottomLeft.x)/2;
            this.midLeftLayer.position.y = (rect.topLeft.y + rect.bottomLeft.y)/2;

            this.midTopLayer.position.x = (rect.topLeft.x + rect.topRight.x)/2;
            this.midTopLayer.position.y = (rect.topLeft.y + rect.topRight.y)/2;

            this.midRightLayer.position.x = (rect.topRight.x + rect.bottomRight.x)/2;
            this.midRightLayer.position.y = (rect.topRight.y + rect.bottomRight.y)/2;

            this.midBottomLayer.position.x = (rect.bottomLeft.x + rect.bottomRight.x)/2;
            this.midBottomLayer.position.y = (rect.bottomLeft.y + rect.bottomRight.y)/2;

            postInvalidate();
        }

        /**
         * Ends a drag: clearing currentLayer hides the magnifier, and saveLayerPoint stores the
         * corners in original pixels without touching Page. If Point.equals reports the lift point
         * differs from touch-down, the mode becomes user-adjustable and the host is told; a tap
         * keeps the mode.
         */
        private void touchesEnded(MotionEvent event) {
            this.currentLayer = null;
            // end moving

            saveLayerPoint();

            Point point = new Point(event.getX(), event.getY());

            if (!this.touchDownPoint.equals(point)) {
                this.currentSelectMode = PageAdjustViewSelectModeUserAdjustableRect;
                if (mActivity != null) mActivity.onAdjustPageViewDidChangedSelectMode();
            }
        }

        /**
         * Same handling as touchesEnded, so a cancelled drag keeps the handles where the last move
         * left them.
         */
        private void touchesCancelled(MotionEvent event) {
            this.currentLayer = null;
            // end moving

            saveLayerPoint();

            Point point = new Point(event.getX(), event.getY());

            if (!this.touchDownPoint.equals(point)) {
                this.currentSelectMode = PageAdjustViewSelectModeUserAdjustableRect;
                if (mActivity != null) mActivity.onAdjustPageViewDidChangedSelectMode();
            }
        }

        /**
         * Each corner field gets a new Point in original-image pixels; these fields are what save
         * writes and what user-adjustable mode restores.
         */
        private void saveLayerPoint() {
            this.cornerTopLeft      = inverseTransformPoint(this.cornerTopLeftLayer.position);
            this.cornerTopRight     = inverseTransformPoint(this.cornerTopRightLayer.position);
            this.cornerBottomLeft   = inverseTransformPoint(this.cornerBottomLeftLayer.position);
            this.cornerBottomRight  = inverseTransformPoint(this.cornerBottomRightLayer.position);
        }

        public PageAdjustViewSelectMode selectMode() {
            return currentSelectMode;
        }

        /**
         * Writes into the existing handle Points and sets each mid handle to the average of its
         * two corners, e.g. top-left (100,100) and top-right (300,120) give the top handle
         * (200,110).
         */
        private void updateLayerPositionByRect(Rect rect, boolean snap) {
            this.cornerTopLeftLayer.position.x = rect.topLeft.x;
            this.cornerTopLeftLayer.position.y = rect.topLeft.y;

            this.cornerTopRightLayer.position.x = rect.topRight.x;
            this.cornerTopRightLayer.position.y = rect.topRight.y;

            this.cornerBottomLeftLayer.position.x = rect.bottomLeft.x;
            this.cornerBottomLeftLayer.position.y = rect.bottomLeft.y;

            this.cornerBottomRightLayer.position.x = rect.bottomRight.x;
            this.cornerBottomRightLayer.position.y = rect.bottomRight.y;

            this.midLeftLayer.position.x = (rect.topLeft.x + rect.bottomLeft.x) / 2;
            this.midLeftLayer.position.y = (rect.topLeft.y + rect.bottomLeft.y) / 2;

            this.midTopLayer.position.x = (rect.topLeft.x + rect.topRight.x) / 2;
            this.midTopLayer.position.y = (rect.topLeft.y + rect.topRight.y) / 2;

            this.midRightLayer.position.x = (rect.topRight.x + rect.bottomRight.x) / 2;
            this.midRightLayer.position.y = (rect.topRight.y + rect.bottomRight.y) / 2;

            this.midBottomLayer.position.x = (rect.bottomLeft.x + rect.bottomRight.x) / 2;
            this.midBottomLayer.position.y = (rect.bottomLeft.y + rect.bottomRight.y) / 2;
        }

        private void updatePresentState(boolean snap) {
            postInvalidate();
        }

        /**
         * Switching to fit-to-image moves only the handles and leaves the corner fields alone, so
         * switching back restores the user's last quadrilateral; saveLayerPoint then rebuilds
         * those fields from the handles.
         */
        public void toggleSelectMode(boolean animation) {
            if (this.currentSelectMode == PageAdjustViewSelectModeFixToFitImage) {
                this.currentSelectMode = PageAdjustViewSelectModeUserAdjustableRect;
                showUserAdjustableRect(Rect.rectFromPoint(this.cornerTopLeft, this.cornerTopRight, this.cornerBottomLeft, this.cornerBottomRight), animation);
                saveLayerPoint();
            } else if (this.currentSelectMode == PageAdjustViewSelectModeUserAdjustableRect) {
                setSelectMode(PageAdjustViewSelectModeFixToFitImage, animation);
            }
        }

        /**
         * Places the handles at the given original-pixel rect mapped into view coordinates,
         * redraws and tells the host the mode changed.
         */
        private void showUserAdjustableRect(Rect rect, boolean animation) {
            Rect pageRect = transformPSRect(rect);
            updateLayerPositionByRect(pageRect, animation);

            updatePresentState(true);

            if (mActivity != null) {
                mActivity.onAdjustPageViewDidChangedSelectMode();
            }
        }

        /**
         * Handles go to the full original image bounds mapped into the view; redrawing is left to
         * the caller, e.g. setSelectMode.
         */
        private void showFixToFitImage(boolean animation) {
            float originWidth = originalImage.getWidth();
            float originHeight = originalImage.getHeight();

            Rect rect = Rect.rectFromPoint(new Point(0, 0), new Point(originWidth, 0), new Point(originWidth, originHeight), new Point(0, originHeight));

            Rect pageRect = transformPSRect(rect);

            updateLayerPositionByRect(pageRect, animation);

            if (mActivity != null) {
                mActivity.onAdjustPageViewDidChangedSelectMode();
            }
        }

        /**
         * The cast drops any fraction; e.g. from 0 this asks for -90, which rotateTo turns into
         * 270.
         */
        public void rotateLeft(boolean animate) {
            rotateTo((int)(this.userRotateDegree - 90), animate);
        }

        public void rotateRight(boolean animate) {
            rotateTo((int)(this.userRotateDegree + 90), animate);
        }

        /**
         * Normalises the angle to 0 to 359, e.g. -90 becomes 270 and 450 becomes 90, then rotates
         * and scales the fragment's pageAdjustView, which is this view, so handle coordinates stay
         * in unrotated view space.
         */
        public void rotateTo(float degree, boolean animate) {
            float _userRotateDegree = degree % 360;
            if (_userRotateDegree < 0) {
                _userRotateDegree += 360;
            }

            float _rotationScale = 1;
            if ((Math.abs(_userRotateDegree % 180)) == 0) {
                _rotationScale = 1;
            } else {
                // For a quarter turn the displayed image's width and height swap on screen, so a
                // scale is chosen to fit the swapped size. Example: view 1080x1920 and image shown
                // 1080x810: 1080*1080/810 = 1440 is not above 1920, so the scale is 1080/810 ≈
                // 1.33, giving 1080 wide and 1440 high.
                float[] viewCoordinate1 = ImageViewUtil.getViewCoordinate(this, 0, 0);
                float[] viewCoordinate2 = ImageViewUtil.getViewCoordinate(this, displayImage.getWidth(), displayImage.getHeight());
                Point topLeft = new Point(viewCoordinate1[0], viewCoordinate1[1]);
                Point bottomRight = new Point(viewCoordinate2[0], viewCoordinate2[1]);

                float imageWidth = bottomRight.x - topLeft.x;
                float imageHeight = bottomRight.y - topLeft.y;
                float pageAdjustViewWidth = pageAdjustView.getWidth();
                float pageAdjustViewHeight = pageAdjustView.getHeight();
                // fit the rotated image into the view
                if (pageAdjustViewWidth * imageWidth / imageHeight > pageAdjustViewHeight) {
                    _rotationScale = pageAdjustViewHeight / imageWidth;
                } else {
                    _rotationScale = pageAdjustViewWidth / imageHeight;
                }
            }

            if (animate) {
                final float rotationDegree = _userRotateDegree;
                final float rotationScale = _rotationScale;
                // Input is blocked while animating and allowed again in the end action; with a
                // zero duration the change is immediate, but userRotateDegree and rotationScale
                // still change only when that action runs.
                PSGlobal.PS_DISABLE_USER_INTERACTION(mActivity);
                pageAdjustView.animate().rotation(_userRotateDegree).scaleX(_rotationScale).scaleY(_rotationScale).setDuration(0).setInterpolator(new AccelerateInterpolator()).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        userRotateDegree = rotationDegree;
                        PageAdjustView.this.rotationScale = rotationScale;
                        pageAdjustView.invalidate();
                        PSGlobal.PS_ENABLE_USER_INTERACTION(mActivity);
                    }
                }).start();
            } else {
                // The unanimated path sets the view properties and both fields at once, which
                // setPage relies on before placing handles.
                pageAdjustView.setScaleX(_rotationScale);
                pageAdjustView.setScaleY(_rotationScale);
                pageAdjustView.setRotation(_userRotateDegree);
                this.userRotateDegree = _userRotateDegree;
                this.rotationScale = _rotationScale;
                pageAdjustView.invalidate();
            }
        }

        /**
         * Callers must make sure Page has process info, since it is read without a null check. The
         * corner fields end up as the same Point objects held by userSelectRect.
         */
        private void loadDetectRectInfo() {
            DocumentProcessInfoModel documentProcessInfo = Page.getDocumentProcessInfo();

            this.currentSelectMode = documentProcessInfo.fixToFitImage ? PageAdjustViewSelectMode.PageAdjustViewSelectModeFixToFitImage : PageAdjustViewSelectMode.PageAdjustViewSelectModeUserAdjustableRect;

            this.userRotateDegree = documentProcessInfo.userRotateDegree;

            Rect userSelectRect = documentProcessInfo.userSelectRect;
            this.cornerTopLeft      = userSelectRect.topLeft;
            this.cornerTopRight     = userSelectRect.topRight;
            this.cornerBottomLeft   = userSelectRect.bottomLeft;
            this.cornerBottomRight  = userSelectRect.bottomRight;
        }

        /**
         * Writes mode and rotation to Page's process info; the cast comes before the modulo, so
         * 450.7 becomes 450 and then 90, and -90 becomes 270. Corners are written only in
         * user-adjustable mode and only when all four exist; in fit-to-image mode the stored rect
         * stays as it was.
         */
        public boolean save() {
            DocumentProcessInfoModel documentProcessInfo = Page.getDocumentProcessInfo();

            if (documentProcessInfo == null) {
                return false;
            }

            documentProcessInfo.fixToFitImage = this.currentSelectMode == PageAdjustViewSelectMode.PageAdjustViewSelectModeFixToFitImage;

            int userRotate = (int)this.userRotateDegree % 360;
            if (userRotate < 0) {
                userRotate += 360;
            }
            documentProcessInfo.userRotateDegree = userRotate;

            if (!documentProcessInfo.fixToFitImage) {
                if (this.cornerTopLeft != null && this.cornerTopRight != null && this.cornerBottomLeft != null && this.cornerBottomRight != null) {
                    Point _tl, _tr, _bl, _br;
                    _tl = this.cornerTopLeft;
                    _tr = this.cornerTopRight;
                    _bl = this.cornerBottomLeft;
                    _br = this.cornerBottomRight;

                    Rect rect = Rect.rectFromPoint(_tl, _tr, _bl, _br);

                    Rect userSelectRect = documentProcessInfo.userSelectRect;

                    userSelectRect.topLeft      = rect.topLeft;
                    userSelectRect.topRight     = rect.topRight;
                    userSelectRect.bottomLeft   = rect.bottomLeft;
                    userSelectRect.bottomRight  = rect.bottomRight;
                }
            }

            return true;
        }

        /**
         * Returns false only when there is no image, which keeps the layout listener trying. With
         * a view of size 0 the display limit falls back to 800; e.g. a 4000x3000 original in a
         * 1080x1920 view is resized to fit 1920, and a copy 1920 wide gives imageScale 0.48.
         */
        public boolean setPage() throws PSException {
            if (originalImage == null) {
                return false;
            }

            int imageWidth = originalImage.getWidth();
            int imageHeight = originalImage.getHeight();
            int maxSize = Math.max(imageWidth, imageHeight);

            int viewMaxSize = Math.max(getWidth(), getHeight());
            if (viewMaxSize == 0) {
                viewMaxSize = 800;
            }
            if (viewMaxSize < maxSize) {
                displayImage = CSImageUtil.resizeImage(originalImage, viewMaxSize, viewMaxSize);
            } else {
                displayImage = originalImage;
            }

            this.imageScale = imageWidth > imageHeight ? (float)displayImage.getWidth() / imageWidth : (float)displayImage.getHeight() / imageHeight;

            // The new bitmap is set on the view before any handle is placed, since the transforms
            // map between this view and the bitmap it shows.
            setImageBitmap(displayImage);

            // if Page have DocumentProcessInfo, load the detected Rect from it
            this.hasDetectedInfo = Page.getDocumentProcessInfo() != null;
            if (this.hasDetectedInfo) {
                loadDetectRectInfo();

                // Rotation is applied at once, and the handles are placed from a message posted
                // with no delay, so placement runs after this layout callback returns.
                rotateTo(this.userRotateDegree, false);
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (currentSelectMode == PageAdjustViewSelectMode.PageAdjustViewSelectModeFixToFitImage) {
                            setSelectMode(PageAdjustViewSelectMode.PageAdjustViewSelectModeFixToFitImage, false);

                        } else if (currentSelectMode == PageAdjustViewSelectMode.PageAdjustViewSelectModeUserAdjustableRect) {
                            setSelectMode(PageAdjustViewSelectMode.PageAdjustViewSelectModeUserAdjustableRect, false);
                        }
                    }
                }, 0);

                if (mActivity != null) {
                    mActivity.onBorderDeteced();
                }
            } else {
                // While detection runs the handles sit on the full image, but hasDetectedInfo is
                // false, so nothing is outlined yet; after a failure it stays false and only the
                // host is told.
                showFixToFitImage(false);

                PSDetectPageBorderTask task = new PSDetectPageBorderTask(Page, originalImage, new PSDetectPageBorderTask.DetectPageBorderOperationListenner() {

                    public void onFailed(PSException exception) {
                        if (mActivity != null) {
                            mActivity.onBorderDeteced();
                        }
                    }

                    // loadDetectRectInfo reads the info from Page, not from
                    // newDocumentProcessInfo; the mode it finds then decides where the handles go.
                    public void onSucceed(DocumentProcessInfoModel newDocumentProcessInfo) {
                        hasDetectedInfo = true;
                        loadDetectRectInfo();

                        rotateTo(userRotateDegree, false);

                        if (currentSelectMode == PageAdjustViewSelectMode.PageAdjustViewSelectModeFixToFitImage) {
                            setSelectMode(PageAdjustViewSelectMode.PageAdjustViewSelectModeFixToFitImage, true);
                        } else if (currentSelectMode == PageAdjustViewSelectMode.PageAdjustViewSelectModeUserAdjustableRect) {
                            setSelectMode(PageAdjustViewSelectMode.PageAdjustViewSelectModeUserAdjustableRect, true);
                        }

                        if (mActivity != null) {
                            mActivity.onBorderDeteced();
                        }
                    }
                });

                task.go();
            }

            return true;
        }

        /**
         * Sets the mode and places the handles to match; user-adjustable mode uses the corner
         * fields, so they must be set first.
         */
        private void setSelectMode(PageAdjustViewSelectMode selectMode, boolean animation) {
            this.currentSelectMode = selectMode;

            if (selectMode == PageAdjustViewSelectMode.PageAdjustViewSelectModeFixToFitImage) {
                showFixToFitImage(animation);

                updatePresentState(false);
            } else if (selectMode == PageAdjustViewSelectMode.PageAdjustViewSelectModeUserAdjustableRect) {
                showUserAdjustableRect(Rect.rectFromPoint(this.cornerTopLeft, this.cornerTopRight, this.cornerBottomLeft, this.cornerBottomRight), animation);
                updatePresentState(false);
            }
        }

        /**
         * Bitmap to zoom into, for the bitmap shader.
         */
        private BitmapShader shader;

        /**
         * Draws the image, then the outline, handles and, while a corner is dragged, a magnifier.
         * Errors from drawing the image are logged, and the overlay is still drawn.
         */
        @Override
        public void onDraw(Canvas canvas) {
            try {
                super.onDraw(canvas);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("draw", "onDraw: Exception ==> " + e.getLocalizedMessage());
                Log.e("draw", "onDraw: Exception ==> " + e.getMessage());
            }

            // The snapshot is taken only while bitmap is null and then reused until onDestroy
            // recycles it. That frame draws no overlay and asks for another frame; the clamp tile
            // modes repeat edge pixels around the snapshot.
            if(zooming && bitmap==null){
                buildDrawingCache();
                bitmap=getDrawingCache();
                shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                paint = new Paint();
                paint.setShader(shader);
                invalidate();
            }else {


                if (this.hasDetectedInfo) {
                    // Widths are divided by rotationScale because the view scale multiplies them
                    // back, e.g. 6 px at scale 1.33 is drawn as 4.5 px and shows as 6.
                    this.currentDraw.setStrokeWidth(BORDER_LINE_WIDTH / this.rotationScale);

                    this.outlinePath.reset();
                    this.outlinePath.moveTo(this.cornerTopLeftLayer.position.x, this.cornerTopLeftLayer.position.y);
                    this.outlinePath.lineTo(this.cornerTopRightLayer.position.x, this.cornerTopRightLayer.position.y);
                    this.outlinePath.lineTo(this.cornerBottomRightLayer.position.x, this.cornerBottomRightLayer.position.y);
                    this.outlinePath.lineTo(this.cornerBottomLeftLayer.position.x, this.cornerBottomLeftLayer.position.y);
                    this.outlinePath.close();
                    canvas.drawPath(this.outlinePath, this.currentDraw);

                    canvas.drawLine(this.cornerTopLeftLayer.position.x, this.cornerTopLeftLayer.position.y, this.cornerTopRightLayer.position.x, this.cornerTopRightLayer.position.y, this.currentDraw);
                    canvas.drawLine(this.cornerTopRightLayer.position.x, this.cornerTopRightLayer.position.y, this.cornerBottomRightLayer.position.x, this.cornerBottomRightLayer.position.y, this.currentDraw);
                    canvas.drawLine(this.cornerBottomRightLayer.position.x, this.cornerBottomRightLayer.position.y, this.cornerBottomLeftLayer.position.x, this.cornerBottomLeftLayer.position.y, this.currentDraw);
                    canvas.drawLine(this.cornerBottomLeftLayer.position.x, this.cornerBottomLeftLayer.position.y, this.cornerTopLeftLayer.position.x, this.cornerTopLeftLayer.position.y, this.currentDraw);

                    // Each handle is a square of half-size RESIZE_BORDER_WIDTH around its point,
                    // with a 10 px corner radius that is not rescaled.
                    float size = RESIZE_BORDER_WIDTH / this.rotationScale;
                    this.currentDraw.setPathEffect(new PathEffect());
                    canvas.drawRoundRect(new RectF(this.cornerTopLeftLayer.position.x - size, this.cornerTopLeftLayer.position.y - size, this.cornerTopLeftLayer.position.x + size, this.cornerTopLeftLayer.position.y + size), 10, 10, this.currentDraw);
                    canvas.drawRoundRect(new RectF(this.cornerTopRightLayer.position.x - size, this.cornerTopRightLayer.position.y - size, this.cornerTopRightLayer.position.x + size, this.cornerTopRightLayer.position.y + size), 10, 10, this.currentDraw);
                    canvas.drawRoundRect(new RectF(this.cornerBottomLeftLayer.position.x - size, this.cornerBottomLeftLayer.position.y - size, this.cornerBottomLeftLayer.position.x + size, this.cornerBottomLeftLayer.position.y + size), 10, 10, this.currentDraw);
                    canvas.drawRoundRect(new RectF(this.cornerBottomRightLayer.position.x - size, this.cornerBottomRightLayer.position.y - size, this.cornerBottomRightLayer.position.x + size, this.cornerBottomRightLayer.position.y + size), 10, 10, this.currentDraw);

                    canvas.drawRoundRect(new RectF(this.midLeftLayer.position.x - size, this.midLeftLayer.position.y - size, this.midLeftLayer.position.x + size, this.midLeftLayer.position.y + size), 10, 10, this.currentDraw);
                    canvas.drawRoundRect(new RectF(this.midTopLayer.position.x - size, this.midTopLayer.position.y - size, this.midTopLayer.position.x + size, this.midTopLayer.position.y + size), 10, 10, this.currentDraw);
                    canvas.drawRoundRect(new RectF(this.midRightLayer.position.x - size, this.midRightLayer.position.y - size, this.midRightLayer.position.x + size, this.midRightLayer.position.y + size), 10, 10, this.currentDraw);
                    canvas.drawRoundRect(new RectF(this.midBottomLayer.position.x - size, this.midBottomLayer.position.y - size, this.midBottomLayer.position.x + size, this.midBottomLayer.position.y + size), 10, 10, this.currentDraw);

                    if (this.currentLayer == cornerTopLeftLayer ||
                            this.currentLayer == cornerTopRightLayer ||
                            this.currentLayer == cornerBottomLeftLayer ||
                            this.currentLayer == cornerBottomRightLayer) {
                        float touchX = this.currentLayer.position.x;
                        float touchY = this.currentLayer.position.y;

                        float viewWidth = this.getWidth();
                        float viewHeight = this.getHeight();

                        // Keeps the whole circle, plus stroke and a 5 px margin, inside the view.
                        float magnifierInset = (MANIFING_CENTER_STROKE_WIDTH + magnifierRadius + 5) / this.rotationScale;
                        magnifingBorderPaint.setStrokeWidth(MANIFING_BORDER_STROKE_WIDTH/this.rotationScale);
                        magnifingCenterPaint.setStrokeWidth(MANIFING_CENTER_STROKE_WIDTH/this.rotationScale);

                        float magnifierX;
                        float magnifierY;
                        // The rounded angle decides the magnifier's place: upright or upside down
                        // it goes to the screen's top edge, on the half away from the finger; for
                        // a quarter turn it goes inside the displayed image's bounds.
                        int rotation = Math.round(this.userRotateDegree) % 360;
                        // At 0 and 180 degrees the magnifier goes to the top of the screen: y =
                        // magnifierInset at 0, and the bottom of the view at 180, which shows on
                        // top once rotated. It goes on the half away from the finger so the finger
                        // does not cover it.
                        if (rotation == 0 || rotation == 180) {
                            if (rotation == 0) {
                                magnifierY = magnifierInset;
                            } else {
                                magnifierY = viewHeight - magnifierInset;
                            }
                            if (touchPos.x > viewWidth / 2) {
                                magnifierX = magnifierInset;
                            } else {
                                magnifierX = viewWidth - magnifierInset;
                            }
                        } else {
                            float[] viewCoordinate1 = ImageViewUtil.getViewCoordinate(this, 0, 0);
                            float[] viewCoordinate2 = ImageViewUtil.getViewCoordinate(this, displayImage.getWidth(), displayImage.getHeight());
                            float topLeftX = viewCoordinate1[0];
                            float topLeftY = viewCoordinate1[1];
                            float bottomRightX = viewCoordinate2[0];
                            float bottomRightY = viewCoordinate2[1];
                            Point topLeftPoint = new Point(topLeftX, topLeftY);
                            Point bottomRightPoint = new Point(bottomRightX, bottomRightY);
                            if (rotation == 90) {
                                magnifierX = topLeftPoint.x + magnifierInset;
                            } else {
                                magnifierX = bottomRightPoint.x - magnifierInset;
                            }
                            if (touchPos.y > viewHeight / 2) {
                                magnifierY = topLeftPoint.y + magnifierInset;
                            } else {
                                magnifierY = bottomRightPoint.y - magnifierInset;
                            }

                        }

                        // update matrix
                        matrix.reset();
                        // Scales by 1.5 about the touch point, then moves that point onto the
                        // magnifier centre. Example: touch (200,300) and magnifier (800,150) move
                        // by (600,-150), so an image point 10 px right of the touch shows 15 px
                        // right of the centre.
                        float zoom = 1.5F;
                        matrix.postScale(zoom, zoom, touchX, touchY);

                        matrix.postTranslate(magnifierX - touchX, magnifierY - touchY);
                        paint.getShader().setLocalMatrix(matrix);

                        canvas.drawCircle(magnifierX, magnifierY, magnifierRadius /this.rotationScale, paint);
                        canvas.drawCircle(magnifierX, magnifierY, magnifierRadius/this.rotationScale, magnifingBorderPaint);
                        // Crosshair arms are half of magnifierSize, the same as the radius, so
                        // each line spans the circle's diameter.
                        float halfCross = magnifierSize/ this.rotationScale/2;
                        canvas.drawLine(magnifierX-halfCross, magnifierY, magnifierX+halfCross, magnifierY, magnifingCenterPaint);
                        halfCross = magnifierSize/ this.rotationScale/2;
                        canvas.drawLine(magnifierX, magnifierY-halfCross, magnifierX, magnifierY+halfCross, magnifingCenterPaint);
                    }
                }
            }
        }

    }

    /**
     * Set in onCreateView; rotateTo and saveChange go through this field.
     */
    public PageAdjustView pageAdjustView ;

    /**
     * Pixel sizes converted from dp in onCreateView; until then each is 0.
     */
    private float IMAGE_VIEW_BORDER;
    private float BORDER_LINE_WIDTH;
    private float CORNNER_WIDTH;
    private float CORNNER_DRAG_WIDTH;
    private float CORNNER_LINE_WIDTH;
    /**
     * Half-size of each handle square drawn in onDraw.
     */
    private float RESIZE_BORDER_WIDTH;
    private float DISTANCE_BORDER;
    /**
     * How close an edge's midpoint must come to a detected line for touchesMoved to snap to it.
     */
    private float DISTANCE_SNAP;
    private float MANIFING_BORDER_STROKE_WIDTH;
    private float MANIFING_CENTER_STROKE_WIDTH;
    /**
     * The view's drawing cache taken when a drag starts, used as the magnifier's shader source and
     * recycled in onDestroy.
     */
    private Bitmap bitmap;
}
