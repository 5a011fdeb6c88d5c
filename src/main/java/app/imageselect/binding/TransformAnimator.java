/*
 * Turns keyframe animations of a transform into an android.graphics.Matrix. The spec constructor
 * creates one animation for each property present in a TransformSpec. attachKeyframes hands these
 * to a KeyPathBuilder, addUpdateListener subscribes a listener to them, and addValueCallback swaps
 * in or creates callback-driven animations by property key. getMatrix composes position, rotation,
 * skew, scale and anchor into one reused Matrix, and getMatrixAt builds a partial version of it;
 * the three opacity animations enter neither matrix. A second constructor fills the same fields
 * with layout views.
 */
package app.imageselect.binding;

import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.media3.ui.PlayerView;

import com.airbnb.lottie.value.LottieValueCallback;
import co.kr.garrera.android.LollipopFixedWebView;

import property.PropertyKeys;

import keyframe.AnimationListener;
import keyframe.BaseKeyframeAnimation;
import keyframe.ColorKeyframeAnimation;
import keyframe.FloatKeyframeAnimation;
import keyframe.ValueCallbackKeyframeAnimation;

import animatable.TransformSpec;

import layer.KeyPathBuilder;

import value.FloatKeyframeValue;
import value.ScaleKeyframeValue;

import java.util.Collections;

public final class TransformAnimator {
  /**
   * The fields are typed Object, so each use casts them to the animation or Matrix type it needs.
   */
  public Object anchorPoint;
  public Object endOpacityAnimation;
  /**
   * Shared result of getMatrix and getMatrixAt. Each call resets and returns this same instance,
   * so a caller that keeps the reference sees it overwritten by the next call.
   */
  public final Object matrix;
  /**
   * Nine-float scratch array in Android Matrix value order, refilled for each of the three skew
   * matrices.
   */
  public Object matrixValues;
  public Object opacityAnimation;
  public Object positionAnimation;
  public Object rotationAnimation;
  public Object scaleAnimation;
  public Object skewAngleAnimation;
  public Object skewAnimation;
  public Object skewEndMatrix;
  public Object skewMatrix;
  public Object skewStartMatrix;
  public Object startOpacityAnimation;

  /**
   * Each animation exists only when the spec holds that property. The skew matrices and the
   * nine-float scratch array exist only when skew is present (or a skew callback adds it).
   */
  public TransformAnimator(TransformSpec transformSpec) {
    matrix = new Matrix();
    // Each present spec value yields an animation through createAnimation; an absent value leaves
    // the field null, and getMatrix then skips that step.
    anchorPoint = transformSpec.anchorPoint == null ? null : transformSpec.anchorPoint.createAnimation();
    positionAnimation = transformSpec.position == null ? null : transformSpec.position.createAnimation();
    scaleAnimation = transformSpec.scale == null ? null : transformSpec.scale.createAnimation();
    rotationAnimation = transformSpec.rotation == null ? null : transformSpec.rotation.createAnimation();
    skewAnimation = transformSpec.skew == null ? null : (FloatKeyframeAnimation) transformSpec.skew.createAnimation();
    // Only skew needs the three matrices and the scratch array. A skew angle alone allocates
    // nothing, and getMatrix reads the skew angle only inside the skew branch.
    if (skewAnimation != null) {
      skewStartMatrix = new Matrix();
      skewEndMatrix = new Matrix();
      skewMatrix = new Matrix();
      matrixValues = new float[9];
    } else {
      skewStartMatrix = null;
      skewEndMatrix = null;
      skewMatrix = null;
      matrixValues = null;
    }
    skewAngleAnimation = transformSpec.skewAngle == null ? null : (FloatKeyframeAnimation) transformSpec.skewAngle.createAnimation();
    // There is no else branch here, so the field keeps its default null when the spec has no
    // opacity.
    if (transformSpec.opacity != null) {
      opacityAnimation = transformSpec.opacity.createAnimation();
    }
    if (transformSpec.startOpacity != null) {
      startOpacityAnimation = transformSpec.startOpacity.createAnimation();
    } else {
      startOpacityAnimation = null;
    }
    if (transformSpec.endOpacity != null) {
      endOpacityAnimation = transformSpec.endOpacity.createAnimation();
    } else {
      endOpacityAnimation = null;
    }
  }

