// Stand-in for the host's entity-store entity; the in-memory store of kotlinx.dnq keeps TransientEntity.
package jetbrains.exodus.entitystore

interface Entity
