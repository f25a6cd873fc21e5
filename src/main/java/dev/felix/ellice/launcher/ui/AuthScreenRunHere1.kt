/*
 * Wraps AuthWindowContent's local runHere as a two-argument function object that holds the busy
 * and status Compose states, so a call needs only a message and a task.
 */
package dev.felix.ellice.launcher.ui

import androidx.compose.runtime.MutableState
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics

/**
 * Function reference to the local `runHere` of `AuthWindowContent`.
 */
internal class AuthScreenRunHere1(
    private val busy: MutableState<Boolean>,
    private val status: MutableState<String>,
) : FunctionReferenceImpl(
    2,
    Intrinsics.Kotlin::class.java,
    "runHere",
    "AuthWindowContent\$runHere(Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Ljava/lang/String;Lkotlin/jvm/functions/Function0;)V",
    0,
), Function2<String, Function0<String>, Any?> {
    override fun invoke(statusMsg: String, task: Function0<String>) {
        // The captured states go first, matching the parameter order in the signature string
        // passed to the base constructor.
        AuthScreen.runHere(busy, status, statusMsg, task)
    }
}
