/*
 * Reuses Robolectric's setup but points it at another resource APK, picked from the As annotation
 * on the test class, so the app runs under that package name. Every class run with it must carry
 * As, or the annotation lookup returns null and the override throws.
 */
package org.cocos2dx.javascript;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Properties;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

/** Runs a test class on the app built under the package name that its {@link As} gives. */
public class RenamedBuild extends RobolectricTestRunner {
    /**
     * RUNTIME retention lets getAnnotation read it while the tests run.
     */
    @Retention(RetentionPolicy.RUNTIME) public @interface As { String value(); }

    public RenamedBuild(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    /** The build makes one resource APK per package name, beside the production one. */
    @Override protected Properties getBuildSystemApiProperties() {
        Properties properties = new Properties();
        // Copying leaves the parent's properties untouched.
        properties.putAll(super.getBuildSystemApiProperties());
        File apk = new File(properties.getProperty("android_resource_apk"));
        String name = getTestClass().getAnnotation(As.class).value();
        // For example, build/out/app.apk with As "com.example.unsupported" becomes
        // build/out/com.example.unsupported.apk.
        properties.setProperty("android_resource_apk", new File(apk.getParentFile(), name + ".apk").getPath());
        return properties;
    }
}
