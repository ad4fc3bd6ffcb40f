/*
 * Draws the screen background: a solid fill and, outside the game state, a checkerboard of two
 * bitmaps in a grid of square cells with columnNum columns and columnNum + 1 rows, centred
 * vertically. Cell size comes from the screen width in init and is recomputed by setColumnNum.
 * Both setColumnNum and changeGameState invalidate, so onDraw repaints with the new values.
 */
package com.draroro.couplegame;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;

public class BackFrameLayout extends View {
    int patternWidth;
    int columnNum;
    DisplayMetrics dm;
    Rect dst;
    Bitmap pattern;
    Bitmap pattern1;
    /**
     * One dip in pixels, left on each side of a tile, so cells repeat every patternWidth + 2 *
     * padding pixels.
     */
    int padding;
    boolean isGame;

    static final int COLOR_BACK = 0xffdfdfdf;
    static final int COLOR_BACK_GAME = 0xff3a444e;

    /**
     * This value is whole height when drawing background
     */
    int drawingHeight;

    public BackFrameLayout(Context context) {
        super(context);
        init(context);
    }

    public BackFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BackFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);

        pattern = BitmapFactory.decodeResource(getResources(), R.drawable.pattern);
        pattern1 = BitmapFactory.decodeResource(getResources(), R.drawable.pattern1);


        isGame = false;
        columnNum = 3;
        padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, dm);
        // With a screen 1080 px wide, 3 columns and padding 3: patternWidth = 360 - 6 = 354, and
        // drawingHeight = 1080 + 360 = 1440, the height of 4 rows of 360.
        patternWidth = (dm.widthPixels / columnNum) - padding * 2;
        drawingHeight = dm.widthPixels + (patternWidth + padding * 2);
        dst = new Rect(0, 0, patternWidth, patternWidth);
    }

    public void setColumnNum(int columnNum) {
        this.columnNum = columnNum;
        // columnNum must be positive; 0 throws ArithmeticException here.
        patternWidth = (dm.widthPixels / columnNum) - padding * 2;
        drawingHeight = dm.widthPixels + (patternWidth + padding * 2);
        Log.i("TAG", "setColumnNum");
        invalidate();
    }

    public void changeGameState(boolean isGame) {
        this.isGame = isGame;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // One tile per cell, so 3 columns give 12 tiles. drawingTop centres the grid; when the
        // view is shorter than drawingHeight it goes negative and the grid is cut equally at top
        // and bottom.
        int total = columnNum * (columnNum + 1);

        //Draw background
        int drawingTop = (getHeight()-drawingHeight) / 2;

        if(isGame){
            canvas.drawColor(COLOR_BACK_GAME);
        }else{
            canvas.drawColor(COLOR_BACK);
        }
        Log.i("TAG","onDraw total : "+total);
        for (int i = 0; i < total; i++) {
            int row = i / columnNum;
            int column = i % columnNum;
            // Column c starts at c * (patternWidth + 2 * padding) + padding; row r is placed the
            // same way below drawingTop.
            dst.left = padding * (1 + (column * 2)) + (patternWidth * column);
            dst.right = dst.left + patternWidth;
            dst.top = padding * (1 + (2 * row)) + drawingTop + (patternWidth * row);
            dst.bottom = dst.top + patternWidth;

            if(!isGame){
                // With an odd column count, the parity of i already flips from one row to the
                // next, so alternating on i alone gives a checkerboard.
                if(columnNum % 2 == 1){
                    if(i % 2 == 0){
                        canvas.drawBitmap(pattern, null, dst, null);
                    }else{
                        canvas.drawBitmap(pattern1, null, dst, null);
                    }
                }else{
                    // With an even count, every row would start on the same parity, so odd rows
                    // swap the two bitmaps.
                    if(row % 2 == 0){
                        if(i % 2 == 0){
                            canvas.drawBitmap(pattern, null, dst, null);
                        }else{
                            canvas.drawBitmap(pattern1, null, dst, null);
                        }
                    }else{
                        if(i % 2 == 0){
                            canvas.drawBitmap(pattern1, null, dst, null);
                        }else{
                            canvas.drawBitmap(pattern, null, dst, null);
                        }
                    }
                }
            }
        }
    }
}
