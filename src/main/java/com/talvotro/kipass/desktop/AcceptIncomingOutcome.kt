package com.talvotro.kipass.desktop

import kotlinx.coroutines.launch

/**
 * Awaits an inbound pairing as Responder. The derived code is published to [coordinator] via the
 * `showSas` hook in a separate coroutine, unless the pairing has already failed.
 */
suspend fun acceptIncomingOutcome(engine: LanSyncEngine, coordinator: LanSyncCoordinator): LanSyncEngine.Outcome =
    engine.runResponder(
        showSas = { code ->
            coordinator.scope.launch {
                // The check runs inside the launched coroutine, so a failure set before it runs is
                // never replaced by the code screen. A failure set after it still overwrites
                // ShowCode.
                if (coordinator.phase !is LanSyncCoordinator.Phase.Failed) {
                    coordinator.phase = LanSyncCoordinator.Phase.ShowCode(code)
                }
            }
        },
        merge = { incoming -> coordinator.merge(incoming) },
        serialize = { coordinator.serialize() },
    )
