/*
 * Clips everything the children draw to a rectangle the size of the view with all four corners
 * rounded by the innerCorner dimension. onSizeChanged rebuilds the clip path whenever the size
 * changes and dispatchDraw applies it; until the first size change the path is empty.
 */
package de.syrero.android.mindleak.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import de.syrero.android.mindleak.R;

public class FullRoundedLinearLayout extends LinearLayout {

  /**
   * Written by onSizeChanged and read by dispatchDraw on every frame.
   */
  private Path path = new Path();

  public FullRoundedLinearLayout(Context context) {
    super(context);
  }

  public FullRoundedLinearLayout(Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
  }

  public FullRoundedLinearLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  public FullRoundedLinearLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
  }

  @Override
  public void dispatchDraw(Canvas canvas) {
    // Saving and restoring around the children keeps the clip from affecting whatever the view
    // draws after them.
    final int checkpoint = canvas.save();
    canvas.clipPath(path);
    super.dispatchDraw(canvas);
    canvas.restoreToCount(checkpoint);
  }

  @Override
  public void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    // Without the reset each resize would append another rounded rectangle to the path.
    path.reset();
    // Eight values are x and y radii for the four corners, clockwise from top-left; setting all to
    // r gives equal circular corners.
    float[] radius = new float[]{0.f, 0.f, 0.f, 0.f, 0.f, 0.f, 0.f, 0.f};
    final float r = getResources().getDimension(R.dimen.innerCorner);
    radius[0] = r;
    radius[1] = r;
    radius[2] = r;
    radius[3] = r;
    radius[4] = r;
    radius[5] = r;
    radius[6] = r;
    radius[7] = r;
    // For a 200 by 100 view the path covers 0..200 by 0..100, with each corner cut by a quarter
    // circle of radius r.
    path.addRoundRect(new RectF(0f, 0f, w, h), radius, Path.Direction.CW);
    path.close();
  }
}
