/*
 * A check box drawn as a sliding switch from bitmaps, keeping its own checked flag instead of the
 * base class's. Touch events drag the thumb between its off and on positions; on release, a short
 * still tap posts performClick, which slides toward the opposite side, while a drag slides to the
 * nearer side. AnimationRunnable steps the slide and reposts itself through RunnableDispatcher
 * until an end is reached, and the checked state changes, with both listeners, in a message posted
 * after that. onDraw composes the mask, thumbBitmap, frame and knob inside one alpha layer.
 */
package com.torvetor.fdt.solofdt;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.CheckBox;
import android.widget.CompoundButton;

public final class CheckSwitchButton extends CheckBox
{
  private Paint paint;
  private ViewParent parent;
  private Bitmap thumbBitmap;
  private Bitmap pressedBitmap;
  private Bitmap unpressedBitmap;
  private Bitmap currentBitmap;
  private Bitmap frameBitmap;
  private Bitmap maskBitmap;
  private boolean checked;
  private boolean animating;
  private boolean notifying;
  /**
   * Vertical inset in pixels above the mask, and below it in onMeasure; 5 dp rounded down, so 10
   * at density 2.
   */
  private float frameOffset;
  private RectF layerBounds;
  private PorterDuffXfermode xfermode;
  private final float switchWidthDp;
  private final float insetDp;
  /**
   * Serves as the slide speed: 150 dp rounded to pixels, e.g. 300 at density 2, scaled by the post
   * delay / 1000 each step.
   */
  private float swipeDistance;
  private float thumbX;
  private float thumbWidth;
  /**
   * Centre x of the knob; offPosition and onPosition limit it, each half a knob in from an edge of
   * the mask.
   */
  private float thumbPosition;
  private float downX;
  private float downY;
  /**
   * Centre the drag starts from, taken at ACTION_DOWN from the checked side rather than from the
   * current thumb position.
   */
  private float pressStartPosition;
  private float animPosition;
  private float animVelocity;
  private float onPosition;
  private float offPosition;
  private float viewWidth;
  private float viewHeight;
  /**
   * Set during moves when the thumb is past the midpoint; it picks the side the slide goes to
   * after a drag.
   */
  private boolean movingToChecked;
  private OnCheckedChangeListener checkedListener;
  private OnCheckedChangeListener widgetCheckedListener;
  private int touchSlop;
  private CheckSwitchButton.PerformClickRunnable pendingClick;
  private final int maxAlpha = 255;
  private int alpha;
  /**
   * Longest press still counted as a tap: the pressed-state duration plus the tap timeout.
   */
  private int longPressTimeout;

  public CheckSwitchButton(Context context)
  {
    this(context, null, android.R.attr.checkboxStyle);
  }

  public CheckSwitchButton(Context context, AttributeSet attrs) {
    this(context, attrs, android.R.attr.checkboxStyle);
  }

  public CheckSwitchButton(Context context, AttributeSet attrs, int defStyleAttr)
  {
    super(context, attrs, defStyleAttr);

    this.alpha = this.maxAlpha;

    this.switchWidthDp = 150.0F;

    this.insetDp = 5.0F;

    init(context);
  }

  private final class AnimationRunnable
          implements Runnable
  {
    public void run()
    {
      if (!CheckSwitchButton.isAnimating(CheckSwitchButton.this)) {
        return;
      }

      CheckSwitchButton.stepAnimation(CheckSwitchButton.this);

      RunnableDispatcher.Companion.postRunnable(this);
    }
  }

  private final float toThumbLeft(float position)
  {
    return position - this.thumbWidth / 2;
  }

  private final void disallowParentIntercept()
  {
    this.parent = getParent();
    if (this.parent != null) {
      this.parent.requestDisallowInterceptTouchEvent(true);
    }
  }

