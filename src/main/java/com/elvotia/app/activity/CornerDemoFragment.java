/*
 * Lets the user adjust the four corners of a page's crop quadrilateral over its decoded image,
 * then hands the page and image to a transform task. The fragment decodes the page's original
 * image and adds a PageAdjustView to its container. Once layout gives that view a size, setPage
 * shrinks the image for display and either loads stored corners from the page's process info or
 * runs border detection. Touches move corner or edge handles in view coordinates, and each touch
 * end converts the corners back to original-image pixels. save writes those corners, the rotation
 * and the fit mode into the page's process info; onSaveInstanceState saves before parceling the
 * page, while startCrop crops from the page and the original image.
 */
package com.elvotia.app.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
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
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;

import com.elvotia.app.MainApplication;
import com.elvotia.app.PSGlobal;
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

public class CornerDemoFragment extends Fragment {
    /**
     * Magnifier snapshot taken from the view's drawing cache while a finger is down; onDraw drops
     * it once the finger lifts, and onDestroy recycles it if it is still held.
     */
    private Bitmap bitmap;
    /**
     * These pixel sizes start at zero and are filled from dp values in onCreateView.
     * PageAdjustView's constructor reads BORDER_LINE_WIDTH and the two MANIFING_ widths, so the
     * view must be built after that conversion, as onCreateView does.
     */
    private float DISTANCE_BORDER = 0.0f;
    private float DISTANCE_SNAP = 0.0f;
    private float CORNNER_WIDTH = 0.0f;
    private float CORNNER_DRAG_WIDTH = 0.0f;
    private float CORNNER_LINE_WIDTH = 0.0f;
    private float RESIZE_BORDER_WIDTH = 0.0f;
    private float IMAGE_VIEW_BORDER = 0.0f;
    private float BORDER_LINE_WIDTH = 0.0f;
    private float MANIFING_BORDER_STROKE_WIDTH = 0.0f;
    private float MANIFING_CENTER_STROKE_WIDTH = 0.0f;
    /**
     * Page being edited; it must be set through setPage or restored from the saved bundle before
     * onCreateView runs, because onCreateView, onDestroy and the view all dereference it.
     */
    public Page page = null;
    /**
     * Host activity, set in onAttach and cleared in onDetach; every callback checks it for null
     * because tasks and posted work may finish after the fragment has detached.
     */
    private ImageProcessingActivity mActivity = null;
    public PageAdjustView pageAdjustView = null;
    /**
     * Full-size decoded image whose pixel grid is the coordinate space of the stored corners.
     * displayImage is either this same object or a downscaled copy, which is why the recycling
     * code compares the two by identity.
     */
    private Bitmap originalImage = null;
    private Bitmap displayImage = null;

    /**
     * Callbacks with the same names as the ones the fragment and its view call on
     * ImageProcessingActivity through mActivity.
     */
    public interface CornerDemoFragmentListener {
        void onAdjustPageViewDidChangedSelectMode();

        void onBorderDeteced();

        void onCropFail(PSException exc);

        void onCropStart();

        void onCropSuccess(Bitmap bitmap);

        void onCropViewCreated();
    }

    /**
     * Accepts only an ImageProcessingActivity host and throws a RuntimeException for any other
     * context, so mActivity is never of another type.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ImageProcessingActivity) {
            this.mActivity = (ImageProcessingActivity) context;
            return;
        }
        throw new RuntimeException(context.toString() + " must ImageProcessingActivity");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Restores the page written under the same key by onSaveInstanceState; without a bundle
        // the page passed to setPage is used.
        if (savedInstanceState != null) {
            this.page = (Page) savedInstanceState.getParcelable("cropEditingPage");
        }
        Context appContext = MainApplication.Companion.getAppContext();
        // Each dimension is converted once per view creation, giving pixel values for the current
        // display density.
        this.IMAGE_VIEW_BORDER = UnitUtil.convertDpToPixel(5.0f, appContext);
        this.BORDER_LINE_WIDTH = UnitUtil.convertDpToPixel(2.0f, appContext);
        this.CORNNER_WIDTH = UnitUtil.convertDpToPixel(10.0f, appContext);
        this.CORNNER_DRAG_WIDTH = UnitUtil.convertDpToPixel(60.0f, appContext);
        this.CORNNER_LINE_WIDTH = UnitUtil.convertDpToPixel(0.0f, appContext);
        this.RESIZE_BORDER_WIDTH = UnitUtil.convertDpToPixel(9.0f, appContext);
        this.DISTANCE_BORDER = UnitUtil.convertDpToPixel(30.0f, appContext);
        this.DISTANCE_SNAP = UnitUtil.convertDpToPixel(3.5f, appContext);
        this.MANIFING_BORDER_STROKE_WIDTH = UnitUtil.convertDpToPixel(3.0f, appContext);
        this.MANIFING_CENTER_STROKE_WIDTH = UnitUtil.convertDpToPixel(1.5f, appContext);
        // Decodes only when no image is held, so a recreated view reuses a bitmap that is still
        // held. On a decode failure the error dialog is shown and originalImage stays null, which
        // makes PageAdjustView.setPage return false.
        if (this.originalImage == null) {
            try {
                this.originalImage = CSImageUtil.decodeBitmapFile(this.page.absoluteOriginalImagePath().getAbsolutePath(), 100000);
            } catch (PSException e) {
                PSGlobal.PSExceptionDialog(getActivity(), e);
            }
        }
        View view = inflater.inflate(R.layout.fragment_crop, container, false);
        final FrameLayout frameLayout = (FrameLayout) view.findViewById(com.google.android.material.R.id.container);
        // Built after the dimension fields above, which its constructor reads; the -1, -1 layout
        // params are match-parent, so it fills the container.
        this.pageAdjustView = new PageAdjustView(this.mActivity, null);
        this.pageAdjustView.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        frameLayout.addView(this.pageAdjustView);
        // setPage needs the view's measured size, so it runs from layout callbacks. The listener
        // removes itself only after setPage returns true; when the image is missing or setPage
        // throws, it stays registered and setPage is tried again on the next layout pass.
        frameLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                boolean pageSet;
                try {
                    pageSet = CornerDemoFragment.this.pageAdjustView.setPage();
                } catch (PSException e) {
                    PSGlobal.PSExceptionDialog(CornerDemoFragment.this.mActivity, e);
                    pageSet = false;
                }
                if (pageSet) {
                    frameLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });
        // The host is told here, after the view is added but before layout has sized it, so
        // setPage has not run yet at this point.
        ImageProcessingActivity imageProcessingActivity = this.mActivity;
        if (imageProcessingActivity != null) {
            imageProcessingActivity.onCropViewCreated();
        }
        return view;
    }

    @Override
    public void onDestroy() {
        // Recycles the display copy only when it is a separate bitmap; when it is originalImage
        // itself, the check below decides its fate.
        Bitmap bitmap = this.displayImage;
        if (bitmap != null && bitmap != this.originalImage) {
            CSImageUtil.safeRecycledBitmap(bitmap);
            this.displayImage = null;
        }
        // The original is recycled only when process info exists and the page is not in
        // fit-to-image mode; otherwise it stays held. This dereferences page, so page must be
        // non-null when the fragment is destroyed.
        if (this.page.getDocumentProcessInfo() != null && !this.page.getDocumentProcessInfo().fixToFitImage) {
            Bitmap bitmap2 = this.originalImage;
            if (bitmap2 != null) {
                CSImageUtil.safeRecycledBitmap(bitmap2);
                this.originalImage = null;
            }
        }
        // Recycles the magnifier snapshot if a gesture was still in progress.
        Bitmap bitmap3 = this.bitmap;
        if (bitmap3 != null) {
            CSImageUtil.safeRecycledBitmap(bitmap3);
            this.bitmap = null;
        }
        System.gc();
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.mActivity = null;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Writes the view's current corners, rotation and mode into the page first, so the
        // parceled page carries the latest edits under the key onCreateView reads back.
        saveChange();
        bundle.putParcelable("cropEditingPage", this.page);
        super.onSaveInstanceState(bundle);
    }

    /**
     * Returns false when no view has been created or when the page has no process info; otherwise
     * true after PageAdjustView.save has updated the page.
     */
    public boolean saveChange() {
        PageAdjustView pageAdjustView = this.pageAdjustView;
        if (pageAdjustView != null) {
            return pageAdjustView.save();
        }
        return false;
    }

    public void setPage(Page page) {
        this.page = page;
    }

