package com.nortetix.sleep

import android.app.Application
import android.os.Looper
import java.lang.reflect.Method
import org.robolectric.Shadows.shadowOf
import org.robolectric.TestLifecycleApplication

/**
 * The tests' Application (robolectric.properties): after each test it runs what is left on the main looper.
 * A test that writes Compose state last leaves a dispatch of Compose's process-wide AndroidUiDispatcher
 * queued; were it dropped with the looper, that dispatcher would stay stuck and every later Compose test in
 * the JVM would never get idle.
 */
class TestApp : Application(), TestLifecycleApplication {
    override fun beforeTest(method: Method) {}
    override fun prepareTest(test: Any) {}
    override fun afterTest(method: Method) = shadowOf(Looper.getMainLooper()).idle()
}
