/*
 * Keeps one shared model of a photo collage: item views stacked as children of a single overlay
 * layout, plus selection, stacking order, removal and an undo history. init must supply the layout
 * before any method that reads its children, since those methods use it directly. Touch callbacks
 * attached in addPhoto drive the main flow. Pressing an item selects it, raises it and takes a
 * transform snapshot keyed by view id. Releasing it compares the new transform with that snapshot
 * and, if it moved, pushes the old one as an undo entry. Changes to the child list renumber the
 * items through updateIndices, and most operations notify the change listener, often more than
 * once per edit.
 */
package com.elvavik.kawaiicam.editor.puzzle.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.FrameLayout;

import com.elvavik.kawaiicam.editor.crop.OverlayLayout;
import com.elvavik.kawaiicam.editor.puzzle.config.PuzzleConfig;
import com.elvavik.kawaiicam.editor.puzzle.view.PuzzleItemView;
import com.elvavik.library.common.ScreenUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Stack;

/**
 * One process-wide instance, created eagerly and reached through getInstance; the private
 * constructor runs reset so the matrix map and both stacks exist before init is called.
 */
public class PuzzleManager {

    private ChangeListener listener;

    private Context context;

    private OverlayLayout layout;

    /**
     * Transform snapshot per view id, taken on touch down; entries 0 to 3 are compared on touch
     * up, and addPhoto reads a caller's array as x, y, scale and degree.
     */
    private Map<Integer, float[]> photoMatrices;

    private boolean pendingSave = false;
    /**
     * Stack is a Vector, so index 0 is the oldest entry; mergeHistory works from that end while
     * pushes go on top.
     */
    private Stack<HistoryEntry> undoStack;
    /**
     * Emptied on every new history entry.
     */
    private Stack<HistoryEntry> redoStack;
    /**
     * Set by edits that change the collage; only setModified and reset clear it.
     */
    private boolean modified = false;
    private boolean refreshPending = false;
    private String workDir;

    /**
     * onChanged is fired after most state changes so the host can redraw; onDragStart only comes
     * from touch down.
     */
    public interface ChangeListener {
        void onChanged();
        void onDragStart();
    }

    private static PuzzleManager instance = new PuzzleManager();

    public static PuzzleManager getInstance() {
        return instance;
    }

    private PuzzleManager() {
        reset();
    }

    /**
     * Attached only to type 3 items, and it just logs.
     */
    private class DoubleTapHandler implements PuzzleItemView.OnDoubleTapListener {
        @Override
        public void onDoubleTapped(PuzzleItemView puzzleItemView) {
            Log.d("PuzzleUtil", "PuzzleItemViewDoubleTapListener !!!!!!!!!!!!!!!!!!! ");
        }
    }

    /**
     * The remove button deletes whatever is currently selected through deleteSelected, not the
     * view passed in.
     */
    private class RemoveHandler implements PuzzleItemView.OnRemoveClickListener {
        @Override
        public void onRemoveClicked(PuzzleItemView puzzleItemView) {
            deleteSelected();
        }
    }

    /**
     * Turns a finished gesture into an undo entry. Only views whose id was snapshotted on touch
     * down are checked, and only the first four values are compared, so a gesture that ends where
     * it began leaves the history untouched.
     */
    private class PointUpHandler implements PuzzleItemView.OnPointUpListener {
        @Override
        public void onPointUp(PuzzleItemView currentView) {

            Log.d("PuzzleItemViewPointUpListener", " view.getIndex = "
                    + currentView.getIndex());
            int id = currentView.getId();
            if (photoMatrices != null
                    && photoMatrices.containsKey(id)) {
                float[] matrix = currentView.getMatrixsInfo();
                float[] oldMatrix = photoMatrices.get(id);
                // Example: snapshot {200, 300, 1.0, 0} and release at {260, 300, 1.0, 0} differ in
                // x, so the new array replaces the snapshot and the old one is pushed.
                boolean different = matrix[0] != oldMatrix[0]
                        || matrix[1] != oldMatrix[1]
                        || matrix[2] != oldMatrix[2]
                        || matrix[3] != oldMatrix[3];
                if (different) {
                    photoMatrices.put(id, matrix);
                    // The pushed entry keeps the transform from before the gesture, flagged as a
                    // move (isSwap).
                    pushHistory(currentView.getPhotoPath(),
                            currentView.getId(),
                            oldMatrix, false, true, false);

                    modified = true;
                }
            }

            // The listener hears about every release, moved or not.
            if (listener != null) {
                listener.onChanged();
            }
        }
    }



