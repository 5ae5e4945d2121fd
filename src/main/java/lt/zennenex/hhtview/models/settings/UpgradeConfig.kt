/*
 * Upgrade connection values; isEmpty returns true as soon as any one of the four strings is empty.
 */
package lt.zennenex.hhtview.models.settings

class UpgradeConfig(
    var url: String,
    var namespace: String,
    var user: String,
    var password: String
)
{
    fun isEmpty() : Boolean =
        url.isEmpty() ||
        namespace.isEmpty() ||
        user.isEmpty() ||
        password.isEmpty()
}