    /**
     * Notifies the host, then runs TransformPageTask on the page and originalImage. It does not
     * call saveChange, so edits reach the task only if they were saved into the page beforehand.
     */
    public void startCrop() {
        ImageProcessingActivity imageProcessingActivity = this.mActivity;
        if (imageProcessingActivity != null) {
            imageProcessingActivity.onCropStart();
        }
        new TransformPageTask(this.page, this.originalImage, new TransformPageTask.TransformPageTaskListenner() {
            @Override
            public void onSucceed(Bitmap bitmap) {
                // When the task returns a different bitmap, the original is recycled and dropped,
                // after which setPage would return false until a new original is decoded. When the
                // task returns the original itself, it is kept.
                if (CornerDemoFragment.this.originalImage != bitmap) {
                    CSImageUtil.safeRecycledBitmap(CornerDemoFragment.this.originalImage);
                    CornerDemoFragment.this.originalImage = null;
                }
                if (CornerDemoFragment.this.mActivity != null) {
                    CornerDemoFragment.this.mActivity.onCropSuccess(bitmap);
                }
            }

            @Override
            public void onFailed(PSException e) {
                if (CornerDemoFragment.this.mActivity != null) {
                    CornerDemoFragment.this.mActivity.onCropFail(e);
                }
            }
        }).go();
    }

    /**
     * Image view that shows displayImage with eight drag handles: four corners and four edge
     * midpoints. Handles live in view coordinates and the saved corner points in original-image
     * pixels, with transformPoint and inverseTransformPoint converting between them through scale.
     * The whole view is rotated and scaled for page rotation, so drawn sizes are divided by
     * scaleFactor.
     */
    public class PageAdjustView extends AppCompatImageView {
        /**
         * Handle grabbed at touch-down, or null between gestures; onDraw shows the magnifier only
         * while this is a corner.
         */
        public PSLayer activeLayer;
        /**
         * Ratio of displayImage to originalImage along the original's longer side, set in setPage;
         * for example, a 4000x3000 original shown as 1000x750 gives 0.25.
         */
        public float scale;
        /**
         * True once process info is available; the outline and handles are drawn only while this
         * is set.
         */
        public boolean borderDetected;
        /**
         * Corners in original-image pixels. They are loaded from the page's user rect, refreshed
         * from the handles at the end of each touch, and written back by save.
         */
        public Point savedTopLeft;
        public Point savedTopRight;
        public Point savedBottomLeft;
        public Point savedBottomRight;
        /**
         * Finger position at touch-down in view coordinates; edge drags measure dx and dy from it,
         * and the end handlers compare the lift point with it.
         */
        public Point touchDownPoint;
        private BitmapShader shader;
        /**
         * Fit-to-image uses the whole original as the corners, and user-adjustable uses the saved
         * corners. Any touch that ends away from where it started switches to user-adjustable.
         */
        public PSGlobal.PageAdjustViewSelectMode currentSelectMode = PSGlobal.PageAdjustViewSelectMode.PageAdjustViewSelectModeUserAdjustableRect;
        /**
         * Edge roles for mid-handle drags, assigned at touch-down. The two corners with the
         * smallest y form the top edge and the other two the bottom edge, and each pair is ordered
         * by x.
         */
        public PSLayer bottomEdgeLeftLayer = null;
        /**
         * Three-coefficient line equations from MathUtil for the four sides, computed from the
         * corners at touch-down. An edge drag rewrites only its own equation and intersects it
         * with the two neighbouring ones, which keep their touch-down values.
         */
        public float[] bottomLineEquation = new float[3];
        public PSLayer bottomEdgeRightLayer = null;
        public Context appContext;
        /**
         * Handle position minus finger position at touch-down, kept so a dragged corner holds its
         * distance from the finger instead of jumping under it. For example, a handle at (200,300)
         * and a finger at (210,290) give (-10,10); a finger at (250,340) then puts the handle at
         * (240,350).
         */
        public float touchOffsetX;
        public float touchOffsetY;
        public float[] leftLineEquation;
        /**
         * Crosshair length, equal to the magnifier's diameter (120dp against a 60dp radius).
         */
        public float magnifierSize;
        public float magnifierRadius;
        /**
         * Copies of the edge corners at touch-down. Edge drags compute from these plus the total
         * finger displacement, so each move event recalculates from the same base instead of
         * accumulating small steps.
         */
        public Point bottomLeftStart;
        public Point bottomRightStart;
        public Point topLeftStart;
        public Point topRightStart;
        public Path outlinePath;
        public float[] rightLineEquation;
        public PSLayer topEdgeLeftLayer;
        public float[] topLineEquation;
        public PSLayer topEdgeRightLayer;
        /**
         * True from touch-down until the finger lifts or the gesture is cancelled. onDraw takes
         * the magnifier snapshot on the first draw with this set and drops the snapshot once it
         * clears.
         */
        private boolean zooming;
        /**
         * Rotation applied to the whole view, kept in [0, 360) by rotateTo. scaleFactor is the
         * matching view scale; stroke widths and handle sizes are divided by it so they keep their
         * dp size on screen.
         */
        public float rotateDegree;
        public float scaleFactor;
        /**
         * All four paints share one colour; currentDraw's stroke width and path effect are reset
         * on every draw.
         */
        private Paint currentDraw;
        private Paint currentFill;
        private Paint magnifingBorderPaint;
        private Paint magnifingCenterPaint;
        public PSLayer topLeftCornerLayer;
        public PSLayer topRightCornerLayer;
        public PSLayer bottomLeftCornerLayer;
        public PSLayer bottomRightCornerLayer;
        public PSLayer leftMidLayer;
        public PSLayer topMidLayer;
        public PSLayer rightMidLayer;
        public PSLayer bottomMidLayer;
        /**
         * Latest finger position in view coordinates, updated on every event; the magnifier uses
         * it to pick the half of the view away from the finger.
         */
        private PointF touchPos;
        /**
         * Reused shader matrix that maps the snapshot into the magnifier circle; paint is replaced
         * by one holding a new BitmapShader each time a snapshot is taken.
         */
        private Matrix matrix;
        private Paint paint;

        public PageAdjustView(Context context, AttributeSet attributeSet) {
            super(context, attributeSet);
            this.appContext = MainApplication.Companion.getAppContext();
            this.touchOffsetX = 0.0f;
            this.touchOffsetY = 0.0f;
            this.leftLineEquation = new float[3];
            this.magnifierSize = UnitUtil.convertDpToPixel(120.0f, this.appContext);
            this.magnifierRadius = UnitUtil.convertDpToPixel(60.0f, this.appContext);
            this.bottomLeftStart = new Point();
            this.bottomRightStart = new Point();
            this.topLeftStart = new Point();
            this.topRightStart = new Point();
            this.outlinePath = new Path();
            this.rightLineEquation = new float[3];
            this.topEdgeLeftLayer = null;
            this.topLineEquation = new float[3];
            this.topEdgeRightLayer = null;
            this.zooming = false;
            setBackgroundColor(Color.rgb(0, 0, 0));
            this.rotateDegree = 0.0f;
            this.scaleFactor = 1.0f;
            this.currentDraw = new Paint();
            this.currentDraw.setDither(true);
            this.currentDraw.setColor(Color.parseColor("#6949f5"));
            this.currentDraw.setStyle(Paint.Style.STROKE);
            this.currentDraw.setStrokeJoin(Paint.Join.ROUND);
            this.currentDraw.setStrokeCap(Paint.Cap.ROUND);
            this.currentDraw.setStrokeWidth(CornerDemoFragment.this.BORDER_LINE_WIDTH);
            this.currentDraw.setAntiAlias(true);
            this.currentFill = new Paint();
            this.currentFill.setDither(true);
            this.currentFill.setColor(Color.parseColor("#6949f5"));
            this.currentFill.setStyle(Paint.Style.FILL);
            this.magnifingBorderPaint = new Paint();
            this.magnifingBorderPaint.setDither(true);
            this.magnifingBorderPaint.setColor(Color.parseColor("#6949f5"));
            this.magnifingBorderPaint.setStyle(Paint.Style.STROKE);
            this.magnifingBorderPaint.setStrokeWidth(CornerDemoFragment.this.MANIFING_BORDER_STROKE_WIDTH);
            this.magnifingBorderPaint.setAntiAlias(true);
            this.magnifingCenterPaint = new Paint();
            this.magnifingCenterPaint.setDither(true);
            this.magnifingCenterPaint.setColor(Color.parseColor("#6949f5"));
            this.magnifingCenterPaint.setStyle(Paint.Style.STROKE);
            this.magnifingCenterPaint.setStrokeJoin(Paint.Join.ROUND);
            this.magnifingCenterPaint.setStrokeCap(Paint.Cap.ROUND);
            this.magnifingCenterPaint.setStrokeWidth(CornerDemoFragment.this.MANIFING_CENTER_STROKE_WIDTH);
            this.magnifingCenterPaint.setAntiAlias(true);
            // Each handle starts with a fresh Point; the mode handling in setPage places the
            // handles.
            this.topLeftCornerLayer = new PSLayer(new Point());
            this.topRightCornerLayer = new PSLayer(new Point());
            this.bottomLeftCornerLayer = new PSLayer(new Point());
            this.bottomRightCornerLayer = new PSLayer(new Point());
            this.leftMidLayer = new PSLayer(new Point());
            this.topMidLayer = new PSLayer(new Point());
            this.rightMidLayer = new PSLayer(new Point());
            this.bottomMidLayer = new PSLayer(new Point());
            this.touchPos = new PointF(0.0f, 0.0f);
            this.matrix = new Matrix();
            this.paint = new Paint();
            updatePresentState(false);
            // Action codes are the MotionEvent constants: 0 is down, 2 is move, 1 is up and 3 is
            // cancel. Any other action returns false and is not consumed. Down and up invalidate
            // before their handlers run, so onDraw takes or drops the magnifier snapshot; moves
            // redraw through touchesMoved's postInvalidate.
            setOnTouchListener((view, motionEvent) -> {
                this.touchPos.x = motionEvent.getX();
                this.touchPos.y = motionEvent.getY();
                if (motionEvent.getAction() == 0) {
                    this.zooming = true;
                    invalidate();
                    touchesBegan(motionEvent);
                    return true;
                } else if (motionEvent.getAction() == 2) {
                    this.zooming = true;
                    touchesMoved(motionEvent);
                    return true;
                } else if (motionEvent.getAction() == 1) {
                    this.zooming = false;
                    invalidate();
                    touchesEnded(motionEvent);
                    return true;
                } else if (motionEvent.getAction() != 3) {
                    return false;
                } else {
                    this.zooming = false;
                    invalidate();
                    touchesCancelled(motionEvent);
                    return true;
                }
            });
        }