  public void attachKeyframes(KeyPathBuilder keyPathBuilder) {
    // Passes all nine animation fields to the builder, null ones included, in the same order
    // addUpdateListener uses.
    keyPathBuilder.addAnimation((BaseKeyframeAnimation) opacityAnimation);
    keyPathBuilder.addAnimation((BaseKeyframeAnimation) startOpacityAnimation);
    keyPathBuilder.addAnimation((BaseKeyframeAnimation) endOpacityAnimation);
    keyPathBuilder.addAnimation((BaseKeyframeAnimation) anchorPoint);
    keyPathBuilder.addAnimation((BaseKeyframeAnimation) positionAnimation);
    keyPathBuilder.addAnimation((BaseKeyframeAnimation) scaleAnimation);
    keyPathBuilder.addAnimation((BaseKeyframeAnimation) rotationAnimation);
    keyPathBuilder.addAnimation((FloatKeyframeAnimation) skewAnimation);
    keyPathBuilder.addAnimation((FloatKeyframeAnimation) skewAngleAnimation);
  }

  public void addUpdateListener(AnimationListener animationListener) {
    // Only animations present at call time get the listener. An animation that addValueCallback
    // creates later reaches a listener or builder only through a later call of this method or
    // attachKeyframes.
    Object keyframeAnimation = opacityAnimation;
    if (keyframeAnimation != null) {
      ((BaseKeyframeAnimation) keyframeAnimation).addUpdateListener(animationListener);
    }
    keyframeAnimation = startOpacityAnimation;
    if (keyframeAnimation != null) {
      ((BaseKeyframeAnimation) keyframeAnimation).addUpdateListener(animationListener);
    }
    keyframeAnimation = endOpacityAnimation;
    if (keyframeAnimation != null) {
      ((BaseKeyframeAnimation) keyframeAnimation).addUpdateListener(animationListener);
    }
    keyframeAnimation = anchorPoint;
    if (keyframeAnimation != null) {
      ((BaseKeyframeAnimation) keyframeAnimation).addUpdateListener(animationListener);
    }
    keyframeAnimation = positionAnimation;
    if (keyframeAnimation != null) {
      ((BaseKeyframeAnimation) keyframeAnimation).addUpdateListener(animationListener);
    }
    keyframeAnimation = scaleAnimation;
    if (keyframeAnimation != null) {
      ((BaseKeyframeAnimation) keyframeAnimation).addUpdateListener(animationListener);
    }
    keyframeAnimation = rotationAnimation;
    if (keyframeAnimation != null) {
      ((BaseKeyframeAnimation) keyframeAnimation).addUpdateListener(animationListener);
    }
    keyframeAnimation = skewAnimation;
    if (keyframeAnimation != null) {
      ((FloatKeyframeAnimation) keyframeAnimation).addUpdateListener(animationListener);
    }
    keyframeAnimation = skewAngleAnimation;
    if (keyframeAnimation != null) {
      ((FloatKeyframeAnimation) keyframeAnimation).addUpdateListener(animationListener);
    }
  }