    private class PointDownHandler implements PuzzleItemView.OnPointDownListener {
        @Override
        public void onPointDown(PuzzleItemView currentView) {

            Log.d("PuzzleItemViewPointDownListener", " view.getIndex = "+ currentView.getIndex());

            selectItem(currentView);
            // Raises the selected item to the top of the drawing order unless it is type 4 or type
            // 5.
            instance.bringSelectedToFront();
            // This snapshot is the baseline the release handler compares against; without it the
            // release records nothing.
            photoMatrices.put(currentView.getId(), currentView.getMatrixsInfo());

            if (listener != null) {
                listener.onChanged();
                listener.onDragStart();
            }
        }
    }

    /**
     * Records one undo entry from a transform captured before the change; the array is cloned so
     * later writes to the caller's array do not alter the entry. Each push empties the redo stack
     * and then caps the undo stack at 11 through mergeHistory.
     */
    private void pushHistory(String photoPath, int viewId,
            float[] oldMatrix, boolean isAdd, boolean isSwap, boolean isRestore) {
        HistoryEntry history = new HistoryEntry();
        history.path = photoPath;
        history.id = viewId;
        history.matrix = oldMatrix.clone();

        history.isAdded = isAdd;
        history.isRestore = isRestore;
        history.isSwap = isSwap;

        undoStack.push(history);
        redoStack.clear();

        mergeHistory(11);

        Log.d("PuzzleUtil", "--- tomas , 新增贴纸操作的记录 id: " + history.id + " , stack count:" + undoStack.size());
    }

    /**
     * Either a single change or, when children is set, a group made by mergeHistory that holds the
     * oldest changes in order; a group's own id stays 0 and its path and matrix stay null.
     */
    private class HistoryEntry {
        public int id;
        public float[] matrix;
        public String path;

        public ArrayList<HistoryEntry> children = null;

        /**
         * Set for entries made by deleteSelected.
         */
        public boolean isRestore = false;

        public boolean isSwap = false; // 贴纸是否移动过

        public boolean isAdded = false; // 新贴纸是否被添加过

        /**
         * Equality and hash both go by id alone.
         */
        @Override
        public boolean equals(Object o) {
            int otherId = o.hashCode();
            return (this.id == otherId);
        }

        @Override
        public int hashCode() {
            return id;
        }

    }

    /**
     * Falls back to the requested layout width while the layout is unmeasured and reports 0.
     */
    private int getLayoutWidth() {
        int layoutWidth = layout.getWidth();
        if (layoutWidth > 0) {
            return layoutWidth;
        } else {
            return layout.getLayoutParams().width;
        }
    }

    private int getLayoutHeight() {
        int layoutHeight = layout.getHeight();
        if (layoutHeight > 0) {
            return layoutHeight;
        } else {
            return layout.getLayoutParams().height;
        }
    }