        /**
         * Euclidean distance; distancePoint below computes the same value with the operands
         * subtracted the other way round, which squaring makes equal.
         */
        private float distance(Point p1, Point p2) {
            return (float) Math.sqrt(Math.pow(p2.x - p1.x, 2.0d) + Math.pow(p2.y - p1.y, 2.0d));
        }

        private float distancePoint(Point p1, Point p2) {
            return (float) Math.sqrt(Math.pow(p1.x - p2.x, 2.0d) + Math.pow(p1.y - p2.y, 2.0d));
        }

        /**
         * Projects the point onto the segment. A non-positive projection makes segmentStart the
         * nearest point, and a projection of at least the squared length makes it segmentEnd;
         * otherwise the nearest point is the foot of the perpendicular at projection /
         * lengthSquared. For example, segment (0,0)-(10,0) and point (4,3) give projection 40,
         * length squared 100, ratio 0.4, foot (4,0) and distance 3. A zero-length segment gives
         * projection 0 and so the distance to segmentStart.
         */
        private float distanceToLineSegment(Point point, Point segmentStart, Point segmentEnd) {
            float segmentX = segmentEnd.x - segmentStart.x;
            float segmentY = segmentEnd.y - segmentStart.y;
            Point segment = new Point(segmentX, segmentY);
            Point toPoint = new Point(point.x - segmentStart.x, point.y - segmentStart.y);
            float projection = dotProduct(toPoint, segment);
            float segmentLengthSquared = dotProduct(segment, segment);
            if (projection <= 0.0f) {
                return distance(point, segmentStart);
            }
            if (segmentLengthSquared <= projection) {
                return distance(point, segmentEnd);
            }
            float ratio = projection / segmentLengthSquared;
            return distance(point, new Point(segmentStart.x + (segment.x * ratio), segmentStart.y + (segment.y * ratio)));
        }

        private float dotProduct(Point p1, Point p2) {
            return (p1.x * p2.x) + (p1.y * p2.y);
        }

        /**
         * Maps a view point to original-image pixels: the position from
         * ImageViewUtil.getBitmapCoordinate is in the displayed bitmap, and dividing by scale
         * enlarges it to the original. The input is truncated to int first, so fractional view
         * positions are dropped.
         */
        private Point inverseTransformPoint(Point point) {
            float[] bitmapCoordinate = ImageViewUtil.getBitmapCoordinate(this, (int) point.x, (int) point.y);
            Point result = new Point(bitmapCoordinate[0], bitmapCoordinate[1]);
            float x = result.x;
            float scale = this.scale;
            result.x = x / scale;
            result.y /= scale;
            return result;
        }

        /**
         * Converts each corner independently into new Points and leaves the input rect unchanged.
         */
        private Rect inverseTransformRect(Rect rect) {
            Rect result = new Rect();
            result.topLeft = inverseTransformPoint(rect.topLeft);
            result.topRight = inverseTransformPoint(rect.topRight);
            result.bottomLeft = inverseTransformPoint(rect.bottomLeft);
            result.bottomRight = inverseTransformPoint(rect.bottomRight);
            return result;
        }

        /**
         * Reads the mode, rotation and user rect from the page's process info, which must be
         * non-null. The saved corner fields take the rect's own Point objects; saveLayerPoint
         * later replaces them rather than mutating them.
         */
        private void loadDetectRectInfo() {
            DocumentProcessInfoModel documentProcessInfo = CornerDemoFragment.this.page.getDocumentProcessInfo();
            this.currentSelectMode = documentProcessInfo.fixToFitImage ? PSGlobal.PageAdjustViewSelectMode.PageAdjustViewSelectModeFixToFitImage : PSGlobal.PageAdjustViewSelectMode.PageAdjustViewSelectModeUserAdjustableRect;
            this.rotateDegree = documentProcessInfo.userRotateDegree;
            Rect rect = documentProcessInfo.userSelectRect;
            this.savedTopLeft = rect.topLeft;
            this.savedTopRight = rect.topRight;
            this.savedBottomLeft = rect.bottomLeft;
            this.savedBottomRight = rect.bottomRight;
        }

        /**
         * Converts the four corner handles back to original-image pixels. Mid handles are not
         * stored because they are always derived from the corners.
         */
        private void saveLayerPoint() {
            this.savedTopLeft = inverseTransformPoint(this.topLeftCornerLayer.position);
            this.savedTopRight = inverseTransformPoint(this.topRightCornerLayer.position);
            this.savedBottomLeft = inverseTransformPoint(this.bottomLeftCornerLayer.position);
            this.savedBottomRight = inverseTransformPoint(this.bottomRightCornerLayer.position);
        }

        /**
         * Sets the mode and moves the handles to match it: the whole image for fit-to-image, the
         * saved corners for user-adjustable. The saved corners themselves are not changed, so
         * returning to user-adjustable restores them.
         */
        private void setSelectMode(PSGlobal.PageAdjustViewSelectMode mode, boolean animated) {
            this.currentSelectMode = mode;
            if (mode == PSGlobal.PageAdjustViewSelectMode.PageAdjustViewSelectModeFixToFitImage) {
                showFixToFitImage(animated);
                updatePresentState(false);
            } else if (mode == PSGlobal.PageAdjustViewSelectMode.PageAdjustViewSelectModeUserAdjustableRect) {
                showUserAdjustableRect(Rect.rectFromPoint(this.savedTopLeft, this.savedTopRight, this.savedBottomLeft, this.savedBottomRight), animated);
                updatePresentState(false);
            }
        }

        /**
         * Places the corner handles on the original image's four corners, converted to view
         * coordinates. For example, a 4000x3000 original yields (0,0), (4000,0), (4000,3000) and
         * (0,3000) before transformPoint. It does not set currentSelectMode itself.
         */
        private void showFixToFitImage(boolean animated) {
            float width = CornerDemoFragment.this.originalImage.getWidth();
            float height = CornerDemoFragment.this.originalImage.getHeight();
            updateLayerPositionByRect(transformRect(Rect.rectFromPoint(new Point(0.0f, 0.0f), new Point(width, 0.0f), new Point(width, height), new Point(0.0f, height))), animated);
            if (CornerDemoFragment.this.mActivity != null) {
                CornerDemoFragment.this.mActivity.onAdjustPageViewDidChangedSelectMode();
            }
        }

        /**
         * Converts the rect from image pixels to view coordinates, places the handles there and
         * redraws.
         */
        private void showUserAdjustableRect(Rect rect, boolean animated) {
            updateLayerPositionByRect(transformRect(rect), animated);
            updatePresentState(true);
            if (CornerDemoFragment.this.mActivity != null) {
                CornerDemoFragment.this.mActivity.onAdjustPageViewDidChangedSelectMode();
            }
        }