  public boolean addValueCallback(ColorFilter colorFilter,
      LottieValueCallback<?> keyPathValueCallback) {
    // Keys are matched by reference against PropertyKeys constants. For the anchor, position,
    // scale, rotation and opacity keys, an existing animation gets the callback. A missing one is
    // replaced by a ValueCallbackKeyframeAnimation seeded with a neutral value: an origin point, a
    // new ScaleKeyframeValue, 0 degrees, or 100 opacity.
    if (colorFilter == PropertyKeys.ANCHOR_POINT) {
      if (anchorPoint == null) {
        anchorPoint = new ValueCallbackKeyframeAnimation(keyPathValueCallback, new PointF());
      } else {
        ((BaseKeyframeAnimation) anchorPoint).setValueCallback(keyPathValueCallback);
      }
    } else if (colorFilter == PropertyKeys.POSITION) {
      if (positionAnimation == null) {
        positionAnimation = new ValueCallbackKeyframeAnimation(keyPathValueCallback, new PointF());
      } else {
        ((BaseKeyframeAnimation) positionAnimation).setValueCallback(keyPathValueCallback);
      }
    } else {
      // The X and Y keys apply only when position is a ColorKeyframeAnimation. Otherwise they
      // match no later branch, and the method returns false as it does for an unknown key.
      if (colorFilter == PropertyKeys.POSITION_X && positionAnimation instanceof ColorKeyframeAnimation) {
        ((ColorKeyframeAnimation) positionAnimation).xValueCallback = keyPathValueCallback;
        return true;
      } else if (colorFilter == PropertyKeys.POSITION_Y && positionAnimation instanceof ColorKeyframeAnimation) {
        ((ColorKeyframeAnimation) positionAnimation).yValueCallback = keyPathValueCallback;
        return true;
      } else {
        if (colorFilter == PropertyKeys.SCALE) {
          if (scaleAnimation == null) {
            scaleAnimation = new ValueCallbackKeyframeAnimation(keyPathValueCallback, new ScaleKeyframeValue());
          } else {
            ((BaseKeyframeAnimation) scaleAnimation).setValueCallback(keyPathValueCallback);
          }
        } else if (colorFilter == PropertyKeys.ROTATION) {
          if (rotationAnimation == null) {
            rotationAnimation = new ValueCallbackKeyframeAnimation(keyPathValueCallback, 0f);
          } else {
            ((BaseKeyframeAnimation) rotationAnimation).setValueCallback(keyPathValueCallback);
          }
        } else if (colorFilter == PropertyKeys.OPACITY) {
          if (opacityAnimation == null) {
            opacityAnimation =
                new ValueCallbackKeyframeAnimation(keyPathValueCallback, 100);
          } else {
            ((BaseKeyframeAnimation) opacityAnimation).setValueCallback(keyPathValueCallback);
          }
        } else if (colorFilter == PropertyKeys.START_OPACITY) {
          if (startOpacityAnimation == null) {
            startOpacityAnimation =
                new ValueCallbackKeyframeAnimation(keyPathValueCallback, 100.0F);
          } else {
            ((BaseKeyframeAnimation) startOpacityAnimation).setValueCallback(keyPathValueCallback);
          }
        } else if (colorFilter == PropertyKeys.END_OPACITY) {
          if (endOpacityAnimation == null) {
            endOpacityAnimation =
                new ValueCallbackKeyframeAnimation(keyPathValueCallback, 100.0F);
          } else {
            ((BaseKeyframeAnimation) endOpacityAnimation).setValueCallback(keyPathValueCallback);
          }
        } else if (colorFilter == PropertyKeys.SKEW) {
          // A missing skew or skew angle becomes one keyframe at 0, and a new skew gets the skew
          // matrices and scratch array getMatrix needs. The callback is then set on the new or
          // existing animation.
          if (skewAnimation == null) {
            skewAnimation = new FloatKeyframeAnimation(Collections.singletonList(new FloatKeyframeValue(0F)));
            skewStartMatrix = new Matrix();
            skewEndMatrix = new Matrix();
            skewMatrix = new Matrix();
            matrixValues = new float[9];
          }
          ((FloatKeyframeAnimation) skewAnimation).setValueCallback(keyPathValueCallback);
        } else if (colorFilter == PropertyKeys.SKEW_ANGLE) {
          if (skewAngleAnimation == null) {
            // Unlike skew, a new skew angle allocates no matrices; it takes effect in getMatrix
            // only once a skew animation exists.
            skewAngleAnimation = new FloatKeyframeAnimation(Collections.singletonList(new FloatKeyframeValue(0F)));
          }
          ((FloatKeyframeAnimation) skewAngleAnimation).setValueCallback(keyPathValueCallback);
        } else {
          // Unhandled key; every handled key returns true.
          return false;
        }
        return true;
      }
    }
    return true;
  }

  /**
   * Zeroes all nine entries so each matrix below starts from zero. Requires matrixValues, which
   * exists only once there is a skew animation.
   */
  public void resetMatrixValues() {
    float[] fArr = (float[]) matrixValues;
    for (int i = 0; i < 9; i++) {
      fArr[i] = 0f;
    }
  }

