/*
 * The base configuration is rebuilt from its private fields by name, so this works only while
 * Robolectric's InstrumentationConfiguration keeps those nine fields.
 */
package com.brisato.visionsimulator.stubs;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collection;
import java.util.Map;

/**
 * Runs a test with the GL path of the GPU stand-in (ShadowEGLImpl). Robolectric loads
 * javax.microedition.khronos.* outside its sandbox, so EGLContext.getEGL() would reach the
 * un-instrumented EGLImpl; this runner's sandbox acquires those classes too.
 */
public class GLTestRunner extends RobolectricTestRunner {

    public GLTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new KhronosConfiguration(super.createClassLoaderConfig(method));
    }

    private static class KhronosConfiguration extends InstrumentationConfiguration {

        KhronosConfiguration(InstrumentationConfiguration base) {
            super(ReflectionHelpers.<Map<String, String>>getField(base, "classNameTranslations"),
                    ReflectionHelpers.<Collection>getField(base, "interceptedMethods"),
                    ReflectionHelpers.<Collection<String>>getField(base, "instrumentedPackages"),
                    ReflectionHelpers.<Collection<String>>getField(base, "instrumentedClasses"),
                    ReflectionHelpers.<Collection<String>>getField(base, "classesToNotAcquire"),
                    ReflectionHelpers.<Collection<String>>getField(base, "packagesToNotAcquire"),
                    ReflectionHelpers.<Collection<String>>getField(base, "classesToNotInstrument"),
                    ReflectionHelpers.<Collection<String>>getField(base, "packagesToNotInstrument"),
                    ReflectionHelpers.<String>getField(base, "classesToNotInstrumentRegex"));
        }

        @Override
        public boolean shouldAcquire(String name) {
            return name.startsWith("javax.microedition.khronos.") || super.shouldAcquire(name);
        }

        @Override
        public boolean equals(Object o) {
            // A KhronosConfiguration never equals a plain configuration with the same fields, and
            // its hash always differs from the base hash.
            return o instanceof KhronosConfiguration && super.equals(o);
        }

        @Override
        public int hashCode() {
            return 31 * super.hashCode() + 1;
        }
    }
}