        /**
         * Returns the handle nearest the point with no maximum distance, so any touch in the view
         * grabs some handle. Corners are sorted by y and paired by x only to fix their order in
         * the candidate list. Mid handles come first, and because the comparison is strict, an
         * exact tie goes to the earlier entry.
         */
        private PSLayer tappedLayerAtPoint(Point point) {
            ArrayList arrayList = new ArrayList();
            arrayList.add(this.topLeftCornerLayer);
            arrayList.add(this.topRightCornerLayer);
            arrayList.add(this.bottomLeftCornerLayer);
            arrayList.add(this.bottomRightCornerLayer);
            // The comparator truncates the y difference to int, so corners less than one pixel
            // apart vertically compare equal; for example, y values of 100.4 and 100.9 differ by
            // -0.5, which becomes 0.
            Collections.sort(arrayList, new Comparator<PSLayer>() {
                @Override
                public int compare(PSLayer first, PSLayer second) {
                    return (int) (first.position.y - second.position.y);
                }
            });
            PSLayer topRight = (PSLayer) arrayList.get(0);
            PSLayer topLeft = (PSLayer) arrayList.get(1);
            PSLayer bottomRight = (PSLayer) arrayList.get(2);
            PSLayer bottomLeft = (PSLayer) arrayList.get(3);
            if (topRight.position.x < topLeft.position.x) {
                PSLayer swap = topLeft;
                topLeft = topRight;
                topRight = swap;
            }
            if (!(bottomRight.position.x >= bottomLeft.position.x)) {
                PSLayer swap = bottomRight;
                bottomRight = bottomLeft;
                bottomLeft = swap;
            }
            ArrayList arrayList2 = new ArrayList();
            arrayList2.add(this.leftMidLayer);
            arrayList2.add(this.topMidLayer);
            arrayList2.add(this.rightMidLayer);
            arrayList2.add(this.bottomMidLayer);
            arrayList2.add(bottomRight);
            arrayList2.add(bottomLeft);
            arrayList2.add(topRight);
            arrayList2.add(topLeft);
            // nearest handle to the touch point
            PSLayer nearestLayer = this.leftMidLayer;
            float nearestDistance = 999999.0f;
            for (int i = 0; i < arrayList2.size(); i++) {
                PSLayer candidate = (PSLayer) arrayList2.get(i);
                float distancePoint = distancePoint(point, candidate.position);
                if (distancePoint < nearestDistance) {
                    nearestLayer = candidate;
                    nearestDistance = distancePoint;
                }
            }
            return nearestLayer;
        }

        /**
         * Records the touch-down point, the grabbed handle and the finger offset. A corner needs
         * nothing more. For a mid handle it also fixes which corners form each edge, copies their
         * positions and computes the four side equations that touchesMoved works from.
         */
        private void touchesBegan(MotionEvent motionEvent) {
            this.touchDownPoint = new Point(motionEvent.getX(), motionEvent.getY());
            PSLayer tappedLayer = tappedLayerAtPoint(this.touchDownPoint);
            this.activeLayer = tappedLayer;
            if (tappedLayer == null) {
                return;
            }
            this.touchOffsetX = tappedLayer.position.x - this.touchDownPoint.x;
            this.touchOffsetY = this.activeLayer.position.y - this.touchDownPoint.y;
            PSLayer layer = this.activeLayer;
            if (layer == this.topLeftCornerLayer || layer == this.topRightCornerLayer || layer == this.bottomLeftCornerLayer || layer == this.bottomRightCornerLayer) {
                return;
            }
            ArrayList arrayList = new ArrayList();
            arrayList.add(this.topLeftCornerLayer);
            arrayList.add(this.topRightCornerLayer);
            arrayList.add(this.bottomLeftCornerLayer);
            arrayList.add(this.bottomRightCornerLayer);
            Collections.sort(arrayList, new Comparator<PSLayer>() {
                @Override
                public int compare(PSLayer first, PSLayer second) {
                    return (int) (first.position.y - second.position.y);
                }
            });
            // After the sort by y, the first two corners are the top edge and the last two the
            // bottom edge; each pair is then split by x into left and right.
            PSLayer topFirst = (PSLayer) arrayList.get(0);
            PSLayer topSecond = (PSLayer) arrayList.get(1);
            PSLayer bottomFirst = (PSLayer) arrayList.get(2);
            PSLayer bottomSecond = (PSLayer) arrayList.get(3);
            if (topFirst.position.x < topSecond.position.x) {
                this.topEdgeLeftLayer = topFirst;
                this.topEdgeRightLayer = topSecond;
            } else {
                this.topEdgeLeftLayer = topSecond;
                this.topEdgeRightLayer = topFirst;
            }
            if (bottomFirst.position.x < bottomSecond.position.x) {
                this.bottomEdgeLeftLayer = bottomFirst;
                this.bottomEdgeRightLayer = bottomSecond;
            } else {
                this.bottomEdgeLeftLayer = bottomSecond;
                this.bottomEdgeRightLayer = bottomFirst;
            }
            // Cloned so that moving the handles later does not change these starting points.
            this.topLeftStart = this.topEdgeLeftLayer.position.clone();
            this.topRightStart = this.topEdgeRightLayer.position.clone();
            this.bottomLeftStart = this.bottomEdgeLeftLayer.position.clone();
            this.bottomRightStart = this.bottomEdgeRightLayer.position.clone();
            MathUtil.lineToCartesianLineEquation(this.topEdgeLeftLayer.position, this.topEdgeRightLayer.position, this.topLineEquation);
            MathUtil.lineToCartesianLineEquation(this.bottomEdgeLeftLayer.position, this.bottomEdgeRightLayer.position, this.bottomLineEquation);
            MathUtil.lineToCartesianLineEquation(this.topEdgeLeftLayer.position, this.bottomEdgeLeftLayer.position, this.leftLineEquation);
            MathUtil.lineToCartesianLineEquation(this.topEdgeRightLayer.position, this.bottomEdgeRightLayer.position, this.rightLineEquation);
        }

        /**
         * Handled the same way as a lift: the grab ends and the corners are stored in image
         * pixels. The mode becomes user-adjustable, and the host is told, only when the final
         * position differs from the touch-down point, so a tap in place leaves fit-to-image mode
         * set.
         */
        private void touchesCancelled(MotionEvent motionEvent) {
            this.activeLayer = null;
            saveLayerPoint();
            if (!this.touchDownPoint.equals(new Point(motionEvent.getX(), motionEvent.getY()))) {
                this.currentSelectMode = PSGlobal.PageAdjustViewSelectMode.PageAdjustViewSelectModeUserAdjustableRect;
                if (CornerDemoFragment.this.mActivity != null) {
                    CornerDemoFragment.this.mActivity.onAdjustPageViewDidChangedSelectMode();
                }
            }
        }

        /**
         * The corners are stored back in image pixels even after a plain tap; only a lift away
         * from the touch-down point switches the mode and notifies the host.
         */
        private void touchesEnded(MotionEvent motionEvent) {
            this.activeLayer = null;
            saveLayerPoint();
            if (!this.touchDownPoint.equals(new Point(motionEvent.getX(), motionEvent.getY()))) {
                this.currentSelectMode = PSGlobal.PageAdjustViewSelectMode.PageAdjustViewSelectModeUserAdjustableRect;
                if (CornerDemoFragment.this.mActivity != null) {
                    CornerDemoFragment.this.mActivity.onAdjustPageViewDidChangedSelectMode();
                }
            }
        }

