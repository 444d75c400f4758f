/*
 * Scrolls a fixed set of child widgets inside a clipped target by subtracting a shared offset from
 * each child's stored position. The offset is always clamped between 0 and the content height
 * minus the view height. Touch-down, pan and idle calls from input build a fling velocity, and
 * stepMomentum, called each frame, glides the offset and decays that velocity.
 */
package unnamed;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.FloatArray;

public class ScrollController {
  private final Array<Widget> children = new Array<>();
  private final FloatArray childX = new FloatArray();
  private final FloatArray childY = new FloatArray();
  /**
   * Largest child bottom edge (y plus height) seen so far.
   */
  private float maxExtent;
  private long lastTouchTime;

  public final Widget target;
  public float velocity;
  public float offset;
  public boolean dragging;

  public ScrollController(Widget target, float offset) {
    this.target = target;
    this.offset = offset;
    target.clipping = true;
  }

  private float getViewHeight() {
    Widget widget = this.target;
    float height = widget.height;
    // Falls back to the definition's height when layout has not set one.
    return height > 0.0F ? height : widget.definition.height;
  }

  public Widget addChild(Widget child, float x, float y, float height) {
    this.children.add(child);
    this.childX.add(x);
    this.childY.add(y);
    this.maxExtent = Math.max(this.maxExtent, height + y);
    child.setAnchor(x, y - this.offset);
    return child;
  }

  public void applyOffset() {
    float clamped = MathUtils.clamp(this.offset, 0.0F, this.getMaxScroll());
    // Hitting either end stops any momentum.
    if (clamped != this.offset) {
      this.velocity = 0.0F;
    }

    this.offset = clamped;

    for(int index = 0; index < this.children.size; ++index) {
      this.children.get(index).setAnchor(this.childX.get(index), this.childY.get(index) - this.offset);
    }

  }

  public void onPan(float amount) {
    long now = System.nanoTime();
    // Floored at one millisecond so back-to-back pans cannot divide by zero.
    float seconds = Math.max(0.001F, (now - this.lastTouchTime) / 1.0E9F);
    this.lastTouchTime = now;
    this.offset -= amount;
    // Smoothed velocity: it moves 40 percent toward the latest pan speed.
    this.velocity = MathUtils.lerp(this.velocity, -amount / seconds, 0.4F);
    this.applyOffset();
  }

  public float getMaxScroll() {
    return Math.max(0.0F, this.maxExtent - this.getViewHeight());
  }

  public void onIdle() {
    this.dragging = false;
    // Releasing after more than 0.08 s without a pan produces no fling.
    if ((float)(System.nanoTime() - this.lastTouchTime) / 1.0E9F > 0.08F) {
      this.velocity = 0.0F;
    }

  }

  public void scrollBy(float amount) {
    this.offset += amount;
    this.applyOffset();
  }

  public void onTouchDown() {
    this.dragging = true;
    this.velocity = 0.0F;
    this.lastTouchTime = System.nanoTime();
  }

  public void stepMomentum(float delta) {
    if (!this.dragging
            && this.velocity != 0.0F) {

      this.offset += this.velocity * delta;
      // Velocity keeps 4 percent of itself per second: after 0.5 s, 20 percent remains.
      this.velocity *= (float) Math.pow(0.04f, delta);
      if (Math.abs(this.velocity) < 5.0F) {
        this.velocity = 0.0F;
      }

      this.applyOffset();
    } else {
      // Still applied while idle or dragging, so the children follow any change in offset or view
      // height.
      this.applyOffset();
    }
  }
}
