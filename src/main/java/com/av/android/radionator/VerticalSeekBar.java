/*
 * A SeekBar shown upright. It swaps width and height when measuring and sizing, and rotates the
 * canvas when drawing. Touches are mapped so the top of the view is the maximum.
 * setOnSeekBarChangeListener is overridden to keep the listener in its own field.
 * setProgressAndNotify is the one path that changes progress and calls that listener, with
 * fromUser true for touches and false for setProgress.
 */
package com.av.android.radionator;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatSeekBar;

public class VerticalSeekBar extends AppCompatSeekBar
{
  public SeekBar.OnSeekBarChangeListener changeListener;

  public VerticalSeekBar(Context context, AttributeSet attributeSet)
  {
    super(context, attributeSet);
  }

  public final void setProgressAndNotify(int progress, boolean fromUser)
  {
    // An unchanged value does not call the listener, but the size pass below runs on every call.
    if (progress != getProgress()) 
    {
      super.setProgress(progress);

      if (changeListener != null)
        changeListener.onProgressChanged(this, progress, fromUser);
    }

    onSizeChanged(getWidth(), getHeight(), 0, 0);
  }

  // draw the horizontal seek bar rotated by 90 degrees
  public final void onDraw(Canvas canvas)
  {
    canvas.rotate(-90);
    // After the -90 degree turn, drawing lands above the view. Moving by -height along the rotated
    // axis brings it back inside the bounds.
    canvas.translate(-getHeight(), 0);
    super.onDraw(canvas);
  }

  @Override
  public final synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    // The specs are passed swapped so the base measures a horizontal bar. The next line swaps the
    // result back.
    super.onMeasure(heightMeasureSpec, widthMeasureSpec);
    setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
  }

  public final void onSizeChanged(int w, int h, int oldw, int oldh)
  {
    super.onSizeChanged(h, w, oldh, oldw);
  }

  public final boolean onTouchEvent(MotionEvent event) 
  {
    if (isEnabled() == false)
      return false;

    // the top of the view is the maximum value
    switch (event.getAction()) 
    {
      // Example with max 100 and height 200: a touch at y=50 gives 100 - (int)(50*100/200) = 75.
      case MotionEvent.ACTION_DOWN : setProgressAndNotify(getMax() - (int)(event.getY() * getMax() / getHeight()), true);

                                     if (changeListener != null) 
                                       changeListener.onStartTrackingTouch(this); 

                                     return true;
            
      case MotionEvent.ACTION_MOVE : setProgressAndNotify(getMax() - (int)(event.getY() * getMax() / getHeight()), true);

                                     return true;
            
      case MotionEvent.ACTION_UP   : setProgressAndNotify(getMax() - (int)(event.getY() * getMax() / getHeight()), true);

                                     if (changeListener != null)
                                       changeListener.onStopTrackingTouch(this);

                                     return true;
            
      // A canceled gesture only ends tracking and leaves progress where the last move put it.
      case MotionEvent.ACTION_CANCEL : if (changeListener != null)
                                         changeListener.onStopTrackingTouch(this);
    }

    return true;
  }

  public final void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener l)
  {
    changeListener = l;
  }

  public final void setProgress(int progress)
  {
    setProgressAndNotify(progress, false);
  }
}
