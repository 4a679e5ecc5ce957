// Stand-in for Mixin's weaving: a woven class extends the mixin, its @Shadow fields are set by
// reflection, and the @Inject handlers are called where Mixin would call them.
package standin;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

final class Weaving {
    private Weaving() {
    }

    static void setShadow(Object woven, Class<?> mixin, String field, Object value) {
        try {
            Field shadow = mixin.getDeclaredField(field);
            shadow.setAccessible(true);
            shadow.set(woven, value);
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException(failure);
        }
    }

    /** Calls the mixin's handlers injected into {@code method}; true when one cancelled it. */
    static boolean inject(Object woven, Class<?> mixin, String method, Object... args) {
        // The at point is ignored, and getDeclaredMethods gives handlers in no fixed order.
        for (Method handler : mixin.getDeclaredMethods()) {
            Inject inject = handler.getAnnotation(Inject.class);
            if (inject == null || !Arrays.asList(inject.method()).contains(method)) continue;
            CallbackInfo ci = new CallbackInfo(method, inject.cancellable());
            Object[] full = Arrays.copyOf(args, args.length + 1);
            full[args.length] = ci;
            handler.setAccessible(true);
            try {
                handler.invoke(woven, full);
            } catch (InvocationTargetException failure) {
                // Woven code would let the handler's exception propagate unwrapped.
                throw new IllegalStateException(failure.getCause());
            } catch (IllegalAccessException failure) {
                throw new IllegalStateException(failure);
            }
            if (ci.isCancelled()) return true;
        }
        return false;
    }
}