  /**
   * Rebuilds the shared matrix with pre-multiplications, so a point is transformed in the reverse
   * of call order. Each step is skipped when its animation is missing or its value changes nothing
   * (zero offset, zero rotation, or a scale of 1 on both axes), so skipping leaves the result
   * unchanged.
   */
  public Matrix getMatrix() {
    ((Matrix) matrix).reset();

    if (positionAnimation != null) {
      PointF pointF = (PointF) ((BaseKeyframeAnimation) positionAnimation).getValue();
      if (pointF != null && (pointF.x != 0f || pointF.y != 0f)) {
        ((Matrix) matrix).preTranslate(pointF.x, pointF.y);
      }
    }

    if (rotationAnimation != null) {
      float rotation;
      // A callback-driven rotation is read through getValue as a boxed Float, and a keyframe
      // rotation through getFloatValue.
      if (rotationAnimation instanceof ValueCallbackKeyframeAnimation) {
        rotation = (Float) ((BaseKeyframeAnimation) rotationAnimation).getValue();
      } else {
        rotation = ((FloatKeyframeAnimation) rotationAnimation).getFloatValue();
      }
      if (rotation != 0f) {
        ((Matrix) matrix).preRotate(rotation);
      }
    }

    if (skewAnimation != null) {
      // The angle used is A = 90 minus the skew angle. With no skew angle, cosA = 0 and sinA = 1,
      // the same values a skew angle of 0 gives. Example: a skew angle of 30 gives cos 60 = 0.5
      // and sin 60 ≈ 0.866.
      float cosA = (skewAngleAnimation == null) ? 0.0f : (float) Math.cos((Math.toRadians(-((FloatKeyframeAnimation) skewAngleAnimation).getFloatValue() + 90f)));
      float sinA = (skewAngleAnimation == null) ? 1.0f : (float) Math.sin((Math.toRadians(-((FloatKeyframeAnimation) skewAngleAnimation).getFloatValue() + 90f)));
      // tanB is the shear factor: a skew of 45 gives 1, and a skew near 90 makes it very large.
      float tanB = (float) Math.tan(Math.toRadians(((FloatKeyframeAnimation) skewAnimation).getFloatValue()));

      // Entries follow Android's row-major 3x3 order (0 and 1 form the first row, 3 and 4 the
      // second, 8 is the last corner). This fills a rotation by minus A. The array is zeroed first
      // because each matrix sets only five entries; otherwise sinA left in entry 1 would leak into
      // the shear matrix.
      resetMatrixValues();
      ((float[]) matrixValues)[0] = cosA;
      ((float[]) matrixValues)[1] = sinA;
      ((float[]) matrixValues)[3] = -sinA;
      ((float[]) matrixValues)[4] = cosA;
      ((float[]) matrixValues)[8] = 1f;
      ((Matrix) skewStartMatrix).setValues((float[]) matrixValues);

      // Vertical shear: y gains tanB times x.
      resetMatrixValues();
      ((float[]) matrixValues)[0] = 1f;
      ((float[]) matrixValues)[3] = tanB;
      ((float[]) matrixValues)[4] = 1f;
      ((float[]) matrixValues)[8] = 1f;
      ((Matrix) skewEndMatrix).setValues((float[]) matrixValues);

      // Rotation back by A. The three matrices are then chained so the skew matrix equals
      // rotate(A) · shear · rotate(−A), which shears along the rotated axis. Example: a skew of 45
      // with a skew angle of 0 gives about [[1, −1], [0, 1]], so x becomes x − y and y is
      // unchanged.
      resetMatrixValues();
      ((float[]) matrixValues)[0] = cosA;
      ((float[]) matrixValues)[1] = -sinA;
      ((float[]) matrixValues)[3] = sinA;
      ((float[]) matrixValues)[4] = cosA;
      ((float[]) matrixValues)[8] = 1f;
      ((Matrix) skewMatrix).setValues((float[]) matrixValues);

      ((Matrix) skewEndMatrix).preConcat((Matrix) skewStartMatrix);
      ((Matrix) skewMatrix).preConcat((Matrix) skewEndMatrix);
      ((Matrix) matrix).preConcat((Matrix) skewMatrix);
    }

    if (scaleAnimation != null) {
      ScaleKeyframeValue scaleKeyframeValue = (ScaleKeyframeValue) ((BaseKeyframeAnimation) scaleAnimation).getValue();
      if (scaleKeyframeValue.scaleX != 1f || scaleKeyframeValue.scaleY != 1f) {
        ((Matrix) matrix).preScale(scaleKeyframeValue.scaleX, scaleKeyframeValue.scaleY);
      }
    }

    // Although this translation is added last, it is applied to points first: the anchor is moved
    // to the origin before scale, skew, rotation and position act.
    if (anchorPoint != null) {
      PointF anchor = (PointF) ((BaseKeyframeAnimation) anchorPoint).getValue();
      if (anchor.x != 0f || anchor.y != 0f) {
        ((Matrix) matrix).preTranslate(-anchor.x, -anchor.y);
      }
    }
    return (Matrix) matrix;
  }