    /**
     * Clears the view's selected state on each child carrying the select flag.
     */
    private void clearSelection() {
        PuzzleItemView itemView;
        int cnt = layout.getChildCount();

        for (int i = 0; i < cnt; i++) {
            itemView = (PuzzleItemView) layout.getChildAt(i);
            if (itemView.getSelectFlag()) {
                itemView.setSelected(false);
                itemView.invalidate();
            }
        }
        // 清除选中后要重绘一下
        if (listener != null) {
            listener.onChanged();
        }
    }
    /**
     * Loads an item bitmap with the frame and shade options saved in PuzzleConfig, where a stored
     * 1 means on.
     */
    public Bitmap loadBitmap(Context context, String photoPath, int photoType) {
        boolean isShade = PuzzleConfig.getPuzzleShade(context) == 1;
        boolean isWhite = PuzzleConfig.getPuzzleWhite(context) == 1;

        return PuzzleBitmapLoader.loadPuzzleItemBitmap(
                context, photoPath, photoType, isWhite, isShade
        );
    }
    /**
     * Builds an item view for the bitmap, puts it on top of the overlay and wires the touch
     * handlers. A supplied matrix gives position, scale and rotation; without one the item is
     * centred and sized by its photo type. Returns null without touching the layout when bitmap is
     * null.
     */
    public PuzzleItemView addPhoto(String photoPath, Bitmap bitmap,
            Context context, float[] matrix, int photoType,
            boolean isRestore, boolean isSaveHistory) {

        if (bitmap == null) {
            return null;
        }

        PuzzleItemView photoView = new PuzzleItemView(context);
        float scale = 1f;

        boolean isShade = PuzzleConfig.getPuzzleShade(context) == 1;
        boolean isWhite = PuzzleConfig.getPuzzleWhite(context) == 1;
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        // The real size is read from the file at photoPath rather than taken from the bitmap.
        int[] widthHeight = PuzzleBitmapLoader.readImageSize(photoPath);

        // Integer division: a 1081-pixel-wide layout gives x = 540.
        float x = getLayoutWidth() / 2;
        if (matrix != null) {
            x = matrix[0];
        }
        float y = getLayoutHeight() / 2;
        if (matrix != null) {
            y = matrix[1];
        }

        if (matrix == null) {
            if (photoType == 1 || photoType == 2) {

                // Types 1 and 2 fit a 120 by 160 density-independent box using the smaller ratio,
                // with density taken from the init context. Example: density 3 and a 720x1280
                // bitmap give 360/720 = 0.5 and 480/1280 = 0.375, so scale is 0.375.
                scale = ScreenUtils.getDensity(this.context) * 120.0F / bitmapWidth;

                float scaleY = ScreenUtils.getDensity(this.context) * 160.0F / bitmapHeight;

                if (!(scale < scaleY)) {
                    scale = scaleY;
                }

            }

            // Type 3 is scaled down only when it overflows the layout, by the smaller ratio so it
            // fits wholly; a smaller bitmap keeps scale 1.
            if (photoType == 3
                    && (bitmapWidth > getLayoutWidth() || bitmapHeight > getLayoutHeight())) {

                float scaleX = getLayoutWidth() / (float) bitmapWidth;
                float scaleY = getLayoutHeight() / (float) bitmapHeight;

                if (scaleX < scaleY) {
                    scale = scaleX;
                } else {
                    scale = scaleY;
                }
            }

            // Type 5 keeps its natural size.
            if (photoType == 5 && bitmapWidth > 0
                    && bitmapHeight > 0) {
                scale = 1f;
            }
        } else {
            scale = matrix[2];
        }

        // With isRestore the rotation is random, nextInt(90) - 45 giving a whole degree from -45
        // to 44, even when a matrix is supplied; otherwise it is the matrix's fourth value or 0.
        float degree = 0;
        if (matrix == null) {
            if (isRestore) {
                Random random = new Random();
                degree = random.nextInt(90) - 45;
            } else {
                degree = 0;
            }
        } else {
            if (isRestore) {
                Random random = new Random();
                degree = random.nextInt(90) - 45;
            } else {
                degree = matrix[3];
            }
        }

        // Type 5 items are locked, and removePhoto, deleteSelected and bringSelectedToFront also
        // refuse to act on them.
        if (photoType == 5) {
            photoView.setLock(true);
        }

        // Types 2 and 3 never get the white frame or shade, whatever the saved settings say.
        if (photoType == 3) {
            photoView.setOnDoubleTapListener(new DoubleTapHandler());
            isWhite = false;
            isShade = false;
        }

        if (photoType == 2) {
            isWhite = false;
            isShade = false;
        }

        photoView.setWhiteFrame(isWhite);
        photoView.setShadeFrame(isShade);
        photoView.setRealPhotoWidth(widthHeight[0]);
        photoView.setRealPhotoHeight(widthHeight[1]);

        photoView.setPhotoType(photoType);
        photoView.setPhotoPath(photoPath);
        photoView.setBitmap(bitmap);
        photoView.restoreState(x, y, scale, degree);

        photoView.setOnClickRemoveViewListener(new RemoveHandler());

        // Each item spans the overlay's full width and the layout's requested height at zero
        // margins; where the photo shows comes from the state restored above.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                getLayoutWidth(), layout.getLayoutParams().height);

        layoutParams.leftMargin = 0;
        layoutParams.topMargin = 0;

        photoView.setLayoutParams(layoutParams);
        photoView.setClickable(true);
        photoView.setPointDownListener(new PointDownHandler());
        photoView.setPointUpListener(new PointUpHandler());

        // Added last, so it draws above all existing items; updateIndices then makes each index
        // equal its child position.
        layout.addView(photoView, photoView.getLayoutParams());
        updateIndices();

        // Only with isSaveHistory does adding count as a change; the entry stores the new item's
        // own transform, flagged as an add.
        if (isSaveHistory) {
            modified = true;
            pushHistory(photoView.getPhotoPath(), photoView.getId(),
                    photoView.getMatrixsInfo(), true, false, false);
        }

        if (listener != null) {
            listener.onChanged();
        }

        return photoView;
    }

