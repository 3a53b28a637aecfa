/*
 * Gives React Native a single native module, ReactSumUpModule, built on the context it passes in.
 */
package com.talvavo.talvavo

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

/** Registers ReactSumUpModule with React Native. */
class ReactSumUpPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(ReactSumUpModule(reactContext))
}
