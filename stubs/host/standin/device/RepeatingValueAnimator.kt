// Stand-in for the device's display timing: Robolectric ends a repeating animation after one
// repeat, so the sound bar would stop on its own. This shadow (robolectric.properties) keeps the
// app's repeat count; while one repeats forever, frames follow the clock (CoverPhone.settle) so
// that running the looper can't spin on it.
package standin.device

import android.animation.ValueAnimator
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowValueAnimator

import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

@Implements(ValueAnimator::class)
class RepeatingValueAnimator : ShadowValueAnimator() {
    @RealObject
    private lateinit var animator: ValueAnimator

    @Implementation
    override fun setRepeatCount(count: Int) {
        if (count == ValueAnimator.INFINITE) ShadowChoreographer.setPaused(true)
        reflector(Direct::class.java, animator).setRepeatCount(count)
    }

    @ForType(ValueAnimator::class)
    interface Direct {
        @org.robolectric.util.reflector.Direct
        fun setRepeatCount(count: Int)
    }
}