        /**
         * Corner handles follow the finger plus the touch-down offset. A mid handle moves its edge
         * by the total displacement since touch-down: horizontal edges by dy only and vertical
         * edges by dx only. The edge's end points slide along the neighbouring sides, and the new
         * edge line is intersected with those sides to place its two corners. All four mid handles
         * are then reset to corner midpoints.
         */
        private void touchesMoved(MotionEvent motionEvent) {
            if (this.activeLayer == null) {
                return;
            }
            Point point = new Point(motionEvent.getX(), motionEvent.getY());
            float dx = point.x - this.touchDownPoint.x;
            float dy = point.y - this.touchDownPoint.y;
            PSLayer layer = this.activeLayer;
            if (layer != this.topLeftCornerLayer && layer != this.topRightCornerLayer && layer != this.bottomLeftCornerLayer && layer != this.bottomRightCornerLayer) {
                if (layer != this.leftMidLayer && layer != this.rightMidLayer) {
                    if (layer == this.topMidLayer || layer == this.bottomMidLayer) {
                        if (layer == this.topMidLayer) {
                            // Both top corners shift by dy and take the x where the unchanged left
                            // and right lines reach that height, so they slide along the sides;
                            // for example, topLeftStart y = 200 with dy = 15 puts the left end at
                            // y 215.
                            float leftY = this.topLeftStart.y + dy;
                            float leftX = MathUtil.cartesianEquationGetX(this.leftLineEquation, leftY);
                            float rightY = this.topRightStart.y + dy;
                            float rightX = MathUtil.cartesianEquationGetX(this.rightLineEquation, rightY);
                            Point start = new Point(leftX, leftY);
                            Point end = new Point(rightX, rightY);
                            Point middle = new Point((start.x + end.x) / 2.0f, (start.y + end.y) / 2.0f);
                            // Detected top lines are stored in image pixels and converted here to
                            // view coordinates. When a line passes within DISTANCE_SNAP (3.5dp) of
                            // the moved edge's midpoint, the edge's right end becomes that line's
                            // second point. The loop does not stop at a match, so the last
                            // matching line decides.
                            for (int i = 0; i < CornerDemoFragment.this.page.getDocumentProcessInfo().topLines.size(); i++) {
                                Line line = CornerDemoFragment.this.page.getDocumentProcessInfo().topLines.get(i);
                                Point lineStart = transformPoint(line.p1);
                                Point lineEnd = transformPoint(line.p2);
                                if (distanceToLineSegment(middle, lineStart, lineEnd) <= CornerDemoFragment.this.DISTANCE_SNAP) {
                                    end = lineEnd;
                                }
                            }
                            MathUtil.lineToCartesianLineEquation(new Point(start.x, start.y), new Point(end.x, end.y), this.topLineEquation);
                            Point leftIntersection = new Point();
                            Point rightIntersection = new Point();
                            // When intersectPoint returns false, the corner keeps its previous
                            // position for this move.
                            if (MathUtil.intersectPoint(this.leftLineEquation, this.topLineEquation, leftIntersection)) {
                                this.topEdgeLeftLayer.position = new Point(leftIntersection.x, leftIntersection.y);
                            }
                            if (MathUtil.intersectPoint(this.rightLineEquation, this.topLineEquation, rightIntersection)) {
                                this.topEdgeRightLayer.position = new Point(rightIntersection.x, rightIntersection.y);
                            }
                        } else if (layer == this.bottomMidLayer) {
                            // Mirrors the top-edge case with the bottom corners and the detected
                            // bottom lines.
                            float leftY = this.bottomLeftStart.y + dy;
                            float leftX = MathUtil.cartesianEquationGetX(this.leftLineEquation, leftY);
                            float rightY = this.bottomRightStart.y + dy;
                            float rightX = MathUtil.cartesianEquationGetX(this.rightLineEquation, rightY);
                            Point start = new Point(leftX, leftY);
                            Point end = new Point(rightX, rightY);
                            Point middle = new Point((start.x + end.x) / 2.0f, (start.y + end.y) / 2.0f);
                            for (int i = 0; i < CornerDemoFragment.this.page.getDocumentProcessInfo().bottomLines.size(); i++) {
                                Line line = CornerDemoFragment.this.page.getDocumentProcessInfo().bottomLines.get(i);
                                Point lineStart = transformPoint(line.p1);
                                Point lineEnd = transformPoint(line.p2);
                                if (distanceToLineSegment(middle, lineStart, lineEnd) <= CornerDemoFragment.this.DISTANCE_SNAP) {
                                    end = lineEnd;
                                }
                            }
                            MathUtil.lineToCartesianLineEquation(new Point(start.x, start.y), new Point(end.x, end.y), this.bottomLineEquation);
                            Point leftIntersection = new Point();
                            Point rightIntersection = new Point();
                            if (MathUtil.intersectPoint(this.leftLineEquation, this.bottomLineEquation, leftIntersection)) {
                                this.bottomEdgeLeftLayer.position = new Point(leftIntersection.x, leftIntersection.y);
                            }
                            if (MathUtil.intersectPoint(this.rightLineEquation, this.bottomLineEquation, rightIntersection)) {
                                this.bottomEdgeRightLayer.position = new Point(rightIntersection.x, rightIntersection.y);
                            }
                        }
                    }
                } else if (layer == this.leftMidLayer) {
                    // Both left corners shift by dx and take the y of the unchanged top and bottom
                    // lines at their new x, so they slide along those edges.
                    float topX = this.topLeftStart.x + dx;
                    float topY = MathUtil.cartesianEquationGetY(this.topLineEquation, topX);
                    float bottomX = this.bottomLeftStart.x + dx;
                    float bottomY = MathUtil.cartesianEquationGetY(this.bottomLineEquation, bottomX);
                    Point start = new Point(topX, topY);
                    Point end = new Point(bottomX, bottomY);
                    Point middle = new Point((start.x + end.x) / 2.0f, (start.y + end.y) / 2.0f);
                    // A matching detected left line replaces only the bottom end of the edge, and
                    // the last match wins.
                    for (int i = 0; i < CornerDemoFragment.this.page.getDocumentProcessInfo().leftLines.size(); i++) {
                        Line line = CornerDemoFragment.this.page.getDocumentProcessInfo().leftLines.get(i);
                        Point lineStart = transformPoint(line.p1);
                        Point lineEnd = transformPoint(line.p2);
                        if (distanceToLineSegment(middle, lineStart, lineEnd) <= CornerDemoFragment.this.DISTANCE_SNAP) {
                            end = lineEnd;
                        }
                    }
                    MathUtil.lineToCartesianLineEquation(new Point(start.x, start.y), new Point(end.x, end.y), this.leftLineEquation);
                    Point topIntersection = new Point(0.0f, 0.0f);
                    Point bottomIntersection = new Point(0.0f, 0.0f);
                    if (MathUtil.intersectPoint(this.leftLineEquation, this.topLineEquation, topIntersection)) {
                        this.topEdgeLeftLayer.position = new Point(topIntersection.x, topIntersection.y);
                    }
                    if (MathUtil.intersectPoint(this.leftLineEquation, this.bottomLineEquation, bottomIntersection)) {
                        this.bottomEdgeLeftLayer.position = new Point(bottomIntersection.x, bottomIntersection.y);
                    }
                } else if (layer == this.rightMidLayer) {
                    // Both right corners shift by dx; their y values come from the top and bottom
                    // equations computed at touch-down, evaluated at the new x.
                    float topX = this.topRightStart.x + dx;
                    float topY = (this.topLineEquation[0] * topX) + this.topLineEquation[1];
                    float bottomX = this.bottomRightStart.x + dx;
                    float bottomY = (this.bottomLineEquation[0] * bottomX) + this.bottomLineEquation[1];
                    Point start = new Point(topX, topY);
                    Point end = new Point(bottomX, bottomY);
                    Point middle = new Point((start.x + end.x) / 2.0f, (start.y + end.y) / 2.0f);
                    // Unlike the other edges, a matching right-side line replaces both ends of the
                    // edge with that line's points, and the first match ends the search.
                    for (int i = 0; i < CornerDemoFragment.this.page.getDocumentProcessInfo().rightLines.size(); i++) {
                        Line line = CornerDemoFragment.this.page.getDocumentProcessInfo().rightLines.get(i);
                        Point lineStart = transformPoint(line.p1);
                        Point lineEnd = transformPoint(line.p2);
                        if (distanceToLineSegment(middle, lineStart, lineEnd) <= CornerDemoFragment.this.DISTANCE_SNAP) {
                            end = lineEnd;
                            start = lineStart;
                            break;
                        }
                    }
                    MathUtil.lineToCartesianLineEquation(new Point(start.x, start.y), new Point(end.x, end.y), this.rightLineEquation);
                    Point topIntersection = new Point();
                    Point bottomIntersection = new Point();
                    if (MathUtil.intersectPoint(this.rightLineEquation, this.topLineEquation, topIntersection)) {
                        this.topEdgeRightLayer.position = new Point(topIntersection.x, topIntersection.y);
                    }
                    if (MathUtil.intersectPoint(this.rightLineEquation, this.bottomLineEquation, bottomIntersection)) {
                        this.bottomEdgeRightLayer.position = new Point(bottomIntersection.x, bottomIntersection.y);
                    }
                }
            } else {
                // The corner follows the finger with nothing limiting it, neither the image bounds
                // nor the shape of the quadrilateral.
                layer.position.x = point.x + this.touchOffsetX;
                layer.position.y = point.y + this.touchOffsetY;
            }
            // Mid handles are recomputed from the corners after every move, whether a corner or an
            // edge was dragged; for example, left corners at (100,100) and (100,500) put leftMid
            // at (100,300).
            Rect rectFromPoint = Rect.rectFromPoint(this.topLeftCornerLayer.position, this.topRightCornerLayer.position, this.bottomLeftCornerLayer.position, this.bottomRightCornerLayer.position);
            this.leftMidLayer.position.x = (rectFromPoint.topLeft.x + rectFromPoint.bottomLeft.x) / 2.0f;
            this.leftMidLayer.position.y = (rectFromPoint.topLeft.y + rectFromPoint.bottomLeft.y) / 2.0f;
            this.topMidLayer.position.x = (rectFromPoint.topLeft.x + rectFromPoint.topRight.x) / 2.0f;
            this.topMidLayer.position.y = (rectFromPoint.topLeft.y + rectFromPoint.topRight.y) / 2.0f;
            this.rightMidLayer.position.x = (rectFromPoint.topRight.x + rectFromPoint.bottomRight.x) / 2.0f;
            this.rightMidLayer.position.y = (rectFromPoint.topRight.y + rectFromPoint.bottomRight.y) / 2.0f;
            this.bottomMidLayer.position.x = (rectFromPoint.bottomLeft.x + rectFromPoint.bottomRight.x) / 2.0f;
            this.bottomMidLayer.position.y = (rectFromPoint.bottomLeft.y + rectFromPoint.bottomRight.y) / 2.0f;
            // The touch handler does not redraw on move, so this call is what shows each step.
            postInvalidate();
        }

