package com.talvotro.kipass.desktop

/** Pairs as the Initiator, bridging the SAS into [coordinator]. */
suspend fun connectOutcome(engine: LanSyncEngine, coordinator: LanSyncCoordinator): LanSyncEngine.Outcome =
    engine.runInitiator(
        sas = { coordinator.awaitSas() },
        current = { coordinator.serialize() },
        merge = { incoming -> coordinator.merge(incoming) },
    )
