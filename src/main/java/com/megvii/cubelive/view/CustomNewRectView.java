/*
 * A touch-driven cell selector that divides the view into a 16-column by 12-row grid. onMeasure
 * derives the cell size from the parent's size, or from the view's own measured size while the
 * parent reports zero. Dragging down and to the right adds every covered cell to a shared set.
 * onDraw strokes the grid lines and then fills each cell in that set. Callers can replace or read
 * the selection through setDateSet, getDateSet, selectAll and clearCells.
 */
package com.megvii.cubelive.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CustomNewRectView extends View {
    /**
     * Rectangle holders that setList replaces and getList returns.
     */
    private List<SelectedRect> rectList = new ArrayList<>();
    /**
     * Where the current touch went down; every drag range is measured from this anchor.
     */
    private float downX, downY;
    private float touchX, touchY;
    /**
     * Size of one cell in pixels, set by onMeasure and zero until then.
     */
    private float cellWidth, cellHeight;
    private List<String> dateList = new ArrayList<>();
    private Map<String, String> map = new HashMap<>();
    private int[] spanRow;

    /**
     * Selected cells; because this is a HashSet, dragging over an already selected cell adds no
     * duplicate, which relies on GridCell's equals and hashCode.
     */
    private Set<GridCell> cells = new HashSet<>();

    public CustomNewRectView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    private void drawRects(List<SelectedRect> selectedRectList, Canvas canvas, Paint paint) {
        for (int i = 0; i < selectedRectList.size(); i ++) {
            SelectedRect r = selectedRectList.get(i);
            canvas.drawRect(r.left, r.top, r.right, r.bottom, paint);
        }
    }

    /**
     * Replaces the selection with all 16 × 12 = 192 cells. It sets dirty, so the fills appear
     * right away.
     */
    public void selectAll() {
        dirty = true;
        cells.clear();
        for (int i = 0; i < GRID_COLUMNS; i ++) {
            for (int j = 0; j < GRID_ROWS; j ++) {
                cells.add(new GridCell(i, j));
            }
        }
        invalidate();
    }

    public void clearCells() {
        cells.clear();
        invalidate();
    }

    /**
     * Returns the internal set itself, not a copy, so a caller's changes alter the selection
     * without triggering a redraw.
     */
    public Set<GridCell> getDateSet() {
        return cells;
    }

    public List<SelectedRect> getList() {
        return rectList;
    }

    /**
     * Gates fillCell: cells are only filled once the first ACTION_DOWN, a setDateSet call or
     * selectAll sets this, and nothing clears it again.
     */
    private boolean dirty = false;
    /**
     * The parent's size takes precedence for the grid; the view's own measured size is the
     * fallback while the parent reports zero.
     */
    private int parentWidth, parentHeight;
    private int measuredWidth, measuredHeight;


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // A new Paint is made each frame, and fillCell switches it to FILL, so the grid lines must
        // be drawn before the cells.
        Paint paint2 = new Paint();
        paint2.setColor(Color.parseColor("#9571c297"));
        paint2.setStrokeWidth(1);
        paint2.setStyle(Paint.Style.STROKE);

        if (parentWidth > 0 && parentHeight > 0) {
            for (int i = 1; i < GRID_COLUMNS; i ++) canvas.drawLine(i * cellWidth, 0, i * cellWidth, parentHeight, paint2);
            for (int i = 1; i < GRID_ROWS; i ++) canvas.drawLine(0, i * cellHeight, parentWidth, i * cellHeight, paint2);

            for (GridCell cell : cells) {
                // fillCell reads {startColumn, startRow, endColumn, endRow}, which differs from
                // toCellRange's layout, so a single cell passes its column and row twice.
                fillCell(canvas, paint2, new int[] {cell.column, cell.row, cell.column, cell.row}, dirty);
            }
        } else if (measuredWidth > 0 && measuredHeight > 0) {
            for (int i = 1; i < GRID_COLUMNS; i ++) canvas.drawLine(i * cellWidth, 0, i * cellWidth, measuredHeight, paint2);
            for (int i = 1; i < GRID_ROWS; i ++) canvas.drawLine(0, i * cellHeight, measuredWidth, i * cellHeight, paint2);
            for (GridCell cell : cells) {
                fillCell(canvas, paint2, new int[] {cell.column, cell.row, cell.column, cell.row}, dirty);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The parent's width and height stay zero until it has been laid out. Example: a 960 × 960
        // parent gives cells 60 wide and 80 high.
        ViewGroup parentView = (ViewGroup) getParent();
        if (parentView != null) {
            parentWidth = parentView.getWidth();
            parentHeight = parentView.getHeight();
        }

        measuredWidth = getMeasuredWidth();
        measuredHeight = getMeasuredHeight();

        if (parentWidth > 0 && parentHeight > 0) {
            cellWidth = parentWidth / (float)GRID_COLUMNS;
            cellHeight = parentHeight / (float)GRID_ROWS;
            // Redraws so the grid lines follow the new cell size.
            postInvalidate();
        } else if (measuredWidth > 0 && measuredHeight > 0) {
            cellWidth = measuredWidth / (float)GRID_COLUMNS;
            cellHeight = measuredHeight / (float)GRID_ROWS;
            postInvalidate();
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        touchX = event.getX();
        touchY = event.getY();

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                dirty = true;
                downX = touchX;
                downY = touchY;
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // Only a drag to the right and/or downward from the anchor marks cells; other
                // directions just redraw. Cells are only ever added during a drag, never removed.
                if (touchX >= downX && touchY >= downY) {
                    int cr[] = toCellRange(downX, downY, touchX, touchY);
                    addCellRange(cr);
                }
                invalidate();
                break;
            }
            case MotionEvent.ACTION_UP: {
                // 抬起点略微越过起点时视为与起点对齐
                if (touchX < downX) {
                    if (downX - touchX <= 5) {
                        touchX = downX;
                    }
                }

                if (touchY < downY) {
                    if (downY - touchY <= 5) {
                        touchY = downY;
                    }
                }

                // Example: down at x 100 and up at x 97; the 3-pixel gap is within 5, so touchX
                // becomes 100 and the range is still added.
                if (touchX >= downX && touchY >= downY) {
                    int cr[] = toCellRange(downX, downY, touchX, touchY);
                    addCellRange(cr);
                }
                invalidate();
                break;
            }
        }

        // Consuming every event keeps the later MOVE and UP events of the gesture coming to this
        // view.
        return true;
    }

    /**
     * Cell size is the drawing size divided by these counts, and both the grid lines and the hit
     * testing use them.
     */
    private static final int GRID_COLUMNS = 16;
    private static final int GRID_ROWS = 12;
    private static final int SNAP_TOLERANCE = 5;

    /**
     * Copies the given cells into the existing set, so later changes to the caller's set don't
     * reach the view.
     */
    public void setDateSet(Set<GridCell> dateSet) {
        dirty = true;
        Set<GridCell> copy = new HashSet<>(dateSet);
        this.cells.clear();
        this.cells.addAll(copy);
        invalidate();
    }

    public void setList(List<SelectedRect> list) {
        this.rectList.clear();
        this.rectList.addAll(list);
        invalidate();
    }

    /**
     * Reads {startColumn, endColumn, startRow, endRow} and adds every cell of that inclusive
     * rectangle; each branch yields the same cells the nested loops would. Example: {2, 4, 1, 1}
     * adds (2,1), (3,1) and (4,1).
     */
    private void addCellRange(int[] cellRange) {
        int startX = cellRange[0];
        int endX = cellRange[1];
        int startY = cellRange[2];
        int endY = cellRange[3];

        if (startX == endX && startY == endY) {
            cells.add(new GridCell(startX, startY));
        } else if (startX == endX && startY != endY) {
            for (int y = startY; y <= endY; y ++) {
                cells.add(new GridCell(startX, y));
            }
        } else if (startX != endX && startY == endY) {
            for (int x = startX; x <= endX; x ++) {
                cells.add(new GridCell(x, startY));
            }
        } else {
            for (int x = startX; x <= endX; x ++) {
                for (int y = startY; y <= endY; y ++) {
                    cells.add(new GridCell(x, y));
                }
            }
        }
    }

    // 将两个触摸坐标换算为 {起始列, 结束列, 起始行, 结束行}
    private int[] toCellRange(float x1, float y1, float x2, float y2) {
        // Zero is the default, so a coordinate outside every cell, such as a point past the grid,
        // maps to column or row 0.
        int startX = 0, endX = 0, startY = 0, endY = 0;

        if ((parentWidth > 0 && parentHeight > 0) || (measuredWidth > 0 && measuredHeight > 0)) {
            for (int i = 0; i < GRID_COLUMNS; i ++) {
                // Columns exclude their left edge: with cellWidth 60, x = 120 falls in column 1
                // and x = 121 falls in column 2.
                if (x1 > i * cellWidth && x1 <= (i+1)*cellWidth) startX = i;
                if (x2 > i * cellWidth && x2 <= (i+1)*cellWidth) endX = i;
            }
            for (int i = 0; i < GRID_ROWS; i ++) {
                // Rows include both edges and the later row wins: with cellHeight 80, y = 80
                // matches rows 0 and 1 and ends up as row 1.
                if (y1 >= i * cellHeight && y1 <= (i+1)*cellHeight) startY = i;
                if (y2 >= i * cellHeight && y2 <= (i+1)*cellHeight) endY = i;
            }
        }

        return new int[] {startX, endX, startY, endY};
    }

    private void fillCell(Canvas canvas, Paint paint, int[] cellRange, boolean isExecute) {
        if (!isExecute) return;

        // Example: with cellWidth 60 and cellHeight 80, cell (3, 2) is filled from (180, 160) to
        // (240, 240).
        float startX = cellRange[0] * cellWidth;
        float startY = cellRange[1] * cellHeight;
        float endX = cellWidth * (cellRange[2] + 1);
        float endY = cellHeight * (cellRange[3] + 1);

        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(startX, startY, endX, endY, paint);
    }

    private void validateRange(int[] range) {
        normalizeRange(range);

        for (int i = 0; i < dateList.size(); i ++) {
            if (i == range[2]) {
                int end = range[3];
            }
        }
    }

    private int[] normalizeRange(int[] range) {
        int x1 = range[0];
        int x2 = range[1];
        int y1 = range[2];
        int y2 = range[3];

        int x3 = x1 > x2 ? x1 : x2;

        return new int[] {x1, x3, y1, y1};
    }

    /**
     * Bare rectangle bounds, stored through setList and getList.
     */
    public static class SelectedRect {
        public int left, right, top, bottom;
    }

    /**
     * One grid cell identified by column and row; equals and hashCode let it serve as a set key.
     */
    public static class GridCell {
        /**
         * Both fields feed hashCode, so changing them on a cell that is already in a set hides
         * that cell from lookups.
         */
        public int column, row;

        public GridCell(int column, int row) {
            this.column = column;
            this.row = row;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) return true;
            if (obj == null) return false;

            if (obj instanceof GridCell) {
                GridCell that = (GridCell)obj;
                return this.column == that.column && this.row == that.row;
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            // Equal cells always hash equally. Mirror cells collide: (1, 2) and (2, 1) both give
            // 1234 × 2 × 3 = 7404, and equals tells them apart.
            return 1234 * (this.column + 1) * (this.row + 1);
        }
    }
}
