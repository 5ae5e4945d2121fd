/*
 * Settings model carrying a single optional font size as a Float.
 */
package lt.zennenex.hhtview.models.settings

class Font(var size: Float?)