    // Folds the oldest undo entries into one group so the stack stays below the given size.
    public void mergeHistory(int historyCount) {

        if (undoStack == null) {
            return;
        }

        // A cap of zero or less is treated as 1.
        if (historyCount <= 0) {
            historyCount = 1;
        }

        // Trace with cap 11: at 11 plain entries the oldest is wrapped into a group and the loop
        // stops at 11. On the next push, at 12, the second-oldest moves into that group, leaving
        // 11. The following pass finds the group at 11 and stops, so after the call the stack
        // holds no more than the cap.
        while (true) {

            int count = undoStack.size();
            if (count < historyCount) {
                break;
            }

            HistoryEntry oldest = undoStack.remove(0);

            if (oldest == null) {
                continue;
            }

            // A plain bottom entry becomes the sole child of a new group; the size is unchanged,
            // so if it is still above the cap the next pass merges into that group.
            if (oldest.children == null) {

                HistoryEntry newHistory = new HistoryEntry();
                newHistory.children = new ArrayList<>();
                newHistory.children.add(oldest); // first
                undoStack.add(0, newHistory);

                // At exactly the cap, wrapping is all that is needed.
                if (count == historyCount) {
                    break;
                }

            } else if (count > historyCount) {

                // Each pass moves one entry into the group and shrinks the stack by one.
                HistoryEntry nextOldest = undoStack.remove(0);
                oldest.children.add(nextOldest);
                undoStack.add(0, oldest);

            } else {
                // The group is already at the bottom and the size is at the cap, so it goes back
                // unchanged.
                undoStack.add(0, oldest);
                break;

            }
        } // while
    }

    /**
     * Must run before any method that reads the layout; addPhoto also reads screen density from
     * this context.
     */
    public void init(Context context, OverlayLayout layout,
            String workDir) {
        this.context = context;
        this.layout = layout;
        this.workDir = workDir;
    }

