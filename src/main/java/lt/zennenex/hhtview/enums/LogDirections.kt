/*
 * Log direction values, each with the text code it carries.
 */
package lt.zennenex.hhtview.enums

enum class LogDirections(val code: String) {

    NONE("NONE"),
    IN("I"),
    OUT("O");

}