  private final void init(Context context) {
    this.paint = new Paint();

    this.paint.setColor(Color.WHITE);

    Resources resources = context.getResources();

    this.longPressTimeout = (ViewConfiguration.getPressedStateDuration() + ViewConfiguration.getTapTimeout());

    this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

    this.thumbBitmap = BitmapFactory.decodeResource(resources, R.drawable.checkswitch_bottom12);
    this.pressedBitmap = BitmapFactory.decodeResource(resources, R.drawable.checkswitch_btn_pressed);
    this.unpressedBitmap = BitmapFactory.decodeResource(resources, R.drawable.checkswitch_btn_unpressed);
    this.frameBitmap = BitmapFactory.decodeResource(resources, R.drawable.checkswitch_frame);
    this.maskBitmap = BitmapFactory.decodeResource(resources, R.drawable.checkswitch_mask);

    this.currentBitmap = this.unpressedBitmap;

    // Knob width comes from the pressed bitmap and the view width from the mask; e.g. a 100 px
    // mask and a 40 px knob give off 20 and on 80.
    this.thumbWidth = this.pressedBitmap.getWidth();

    this.viewWidth = this.maskBitmap.getWidth();

    this.viewHeight = this.maskBitmap.getHeight();
    this.onPosition = (this.viewWidth - this.thumbWidth / 2);
    this.offPosition = (this.thumbWidth / 2);
    this.thumbPosition = (this.checked ? this.onPosition : this.offPosition);
    this.thumbX = toThumbLeft(this.thumbPosition);

    float density = getResources().getDisplayMetrics().density;

    this.swipeDistance = (int)(this.switchWidthDp * density + 0.5F);
    this.frameOffset = (int)(this.insetDp * density);

    float top = this.frameOffset;

    float right = this.maskBitmap.getWidth();

    float bottom = this.maskBitmap.getHeight() + this.frameOffset;
    this.layerBounds = new RectF(0.0F, top, right, bottom);
    // SRC_IN keeps thumbBitmap only where the mask was drawn.
    this.xfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
  }

  private final void startAnimation(boolean toLeft) {
    this.animating = true;
    this.animVelocity = (toLeft ? -this.swipeDistance : this.swipeDistance);

    this.animPosition = this.thumbPosition;

    // The first step runs at once on the calling thread; later steps come from the runnable
    // reposting itself.
    new AnimationRunnable().run();
  }

  public static final boolean isAnimating(CheckSwitchButton button) {
    return button.animating;
  }

  private final void endAnimation() {
    this.animating = false;
  }

  private final void setThumbPosition(float position) {
    this.thumbPosition = position;
    this.thumbX = toThumbLeft(this.thumbPosition);
    invalidate();
  }

  public static final void stepAnimation(CheckSwitchButton button) {
    button.animateStep();
  }

  private final void animateStep() {
    // Moves by swipeDistance × post delay / 1000; with swipeDistance 300 and a delay of 10 that is
    // 3 px per step.
    this.animPosition += this.animVelocity * RunnableDispatcher.Companion.getPostDelay() / 1000;
    // Reaching either end stops the loop, pins the position there and schedules the checked
    // change; the setThumbPosition below still draws the pinned value.
    if (this.animPosition >= this.onPosition) {
      endAnimation();
      this.animPosition = this.onPosition;
      setCheckedDelayed(true);
    } else if (this.animPosition <= this.offPosition) {
      endAnimation();
      this.animPosition = this.offPosition;
      setCheckedDelayed(false);
    }
    setThumbPosition(this.animPosition);
  }

  @Override
  protected void onDraw(Canvas canvas)
  {
    // Drawing into one layer lets alpha dim the whole switch and keeps SRC_IN confined to the mask
    // drawn first.
    canvas.saveLayerAlpha(this.layerBounds, this.alpha, Canvas.ALL_SAVE_FLAG);

    canvas.drawBitmap(this.maskBitmap, 0.0F, this.frameOffset, this.paint);

    this.paint.setXfermode(this.xfermode);

    canvas.drawBitmap(this.thumbBitmap, this.thumbX, this.frameOffset, this.paint);

    this.paint.setXfermode(null);

    canvas.drawBitmap(this.frameBitmap, 0.0F, this.frameOffset, this.paint);

    canvas.drawBitmap(this.currentBitmap, this.thumbX, this.frameOffset, this.paint);
    canvas.restore();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    // The measure specs are ignored: the size is the mask's width, and its height plus frameOffset
    // above and below.
    setMeasuredDimension((int)this.viewWidth, (int)(this.viewHeight + 2 * this.frameOffset));
  }

