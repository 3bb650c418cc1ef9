package com.talvotro.kipass.desktop

import androidx.compose.runtime.mutableStateOf

/**
 * Camouflage process-wide. Une seule source — `active`, un état observable — et la persistance
 * ainsi que le déguisement des fichiers vivent ici pour que la vue n'ait pas à y penser.
 */
object CamouflageState {
    /**
     * Read from Prefs only once, when the object is first used; after that, enter and exit keep
     * the preference and the observable value in step.
     */
    private val activeState = mutableStateOf(Prefs.camouflageEnabled)
    var active: Boolean
        get() = activeState.value
        set(value) { activeState.value = value }

    /** Enter camouflage and disguise the files. */
    fun enter() {
        Prefs.camouflageEnabled = true
        active = true
        CamouflageFiles.disguise()
    }

    /** Exit camouflage, restoring the files. */
    fun exit() {
        Prefs.camouflageEnabled = false
        active = false
        CamouflageFiles.restore()
    }
}