        /**
         * Maps original-image pixels to view coordinates: it scales down by scale, truncates to
         * int and then asks ImageViewUtil.getViewCoordinate. For example, x 1003 at scale 0.25 is
         * 250.75, which is passed as 250, so detail finer than one display pixel is lost.
         */
        private Point transformPoint(Point point) {
            float x = point.x;
            float scale = this.scale;
            float[] viewCoordinate = ImageViewUtil.getViewCoordinate(this, (int) (x * scale), (int) (point.y * scale));
            return new Point(viewCoordinate[0], viewCoordinate[1]);
        }

        private Rect transformRect(Rect rect) {
            Rect result = new Rect();
            result.topLeft = transformPoint(rect.topLeft);
            result.topRight = transformPoint(rect.topRight);
            result.bottomLeft = transformPoint(rect.bottomLeft);
            result.bottomRight = transformPoint(rect.bottomRight);
            return result;
        }

        /**
         * Copies the rect's values into the existing handle Points rather than replacing them, and
         * sets each mid handle to the midpoint of its two corners. It does not redraw.
         */
        private void updateLayerPositionByRect(Rect rect, boolean animated) {
            this.topLeftCornerLayer.position.x = rect.topLeft.x;
            this.topLeftCornerLayer.position.y = rect.topLeft.y;
            this.topRightCornerLayer.position.x = rect.topRight.x;
            this.topRightCornerLayer.position.y = rect.topRight.y;
            this.bottomLeftCornerLayer.position.x = rect.bottomLeft.x;
            this.bottomLeftCornerLayer.position.y = rect.bottomLeft.y;
            this.bottomRightCornerLayer.position.x = rect.bottomRight.x;
            this.bottomRightCornerLayer.position.y = rect.bottomRight.y;
            this.leftMidLayer.position.x = (rect.topLeft.x + rect.bottomLeft.x) / 2.0f;
            this.leftMidLayer.position.y = (rect.topLeft.y + rect.bottomLeft.y) / 2.0f;
            this.topMidLayer.position.x = (rect.topLeft.x + rect.topRight.x) / 2.0f;
            this.topMidLayer.position.y = (rect.topLeft.y + rect.topRight.y) / 2.0f;
            this.rightMidLayer.position.x = (rect.topRight.x + rect.bottomRight.x) / 2.0f;
            this.rightMidLayer.position.y = (rect.topRight.y + rect.bottomRight.y) / 2.0f;
            this.bottomMidLayer.position.x = (rect.bottomLeft.x + rect.bottomRight.x) / 2.0f;
            this.bottomMidLayer.position.y = (rect.bottomLeft.y + rect.bottomRight.y) / 2.0f;
        }

        /**
         * Only schedules a redraw.
         */
        private void updatePresentState(boolean animated) {
            postInvalidate();
        }