  /**
   * Blends from identity (alpha 0) to the current transform (alpha 1) for position, scale and
   * rotation only, leaving out skew and the anchor offset. Position and rotation scale linearly
   * with alpha, and scale grows geometrically. Example: alpha 0.5 with position (10, 20), scale 4
   * and rotation 90 gives a shift of (5, 10), a scale of 2 and 45 degrees.
   */
  public Matrix getMatrixAt(float alpha) {
    PointF pointF = positionAnimation == null ? null
        : (PointF) ((BaseKeyframeAnimation) positionAnimation).getValue();
    ScaleKeyframeValue scaleKeyframeValue = scaleAnimation == null ? null
        : (ScaleKeyframeValue) ((BaseKeyframeAnimation) scaleAnimation).getValue();
    ((Matrix) matrix).reset();
    if (pointF != null) {
      ((Matrix) matrix).preTranslate(pointF.x * alpha, pointF.y * alpha);
    }
    if (scaleKeyframeValue != null) {
      ((Matrix) matrix).preScale((float) Math.pow(scaleKeyframeValue.scaleX, alpha),
          (float) Math.pow(scaleKeyframeValue.scaleY, alpha));
    }
    if (rotationAnimation != null) {
      Float rotation = (Float) ((BaseKeyframeAnimation) rotationAnimation).getValue();
      PointF anchor = anchorPoint == null ? null
          : (PointF) ((BaseKeyframeAnimation) anchorPoint).getValue();
      Matrix rotatedMatrix = ((Matrix) matrix);

      // Here the anchor is the rotation pivot, or the origin when there is no anchor.
      float rotationAngle = rotation * alpha;
      float centerX = anchor == null ? 0 : anchor.x;
      float centerY = anchor == null ? 0 : anchor.y;

      rotatedMatrix.preRotate(rotationAngle, centerX, centerY);
    }
    return (Matrix) matrix;
  }

  // Holds the views of a layout; the fields then refer to views instead of animations.
  public TransformAnimator(ConstraintLayout matrix, ImageView skewMatrix, ImageView matrixValues,
      ImageView anchorPoint, ConstraintLayout skewStartMatrix, ImageView positionAnimation,
      ConstraintLayout skewEndMatrix, ImageView scaleAnimation, View opacityAnimation,
      PlayerView skewAnimation, ImageView rotationAnimation, FrameLayout skewAngleAnimation,
      LollipopFixedWebView startOpacityAnimation, RelativeLayout endOpacityAnimation) {
    // Instances built here hold views, so the animation methods' casts fail on them. Only this
    // constructor assigns the fields from arguments.
    this.matrix = matrix;
    this.skewMatrix = skewMatrix;
    this.matrixValues = matrixValues;
    this.anchorPoint = anchorPoint;
    this.skewStartMatrix = skewStartMatrix;
    this.positionAnimation = positionAnimation;
    this.skewEndMatrix = skewEndMatrix;
    this.scaleAnimation = scaleAnimation;
    this.opacityAnimation = opacityAnimation;
    this.skewAnimation = skewAnimation;
    this.rotationAnimation = rotationAnimation;
    this.skewAngleAnimation = skewAngleAnimation;
    this.startOpacityAnimation = startOpacityAnimation;
    this.endOpacityAnimation = endOpacityAnimation;
  }
}
