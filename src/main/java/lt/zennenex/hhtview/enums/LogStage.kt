/*
 * Three stage markers: begin, end, or an unknown stage.
 */
package lt.zennenex.hhtview.enums

enum class LogStage {
    BEGIN,
    END,
    UNKNOWN
}