  @Override
  public boolean onTouchEvent(MotionEvent event)
  {
    int action = event.getAction();
    float x = event.getX();
    float y = event.getY();
    // Distances from the ACTION_DOWN point; on ACTION_UP they decide whether the gesture was a
    // tap.
    float deltaX = Math.abs(x - this.downX);
    float deltaY = Math.abs(y - this.downY);

    switch (action)
    {
      case MotionEvent.ACTION_DOWN:
        disallowParentIntercept();

        this.downX = x;
        this.downY = y;

        this.currentBitmap = this.pressedBitmap;

        this.pressStartPosition = (this.checked ? this.onPosition : this.offPosition);

        break;
      case MotionEvent.ACTION_MOVE:
        this.thumbPosition = (this.pressStartPosition + event.getX() - this.downX);
        // Clamp to offPosition..onPosition; movingToChecked then compares against their midpoint,
        // e.g. 50 for 20 and 80.
        this.thumbPosition = (this.thumbPosition > this.offPosition ? this.thumbPosition : this.offPosition);
        this.thumbPosition = (this.thumbPosition < this.onPosition ? this.thumbPosition : this.onPosition);

        this.movingToChecked = (this.thumbPosition > this.offPosition + (this.onPosition - this.offPosition) / 2);

        this.thumbX = toThumbLeft(this.thumbPosition);
        break;
      // A short, still touch is a click, otherwise the thumb snaps to the nearer side
      case MotionEvent.ACTION_UP:
        this.currentBitmap = this.unpressedBitmap;
        float pressDuration = event.getEventTime() - event.getDownTime();

        if ((deltaY < this.touchSlop) && (deltaX < this.touchSlop) && (pressDuration < this.longPressTimeout)) {
          if (this.pendingClick == null) {
            this.pendingClick = new PerformClickRunnable();
          }
          // If posting fails, the click runs at once.
          if (!post(this.pendingClick))
            performClick();
        }
        else {
          // When movingToChecked is true, toLeft is false and the slide goes on; otherwise it goes
          // off.
          startAnimation(!this.movingToChecked);
        }
    }

    invalidate();
    // The event counts as handled only when enabled, though the code above runs either way.
    return isEnabled();
  }

  @Override
  public boolean performClick() {
    // Slides toward the side opposite the current state; the base class's click handling is not
    // called, and checked changes only when the slide ends.
    startAnimation(this.checked);
    return true;
  }

  @Override
  public boolean isChecked() {
    return this.checked;
  }

  private final void setCheckedDelayed(final boolean checked) {
    // Posting after 10 ms makes setChecked and its listeners run in a later message, outside the
    // animation step.
    postDelayed(new Runnable()
    {
      public final void run()
      {
        setChecked(checked);
      }
    }
            , 10L);
  }

  @Override
  public void setChecked(boolean checked) {
    // Repeated values return early, so the listeners fire only on a real change.
    if (this.checked == checked)
      return;

    this.checked = checked;

    this.thumbPosition = (checked ? this.onPosition : this.offPosition);
    this.thumbX = toThumbLeft(this.thumbPosition);
    invalidate();

    // Guards against re-entrant calls from the listeners.
    if (this.notifying)
      return;

    this.notifying = true;

    if (this.checkedListener != null) {
      this.checkedListener.onCheckedChanged(this, this.checked);
    }
    if (this.widgetCheckedListener != null) {
      this.widgetCheckedListener.onCheckedChanged(this, this.checked);
    }

    this.notifying = false;
  }

  @Override
  public void toggle()
  {
    setChecked(!this.checked);
  }

  @Override
  public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener)
  {
    this.checkedListener = listener;
  }

  public final void setOnCheckedChangeWidgetListener(OnCheckedChangeListener listener)
  {
    this.widgetCheckedListener = listener;
  }

  @Override
  public void setEnabled(boolean enabled)
  {
    // Disabled draws at 127, which is half of 255 in integer math; onDraw applies it to the whole
    // layer.
    this.alpha = (enabled ? this.maxAlpha : this.maxAlpha / 2);
    super.setEnabled(enabled);
  }

  private final class PerformClickRunnable
          implements Runnable
  {
    public void run()
    {
      CheckSwitchButton.this.performClick();
    }
  }
}
