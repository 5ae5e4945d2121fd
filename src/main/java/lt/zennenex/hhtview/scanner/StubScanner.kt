/*
 * Serves as the no-op scanner for manufacturers the factory does not recognise: each control call
 * returns with no side effects, and getResult ignores its intent and returns an EmptyScanResult.
 */
package lt.zennenex.hhtview.scanner

import android.content.Context
import android.content.Intent

class StubScanner : IScanner {
    override fun setProfile(context: Context) {
        return
    }

    override fun setScanner(context: Context, action: String) {
        return
    }

    override fun getResult(intent: Intent): IScanner.ScanResult {
        return EmptyScanResult()
    }

    override fun setRFIDScanner(context: Context, enable: Boolean) {
        return
    }
}