    /**
     * Removes an item without an undo entry and without setting modified, unlike deleteSelected;
     * types 4 and 5 are kept.
     */
    public void removePhoto(PuzzleItemView photoView) {

        if (photoView == null)
            return;

        if (photoView.getPhotoType() == 5) {
            return;
        }

        if (photoView.getPhotoType() == 4) {
            return;
        }

        photoView.setInDelAnimation(false);
        layout.removeView(photoView);
        // Drops any pending removal animation so the view stops being drawn at once; the view is
        // recycled only after it has left the layout.
        layout.clearDisappearingChildren();

        photoView.recycle();
        updateIndices();
        // updateIndices, clearSelection and the call below each notify, so the listener hears
        // three times.
        clearSelection();
        if (listener != null) {
            listener.onChanged();
        }
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    /**
     * Empties the snapshots and both stacks, clears modified, then installs fresh collections; the
     * layout and context from init are kept.
     */
    public void reset() {

        if (photoMatrices != null) {
            photoMatrices.clear();
        }

        if (undoStack != null) {
            undoStack.clear();
        }

        if (redoStack != null) {
            redoStack.clear();
        }

        modified = false;

        photoMatrices = new HashMap<>();
        undoStack = new Stack<>();
        redoStack = new Stack<>();
    }

    /**
     * Gives the chosen view the select flag and takes it from every other child, invalidating only
     * those that changed; itemView must not be null.
     */
    public void selectItem(PuzzleItemView itemView) {
        itemView.getIndex();
        itemView.setSelectFlag(true);

        int cnt = layout.getChildCount();
        PuzzleItemView view;

        for (int i = 0; i < cnt; i++) {
            view = (PuzzleItemView) layout.getChildAt(i);

            if (view == null)
                continue;

            if (view.getSelectFlag() && itemView != view) {
                view.setSelectFlag(false);
                view.invalidate();
            }
        }

        if (listener != null) {
            listener.onChanged();
        }

    }

    /**
     * Path of the first type 4 child, or null when there is none.
     */
    public String getSpecialPhotoPath() {

        int cnt = layout.getChildCount();
        PuzzleItemView view;

        for (int i = 0; i < cnt; i++) {
            view = (PuzzleItemView) layout.getChildAt(i);

            if (view.getPhotoType() == 4) {
                return view.getPhotoPath();
            }
        }

        return null;
    }

    /**
     * Returns the position of the last child whose isSelected() is true, since the loop does not
     * stop at a match; -1 when none is or init has not run.
     */
    public int getSelectedIndex() {

        if (layout == null) {
            return -1;
        }

        int count = layout.getChildCount();
        PuzzleItemView view;
        int selectedIndex = -1;

        for (int i = 0; i < count; i++) {
            view = (PuzzleItemView) layout.getChildAt(i);

            if (view.isSelected()) {
                selectedIndex = i;
            }
        }

        return selectedIndex;
    }

    /**
     * Counts children of photo type 2 or 3, the two types addPhoto never gives a white frame or
     * shade.
     */
    public int countFramedPhotos() {
        int count = layout.getChildCount();
        PuzzleItemView view;
        int number = 0;

        for (int i = 0; i < count; i++) {
            view = (PuzzleItemView) layout.getChildAt(i);

            if (view.getPhotoType() == 2
                    || view.getPhotoType() == 3) {
                number++;
            }
        }

        return number;
    }

    /**
     * Removes the child at position 1 only when it is type 4; getChildAt gives null with fewer
     * than two children. The listener is notified even when nothing was removed.
     */
    public void removeSecondItem() {

        PuzzleItemView targetView = (PuzzleItemView) layout.getChildAt(1); // 第二个
        if (targetView != null
                && targetView.getPhotoType() == 4) {
            modified = true;
            targetView.recycle();
            layout.removeViewAt(1);
            updateIndices();
        }

        if (listener != null) {
            listener.onChanged();
        }
    }

    /**
     * Moves the selected item to the end of the child list, which draws it over the others. With
     * nothing selected, getChildAt(-1) returns null and the method returns.
     */
    public void bringSelectedToFront() {

        if (layout == null) {
            return;
        }

        int selectedIndex = getSelectedIndex();
        PuzzleItemView itemView = (PuzzleItemView) layout.getChildAt(selectedIndex);
        if (itemView == null) {
            return;
        }

        int count = layout.getChildCount();
        // Relies on getIndex matching the child position, which updateIndices restores after each
        // add, remove and reorder.
        final int index = itemView.getIndex();
        Log.e("", "onLongClick view = " + index + " count = " + count);

        // An item already on top is left alone, so nothing is marked modified.
        if (index < count - 1) {

            PuzzleItemView childView = (PuzzleItemView) layout.getChildAt(index);

            if (childView.getPhotoType() == 5) {
                return;
            }

            if (childView.getPhotoType() == 4) {
                return;
            }

            // Removing then re-adding without an index appends the view at the top.
            layout.removeView(itemView);
            layout.addView(itemView);
            updateIndices();
            modified = true;

            if (listener != null) {
                listener.onChanged();
            }

        }

    }

    /**
     * Deletes the selected item and records it for undo, flagged isRestore, with its path, id and
     * last transform. Types 4 and 5 are never deleted; with no selection the method returns
     * quietly.
     */
    public void deleteSelected() {

        int selectedIndex = getSelectedIndex();
        PuzzleItemView itemView = (PuzzleItemView) layout.getChildAt(selectedIndex);

        if (itemView == null) {
            return;
        }

        if (itemView.getPhotoType() == 5) {
            return;
        }

        if (itemView.getPhotoType() == 4) {
            return;
        }

        itemView.setInDelAnimation(false);
        layout.removeView(itemView);
        layout.clearDisappearingChildren();

        // The entry is built before recycle, while the path and transform are still read from the
        // view.
        pushHistory(itemView.getPhotoPath(), itemView.getId(),
                itemView.getMatrixsInfo(), false, false, true);

        itemView.recycle();
        updateIndices();
        clearSelection();
        modified = true;

        if (listener != null) {
            listener.onChanged();
        }

    }

    /**
     * Flags the topmost child as selected without clearing others; on an empty layout nothing is
     * flagged but the listener still hears.
     */
    public void selectLast() {

        int count = layout.getChildCount();
        PuzzleItemView view = (PuzzleItemView) layout.getChildAt(count - 1);
        if (view != null) {
            view.setSelectFlag(true);
            view.invalidate();
        }
        if (listener != null) {
            listener.onChanged();
        }
    }

    /**
     * Clears the select flag on every child that has it, whereas clearSelection clears the view's
     * selected state.
     */
    public void clearSelectFlags() {
        int size = layout.getChildCount();
        PuzzleItemView itemView;

        for (int i = 0; i < size; i++) {
            itemView = (PuzzleItemView) layout.getChildAt(i);
            if (itemView != null && itemView.getSelectFlag()) {
                itemView.setSelectFlag(false);
                itemView.invalidate();
            }
        }

        if (listener != null) {
            listener.onChanged();
        }
    }

    /**
     * Sets each item's index to its child position; needed after any change to the child list,
     * since bringSelectedToFront compares against these indices.
     */
    public void updateIndices() {

        int size = layout.getChildCount();
        for (int i = 0; i < size; i++) {
            PuzzleItemView itemView
                    = (PuzzleItemView) layout.getChildAt(i);
            itemView.setIndex(i);
        }

        if (listener != null) {
            listener.onChanged();
        }
    }
}
