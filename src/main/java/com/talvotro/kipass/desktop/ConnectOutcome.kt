package com.talvotro.kipass.desktop

/** Pairs as the Initiator, bridging the SAS into [coordinator]. */
suspend fun connectOutcome(engine: LanSyncEngine, coordinator: LanSyncCoordinator): LanSyncEngine.Outcome =
    engine.runInitiator(
        enterSas = { coordinator.awaitSas() },
        serialize = { coordinator.serialize() },
        merge = { incoming -> coordinator.merge(incoming) },
    )