        @Override
        public void onDraw(Canvas canvas) {
            // The image is drawn first, so the outline, handles and magnifier paint over it.
            super.onDraw(canvas);
            // The magnifier snapshot is the view's drawing cache. It is dropped once no finger is
            // down, so the next drag builds a fresh one.
            if (!this.zooming && CornerDemoFragment.this.bitmap != null) {
                destroyDrawingCache();
                CornerDemoFragment.this.bitmap = null;
            }
            // On the first pass after a finger goes down, this pass only captures the view into a
            // new snapshot, wraps it in the magnifier shader and asks for another pass. The
            // outline branch below runs only when this one does not.
            if (this.zooming && CornerDemoFragment.this.bitmap == null) {
                buildDrawingCache();
                CornerDemoFragment.this.bitmap = getDrawingCache();
                this.shader = new BitmapShader(CornerDemoFragment.this.bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                this.paint = new Paint();
                this.paint.setShader(this.shader);
                invalidate();
            } else if (this.borderDetected) {
                // Divided by scaleFactor because the whole view is scaled; for example, a 2dp
                // width at scaleFactor 0.75 is drawn as about 2.67dp, which comes back to 2dp on
                // screen.
                this.currentDraw.setStrokeWidth(CornerDemoFragment.this.BORDER_LINE_WIDTH / this.scaleFactor);
                this.outlinePath.reset();
                this.outlinePath.moveTo(this.topLeftCornerLayer.position.x, this.topLeftCornerLayer.position.y);
                this.outlinePath.lineTo(this.topRightCornerLayer.position.x, this.topRightCornerLayer.position.y);
                this.outlinePath.lineTo(this.bottomRightCornerLayer.position.x, this.bottomRightCornerLayer.position.y);
                this.outlinePath.lineTo(this.bottomLeftCornerLayer.position.x, this.bottomLeftCornerLayer.position.y);
                this.outlinePath.close();
                // The dash effect stays set for the four drawLine calls below, so those lines are
                // dashed too; it is replaced before the handles are drawn.
                this.currentDraw.setPathEffect(new DashPathEffect(new float[]{10.0f, 20.0f}, 0.0f));
                canvas.drawPath(this.outlinePath, this.currentDraw);
                canvas.drawLine(this.topLeftCornerLayer.position.x, this.topLeftCornerLayer.position.y, this.topRightCornerLayer.position.x, this.topRightCornerLayer.position.y, this.currentDraw);
                canvas.drawLine(this.topRightCornerLayer.position.x, this.topRightCornerLayer.position.y, this.bottomRightCornerLayer.position.x, this.bottomRightCornerLayer.position.y, this.currentDraw);
                canvas.drawLine(this.bottomRightCornerLayer.position.x, this.bottomRightCornerLayer.position.y, this.bottomLeftCornerLayer.position.x, this.bottomLeftCornerLayer.position.y, this.currentDraw);
                canvas.drawLine(this.bottomLeftCornerLayer.position.x, this.bottomLeftCornerLayer.position.y, this.topLeftCornerLayer.position.x, this.topLeftCornerLayer.position.y, this.currentDraw);
                // Each handle is a rounded square of half-size RESIZE_BORDER_WIDTH / scaleFactor
                // with a 10px corner radius, centred on its layer.
                float handleSize = CornerDemoFragment.this.RESIZE_BORDER_WIDTH / this.scaleFactor;
                this.currentDraw.setPathEffect(new PathEffect());
                canvas.drawRoundRect(new RectF(this.topLeftCornerLayer.position.x - handleSize, this.topLeftCornerLayer.position.y - handleSize, this.topLeftCornerLayer.position.x + handleSize, this.topLeftCornerLayer.position.y + handleSize), 10.0f, 10.0f, this.currentDraw);
                canvas.drawRoundRect(new RectF(this.topRightCornerLayer.position.x - handleSize, this.topRightCornerLayer.position.y - handleSize, this.topRightCornerLayer.position.x + handleSize, this.topRightCornerLayer.position.y + handleSize), 10.0f, 10.0f, this.currentDraw);
                canvas.drawRoundRect(new RectF(this.bottomLeftCornerLayer.position.x - handleSize, this.bottomLeftCornerLayer.position.y - handleSize, this.bottomLeftCornerLayer.position.x + handleSize, this.bottomLeftCornerLayer.position.y + handleSize), 10.0f, 10.0f, this.currentDraw);
                canvas.drawRoundRect(new RectF(this.bottomRightCornerLayer.position.x - handleSize, this.bottomRightCornerLayer.position.y - handleSize, this.bottomRightCornerLayer.position.x + handleSize, this.bottomRightCornerLayer.position.y + handleSize), 10.0f, 10.0f, this.currentDraw);
                canvas.drawRoundRect(new RectF(this.leftMidLayer.position.x - handleSize, this.leftMidLayer.position.y - handleSize, this.leftMidLayer.position.x + handleSize, this.leftMidLayer.position.y + handleSize), 10.0f, 10.0f, this.currentDraw);
                canvas.drawRoundRect(new RectF(this.topMidLayer.position.x - handleSize, this.topMidLayer.position.y - handleSize, this.topMidLayer.position.x + handleSize, this.topMidLayer.position.y + handleSize), 10.0f, 10.0f, this.currentDraw);
                canvas.drawRoundRect(new RectF(this.rightMidLayer.position.x - handleSize, this.rightMidLayer.position.y - handleSize, this.rightMidLayer.position.x + handleSize, this.rightMidLayer.position.y + handleSize), 10.0f, 10.0f, this.currentDraw);
                canvas.drawRoundRect(new RectF(this.bottomMidLayer.position.x - handleSize, this.bottomMidLayer.position.y - handleSize, this.bottomMidLayer.position.x + handleSize, this.bottomMidLayer.position.y + handleSize), 10.0f, 10.0f, this.currentDraw);
                PSLayer layer = this.activeLayer;
                // The magnifier appears only while a corner is dragged; edge drags show no
                // magnifier.
                if (layer == this.topLeftCornerLayer || layer == this.topRightCornerLayer || layer == this.bottomLeftCornerLayer || layer == this.bottomRightCornerLayer) {
                    float touchX = layer.position.x;
                    float touchY = layer.position.y;
                    float width = getWidth();
                    float height = getHeight();
                    // Distance from the edge to the magnifier centre: radius plus centre stroke
                    // plus 5px, divided by scaleFactor so the circle just fits after the view
                    // scaling.
                    float offset = ((CornerDemoFragment.this.MANIFING_CENTER_STROKE_WIDTH + this.magnifierRadius) + 5.0f) / this.scaleFactor;
                    this.magnifingBorderPaint.setStrokeWidth(CornerDemoFragment.this.MANIFING_BORDER_STROKE_WIDTH / this.scaleFactor);
                    this.magnifingCenterPaint.setStrokeWidth(CornerDemoFragment.this.MANIFING_CENTER_STROKE_WIDTH / this.scaleFactor);
                    // Rounding can turn a stored 359.6 into 360, which % 360 turns into 0.
                    int degree = Math.round(this.rotateDegree) % 360;
                    float centerX;
                    float centerY;
                    // For quarter turns the circle is placed inside the displayed image bounds:
                    // against the image's left side for 90 degrees and its right side otherwise,
                    // in the vertical half of the view away from the finger.
                    if (degree != 0 && degree != 180) {
                        float[] viewCoordinate = ImageViewUtil.getViewCoordinate(this, 0.0f, 0.0f);
                        float[] viewCoordinate2 = ImageViewUtil.getViewCoordinate(this, CornerDemoFragment.this.displayImage.getWidth(), CornerDemoFragment.this.displayImage.getHeight());
                        Point imageStart = new Point(viewCoordinate[0], viewCoordinate[1]);
                        Point imageEnd = new Point(viewCoordinate2[0], viewCoordinate2[1]);
                        if (degree == 90) {
                            centerX = imageStart.x + offset;
                        } else {
                            centerX = imageEnd.x - offset;
                        }
                        if (this.touchPos.y > height / 2.0f) {
                            centerY = imageStart.y + offset;
                        } else {
                            centerY = imageEnd.y - offset;
                        }
                    } else {
                        // For 0 and 180 degrees the circle sits at the top of the view's own
                        // coordinates for 0 and at the bottom for 180. A half turn about the
                        // view's centre brings that bottom to the top of the screen. Horizontally
                        // it takes the half away from the finger.
                        centerY = degree == 0 ? offset : height - offset;
                        centerX = !(this.touchPos.x > width / 2.0f) ? width - offset : offset;
                    }
                    // magnified copy of the area around the dragged corner
                    this.matrix.reset();
                    // Scales the snapshot 1.5 times about the dragged corner, then shifts that
                    // corner to the circle centre. For example, with the corner at (100,200) and
                    // the centre at (400,90), snapshot point (110,200) scales to (115,200) and
                    // moves to (415,90), 15px right of the centre.
                    this.matrix.postScale(1.5f, 1.5f, touchX, touchY);
                    this.matrix.postTranslate(centerX - touchX, centerY - touchY);
                    this.paint.getShader().setLocalMatrix(this.matrix);
                    // The shader-filled circle shows the magnified snapshot, and the second call
                    // outlines it with the border paint.
                    canvas.drawCircle(centerX, centerY, this.magnifierRadius / this.scaleFactor, this.paint);
                    canvas.drawCircle(centerX, centerY, this.magnifierRadius / this.scaleFactor, this.magnifingBorderPaint);
                    // Crosshair lines span the full diameter and cross at the circle centre, which
                    // is where the dragged corner appears.
                    float horizontalHalf = this.magnifierSize / this.scaleFactor / 2.0f;
                    canvas.drawLine(centerX - horizontalHalf, centerY, centerX + horizontalHalf, centerY, this.magnifingCenterPaint);
                    float verticalHalf = this.magnifierSize / this.scaleFactor / 2.0f;
                    canvas.drawLine(centerX, centerY - verticalHalf, centerX, centerY + verticalHalf, this.magnifingCenterPaint);
                }
            }
        }

        /**
         * Turns a quarter turn from the current angle; the int cast drops any fraction, and
         * rotateTo then normalizes, so 0 - 90 becomes 270.
         */
        public void rotateLeft(boolean animated) {
            rotateTo((int) (this.rotateDegree - 90.0f), animated);
        }

        public void rotateRight(boolean animated) {
            rotateTo((int) (this.rotateDegree + 90.0f), animated);
        }

        /**
         * Normalizes the angle into [0, 360), e.g. -90 becomes 270. Quarter turns get a view scale
         * so the image, turned on its side, fits the view; half turns use scale 1. For example, a
         * 1080x1920 view with the image shown at 1080x810 gives 1080*1080/810 = 1440, which is not
         * above 1920, so the scale is 1080/810 ≈ 1.33 and the turned image is 1080 wide by 1440
         * tall.
         */
        public void rotateTo(float degree, boolean animated) {
            float scaleValue;
            float normalizedDegree = degree % 360.0f;
            if (normalizedDegree < 0.0f) {
                normalizedDegree += 360.0f;
            }
            if (Math.abs(normalizedDegree % 180.0f) != 0.0f) {
                // The image extent comes from the view positions of the display bitmap's top-left
                // and bottom-right corners, measured before the new rotation is applied.
                float[] viewCoordinate = ImageViewUtil.getViewCoordinate(this, 0.0f, 0.0f);
                float[] viewCoordinate2 = ImageViewUtil.getViewCoordinate(this, CornerDemoFragment.this.displayImage.getWidth(), CornerDemoFragment.this.displayImage.getHeight());
                Point imageStart = new Point(viewCoordinate[0], viewCoordinate[1]);
                Point imageEnd = new Point(viewCoordinate2[0], viewCoordinate2[1]);
                float imageWidth = imageEnd.x - imageStart.x;
                float imageHeight = imageEnd.y - imageStart.y;
                float width = CornerDemoFragment.this.pageAdjustView.getWidth();
                float height = CornerDemoFragment.this.pageAdjustView.getHeight();
                if ((width * imageWidth) / imageHeight > height) {
                    scaleValue = height / imageWidth;
                } else {
                    scaleValue = width / imageHeight;
                }
            } else {
                scaleValue = 1.0f;
            }
            // The animated path blocks user interaction and stores the new angle and scale only in
            // the end action, so rotateDegree and scaleFactor keep their old values until the
            // zero-length animation finishes.
            if (animated) {
                PSGlobal.PS_DISABLE_USER_INTERACTION(CornerDemoFragment.this.mActivity);
                final float targetDegree = normalizedDegree;
                final float targetScale = scaleValue;
                CornerDemoFragment.this.pageAdjustView.animate().rotation(normalizedDegree).scaleX(scaleValue).scaleY(scaleValue).setDuration(0L).setInterpolator(new AccelerateInterpolator()).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        PageAdjustView.this.rotateDegree = targetDegree;
                        PageAdjustView.this.scaleFactor = targetScale;
                        PageAdjustView.this.invalidate();
                        PSGlobal.PS_ENABLE_USER_INTERACTION(CornerDemoFragment.this.mActivity);
                    }
                }).start();
                return;
            }
            // The non-animated path applies scale and rotation to the fragment's pageAdjustView,
            // which is this view as built in onCreateView, and stores them immediately.
            CornerDemoFragment.this.pageAdjustView.setScaleX(scaleValue);
            CornerDemoFragment.this.pageAdjustView.setScaleY(scaleValue);
            CornerDemoFragment.this.pageAdjustView.setRotation(normalizedDegree);
            this.rotateDegree = normalizedDegree;
            this.scaleFactor = scaleValue;
            CornerDemoFragment.this.pageAdjustView.invalidate();
        }

        /**
         * Writes the mode, the rotation and, in user-adjustable mode, the saved corners into the
         * page's process info; it returns false only when there is no process info. The rotation
         * is truncated to int and wrapped into [0, 360), so -90 becomes 270. In fit-to-image mode,
         * or before all four corners are known, the stored user rect is left unchanged.
         */
        public boolean save() {
            DocumentProcessInfoModel documentProcessInfo = CornerDemoFragment.this.page.getDocumentProcessInfo();
            boolean fixToFit = false;
            if (documentProcessInfo == null) {
                return false;
            }
            PSGlobal.PageAdjustViewSelectMode mode = this.currentSelectMode;
            if (mode == PSGlobal.PageAdjustViewSelectMode.PageAdjustViewSelectModeFixToFitImage) {
                fixToFit = true;
            }
            documentProcessInfo.fixToFitImage = fixToFit;
            int degree = ((int) this.rotateDegree) % 360;
            documentProcessInfo.userRotateDegree = degree < 0 ? degree + 360 : degree;
            if (!documentProcessInfo.fixToFitImage && this.savedTopLeft != null && this.savedTopRight != null && this.savedBottomLeft != null && this.savedBottomRight != null) {
                Rect rectFromPoint = Rect.rectFromPoint(this.savedTopLeft, this.savedTopRight, this.savedBottomLeft, this.savedBottomRight);
                documentProcessInfo.userSelectRect.topLeft = rectFromPoint.topLeft;
                documentProcessInfo.userSelectRect.topRight = rectFromPoint.topRight;
                documentProcessInfo.userSelectRect.bottomLeft = rectFromPoint.bottomLeft;
                documentProcessInfo.userSelectRect.bottomRight = rectFromPoint.bottomRight;
            }
            return true;
        }

        public PSGlobal.PageAdjustViewSelectMode selectMode() {
            return this.currentSelectMode;
        }

        /**
         * Returns false when no original image is held, which keeps the fragment's layout listener
         * retrying. The display copy is a downscale to the view's longer side, made only when the
         * image is larger; otherwise the original itself is shown. For example, a 4000x3000
         * original in a 1080x1920 view is resized with 1920 as its bound.
         */
        public boolean setPage() throws PSException {
            if (CornerDemoFragment.this.originalImage == null) {
                return false;
            }
            int width = CornerDemoFragment.this.originalImage.getWidth();
            int height = CornerDemoFragment.this.originalImage.getHeight();
            int max = Math.max(width, height);
            int max2 = Math.max(getWidth(), getHeight());
            // An unmeasured view reports zero for both sides, and 800 is then used as the target
            // size.
            if (max2 == 0) {
                max2 = 800;
            }
            if (max2 < max) {
                CornerDemoFragment.this.displayImage = CSImageUtil.resizeImage(CornerDemoFragment.this.originalImage, max2, max2);
            } else {
                CornerDemoFragment.this.displayImage = CornerDemoFragment.this.originalImage;
            }
            // Uses widths for a wider image and heights otherwise, including for a square image.
            this.scale = width > height ? (float) CornerDemoFragment.this.displayImage.getWidth() / width : (float) CornerDemoFragment.this.displayImage.getHeight() / height;
            setImageBitmap(CornerDemoFragment.this.displayImage);
            // With process info, the stored corners, rotation and mode are applied. Without it,
            // the handles are placed on the whole image and border detection runs, and the outline
            // stays hidden until detection succeeds.
            this.borderDetected = CornerDemoFragment.this.page.getDocumentProcessInfo() != null;
            if (this.borderDetected) {
                loadDetectRectInfo();
                rotateTo(this.rotateDegree, false);
                // Handler() binds to this thread's looper; the zero delay runs the mode switch
                // after this layout callback returns, re-applying whichever mode
                // loadDetectRectInfo set.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (PageAdjustView.this.currentSelectMode == PSGlobal.PageAdjustViewSelectMode.PageAdjustViewSelectModeFixToFitImage) {
                            PageAdjustView.this.setSelectMode(PSGlobal.PageAdjustViewSelectMode.PageAdjustViewSelectModeFixToFitImage, false);
                        } else if (PageAdjustView.this.currentSelectMode == PSGlobal.PageAdjustViewSelectMode.PageAdjustViewSelectModeUserAdjustableRect) {
                            PageAdjustView.this.setSelectMode(PSGlobal.PageAdjustViewSelectMode.PageAdjustViewSelectModeUserAdjustableRect, false);
                        }
                    }
                }, 0L);
                if (CornerDemoFragment.this.mActivity != null) {
                    CornerDemoFragment.this.mActivity.onBorderDeteced();
                }
            } else {
                // Places the handles on the full image while borderDetected is still false, so
                // nothing is drawn over the image yet.
                showFixToFitImage(false);
                new PSDetectPageBorderTask(CornerDemoFragment.this.page, CornerDemoFragment.this.originalImage, new PSDetectPageBorderTask.DetectPageBorderOperationListenner() {
                    @Override
                    public void onSucceed(DocumentProcessInfoModel model) {
                        PageAdjustView.this.borderDetected = true;
                        PageAdjustView.this.loadDetectRectInfo();
                        PageAdjustView.this.rotateTo(PageAdjustView.this.rotateDegree, false);
                        if (PageAdjustView.this.currentSelectMode == PSGlobal.PageAdjustViewSelectMode.PageAdjustViewSelectModeFixToFitImage) {
                            PageAdjustView.this.setSelectMode(PSGlobal.PageAdjustViewSelectMode.PageAdjustViewSelectModeFixToFitImage, true);
                        } else if (PageAdjustView.this.currentSelectMode == PSGlobal.PageAdjustViewSelectMode.PageAdjustViewSelectModeUserAdjustableRect) {
                            PageAdjustView.this.setSelectMode(PSGlobal.PageAdjustViewSelectMode.PageAdjustViewSelectModeUserAdjustableRect, true);
                        }
                        if (CornerDemoFragment.this.mActivity != null) {
                            CornerDemoFragment.this.mActivity.onBorderDeteced();
                        }
                    }

                    // The host hears onBorderDeteced on failure as well; borderDetected stays
                    // false, so no outline or handles are drawn.
                    @Override
                    public void onFailed(PSException e) {
                        if (CornerDemoFragment.this.mActivity != null) {
                            CornerDemoFragment.this.mActivity.onBorderDeteced();
                        }
                    }
                }).go();
            }
            return true;
        }

        /**
         * Switching to user-adjustable shows the saved corners and then re-derives them from the
         * placed handles with saveLayerPoint, so the int truncation in both conversions can shift
         * them slightly. Switching to fit-to-image goes through setSelectMode and leaves the saved
         * corners alone, so a second toggle restores them.
         */
        public void toggleSelectMode(boolean animated) {
            PSGlobal.PageAdjustViewSelectMode mode = this.currentSelectMode;
            if (mode == PSGlobal.PageAdjustViewSelectMode.PageAdjustViewSelectModeFixToFitImage) {
                this.currentSelectMode = PSGlobal.PageAdjustViewSelectMode.PageAdjustViewSelectModeUserAdjustableRect;
                showUserAdjustableRect(Rect.rectFromPoint(this.savedTopLeft, this.savedTopRight, this.savedBottomLeft, this.savedBottomRight), animated);
                saveLayerPoint();
                return;
            }
            if (mode == PSGlobal.PageAdjustViewSelectMode.PageAdjustViewSelectModeUserAdjustableRect) {
                setSelectMode(PSGlobal.PageAdjustViewSelectMode.PageAdjustViewSelectModeFixToFitImage, animated);
            }
        }
    }

    /**
     * Holder for one handle's position in view coordinates. Corner drags and
     * updateLayerPositionByRect mutate the Point in place, while edge drags replace it with a new
     * Point, so position should be read each time rather than a reference to it kept.
     */
    public class PSLayer {
        public Point position;

        public PSLayer(Point position) {
            this.position = position;
        }
    }
}
